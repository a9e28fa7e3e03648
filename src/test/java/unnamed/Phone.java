/*
 * Starts the MIDlet in headless MicroEmulator, then replaces the bridge's emulator with this
 * wrapper. The wrapper records each platformRequest link in a shared list and notifyDestroyed in a
 * flag, and passes every other call to the emulator it replaced. Tests call start first. The
 * static helpers then poll the display or the live threads, and a test fails if a condition stays
 * false for 15 seconds.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import Midlet.ApplicationMidlet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the game MIDlet in MicroEmulator (headless) and stands in for the phone's side of
 * platformRequest and notifyDestroyed: the emulator the MIDlets talk to through MIDletBridge is
 * wrapped, so the links the MIDlet asks to open and its end are recorded instead of acted on.
 */
final class Phone implements MicroEmulator {

    /**
     * Holds every requested URL in the order asked. It is static and cleared nowhere here, so
     * entries from earlier starts in the same JVM stay.
     */
    static final List<String> opened = new ArrayList<String>();
    /**
     * Volatile, so a polling test thread sees the write made on the MIDlet's thread.
     */
    static volatile boolean ended;
    private final MicroEmulator real;

    private Phone(MicroEmulator real) {
        this.real = real;
    }

    static ApplicationMidlet start(String jad) {
        return start(jad, "org/microemu/device/large/device.xml");
    }

    static ApplicationMidlet start(String jad, String device) {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device",
                device, "Midlet.ApplicationMidlet", "--propertiesjad", jad});
        // Wraps whatever emulator Headless.main left in the bridge, so it must run after that
        // call.
        MIDletBridge.setMicroEmulator(new Phone(MIDletBridge.getMicroEmulator()));
        // Midlet is checked first because current() dereferences it through Display.getDisplay.
        waitFor(() -> ApplicationMidlet.Midlet != null && current() != null);
        return ApplicationMidlet.Midlet;
    }

    static Displayable current() {
        return Display.getDisplay(ApplicationMidlet.Midlet).getCurrent();
    }

    static void waitFor(BooleanSupplier condition) {
        // Polling every 20 ms until this deadline allows roughly 750 checks.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The condition is read once more after the loop, so one that became true at the deadline
        // still passes.
        assertTrue("waited 15 s in vain", condition.getAsBoolean());
    }

    /**
     * Waits until the display has carried out every change asked of it before this call.
     */
    static void settle() {
        // Set on the display's thread and read by this polling thread.
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(ApplicationMidlet.Midlet).callSerially(() -> done.set(true));
        waitFor(done::get);
    }

    static void showing(Displayable d) {
        waitFor(() -> current() == d);
    }

    /**
     * The threads running the game canvas's loop now.
     */
    static long gameLoops() {
        // Counts threads whose stack at this instant holds a GameCanvas.run frame.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(GameCanvas.class.getName()) && f.getMethodName().equals("run")))
                .count();
    }

    static String lastOpened() {
        // platformRequest appends from the MIDlet's thread, so both sides lock the list.
        synchronized (opened) {
            return opened.isEmpty() ? null : opened.get(opened.size() - 1);
        }
    }

    public boolean platformRequest(String url) {
        synchronized (opened) {
            opened.add(url);
        }
        // Under MIDP, false means the MIDlet need not exit before the request is served.
        return false;
    }

    public void notifyDestroyed(MIDletContext context) {
        ended = true;
    }

    public RecordStoreManager getRecordStoreManager() {
        return real.getRecordStoreManager();
    }

    public Launcher getLauncher() {
        return real.getLauncher();
    }

    public String getAppProperty(String key) {
        return real.getAppProperty(key);
    }

    public InputStream getResourceAsStream(String name) {
        return real.getResourceAsStream(name);
    }

    public void destroyMIDletContext(MIDletContext context) {
        real.destroyMIDletContext(context);
    }

    public int checkPermission(String permission) {
        return real.checkPermission(permission);
    }
}
