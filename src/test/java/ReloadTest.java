import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReloadTest {

    @Test
    public void theServersReloadRequestDropsTheCachedResources() throws Exception {
        Phone.start(Phone.serve("version^4^0^1"));
        Phone.waitFor("GameCanvas");
        int first = StartupLoader.log.size();
        AppContext.binResourceCount = 0; // as in a new process: the count comes with the data
        AppContext.getInstance().restart();
        Phone.waitFor("GameCanvas");
        assertEquals("[gres: Network (BeerNutz-gres, dres: RMS (BeerNutz-dres), bres-0: Network (BeerNutz-bres-0, "
            + "bres-1: Network (BeerNutz-bres-1]",
            StartupLoader.log.subList(first, StartupLoader.log.size()).toString());
    }
}
