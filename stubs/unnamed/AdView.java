/*
 * Stand-in for the outside ad service's client. The real service can't be reached here, so this
 * client makes no network call: it builds the answer from the request itself (a banner of the
 * asked width, a click link and a link text that carry the asked app id and channel) and hands it
 * to the listener in the shape the callers read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AdView {

    public static final int ERROR_NO_APP_ID = 1;
    public static final int ERROR_BAD_SIZE = 2;

    /**
     * What the last request came to, for the screens that show it.
     */
    public static String statusText = "";

    private final MIDlet midlet;
    private final String appId;
    private final int width;
    private final int height;
    private final AdListener listener;
    private final String channel;

    public AdView(MIDlet midlet, String appId, int width, int height, AdListener listener, String channel,
            String testMode) {
        this.midlet = midlet;
        this.appId = appId;
        this.width = width;
        this.height = height;
        this.listener = listener;
        this.channel = channel;
    }

    /**
     * Asks for a new ad; the answer goes to the listener.
     */
    public void load() {
        requestAds();
    }

    public void requestAds() {
        if (appId == null || appId.length() == 0) {
            statusText = "No ad: no app id";
            listener.adsReceivedError(ERROR_NO_APP_ID);
            return;
        }
        int bannerHeight = height / 8;
        if (width <= 0 || bannerHeight <= 0) {
            statusText = "No ad: bad size " + width + "x" + height;
            listener.adsReceivedError(ERROR_BAD_SIZE);
            return;
        }
        String link = "http://ads.example/click?app=" + appId + "&channel=" + channel;
        String text = "Ad for " + appId + " (" + channel + ")";
        Image banner = Image.createImage(width, bannerHeight);
        Graphics g = banner.getGraphics();
        g.setColor(0x1E5AA8);
        g.fillRect(0, 0, width, bannerHeight);
        g.setColor(0xFFFFFF);
        g.drawString(text, width / 2, bannerHeight / 2 - g.getFont().getHeight() / 2,
                Graphics.TOP | Graphics.HCENTER);
        int[] pixels = new int[width * bannerHeight];
        banner.getRGB(pixels, 0, width, 0, 0, width, bannerHeight);
        Vector response = new Vector();
        response.addElement(Image.createRGBImage(pixels, width, bannerHeight, false));
        response.addElement(link);
        response.addElement(appId);
        response.addElement(text);
        statusText = "Ad received: " + width + "x" + bannerHeight;
        listener.adsReceived(response);
    }

    /**
     * Asks the platform to open the link; nothing happens without one.
     */
    public void openLink(String url) {
        if (url == null) {
            return;
        }
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            statusText = "Link failed: " + url;
        }
    }
}
