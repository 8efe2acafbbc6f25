/*
 * Runs trivia, the licence, the Network dialog, and the info and diagnostics screens on one
 * logged-in MIDlet, starting each test from the main menu. Several tests stop the shared server to
 * make a load fail, then start it again on the same port before OK retries. The extra "short"
 * question record has too few fields, for the error test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Trivia, licence cancelling, and the error, info and diagnostics screens. */
public class SupportTest {

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.start(Phone.serve("question^short^1^0^Only a question"));
        Phone.waitFor("GameCanvas");
    }

    @Before
    public void backToTheMainMenu() throws Exception {
        Phone.mainMenu();
    }

    @Test
    public void triviaScoresTheAnswersAndFetchesMoreAfterTheLast() throws Exception {
        Phone.keys("5");
        Phone.waitFor("Question");
        assertEquals("Which yeast ferments a lager?\nTop-fermenting\nBottom-fermenting\nWild\n", Phone.lines());
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.waitFor("Correct!");
        // One correct answer out of one so far.
        assertTrue(Phone.lines().endsWith("Bottom-fermenting\n\nScore: 1 / 1\n"));
        Phone.command("Next");
        Phone.waitFor("Question");
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        Phone.waitFor("Incorrect!");
        assertEquals("Sorry!\n\nYou answered:\nColour\nThe correct answer is:\nBitterness\n\nScore: 1 / 2\n",
            Phone.lines());
        // FIRE on the result moves to the next question, just as Next does.
        Phone.action(Canvas.FIRE);
        Phone.waitFor("Question");
        Phone.action(Canvas.FIRE);
        Phone.waitFor("Incorrect!");
        Phone.command("Next");
        Phone.waitFor("Question");
        // After the last question, more are fetched, and the first question comes round again.
        assertTrue(Phone.lines().startsWith("Which yeast ferments a lager?"));
        Phone.command("Done");
        Phone.waitFor("GameCanvas");
    }

    @Test
    public void theLicenceServerRefusesSoTheLicenceIsNotRecurring() throws Exception {
        Phone.keys("6");
        Phone.waitFor("License");
        assertTrue(Phone.lines().startsWith("This license is not recurring"));
        Phone.command("OK");
        Phone.waitFor("GameCanvas");
    }

    @Test
    public void theServersRefusalShowsTheNetworkDialogWithItsDetails() throws Exception {
        Phone.openFailing("2", "nothing");
        // its text fits without a scroll bar, so it is wrapped at the screen's full width
        ((MenuCanvas) Phone.current()).updateLayout();
        ItemGroup dialog = (ItemGroup) Phone.field(Phone.current(), "model");
        String[] lines = (String[]) Phone.field(dialog.getItem(0), "lines");
        // The parameters after the width are passed exactly as the layout code receives them; only
        // the resulting line count is compared.
        TextBlock whole = new TextBlock(String.join(" ", lines));
        whole.measureHeight(dialog.font, Phone.current().getWidth(), 1, 3);
        assertEquals(((String[]) Phone.field(whole, "lines")).length, lines.length);
        // "#*#" on the dialog opens its details.
        Phone.keys("#*#");
        String details = Phone.lines();
        assertTrue(details, details.contains("Query #0 failed: No content for query 302 nothing"));
        Phone.command("OK");
        Phone.waitFor("GameCanvas");
    }

    @Test
    public void aQuestionWithTooFewFieldsShowsTheError() throws Exception {
        String details = Phone.errorDetails("7", "short");
        assertTrue(details, details.contains("Invalid # of attributes for element 52: 3"));
    }

    @Test
    public void okAfterAFailedTriviaLoadLoadsTheQuestions() throws Exception {
        // With the server stopped, the load fails; it is started again on the same port before OK
        // retries.
        Phone.server.stop();
        Phone.keys("5");
        Phone.waitFor("Network");
        Phone.server.start(port());
        Phone.command("OK");
        Phone.waitFor("Question");
    }

    private static int port() {
        return Integer.parseInt(AppContext.serverUrl.replaceAll(".*:(\\d+)/.*", "$1"));
    }

    @Test
    public void okOnAFailedLoginLogsInAgain() throws Exception {
        int port = port();
        Phone.server.stop();
        // A restart with the server down fails the login; OK then retries that same login.
        AppContext.getInstance().restart();
        Phone.waitFor("Network");
        Phone.server.start(port);
        Phone.command("OK");
        Phone.waitFor("GameCanvas");
    }

    @Test
    public void theInfoAndDiagnosticsScreensOpenFromTheErrorDialog() throws Exception {
        AppContext.getInstance().openNode("n", new RequestSpec("2", "nothing", "main"));
        Phone.waitFor("Network");
        // "411" on the dialog opens Info; the same keys on Info open Diagnostics.
        Phone.keys("411");
        Phone.waitFor("Info");
        assertEquals("Application\nBeerNutz\nVersion\n1.0.0\nCopyright\n2003-"
            + Calendar.getInstance().get(Calendar.YEAR) + " Acme Mobile Corp.\nPlatform-Id\nmidp2\n"
            + "Instance-Id\n" + AppContext.config[1] + "\n", Phone.lines());
        Phone.keys("411");
        Phone.waitFor("Diagnostics");
        String lines = Phone.lines();
        assertTrue(lines, lines.contains("Server: " + AppContext.serverUrl.substring(7, AppContext.serverUrl.indexOf("/b"))));
        assertTrue(lines, lines.contains("Build: 1.0.0-1\ngres: Network (BeerNutz-gres)"));
        Phone.back();
        Phone.waitFor("GameCanvas");
    }

    @Test
    public void keys19375OnTheInfoScreenGoBackToTheMainMenu() throws Exception {
        Phone.keys("5");
        Phone.waitFor("Question");
        // Shows the Network dialog over the Question screen, so "19375" must go back past both
        // screens to the main menu.
        ErrorDialog.showError("test", false);
        Phone.waitFor("Network");
        Phone.keys("411");
        Phone.waitFor("Info");
        Phone.keys("19375");
        Phone.waitFor("GameCanvas");
    }
}
