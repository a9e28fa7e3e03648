/*
 * Handles startup, screen switching and a rate-me prompt for the game. The constructor reads
 * descriptor properties into static fields, sets AppConfig from them, and builds the ad wrapper
 * and the loading, menu and game canvases. startApp then shows the screen named by ScreenNo, which
 * the Start and Resume methods update, so a resume after a pause returns to the last screen shown.
 * checkRateMe counts launches in a one-byte record store, commandAction handles the prompt's
 * answers, and saveRateCount rewrites the count. Other classes reach this instance through the
 * static Midlet field.
 */
package Midlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AdWrapper;
import unnamed.AppConfig;
import unnamed.BitReader;
import unnamed.DialogManager;
import unnamed.GameCanvas;
import unnamed.GameCanvas2;
import unnamed.GameWorld;
import unnamed.Gauge;
import unnamed.Localizer;
import unnamed.MenuCanvas;
import unnamed.Model;
import unnamed.Polygon;

public class ApplicationMidlet extends MIDlet implements CommandListener {
    public GameCanvas2 LC;
    public MenuCanvas MC;
    public AdWrapper wrapper;
    public Gauge customFont;
    /**
     * Selects the screen startApp shows: 1 at construction, 2 loading, 3 menu, 4 game.
     */
    public static int ScreenNo;
    public static String isAdOn, isSoundOn, isStoreOvi, App_ID, Vendor, App_store;
    /**
     * Assigned first in the constructor, because the property reads below and other classes go
     * through it.
     */
    public static ApplicationMidlet Midlet;
    private GameCanvas gameCanvas;
    private static String contentNo = "";
    private static String rateUrl = "";
    public static Command RATEME_NOW;
    public static Command RATEME_LATER;
    public static Command RATEME_CANCEL;
    private Localizer localizer;
    private Form ratingForm = null;
    /**
     * In-memory copy of the stored launch count; it is reset to 0 when the prompt is put off or
     * cancelled.
     */
    private int rateAttempts;
    private DialogManager dialogManager = null;
    public static Polygon boxRectangle;
    public static Polygon square;
    public static Polygon circle;

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * The platform does not call destroyApp after notifyDestroyed, so any cleanup in destroyApp
     * has to run first, as it does here.
     */
    public void midpStop() {
        destroyApp(false);
        notifyDestroyed();
    }

    public ApplicationMidlet() {
        Midlet = this;
        // getAppProperty returns null for a missing key, and equals is later called on isAdOn,
        // isStoreOvi and Vendor, so those three properties are required.
        isAdOn = ApplicationMidlet.Midlet.getAppProperty("isAdOn");
        isSoundOn = ApplicationMidlet.Midlet.getAppProperty("isSoundOn");
        isStoreOvi = ApplicationMidlet.Midlet.getAppProperty("isStoreOvi");
        App_ID = ApplicationMidlet.Midlet.getAppProperty("App_ID");
        Vendor = ApplicationMidlet.Midlet.getAppProperty("MIDlet-Vendor");
        App_store = ApplicationMidlet.Midlet.getAppProperty("App-Store");
        System.out.println(new StringBuffer().append("isAdOn").append(isAdOn).append("\nisSoundOn").append(isSoundOn).append("\nisStoreOvi").append(isStoreOvi).append("\nApp_ID").append(App_ID).append("\nVendor").append(Vendor).append("\n").toString());
        // Must follow the property reads, since it branches on them. Its first write to AppConfig
        // also runs that class's static block, which reads App_store, App_ID and Midlet as set
        // above.
        SetConstanValues();

        // A value of 1 makes the first startApp show the ad wrapper or the loading screen.
        ScreenNo = 1;
        this.wrapper = new AdWrapper(this);
        this.LC = new GameCanvas2(this);
        this.customFont = new Gauge();
        this.MC = new MenuCanvas(this);
        this.gameCanvas = new GameCanvas(this);
    }

    protected void pauseApp() {
    }

