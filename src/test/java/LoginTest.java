/*
 * Starts the MIDlet once against a local query server and checks what a login leaves behind: the
 * main menu on page 1, a session key, and a second login reading its resources from RMS. It also
 * checks that a startup message is shown before the menu, and how HttpRetriever and ImageLoader
 * report a server refusal or a non-image answer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {

    /**
     * Runs once for the class, so every test shares one emulated phone that is already logged in.
     */
    @BeforeClass
    public static void logIn() throws Exception {
        Phone.start(Phone.serve());
        Phone.waitFor("GameCanvas");
    }

    @Test
    public void loginShowsTheMainMenuAndASecondLoginTakesTheResourcesFromRms() throws Exception {
        assertEquals(1, Phone.page());
        assertEquals("24^", AppContext.sessionKey.substring(0, 3));
        // Marks the log's current length, so only the entries written by the restart are compared.
        int first = StartupLoader.log.size();
        AppContext.getInstance().restart();
        Phone.waitFor("GameCanvas");
        List<?> log = StartupLoader.log.subList(first, StartupLoader.log.size());
        // The first login stored every resource store, so each one, including both bres stores, is
        // now read from RMS.
        assertEquals("[gres: RMS (BeerNutz-gres), dres: RMS (BeerNutz-dres), bres-0: RMS (BeerNutz-bres-0), "
            + "bres-1: RMS (BeerNutz-bres-1)]", log.toString());
    }

    @Test
    public void aStartupMessageShowsBeforeTheMenu() throws Exception {
        // Saves the first server's URL and restores it in finally, so later logins go back to the
        // first server.
        String loggedIn = AppContext.serverUrl;
        String url = Phone.serve("message^Happy Hour^Half price pints from six.");
        // serve returns a whole "Server-URL: ..." line; only the URL after that prefix is kept.
        AppContext.serverUrl = url.substring("Server-URL: ".length());
        try {
            AppContext.getInstance().restart();
            Phone.waitFor("Happy Hour");
            assertTrue(Phone.lines().startsWith("Half price pints from six."));
            Phone.command("OK");
            Phone.waitFor("GameCanvas");
        } finally {
            AppContext.serverUrl = loggedIn;
        }
    }

    @Test
    public void theServersRefusalFailsTheRequestWithItsMessage() throws Exception {
        // The session tag 24 carries "nobody" instead of the real token.
        HttpRetriever request = new HttpRetriever(AppContext.serverUrl, "2^300|6^301^brewers|20^main|24^nobody",
            new CommandHandler(new TagParser()));
        request.run();
        assertTrue(request.failed);
        assertTrue(request.errorMessage, request.errorMessage.endsWith("ProtocolException: Not logged in"));
    }

    @Test
    public void anImageAnswerThatIsNotAnImageFailsWithItsText() throws Exception {
        ImageLoader loader = new ImageLoader("2^100|20^7|22^midp2^beernutz", null, true, null);
        loader.run();
        assertTrue(loader.isFailed());
        // The failure message is the text of the answer itself.
        assertEquals("^404^No sprite sheet 7", loader.getErrorMessage());
        assertNull(loader.sheet);
    }
}
