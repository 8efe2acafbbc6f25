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
        Phone.start(Phone.serve("query-menu^broken"));
        Phone.waitFor("GameCanvas");
    }

    @Before
    public void backToTheMainMenu() throws Exception {
        AppContext.getInstance().showNextScreen();
        Phone.waitFor("GameCanvas");
    }

    @Test
    public void arrowsPlayTheTriggerToTheNextMenuPageAndFireFollowsItsLink() throws Exception {
        int from = Phone.page();
        Phone.action(Canvas.RIGHT);
        assertEquals(from * 10 + 1, Phone.page());
        Thread.sleep(600);
        assertEquals(from % 6 + 1, Phone.page());
        Phone.keys("2");
        Phone.waitFor("Brewers");
    }

    @Test
    public void inDebugModeRightStepsThroughTheAnimationPages() throws Exception {
        int from = Phone.page();
        Phone.keys("#####");
        Phone.action(Canvas.RIGHT);
        Thread.sleep(400);
        assertEquals(from * 10 + 1, Phone.page());
        Phone.action(Canvas.RIGHT);
        assertEquals(from * 10 + 2, Phone.page());
        Phone.action(Canvas.RIGHT);
        assertEquals(from % 6 + 1, Phone.page());
        Phone.keys("#####");
    }

    @Test
    public void aStoredMenuMovesItsFocusOpensItsNodesAndScrollsItsLongTitle() throws Exception {
        Phone.keys("1");
        Phone.waitFor("The Complete BeerNutz Guide to the Beers of the World");
        MenuCanvas menu = (MenuCanvas) Phone.current();
        assertTrue(Phone.lines().startsWith("Lagers\nAles\nBrewers\nTasting notes\n"));
        Thread.sleep(300);
        assertTrue((Boolean) Phone.field(menu, "scrolling"));
        Phone.action(Canvas.DOWN);
        assertEquals(1, menu.getSelectedIndex());
        Phone.action(Canvas.FIRE);
        Phone.waitFor("Ales");
        Phone.back();
        Phone.waitFor("The Complete BeerNutz Guide to the Beers of the World");
        assertEquals(1, menu.getSelectedIndex());
        Object scroller = Phone.field(Phone.field(AppContext.getInstance(), "current"), "scroller");
        Phone.back();
        Phone.waitFor("GameCanvas");
        assertFalse((Boolean) Phone.field(scroller, "scrolling"));
    }

    @Test
    public void aMenuRecordWithTooFewFieldsShowsTheError() throws Exception {
        AppContext.getInstance().openNode("b", new RequestSpec("1", "broken", "main"));
        Phone.waitFor("Network");
        Phone.keys("#*#");
        assertTrue(Phone.lines(), Phone.lines().contains("Invalid # of attributes for element 203: 1"));
    }

    @Test
    public void aDocumentTurnsItsPagesAndStaysAtEitherEnd() throws Exception {
        Phone.keys("3");
        Phone.waitFor("History");
        Phone.action(Canvas.LEFT);
        assertTrue(Phone.lines().startsWith("Beer is one"));
        assertTrue(Phone.lines().endsWith("Page 1 of 3\n"));
        Phone.action(Canvas.RIGHT);
        assertTrue(Phone.lines().endsWith("Page 2 of 3\n"));
        Phone.action(Canvas.RIGHT);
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
        assertEquals(AppContext.boldFont, styled.textFont);
        assertEquals(0x802000, styled.fg);
    }

    @Test
    public void aPictureAnswerThatIsNotAPictureShowsItsText() throws Exception {
        AppContext.getInstance().openNode("h", new RequestSpec("3", "history", "main"));
        Phone.waitFor("Network");
        Phone.keys("#*#");
        assertTrue(Phone.lines(), Phone.lines().contains("^404^No content for query 304 history"));
    }

    @Test
    public void cancelOnTheProgressScreenGoesBack() throws Exception {
        Phone.server.delay = 1500;
        try {
            Phone.keys("3");
            Phone.waitFor("ProgressScreen");
            Phone.command("Cancel");
            Phone.waitFor("GameCanvas");
            Thread.sleep(2000);
            assertEquals("GameCanvas", Phone.title());
        } finally {
            Phone.server.delay = 0;
        }
    }
}