    public void StartMenuScreen() {
        this.MC.startTimer();
        ScreenNo = 3;
        Display.getDisplay(this).setCurrent(ApplicationMidlet.Midlet.MC);
    }

    public void StartGameScreen() {
        // The old scene is dropped and the game state reset before the map is read, so each call
        // begins a fresh run. The map resource is parsed by Model.read into a GameWorld, and a
        // second GameWorld built from it goes to setScene.
        this.gameCanvas.scene = null;
        ScreenNo = 4;
        GameCanvas.gameState = 0;
        this.gameCanvas.resetGame();
        new Model().setLinearDamping(5);
        GameWorld scene = new GameWorld(Model.read(new BitReader("/res/map/mapnew_2_1.phy")));
        ApplicationMidlet.Midlet.gameCanvas.setScene(new GameWorld(scene));
        Display.getDisplay(ApplicationMidlet.Midlet).setCurrent(ApplicationMidlet.Midlet.gameCanvas);
    }

    /**
     * Shows the existing game canvas without resetting it, unlike StartGameScreen.
     */
    public void GameResume() {
        ScreenNo = 4;
        Display.getDisplay(ApplicationMidlet.Midlet).setCurrent(this.gameCanvas);
    }

    public void StartLoadingScreen() {
        ScreenNo = 2;
        Display.getDisplay(ApplicationMidlet.Midlet).setCurrent(ApplicationMidlet.Midlet.LC);
    }

    public void startApp() {
        // startApp rebuilds the rate URL from contentNo on every call. If that property is
        // missing, StringBuffer appends the text "null".
        contentNo = ApplicationMidlet.Midlet.getAppProperty("contentNo");
        System.out.println(new StringBuffer().append("contentNo").append(contentNo).toString());
        rateUrl = new StringBuffer().append("http://store.ovi.mobi/content/").append(contentNo).append("/comments/add").toString();
        this.localizer = Localizer.getInstance(null);
        // Priorities 2, 3 and 4 order now, later and cancel. commandAction compares commands by
        // identity, so a dialog must carry the instances created here.
        RATEME_NOW = new Command(this.localizer.getString("RATE_ME_NOW"), Command.OK, 2);
        RATEME_LATER = new Command(this.localizer.getString("RATE_ME_LATER"), Command.CANCEL, 3);
        RATEME_CANCEL = new Command(this.localizer.getString("RATE_ME_CANCEL"), Command.CANCEL, 4);
        // The dialog manager and rating form are rebuilt on every call, including resumes after
        // pauseApp. The form is handed to dialogManager before the screen switch below.
        this.dialogManager = new DialogManager(this);
        this.ratingForm = new Form(this.localizer.getString("Fast Hill Climb Racing"));
        ratingForm.setCommandListener(this);
        StringItem si = new StringItem(this.localizer.getString("LABEL"), this.localizer.getString("CONTENT"));
        ratingForm.append(si);
        dialogManager.show(ratingForm);
        // Dispatches on ScreenNo; any value outside 1 to 4 leaves the display as it is. Example:
        // after a pause at the menu (3), the next startApp calls StartMenuScreen, which starts its
        // timer again.
        if (ScreenNo == 1) {
            // With ads on, the wrapper is prepared and shown first; this method does not move on
            // to the loading screen from there.
            if (isAdOn.equals("true")) {
                this.wrapper.prepare(true);
                Display.getDisplay(ApplicationMidlet.Midlet).setCurrent(this.wrapper);
                return;
            } else {
                StartLoadingScreen();
                return;
            }
        }
        if (ScreenNo == 2) {
            StartLoadingScreen();
            return;
        }
        if (ScreenNo == 3) {
            StartMenuScreen();
            return;
        }
        if (ScreenNo == 4) {
            GameResume();
            return;
        }
    }

