/*
 * Holds static settings shared across the game: store name, app id, app name, domain and privacy
 * URL. The static block reads ApplicationMidlet's fields, so the class must be first touched after
 * that constructor has set Midlet and the properties. Later writes from SetConstanValues replace
 * storeName and, for known vendors, domain and privacyPolicyUrl.
 */
package unnamed;

import Midlet.ApplicationMidlet;

public final class AppConfig {

    public static int currentIndex;
    public static int selectedIndex;
    public static String domain = "www.vendortwo.example";
    public static String storeName;
    public static String appId;
    public static String privacyPolicyUrl;
    public static String appName;
    public static int screenWidth;
    public static int screenHeight;

    static {
        int[] indexTable = {0, 2, 32, 36, 40, 44, 48, 52, 57, 61, 66, 69, 74, 76};
        storeName = ApplicationMidlet.App_store;
        appId = ApplicationMidlet.App_ID;
        appName = ApplicationMidlet.Midlet.getAppProperty("MIDlet-Name");
        privacyPolicyUrl = "http://www.vendortwo.example/privacy-policy.html";
    }
}
