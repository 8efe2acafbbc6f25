/*
 * Drives the logged-in main menu through Phone: trigger animations between pages, debug stepping,
 * a stored menu, documents and their pages, records with too few fields, and cancelling a slow
 * load. All tests share one started MIDlet, and each begins at the bottom of the screen stack.
 * Main pages have ids 1 to 6, and the animation pages between them have ids of page times ten plus
 * a step, as the assertions on page ids show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The animated main menu, menu screens, documents and cancelling a load. */
public class ScreensTest {

    @BeforeClass
    public static void logIn() throws Exception {
        // trigger 21 ends on a page with a delay, in which an arrow starts trigger 22
        Phone.start(Phone.serve("query-menu^broken", "trigger^21^11,150^12,150^2,700", "trigger^22^21,600^22,600^3,0"));
        Phone.waitFor("GameCanvas");
    }

    @Before
    public void backToTheMainMenu() throws Exception {
        Phone.mainMenu();
    }

    @Test
    public void arrowsPlayTheTriggerToTheNextMenuPageAndFireFollowsItsLink() throws Exception {
        int from = Phone.page();
        // Wraps around after the sixth page: from 3 the target is 4, from 6 it is 1.
        int to = from % 6 + 1;
        long start = System.currentTimeMillis();
        Phone.action(Canvas.RIGHT);
        boolean animated = false;
        while (Phone.page() != to && System.currentTimeMillis() - start < 5000) {
            // Going from page 1, animation pages 11 and 12 divide to 1, which proves the trigger
            // played.
            animated |= Phone.page() / 10 == from;
            Thread.sleep(10);
        }
        assertEquals(to, Phone.page());
        assertTrue(animated);
        assertTrue(System.currentTimeMillis() - start >= 300); // two animation pages of 150 ms
        Phone.action(Canvas.FIRE);
        // Indexed by the target page; index 0 is never reached.
        Phone.waitFor(new String[] {"", "The Complete BeerNutz Guide to the Beers of the World", "Brewers",
            "History", "Tasting notes", "Question", "License"}[to]);
    }

    @Test
    public void anArrowDuringTheLastPagesDelayPlaysTheNextTriggerAtItsOwnPace() throws Exception {
        ((GameCanvas) Phone.current()).showNextScreen(); // page 1
        Phone.action(Canvas.RIGHT);
        long end = System.currentTimeMillis() + 5000;
        while (Phone.page() != 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Timed from the arrow pressed during page 2, which starts trigger 22 with pages 21 and
        // 22.
        long start = System.currentTimeMillis();
        Phone.action(Canvas.RIGHT);
        while (Phone.page() != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(3, Phone.page());
        assertTrue(System.currentTimeMillis() - start >= 1200); // two pages of 600 ms
    }

    @Test
    public void inDebugModeRightStepsThroughTheAnimationPages() throws Exception {
        int from = Phone.page();
        // "#####" switches debug mode; it is pressed again at the end so later tests run with
        // normal animation.
        Phone.keys("#####");
        Phone.action(Canvas.RIGHT);
        Thread.sleep(400);
        assertEquals(from * 10 + 1, Phone.page());
        Phone.action(Canvas.RIGHT);
        assertEquals(from * 10 + 2, Phone.page());
        Phone.action(Canvas.RIGHT);
        // The step after the last animation page lands on the next main page.
        assertEquals(from % 6 + 1, Phone.page());
        Phone.keys("#####");
    }

    @Test
    public void aStoredMenuMovesItsFocusOpensItsNodesAndScrollsItsLongTitle() throws Exception {
        Phone.keys("1");
        Phone.waitFor("The Complete BeerNutz Guide to the Beers of the World");
        MenuCanvas menu = (MenuCanvas) Phone.current();
        assertTrue(Phone.lines().startsWith("Lagers\nAles\nBrewers\nTasting notes\n"));
        // Gives the long title time to start scrolling.
        Thread.sleep(300);
        assertTrue((Boolean) Phone.field(menu, "scrolling"));
        Phone.action(Canvas.DOWN);
        assertEquals(1, menu.getSelectedIndex());
        Phone.action(Canvas.FIRE);
        Phone.waitFor("Ales");
        Phone.back();
        Phone.waitFor("The Complete BeerNutz Guide to the Beers of the World");
        // Back returns to the same MenuCanvas, which keeps its focus on the second item.
        assertEquals(1, menu.getSelectedIndex());
        // The scroller is read while the menu is still current; after Back, current is the main
        // menu.
        Object scroller = Phone.field(Phone.field(AppContext.getInstance(), "current"), "scroller");
        Phone.back();
        Phone.waitFor("GameCanvas");
        // Leaving the menu stops its title from scrolling.
        assertFalse((Boolean) Phone.field(scroller, "scrolling"));
    }

    @Test
    public void aMenuRecordWithTooFewFieldsShowsTheError() throws Exception {
        // Opens the "broken" menu served by logIn, whose record has a single field.
        String details = Phone.errorDetails("1", "broken");
        assertTrue(details, details.contains("Invalid # of attributes for element 203: 1"));
    }

    @Test
    public void aDocumentTurnsItsPagesAndStaysAtEitherEnd() throws Exception {
        Phone.keys("3");
        Phone.waitFor("History");
        // LEFT on the first page stays on page 1.
        Phone.action(Canvas.LEFT);
        assertTrue(Phone.lines().startsWith("Beer is one"));
        assertTrue(Phone.lines().endsWith("Page 1 of 3\n"));
        Phone.action(Canvas.RIGHT);
        assertTrue(Phone.lines().endsWith("Page 2 of 3\n"));
        Phone.action(Canvas.RIGHT);
        // The second of these RIGHTs comes on the last page and is ignored, leaving page 3.
        Phone.action(Canvas.RIGHT);
        assertTrue(Phone.lines().startsWith("The industrial age"));
        assertTrue(Phone.lines().endsWith("Page 3 of 3\n"));
        Phone.back();
        Phone.waitFor("GameCanvas");
    }

    @Test
    public void aDocumentWithAPictureShowsItAsABannerInItsFirstPage() throws Exception {
        Phone.keys("4");
        Phone.waitFor("Tasting notes");
        ItemGroup page = (ItemGroup) Phone.field(Phone.current(), "model");
        assertTrue(page.getItem(1) instanceof ImageBanner);
        TextBlock styled = (TextBlock) page.getItem(0);
        // The first text item takes the bold font and the colour 0x802000 from the document's
        // styling.
        assertEquals(AppContext.boldFont, styled.textFont);
        assertEquals(0x802000, styled.fg);
    }

    @Test
    public void aPictureAnswerThatIsNotAPictureShowsItsText() throws Exception {
        String details = Phone.errorDetails("3", "history");
        assertTrue(details, details.contains("^404^No content for query 304 history"));
    }

    @Test
    public void cancelOnTheProgressScreenGoesBack() throws Exception {
        // Delays each answer by 1500 ms so the progress screen stays up long enough to cancel; the
        // delay is reset in finally.
        Phone.server.delay = 1500;
        try {
            Phone.keys("3");
            Phone.waitFor("ProgressScreen");
            Phone.command("Cancel");
            Phone.waitFor("GameCanvas");
            // Waits past the delayed answer to show that it no longer opens the document.
            Thread.sleep(2000);
            assertEquals("GameCanvas", Phone.title());
        } finally {
            Phone.server.delay = 0;
        }
    }
}
