package src.com.moonglabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/**
 * The ad test MIDlet started as the emulator starts it, driven through its own commands.
 */
public class MoonglabsAdsTestTest {

    @Test
    public void getNewAdsFillsTheFormAndClickOpensItsLink() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--device",
            "org/microemu/device/large/device.xml", "src.com.moonglabs.MoonglabsAdsTest", "--propertiesjad", "game.jad"});
        final Vector requests = new Vector();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            requests.addElement(args[0]);
                            return Boolean.FALSE;
                        }
                        return m.invoke(host, args);
                    }
                }));
        MoonglabsAdsTest midlet = (MoonglabsAdsTest) MIDletBridge.getCurrentMIDlet();
        assertEquals("Vendor One", ((StringItem) midlet.form.get(0)).getText());

        midlet.commandAction(command(midlet, "clickCommand"), midlet.form);
        assertEquals(0, requests.size());

        midlet.commandAction(command(midlet, "getNewAdsCommand"), midlet.form);
        ImageItem banner = (ImageItem) midlet.form.get(0);
        assertEquals(240, banner.getImage().getWidth());
        assertTrue(((StringItem) midlet.form.get(1)).getText().startsWith("Ad received"));

        midlet.commandAction(command(midlet, "clickCommand"), midlet.form);
        assertEquals(1, requests.size());
        String link = (String) requests.elementAt(0);
        assertTrue(link, link.indexOf("app=YOUR_APP_ID") > 0 && link.indexOf("channel=Other") > 0);
    }

    private static Command command(MoonglabsAdsTest midlet, String name) throws Exception {
        Field f = MoonglabsAdsTest.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Command) f.get(midlet);
    }
}
