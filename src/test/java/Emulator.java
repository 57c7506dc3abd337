import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/** Headless MicroEmulator 2.0.4 driver for tests (same wiring as org.microemu.app.Headless). One instance at a time per JVM. */
public final class Emulator implements EmulatorContext {
    static { System.setProperty("java.awt.headless", "true"); }

    private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    private final J2SEInputMethod inputMethod = new J2SEInputMethod();
    private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final J2SEFontManager fontManager = new J2SEFontManager();
    /**
     * Written only by the event thread and read by test threads, so volatile makes each new paint
     * visible.
     */
    private volatile int paintCount;
    public final MIDlet midlet;

    public static Emulator start(String midletClass) { return new Emulator(midletClass, new MemoryRecordStoreManager()); }

    /** rms: e.g. new MemoryRecordStoreManager() (reuse the same instance across starts to simulate persistence). */
    public Emulator(String midletClass, RecordStoreManager rms) {
        displayComponent.addDisplayRepaintListener(img -> paintCount++);   // called on event-thread after every paint
        Common common = new Common(this);
        common.setRecordStoreManager(rms);                   // kept by initParams since it is non-null
        common.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--quiet",
                "--resizableDevice", "360", "360", midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);                             // startApp() runs synchronously on this thread
        midlet = MIDletBridge.getCurrentMIDlet();
        // A wrong MIDlet class or none at all fails at once rather than in a later call.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet did not start: " + midletClass + " (current=" + midlet + ")");
        sync();                                              // let setCurrent()/showNotify()/first paint happen
    }

    // ---- EmulatorContext ----
    public DisplayComponent getDisplayComponent() { return displayComponent; }
    public InputMethod getDeviceInputMethod() { return inputMethod; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fontManager; }
    public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
    public boolean platformRequest(String url) { return false; }

    // ---- input: same path as the Swing UI (J2SEInputMethod -> Display event queue -> event-thread) ----
    private J2SEButton button(int code) {
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getKeyCode() == code) return (J2SEButton) b;
        throw new IllegalArgumentException("no device button with keyCode " + code);
    }
    public void press(int code) { inputMethod.buttonPressed(button(code), '\0'); sync(); }
    /** keyReleased is delivered by a 50 ms timer (device has repeat events), so wait for it. */
    public void release(int code) { inputMethod.buttonReleased(button(code), '\0'); sleep(80); sync(); }
    public void key(int code) { press(code); release(code); }
    public void keys(int... codes) { for (int c : codes) key(c); }
    /** x,y in screen() coordinates. */
    public void tap(int x, int y) {
        // Outside full-screen mode, screen coordinates include the paintable's offset, which is
        // removed here.
        if (!deviceDisplay.isFullScreenMode()) { x -= deviceDisplay.getDisplayPaintable().x; y -= deviceDisplay.getDisplayPaintable().y; }
        inputMethod.pointerPressed(x, y); inputMethod.pointerReleased(x, y); sync();
    }

    // ---- timing ----
    public static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }
    /** Wait until n more paints have completed (a paint = one processed repaint event). */
    public void waitFrames(int n) {
        // Polls every 2 ms and fails after 10 s without enough paints.
        int target = paintCount + n; long end = System.currentTimeMillis() + 10000;
        while (paintCount < target) { if (System.currentTimeMillis() > end) throw new AssertionError("no frames painted"); sleep(2); }
    }
    /** Run r on the emulator event thread after everything already queued (input, repaints, setCurrent). */
    public void onEventThread(Runnable r) {
        java.util.concurrent.atomic.AtomicBoolean ran = new java.util.concurrent.atomic.AtomicBoolean();
        CountDownLatch done = new CountDownLatch(1);
        // A re-post may run both copies. The flag lets r run only once, and every copy releases
        // the latch.
        Runnable once = () -> { try { if (ran.compareAndSet(false, true)) r.run(); } finally { done.countDown(); } };
        for (long end = System.currentTimeMillis() + 10000; ; ) {   // re-post: notifyDestroyed() cancels the old queue
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
            // With no display left the MIDlet is gone, so r runs on the calling thread.
            if (da == null) { once.run(); return; }
            da.getDisplay().callSerially(once);
            // Re-posts every 250 ms until it runs or 10 s pass.
            try { if (done.await(250, TimeUnit.MILLISECONDS)) return; } catch (InterruptedException e) { throw new RuntimeException(e); }
            if (System.currentTimeMillis() > end) throw new AssertionError("event-thread stuck or dead");
        }
    }
    /** Twice: setCurrent's hideNotify is queued by the showNotify event itself. */
    public void sync() { onEventThread(() -> { }); onEventThread(() -> { }); }

    // ---- output ----
    public Displayable current() { DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess(); return da == null ? null : da.getCurrent(); }
    /** Copy of the whole 360x360 device screen as last painted (TYPE_INT_RGB). */
    public BufferedImage screen() {
        // Holds the copy taken on the event thread, so the image is not read while a paint is
        // drawing into it.
        BufferedImage[] out = new BufferedImage[1];
        onEventThread(() -> {
            J2SEMutableImage img = (J2SEMutableImage) displayComponent.getDisplayImage();
            if (img == null) return;
            BufferedImage src = (BufferedImage) img.getImage();
            BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(src, 0, 0, null);
            out[0] = copy;
        });
        // No display image yet leaves out[0] null.
        if (out[0] == null) throw new IllegalStateException("nothing painted yet");
        return out[0];
    }
    /**
     * The mask drops the alpha byte.
     */
    public int rgb(int x, int y) { return screen().getRGB(x, y) & 0xFFFFFF; }

    // ---- shutdown: destroyApp(true), stop event/input threads and timers ----
    public void close() {
        // A failing dispose is only printed so the timer below still gets cancelled.
        try { Common.dispose(); } catch (RuntimeException e) { e.printStackTrace(); } // destroyApp(true) + Display.clean()
        try {
            Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");   // non-daemon Timer thread
            // Left running, this timer thread keeps the JVM alive after the tests.
            f.setAccessible(true); ((Timer) f.get(inputMethod)).cancel();
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
        // Clears the bridge so the next Emulator in this JVM starts with no current MIDlet.
        MIDletBridge.clear();
    }
}
