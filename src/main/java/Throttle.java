/**
 * Rate limiter: tryAcquire succeeds only once the clock passes the previous success plus the
 * delay. With a delay of 500, a success at 1000 blocks further successes until 1501.
 */
public final class Throttle {
    private long nextAllowedTime = 0;
    private long delay;

    public Throttle(long delay) {
        this.delay = delay;
    }

    public final synchronized boolean tryAcquire() {
        boolean result = false;
        long now = System.currentTimeMillis();
        if (now > nextAllowedTime) {
            nextAllowedTime = now + delay;
            result = true;
        }
        return result;
    }
}
