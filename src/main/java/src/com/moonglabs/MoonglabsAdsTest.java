/*
 * Test MIDlet for the ad view: a form with Get New Ads, Click and exit commands. Get New Ads
 * clears the form and asks the AdView for ads. The view calls back adsReceived with a Vector; its
 * image or link text is shown, and its click URL is kept for the Click command.
 */
package src.com.moonglabs;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AdListener;
import unnamed.AdView;

public class MoonglabsAdsTest extends MIDlet implements AdListener, CommandListener {

    private Display display;
    public Form form;
    private Command getNewAdsCommand;
    private Command clickCommand;
    private Command exitCommand;
    /**
     * Receives this MIDlet both as its owner and as the AdListener for callbacks.
     */
    private AdView adsLoader = null;
    /**
     * Stays null until the first ad arrives, so Click before then passes null to openLink.
     */
    private String clickUrl = null;

    public MoonglabsAdsTest() {
        adsLoader = new AdView(this, "YOUR_APP_ID", 240, 320, this, "Other", "true");

        form = new Form("Get Ads");
        getNewAdsCommand = new Command("Get New Ads", Command.OK, 2);
        clickCommand = new Command("Click", Command.ITEM, 2);
        exitCommand = new Command("exit", Command.EXIT, 2);

    }

    public void startApp() {
        display = Display.getDisplay(this);
        form.append("Vendor One");
        form.addCommand(getNewAdsCommand);
        form.addCommand(clickCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        display.setCurrent(form);


    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable) {
        command.getLabel();

        if (command == getNewAdsCommand) {
//get ads Here
            form.deleteAll();
            adsLoader.requestAds();
        } else if (command == clickCommand) {
            adsLoader.openLink(this.clickUrl);
        } else if (command == exitCommand) {
            notifyDestroyed();
        }
    }

    /**
     * Reads the Vector as follows: element 0 is the image or null, 1 the click URL, and 3 the link
     * text shown when there is no image. Any exception, such as from a short Vector or a wrong
     * element type, is swallowed, and the form may be left cleared or part filled.
     */
    public void adsReceived(Vector response) {
        try {
            Image ad = (Image) response.elementAt(0);
            String LinkText = (String) response.elementAt(3);
            form.deleteAll();
            if (ad != null) {
                form.append(ad);
            } else {
                form.append(LinkText);
            }
            this.clickUrl = (String) response.elementAt(1);
            form.append(AdView.statusText);
            if (ad != null) {
                form.append("image size " + ad.getHeight());
            }
            display.setCurrent(form);
        } catch (Exception e) {
        }
    }

    /**
     * Errors are ignored, so after a failed request the form stays as Get New Ads left it, empty.
     */
    public void adsReceivedError(int ex) {

    }
}
