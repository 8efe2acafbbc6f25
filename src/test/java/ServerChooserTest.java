/*
 * Lists two servers, the first unreachable on port 9; choosing the second logs in there and makes
 * it AppContext.serverUrl.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ServerChooserTest {

    @Test
    public void fireOnAListedServerLogsInThere() throws Exception {
        String url = Phone.serve().substring("Server-URL: ".length());
        // Replaces the JAD's own Server-URL with the unreachable one, so only the chooser can
        // reach the real server.
        Phone.start("Server-URL: http://localhost:9/beernutz", "Server-Count: 2",
            "ServerName-0: Nowhere", "ServerURL-0: http://localhost:9/beernutz",
            "ServerName-1: This machine", "ServerURL-1: " + url);
        Phone.waitFor("Choose Server");
        assertEquals("Nowhere\nThis machine\n", Phone.lines());
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.waitFor("GameCanvas");
        assertEquals(url, AppContext.serverUrl);
    }
}
