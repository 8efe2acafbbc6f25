public final class Throttle {
    private long nextAllowedTime = 0;

    public Throttle(long delay) {
    }

    public final synchronized boolean tryAcquire() {
        boolean result = false;
        long now = System.currentTimeMillis();
        if (now > nextAllowedTime) {
            nextAllowedTime = now + 500L;
            result = true;
        }
        return result;
    }
}
