import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone without a window: MicroEmulator's parts start HeartsMidlet as the phone does, with
 * records kept in memory. Keys and paints run on the emulator's event thread, between ticks.
 */
public final class Phone {
    
    public static final int LEFT_SOFT = HeartsCanvas.SOFTKEY_LEFT;
    public static final int RIGHT_SOFT = HeartsCanvas.SOFTKEY_RIGHT;
    /**
     * The number keys stand in for the navigation pad: 2, 4, 5, 6 and 8 are up, left, select,
     * right and down.
     */
    public static final int UP = Canvas.KEY_NUM2;
    public static final int LEFT = Canvas.KEY_NUM4;
    public static final int SELECT = Canvas.KEY_NUM5;
    public static final int RIGHT = Canvas.KEY_NUM6;
    public static final int DOWN = Canvas.KEY_NUM8;
    
    /**
     * Made once and kept across starts, so every start shares the same memory records.
     */
    private static Common common;
    
    /**
     * Starts the MIDlet, a second call starts it again on the same records, and waits for the
     * sound prompt.
     */
    public static void start() {
        if (common == null) {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final FontManager fontManager = new J2SEFontManager();
            EmulatorContext context = new EmulatorContext() {
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                
                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }
                
                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }
                
                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }
                
                public FontManager getDeviceFontManager() {
                    return fontManager;
                }
            };
            common = new Common(context);
            List params = new ArrayList();
            // Keeps record stores in memory, so nothing is left on disk between test runs.
            params.add("--rms");
            params.add("memory");
            common.initDevice(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false));
            // The emulator empties memory records at each MIDlet start; a phone keeps them.
            common.setRecordStoreManager(new MemoryRecordStoreManager() {
                public void init() {
                }
            });
        }
        
        // One MIDlet runs at a time, as on a phone. The tick loop of the one started before reads
        // HeartsMidlet.midlet on every pass; left running, it would reach the new MIDlet's display
        // while startApp makes it. Another screen on the old display stops the loop: passes within
        // a tick of its last tick re-queue, every later pass ends, and the empty task queued after
        // two ticks runs behind them. Nothing is to stop when none ran before or it has ended.
        HeartsMidlet previous = HeartsMidlet.midlet;
        onEventThread(() -> Display.getDisplay(previous).setCurrent(new Form("next start")));
        sleep(2 * HeartsCanvas.INCREMENT_MS);
        onEventThread(() -> {
        });
        common.startMidlet(HeartsMidlet.class, null);
        // Both checks are needed: a changed midlet alone can come before startApp has shown the
        // canvas.
        waitFor(() -> HeartsMidlet.midlet != previous && current() instanceof HeartsCanvas);
        waitState(21);
    }
    
    /**
     * From the sound prompt, sound off, through the splashes (select skips each) to the menu.
     */
    public static void toMenu() {
        press(RIGHT_SOFT);
        waitState(1);
        press(SELECT);
        waitState(2);
        press(SELECT);
        waitState(18);
        press(SELECT);
        waitState(3);
    }
    
    /**
     * A fresh start, through the menu's "new game" on difficulty 0, to the first deal.
     */
    public static void newGame() {
        start();
        toMenu();
        press(SELECT);
        toTable();
    }
    
    /**
     * From the story pages, through the level intro and the opponents' intros (select skips
     * them) to the first deal, where the human is to move in state 6.
     */
    public static void toTable() {
        // The story pages do not always come first, so either they or the level intro may show up.
        waitFor(() -> HeartsCanvas.screenState == 23 || HeartsCanvas.screenState == 15);
        while (HeartsCanvas.screenState == 23) {
            press(SELECT);
        }
        waitState(15);
        press(SELECT);
        while (HeartsCanvas.screenState == 5 && HeartsCanvas.gamePhase == 0) {
            // Only presses that the intros take: the last one is left to run out.
            if (HeartsCanvas.turnPlayer < 3 || HeartsCanvas.delayTimer > 500) {
                press(SELECT);
            }
            // Lets a tick pass before the state and timer are read again.
            sleep(20);
        }
        waitState(6);
    }
    
    /**
     * A hand of the given cards, the empty slots marked -1979 as the game marks them.
     */
    public static int[] hand(int... cards) {
        // Always 13 slots. Cards past the thirteenth are dropped, and fewer cards leave the rest
        // empty.
        int[] hand = new int[13];
        for (int i = 0; i < 13; i++) {
            hand[i] = i < cards.length ? cards[i] : -1979;
        }
        return hand;
    }
    
    public static Displayable current() {
        // Null before any MIDlet has started.
        return HeartsMidlet.midlet == null ? null : Display.getDisplay(HeartsMidlet.midlet).getCurrent();
    }
    
    /**
     * The emulator's side of the display: keys and paints go to the current screen through it.
     */
    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(HeartsMidlet.midlet).getDisplayAccess();
    }
    
    public static HeartsCanvas canvas() {
        // Throws ClassCastException when another screen, such as the quit form, is current.
        return (HeartsCanvas) current();
    }
    
    /**
     * Runs task on the event thread, between two ticks, and waits for it.
     */
    public static void onEventThread(final Runnable task) {
        if (MIDletBridge.getMIDletContext(HeartsMidlet.midlet) == null) {
            // The MIDlet has ended: no screen takes keys any more.
            return;
        }
        
        // These are arrays so the anonymous task can write to them. done is also the lock that
        // both sides wait and notify on.
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(HeartsMidlet.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                
                // done is set under the lock the waiter checks it under, so a finish before the
                // wait starts is not missed.
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        
        synchronized (done) {
            // The wait is capped at 10 s. Each wait lasts at most 100 ms, so the loop checks the
            // clock again after it.
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        
        if (!done[0]) {
            // The task may still run after this has thrown.
            throw new AssertionError("event thread is stuck");
        }
        
        if (thrown[0] != null) {
            // The cause is kept so the event thread's stack trace shows in the test report.
            throw new AssertionError("thrown on the event thread: " + thrown[0], thrown[0]);
        }
    }
    
    /**
     * Presses each key on the current screen, held past a tick as a finger does.
     */
    public static void press(final int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            final int keyCode = keyCodes[i];
            onEventThread(() -> display().keyPressed(keyCode));
            // A tick is shorter than 100 ms, so the key is still down when the next tick reads it.
            sleep(100);
            // Game states read keyFlags on a tick: the key stays down until one has.
            long end = System.currentTimeMillis() + 1000;
            while (HeartsCanvas.keyFlags != 0 && System.currentTimeMillis() < end) {
                sleep(10);
            }
            // The key is released even when keyFlags never cleared within the second.
            onEventThread(() -> display().keyReleased(keyCode));
            // A short gap keeps the next press from landing in the same tick.
            sleep(30);
        }
    }
    
    /**
     * Paints the current screen into a 176x220 image; a paint that throws fails the test.
     */
    public static Image paint() {
        // The phone screen's size. Painting runs on the event thread, between ticks.
        final Image image = Image.createImage(176, 220);
        onEventThread(() -> display().paint(image.getGraphics()));
        return image;
    }
    
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The state in the message shows where the run stopped.
                throw new AssertionError("timed out, screenState " + HeartsCanvas.screenState);
            }
            sleep(5);
        }
    }
    
    public static void waitState(int state) {
        waitFor(() -> HeartsCanvas.screenState == state);
    }
    
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The records of a store, in id order, as data streams; null when the store does not exist.
     */
    public static DataInputStream[] records(String name) throws Exception {
        RecordStore store;
        try {
            // With false the store is not created. Any failure to open it, a missing store
            // included, gives null.
            store = RecordStore.openRecordStore(name, false);
        } catch (Exception missing) {
            return null;
        }
        
        DataInputStream[] records = new DataInputStream[store.getNumRecords()];
        // Record ids start at 1. A deleted id throws and is skipped, and the loop runs until the
        // count is reached. For example, with ids 1 and 3 left, the count is 2: id 1 fills slot 0,
        // id 2 fails, and id 3 fills slot 1. An empty store gives an empty array.
        int id = 1;
        for (int i = 0; i < records.length; id++) {
            try {
                records[i] = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                i++;
            } catch (Exception deleted) {
            }
        }
        store.closeRecordStore();
        return records;
    }
}
