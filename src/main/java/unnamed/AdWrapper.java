package unnamed;

import Midlet.ApplicationMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-page ad screen, shown before the launch and before leaving when ads are on. It shows
 * the ad of the ad service (its image, else its text or the service's status) and goes on at fire
 * or a tap: to the loading screen at the launch, else the MIDlet ends.
 */
public final class AdWrapper extends Canvas implements AdListener {

    private ApplicationMidlet midlet;
    private AdView adView;
    private boolean atLaunch;
    private Image adImage;
    private String adText = "";
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public AdWrapper(ApplicationMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // Full-screen mode is set first, so the size handed to the ad view is read after the
        // switch.
        adView = new AdView(midlet, AppConfig.appId, getWidth(), getHeight(), this, AppConfig.storeName, "false");
    }

    /**
     * Asks for a new ad; atLaunch says whether the loading screen follows (true) or the end.
     */
    public final void prepare(boolean atLaunch) {
        this.atLaunch = atLaunch;
        adView.requestAds();
    }

    /**
     * The same as prepare: called with false before leaving.
     */
    public final void setAdVisible(boolean atLaunch) {
        prepare(atLaunch);
    }

    public final void adsReceived(Vector response) {
        // Slot 0 is taken as the image and slot 3 as the text. A response with fewer than four
        // elements throws here.
        adImage = (Image) response.elementAt(0);
        adText = (String) response.elementAt(3);
        repaint();
    }

    public final void adsReceivedError(int errorCode) {
        // The image is cleared so that paint shows the status text, not an earlier ad.
        adImage = null;
        adText = AdView.statusText;
        repaint();
    }

    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0x000000);
        g.setFont(font);
        if (adImage != null) {
            g.drawImage(adImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // Text sits on the centre line by its baseline. The image, above, is centred both
            // ways.
            g.drawString(adText, w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
        g.drawString("Continue", w - 2, h - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    protected final void keyPressed(int keyCode) {
        // Only this key code goes on; other keys do nothing.
        if (keyCode == -5) {
            goOn();
        }
    }

    protected final void pointerReleased(int x, int y) {
        // A tap anywhere goes on, not only one on "Continue".
        goOn();
    }

    private void goOn() {
        // atLaunch is as the last prepare set it, and false before any prepare.
        if (atLaunch) {
            midlet.StartLoadingScreen();
        } else {
            midlet.midpStop();
        }
    }
}
