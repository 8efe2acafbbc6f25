/*
 * Starts against an unreachable server and checks that the failed login ends in a Network dialog
 * set to retry.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startWithNoServerEndsInTheNetworkDialog() throws Exception {
        Phone.start("Server-URL: http://localhost:9/beernutz");
        Phone.waitFor("Network");
        assertTrue(Phone.lines().startsWith("Please try again."));
        // the dialog stands over the login, which OK retries
        Object dialog = Phone.field(AppContext.getInstance(), "current");
        assertTrue(Phone.field(dialog, "previous") instanceof StartupLoader);
        assertTrue((Boolean) Phone.field(dialog, "retry"));
    }
}
