/*
 * Drives the main menu, help and options through key presses. The tests run in name order on one
 * canvas shown once. The first checks that "continue" (entry 0) is offered only when store "C"
 * holds a record when the menu is shown. The second checks that help pages stop at both ends. The
 * third checks that options are discarded on the left soft key and written to store "A" on the
 * right.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2, 8 and 9: the main menu, help and options, in name order from the first showing of the
 * menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    
    @BeforeClass
    public static void toMenu() {
        Phone.start();
        Phone.toMenu();
    }
    
    @Test
    public void entriesCycleAndContinueNeedsASave() throws Exception {
        // No save: "new game" is first and wrapping skips "continue".
        assertEquals(1, HeartsCanvas.menuIndex);
        // RIGHT and DOWN each step forward one entry: 1 to 2 to 3.
        Phone.press(Phone.RIGHT, Phone.DOWN);
        assertEquals(3, HeartsCanvas.menuIndex);
        Phone.paint();
        // From 3 three steps go 4, 5, then wrap to 1, passing over 0 because no save exists.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, HeartsCanvas.menuIndex);
        // UP and LEFT step backwards: 1 wraps to 5, then 4.
        Phone.press(Phone.UP, Phone.LEFT);
        assertEquals(4, HeartsCanvas.menuIndex);
        
        // With a saved game, the next showing of the menu offers "continue" too.
        RecordStore store = RecordStore.openRecordStore("C", true);
        store.addRecord(new byte[] { 0 }, 0, 1);
        store.closeRecordStore();
        // From 4, two LEFTs reach 2; select opens help and the left soft key reshows the menu,
        // which now sees the save.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.SELECT, Phone.LEFT_SOFT);
        assertEquals(3, HeartsCanvas.screenState);
        // 2, 1, 0, then wrap to 5: entry 0 is now part of the cycle.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(5, HeartsCanvas.menuIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, HeartsCanvas.menuIndex);
        Phone.paint();
        RecordStore.deleteRecordStore("C");
        // With "C" deleted, help is opened and closed again so the menu is rebuilt without
        // "continue".
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.SELECT, Phone.SELECT);
        assertEquals(3, HeartsCanvas.screenState);
        assertEquals(2, HeartsCanvas.menuIndex);
        // From 2 the steps go 1, then straight to 5, skipping 0 once more.
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(5, HeartsCanvas.menuIndex);
    }
    
    @Test
    public void helpPagesThroughInsAndGoesBack() {
        // Set on the event thread so the change cannot race the key handling.
        Phone.onEventThread(() -> HeartsCanvas.menuIndex = 2);
        Phone.press(Phone.SELECT);
        assertEquals(12, HeartsCanvas.screenState);
        HeartsCanvas canvas = Phone.canvas();
        assertTrue(canvas.pageCount > 1);
        Phone.paint();
        // UP on the first page leaves pageIndex at 0.
        Phone.press(Phone.UP);
        assertEquals(0, canvas.pageIndex);
        for (int page = 1; page < canvas.pageCount; page++) {
            Phone.press(Phone.DOWN);
            assertEquals(page, canvas.pageIndex);
            Phone.paint();
        }
        // DOWN on the last page keeps it there.
        Phone.press(Phone.DOWN);
        assertEquals(canvas.pageCount - 1, canvas.pageIndex);
        Phone.press(Phone.UP);
        assertEquals(canvas.pageCount - 2, canvas.pageIndex);
        // Back returns to the menu with the help entry still highlighted.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, HeartsCanvas.screenState);
        assertEquals(2, HeartsCanvas.menuIndex);
    }
    
    @Test
    public void optionsDiscardOnTheLeftAndSaveOnTheRightSoftKey() throws Exception {
        Phone.onEventThread(() -> HeartsCanvas.menuIndex = 3);
        Phone.press(Phone.SELECT);
        assertEquals(9, HeartsCanvas.screenState);
        Phone.paint();
        // Music is off: its volume stays until select turns it on. Vibration goes off.
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(50, HeartsCanvas.musicVolume);
        Phone.press(Phone.SELECT, Phone.UP, Phone.RIGHT);
        assertTrue(HeartsCanvas.musicOn);
        assertFalse(HeartsCanvas.vibrationOn);
        Phone.paint();
        // Discarding restores the values the options screen opened with: music off, vibration on.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, HeartsCanvas.screenState);
        assertFalse(HeartsCanvas.musicOn);
        assertTrue(HeartsCanvas.vibrationOn);
        
        // Effects on, volume down twice, saved.
        Phone.press(Phone.SELECT, Phone.UP, Phone.SELECT, Phone.LEFT, Phone.LEFT, Phone.RIGHT_SOFT);
        assertEquals(3, HeartsCanvas.screenState);
        assertEquals(3, HeartsCanvas.menuIndex);
        // Store "A" is read field by field in the order it was written, alternating a boolean and
        // a byte.
        DataInputStream record = Phone.records("A")[0];
        assertTrue(record.readBoolean());
        assertEquals(15, record.readByte());
        assertFalse(record.readBoolean());
        assertEquals(50, record.readByte());
        assertTrue(record.readBoolean());
    }
}
