/*
 * Drives one ApplicationMidlet, started once from game.jad by start(), through its screens with
 * key codes and pointer taps, checking which Displayable is current, which URL was last opened and
 * what the stored records hold. The methods share that MIDlet and its menu, and NAME_ASCENDING
 * runs them in the order of their letter prefixes; each leaves the menu selection where the next
 * one expects it, usually back on Play, so renaming or reordering a method can break the ones
 * after it. j_ starts a second MIDlet on another device description.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import Midlet.ApplicationMidlet;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game MIDlet as game.jad starts it (ads on, Vendor One), driven by its keys and taps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppFlowTest {

    /**
     * Set once by start() and shared by every test method, so any screen or selection a method
     * leaves behind is what the next one sees.
     */
    static ApplicationMidlet app;
    static MenuCanvas menu;

    @BeforeClass
    public static void start() {
        app = Phone.start("game.jad");
        menu = app.MC;
    }

    /**
     * Sends each code to the menu canvas in order; the menu keeps its selection between calls.
     */
    static void keys(int... codes) {
        for (int c : codes) {
            menu.keyPressed(c);
        }
    }

    @Test
    public void a_startShowsAdPageThenSplashThenMenu() throws Exception {
        Phone.showing(app.wrapper);
        app.wrapper.keyPressed(-5);
        Phone.showing(app.LC);
        app.LC.keyPressed(-5); // the bar is still filling: fire waits for it
        // After 300 ms the splash must still be current: the fire pressed while the bar filled did
        // not move on.
        Thread.sleep(300);
        assertSame(app.LC, Phone.current());
        // Fire is pressed again until the menu shows, since the moment the bar finishes is not
        // fixed.
        Phone.waitFor(() -> {
            app.LC.keyPressed(-5);
            return Phone.current() == menu;
        });
    }

    @Test
    public void b_menuKeysWrapAndFireOpensEachPage() {
        keys(-3, -1); // Play -> top ad row -> wraps to the bottom ad row
        // The ad arrives asynchronously, so the check waits for adUrl to hold a served ad before
        // firing on its row.
        Phone.waitFor(() -> MenuCanvas.adUrl.startsWith("http://ads.example/"));
        String ad = MenuCanvas.adUrl;
        keys(-5);
        assertEquals(ad, Phone.lastOpened());
        // The vector holds the image first and the URL second; a null image makes the menu fall
        // back as checked below.
        Vector noImage = new Vector();
        noImage.addElement(null);
        noImage.addElement("http://ads.example/no-image");
        menu.adsReceived(noImage); // the bundled ad and the vendor's site take its place
        assertSame(GameCanvas2.addImage, MenuCanvas.adImage);
        assertEquals("http://" + AppConfig.domain, MenuCanvas.adUrl);
        keys(-4, -2); // wraps to the top ad row, then Play
        // Going down one row from the previous page's row reaches the next page: Disclaimer is
        // state 4, Help 2 and About 3; -7 must return to menuState each time.
        int[] states = {4, 2, 3}; // Disclaimer, Help, About
        for (int i = 0; i < states.length; i++) {
            keys(-2, -5);
            assertEquals(states[i], menu.currentState);
            keys(-7);
            assertEquals(menu.menuState, menu.currentState);
        }
        keys(-1, -1, -1); // back to Play
    }

    @Test
    public void c_tapOnRowOpensItAndTapOnBackReturns() {
        int lh = app.customFont.lineHeight;
        // The rows are centred, nine line heights tall, and each row spans two line heights; with
        // a 320 px canvas and lh 20, firstY is 160 - 90 = 70 and the tap for the third row lands
        // at 70 + 80 + 1 = 151.
        int firstY = menu.getHeight() / 2 - 9 * lh / 2;
        menu.pointerPressed(menu.getWidth() / 2, firstY + 2 * (2 * lh) + 1); // third row: Help
        assertEquals(2, menu.currentState);
        // Releasing at the bottom-right corner pixel is taken as Back on the Help page.
        menu.pointerReleased(menu.getWidth() - 1, menu.getHeight() - 1);
        assertEquals(menu.menuState, menu.currentState);
        keys(-1, -1); // back to Play
    }

    @Test
    public void d_aboutOpensTheVendorsPrivacyPolicy() {
        // Down three rows to About, fire opens it, a second fire opens the policy link, -7 returns
        // to the menu and three presses up come back to Play.
        keys(-2, -2, -2, -5, -5, -7, -1, -1, -1);
        assertEquals("http://www.vendorone.example/privacy-policy.html", Phone.lastOpened());
    }

    @Test
    public void e_helpForcedBreakKeepsTheWordsAfterIt() {
        Font f = Font.getDefaultFont();
        // A width of 1000 keeps any break from being a wrap, so only the '!' splits the text; the
        // words after it stay on the second line.
        assertArrayEquals(new String[] {"ab", "cd e"}, HelpScreen.wrapText("ab !cd e", f, 1000));
        assertArrayEquals(new String[] {"ab", "c"}, HelpScreen.wrapText("ab !c", f, 1000));
    }

    @Test
    public void f_rateMePromptsAtTheSecondCallAndStoresTheAnswer() {
        // The first call only counts; the prompt comes at the second call.
        app.checkRateMe();
        Phone.settle();
        assertFalse(Phone.current() instanceof Alert);
        app.checkRateMe();
        Phone.waitFor(() -> Phone.current() instanceof Alert);
        Alert prompt = (Alert) Phone.current();
        assertEquals("Rate me", prompt.getTitle());
        assertEquals("Do you like this game? Please rate it in the store.", prompt.getString());
        // Cancel stores 0, so two more calls are needed before the prompt shows again.
        app.commandAction(ApplicationMidlet.RATEME_CANCEL, Phone.current());
        assertEquals(0, Gauge.readRecord("RameMyAppHCR211")[0]);
        Phone.showing(menu);
        app.checkRateMe();
        app.checkRateMe();
        Phone.waitFor(() -> Phone.current() instanceof Alert);
        // Rate now opens the store page and stores 3; the call after that stores 4 and shows no
        // prompt.
        app.commandAction(ApplicationMidlet.RATEME_NOW, Phone.current());
        assertEquals("http://store.ovi.mobi/content/123456/comments/add", Phone.lastOpened());
        assertEquals(3, Gauge.readRecord("RameMyAppHCR211")[0]);
        Phone.showing(menu);
        app.checkRateMe();
        Phone.settle();
        assertFalse(Phone.current() instanceof Alert);
        assertEquals(4, Gauge.readRecord("RameMyAppHCR211")[0]);
    }

    @Test
    public void g_endScreenPlaysAgainOrGoesToTheMenu() {
        // Fire on Play starts a game.
        keys(-5);
        Phone.waitFor(() -> Phone.current() instanceof GameCanvas);
        GameCanvas game = (GameCanvas) Phone.current();
        for (int i = 0; i < 2; i++) { // leave the game and come back: one game loop goes on
            Display.getDisplay(app).setCurrent(menu);
            Phone.showing(menu);
            app.GameResume();
            Phone.showing(game);
        }
        // Waits until exactly one game loop runs after the two resumes.
        Phone.waitFor(() -> Phone.gameLoops() == 1);
        MenuScreen end = GameCanvas.titleScreen;
        for (int choice = 0; choice < 2; choice++) {
            GameCanvas.progressWidth = 0; // the fuel runs out
            // The run ends on screen state 2, the end screen that titleScreen handles.
            Phone.waitFor(() -> GameCanvas.screenState == 2);
            if (choice == 0) {
                end.handleKey(-5); // play again: the theme screen of a new run
                assertEquals(4, GameCanvas.screenState);
            } else {
                // Down to the second choice, which goes back to the menu.
                end.handleKey(-2);
                end.handleKey(-5); // menu
                Phone.showing(menu);
            }
        }
    }

    @Test
    public void h_exitShowsTheAdPageThenEnds() {
        // Three presses up from Play reach Exit.
        keys(-1, -1, -1);
        assertFalse(Phone.ended);
        keys(-5);
        // Exit shows the ad page first; the MIDlet ends only after that page is tapped.
        Phone.showing(app.wrapper);
        assertFalse(Phone.ended);
        app.wrapper.pointerReleased(10, 10);
        assertTrue(Phone.ended);
    }

    @Test
    public void i_scaleImageKeepsEachHalfInPlace() {
        int red = 0xFFFF0000, blue = 0xFF0000FF;
        // A 4x3 image whose two left columns are red and two right columns blue.
        int[] rows = {red, red, blue, blue, red, red, blue, blue, red, red, blue, blue};
        Image halves = Image.createRGBImage(rows, 4, 3, true);
        Image scaled = GameCanvas2.scaleImage(halves, 12, 5);
        assertEquals(12, scaled.getWidth());
        assertEquals(5, scaled.getHeight());
        int[] row = new int[12];
        // Reads row 3 of the 12x5 result: with 4 source columns over 12, pixel 1 must stay in the
        // red half and pixel 10 in the blue half.
        scaled.getRGB(row, 0, 12, 0, 3, 12, 1);
        assertEquals(red, row[1]);
        assertEquals(blue, row[10]);
    }

    @Test
    public void j_disclaimerNeverStopsScrollingOnASmallScreen() throws Exception {
        // The second path names a device description whose screen is under 240 px tall.
        ApplicationMidlet small = Phone.start("game.jad", "org/microemu/device/default/device.xml");
        MenuCanvas m = small.MC;
        Phone.showing(small.wrapper);
        small.wrapper.keyPressed(-5);
        Phone.showing(small.LC);
        Phone.waitFor(() -> {
            small.LC.keyPressed(-5);
            return Phone.current() == m;
        });
        m.keyPressed(-2);
        m.keyPressed(-5); // Disclaimer
        assertTrue(m.getHeight() < 240);
        // disclaimerScreen and scrollOffset are private, so they are reached by reflection.
        Field field = MenuCanvas.class.getDeclaredField("disclaimerScreen");
        field.setAccessible(true);
        Object page = field.get(m);
        Field offset = DisclaimerScreen.class.getDeclaredField("scrollOffset");
        offset.setAccessible(true);
        Graphics g = Image.createImage(m.getWidth(), m.getHeight()).getGraphics();
        // For each offset from -height to +height, a paint must change the offset, so the text
        // never stops scrolling at any start point.
        for (int o = -m.getHeight(); o <= m.getHeight(); o++) {
            offset.setInt(page, o);
            m.paint(g);
            assertTrue("stopped at " + o, offset.getInt(page) != o);
        }
    }
}
