import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startWithNoServerEndsInTheNetworkDialog() throws Exception {
        Phone.start("Server-URL: http://localhost:9/beernutz");
        Phone.waitFor("Network");
        assertTrue(Phone.lines().startsWith("Please try again."));
    }
}
