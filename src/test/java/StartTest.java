import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1 and 12: the start, from the sound prompt to the main menu, and the quit prompt.
 */
public class StartTest {
    
    private static boolean storedSound() throws Exception {
        // The first record of store A holds a flag, a byte, then a flag that must equal the first
        // one. Without the store this throws NullPointerException.
        DataInputStream record = Phone.records("A")[0];
        boolean effects = record.readBoolean();
        record.readByte();
        assertEquals(effects, record.readBoolean());
        return effects;
    }
    
    @Test
    public void soundChoiceIsSavedAndTheSplashesLeadToTheMenu() throws Exception {
        Phone.start();
        // Painting each screen makes an exception in its paint fail the test.
        Phone.paint();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(1);
        // The right soft key answers the prompt with sound off.
        assertFalse(HeartsCanvas.musicOn);
        assertFalse(HeartsCanvas.effectsOn);
        assertFalse(storedSound());
        Phone.paint();
        
        // Without select each splash waits out its timer.
        Phone.waitState(2);
        Phone.paint();
        // Select skips the second splash.
        Phone.press(Phone.SELECT);
        Phone.waitState(18);
        Phone.paint();
        Phone.waitState(3);
        Phone.paint();
        
        // The next start reads the choice back before the prompt; the left soft key turns both on.
        Phone.start();
        assertFalse(HeartsCanvas.musicOn);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(1);
        assertTrue(HeartsCanvas.musicOn);
        assertTrue(HeartsCanvas.effectsOn);
        assertTrue(storedSound());
    }
    
    @Test
    public void quitPromptQuitsOnTheLeftSoftKeyOnly() throws Exception {
        Phone.start();
        Phone.toMenu();
        // "exit" is the last entry: left wraps to it from "new game".
        Phone.press(Phone.LEFT, Phone.SELECT);
        Phone.waitState(25);
        Phone.paint();
        // Down leaves the quit prompt for the menu without quitting.
        Phone.press(Phone.DOWN);
        Phone.waitState(3);
        assertTrue(Phone.current() instanceof HeartsCanvas);
        
        Phone.press(Phone.SELECT);
        Phone.waitState(25);
        // Set directly, so the saved record has to show false.
        HeartsCanvas.vibrationOn = false;
        Phone.press(Phone.LEFT_SOFT);
        // Quitting ends the MIDlet, and the emulator's current MIDlet changes.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != HeartsMidlet.midlet);
        // Quitting saved the settings: the vibration flag is the fifth field.
        DataInputStream record = Phone.records("A")[0];
        record.skipBytes(4);
        assertFalse(record.readBoolean());
    }
}