    /**
     * storeName gets App-Store only when isStoreOvi is exactly "true", otherwise "others". Domain
     * and privacy URL are set for two vendor names only; any other vendor keeps the values from
     * AppConfig's static block.
     */
    public void SetConstanValues() {
        System.out.println(new StringBuffer().append("ApplicationMidlet.App_store").append(App_store).toString());
        if (isStoreOvi.equals("true")) {
            AppConfig.storeName = App_store;
        } else {
            AppConfig.storeName = "others";
        }
        if (Vendor.equals("Vendor One")) {
            AppConfig.domain = "www.vendorone.example";
            AppConfig.privacyPolicyUrl = "http://www.vendorone.example/privacy-policy.html";
        } else {
            if (Vendor.equals("Vendor Two")) {
                AppConfig.domain = "www.vendortwo.example";
                AppConfig.privacyPolicyUrl = "http://www.vendortwo.example/privacy-policy.html";
            }
        }
    }

    /**
     * Commands are matched by identity against the static fields, so only the commands from the
     * latest startApp are recognised.
     */
    public void commandAction(Command c, Displayable d) {


        if (c == RATEME_NOW) {
            dialogManager.dismiss();
            boolean mustExit = false;
            try {
                // platformRequest returns true when the MIDlet must exit before the request can be
                // served. In that case it is destroyed; otherwise it reports itself paused.
                mustExit =
                        ApplicationMidlet.Midlet.platformRequest(rateUrl);
                // Stores 3, so the next checkRateMe reads 3 and makes 4, which is past the value 2
                // that opens the prompt.
                saveRateCount(3);
                if (mustExit == false) {
                    ApplicationMidlet.Midlet.notifyPaused();

                } else {
                    ApplicationMidlet.Midlet.notifyDestroyed();
                }

            } catch (Exception x) {
                Alert alert = new Alert(this.localizer.getString("RATE_ERROR_TITLE"));
                alert.setString(this.localizer.getString("RATE_ERROR_MESSAGE"));
                alert.setType(AlertType.ERROR);
                alert.setTimeout(3000);


                Display.getDisplay(ApplicationMidlet.Midlet).setCurrent(alert, this.ratingForm);

            }
        } else if ((c == RATEME_LATER) || (c == RATEME_CANCEL)) {
            // After a reset to 0, the next check makes 1 and the one after makes 2, which shows
            // the prompt again.
            rateAttempts = 0;
            saveRateCount(rateAttempts);
            dialogManager.dismiss();
        }
    }

    /**
     * Raises the stored count on each call and shows the prompt only when the count equals 2.
     * Example: with no record the count goes 0 to 1 and is saved with no prompt; the next call
     * reads 1, makes 2 and shows it. Only the first byte is read, so counts above 127 wrap to
     * negative.
     */
    public void checkRateMe() {
        byte[] array = Gauge.readRecord("RameMyAppHCR211");
        if (array != null) {
            rateAttempts = array[0];
        } else {
            rateAttempts = 0;
        }
        rateAttempts++;
        saveRateCount(rateAttempts);
        if (rateAttempts == 2) {
            Alert alert = new Alert(this.localizer.getString("RATE_ME_TITLE"));
            alert.setString(this.localizer.getString("RATE_ME_MESSAGE"));
            alert.setCommandListener(this);
            alert.addCommand(RATEME_NOW);
            alert.addCommand(RATEME_CANCEL);
            // The alert stays until a command is chosen.
            alert.setTimeout(Alert.FOREVER);


            dialogManager.show(alert);
        }
    }

    /**
     * Keeps the store at one record: an existing store is deleted and recreated before the count,
     * narrowed to a byte, is added. On RecordStoreException the store is deleted and a failed
     * delete is ignored, so the count can be lost silently.
     */
    private static void saveRateCount(int count) {
        byte[] value = new byte[1];
        value[0] = (byte) count;
        String name = "RameMyAppHCR211";
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() != 0) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                rs = RecordStore.openRecordStore(name, true);
            }
            rs.addRecord(value, 0, value.length);
            rs.closeRecordStore();
        } catch (RecordStoreException rse) {
            try {
                RecordStore.deleteRecordStore(name);
                return;
            } catch (RecordStoreException rsee) {
                return;
            }
        }
    }
}
