/*
 * Starts the ad test MIDlet in a headless emulator, then wraps the emulator so that link requests
 * and the exit are only recorded. It also swaps the AdView's listener for one that keeps the ad
 * answer before passing it on to the MIDlet. The MIDlet's commands then run in order (fetch ads,
 * click, exit), and the form and the recorded requests are checked after each one.
 */
package src.com.moonglabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import unnamed.AdListener;
import unnamed.AdView;

/**
 * The ad test MIDlet started as the emulator starts it, driven through its own commands. The
 * answer its AdView hands to it is recorded on the way, so what the MIDlet makes of it can be
 * checked.
 */
public class MoonglabsAdsTestTest {

    @Test
    public void getNewAdsFillsTheFormAndClickOpensItsLink() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--device",
            "org/microemu/device/large/device.xml", "src.com.moonglabs.MoonglabsAdsTest", "--propertiesjad", "game.jad"});
        final Vector requests = new Vector();
        // The running emulator is captured first, so the proxy can forward every call it does not
        // intercept.
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            requests.addElement(args[0]);
                            // Under MIDP, false means the MIDlet need not exit before the request
                            // is handled.
                            return Boolean.FALSE;
                        }
                        if (m.getName().equals("notifyDestroyed")) {
                            requests.addElement("ended");
                            // The exit is recorded and not forwarded, so the emulator keeps
                            // running under the test.
                            return null;
                        }
                        return m.invoke(host, args);
                    }
                }));
        final MoonglabsAdsTest midlet = (MoonglabsAdsTest) MIDletBridge.getCurrentMIDlet();
        assertEquals("Vendor One", ((StringItem) midlet.form.get(0)).getText());
        // This is a one-element array because the anonymous listener can write into it but cannot
        // assign a local.
        final Vector[] answer = new Vector[1];
        // The listener must be replaced before the fetch command runs, or the answer would never
        // be recorded.
        field(AdView.class, "listener").set(field(MoonglabsAdsTest.class, "adsLoader").get(midlet), new AdListener() {
            public void adsReceived(Vector response) {
                answer[0] = response;
                midlet.adsReceived(response);
            }

            public void adsReceivedError(int errorCode) {
                midlet.adsReceivedError(errorCode);
            }
        });

        midlet.commandAction(command(midlet, "getNewAdsCommand"), midlet.form);
        // Element 0 of the answer is the image shown in the form, and element 1 is the link the
        // click opens.
        assertSame(answer[0].elementAt(0), ((ImageItem) midlet.form.get(0)).getImage());
        assertEquals(AdView.statusText, ((StringItem) midlet.form.get(1)).getText());

        midlet.commandAction(command(midlet, "clickCommand"), midlet.form);
        // Exactly one request is expected, and it comes from the click.
        assertEquals(1, requests.size());
        assertEquals(answer[0].elementAt(1), requests.elementAt(0));

        midlet.commandAction(command(midlet, "exitCommand"), midlet.form);
        assertEquals("ended", requests.lastElement());
    }

    private static Field field(Class owner, String name) throws Exception {
        // The private fields are made accessible so that both the test's reads and its writes
        // succeed.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Command command(MoonglabsAdsTest midlet, String name) throws Exception {
        return (Command) field(MoonglabsAdsTest.class, name).get(midlet);
    }
}
