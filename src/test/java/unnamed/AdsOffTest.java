package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Midlet.ApplicationMidlet;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The game MIDlet with ads off and the second vendor: no ad page, no ad rows, that vendor's
 * privacy policy, and Exit ends at once.
 */
public class AdsOffTest {

    @Test
    public void adsOffSkipsTheAdPageAndRowsAndExitEndsAtOnce() throws Exception {
        File jad = File.createTempFile("adsoff", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("game.jad").toPath()), "UTF-8");
        Files.write(jad.toPath(), text.replace("isAdOn: true", "isAdOn: false")
                .replace("Vendor One", "Vendor Two").getBytes("UTF-8"));
        ApplicationMidlet app = Phone.start(jad.getPath());
        MenuCanvas menu = app.MC;
        Phone.showing(app.LC);
        Phone.waitFor(() -> {
            app.LC.keyPressed(-5);
            return Phone.current() == menu;
        });
        int[] keys = {-1, -2, -2, -2, -2, -5, -5, -7}; // Play -> Exit -> Play (wrapping) -> About
        for (int k : keys) {
            menu.keyPressed(k);
        }
        assertEquals("http://www.vendortwo.example/privacy-policy.html", Phone.lastOpened());
        menu.keyPressed(-3); // About -> Help
        menu.keyPressed(-5);
        menu.keyPressed(-5); // Help opens no ad
        assertEquals(1, Phone.opened.size());
        menu.keyPressed(-7);
        menu.keyPressed(-1);
        menu.keyPressed(-1);
        menu.keyPressed(-1); // Help -> Disclaimer -> Play -> Exit (no ad row)
        assertFalse(Phone.ended);
        menu.keyPressed(-5);
        assertTrue(Phone.ended); // at once, with no ad page
    }
}
