/**
 * Stand-in for the licence server, which can't be had here.  It never
 * cancels a licence: every request is refused.
 */
public final class LicenseManager {

    public final boolean cancel() {
        return false;
    }
}
