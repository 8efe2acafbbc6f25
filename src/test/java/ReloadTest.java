/*
 * Checks that a version record served at login makes the app drop its cached resource stores. The
 * restart that receives the record still reads RMS, and the restart after it fetches every store
 * from the network.
 */
import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

public class ReloadTest {

    @Test
    public void anInstalledAppDropsItsCachedResourcesWhenTheServerAsksAtLogin() throws Exception {
        Phone.start(Phone.serve());
        Phone.waitFor("GameCanvas");
        // Restarts on the same port, so AppContext.serverUrl still points at the new server.
        Phone.server.stop();
        Phone.serve(new URL(AppContext.serverUrl).getPort(), "version^4^0^1");
        AppContext.binResourceCount = 0; // as in a new process: the count comes with the cached data
        int first = StartupLoader.log.size();
        AppContext.getInstance().restart();
        Phone.waitFor("GameCanvas");
        assertEquals("[gres: RMS (BeerNutz-gres), dres: RMS (BeerNutz-dres), bres-0: RMS (BeerNutz-bres-0), "
            + "bres-1: RMS (BeerNutz-bres-1)]", StartupLoader.log.subList(first, StartupLoader.log.size()).toString());
        first = StartupLoader.log.size();
        // The version record seen at the previous login dropped the stores, so this login must
        // fetch them again.
        AppContext.getInstance().restart();
        Phone.waitFor("GameCanvas");
        assertEquals("[gres: Network (BeerNutz-gres), dres: Network (BeerNutz-dres), bres-0: Network (BeerNutz-bres-0), "
            + "bres-1: Network (BeerNutz-bres-1)]", StartupLoader.log.subList(first, StartupLoader.log.size()).toString());
    }
}
