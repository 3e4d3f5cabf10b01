/*
 * Covers the pause menu (state 19), options opened from it (state 20) and a restart back to the
 * story pages. It checks that hiding the canvas behind another Displayable pauses the game, and
 * that play resumes where the opponents were. It then saves and quits to store "C" and continues
 * after a fresh start. One game, started once, is shared by all three tests.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 6 and 7: the pause menu and continuing the saved game.
 */
public class PauseTest {
    
    @BeforeClass
    public static void newGame() {
        Phone.newGame();
    }
    
    @Test
    public void pauseMenuResumesOpensOptionsAndRestarts() {
        // The left soft key during play opens the pause menu; select there resumes the human's
        // turn, state 6.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(19);
        Phone.paint();
        Phone.press(Phone.SELECT);
        assertEquals(6, HeartsCanvas.screenState);
        
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(20, HeartsCanvas.screenState);
        Phone.paint();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(19, HeartsCanvas.screenState);
        
        // Restart begins again from the story pages, with roundIndex reset to -1 before the first
        // deal.
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals(23, HeartsCanvas.screenState);
        assertEquals(-1, HeartsCanvas.roundIndex);
        Phone.toTable();
    }
    
    @Test
    public void hiddenWhileOpponentsMovePausesAndResumesThere() {
        Phone.waitState(6);
        final HeartsCanvas canvas = Phone.canvas();
        // Seat 1 is about to lead when a call takes the screen.
        Phone.onEventThread(() -> {
            HeartsCanvas.hands[1] = Phone.hand(5);
            HeartsCanvas.hands[2] = Phone.hand(6);
            HeartsCanvas.hands[3] = Phone.hand(7);
            HeartsCanvas.tableCards = new int[] { -1979, -1979, -1979, -1979 };
            HeartsCanvas.leadSeat = 1;
            HeartsCanvas.turnPlayer = 1;
            HeartsCanvas.gamePhase = 5;
            HeartsCanvas.screenState = 5;
            // Making another Displayable current hides the canvas in the middle of the opponents'
            // turn; the game must drop to the pause menu.
            Display.getDisplay(HeartsMidlet.midlet).setCurrent(new Form("call"));
        });
        Phone.waitState(19);
        Phone.onEventThread(() -> Display.getDisplay(HeartsMidlet.midlet).setCurrent(canvas));
        Phone.waitFor(() -> Phone.current() instanceof HeartsCanvas);
        Phone.press(Phone.SELECT);
        // After resuming, the opponents play on from seat 1 until seat 3 lays its only card, 7.
        Phone.waitFor(() -> HeartsCanvas.tableCards[3] == 7);
        Phone.waitState(6);
    }
    
    @Test
    public void saveAndQuitThenContinueAfterANewStart() throws Exception {
        Phone.waitFor(() -> HeartsCanvas.screenState == 6 && HeartsCanvas.selectMode == 1);
        // One card is marked for the pass, so the save must keep selectedCards too.
        Phone.press(Phone.SELECT);
        int[][] saved = { HeartsCanvas.hands[0].clone(), HeartsCanvas.hands[1].clone() };
        int marked = HeartsCanvas.selectedCards[0];
        // A game in its 14th round: its current score column is saved too.
        Phone.onEventThread(() -> {
            HeartsCanvas.roundIndex = 13;
            for (int i = 0; i < 4; i++) {
                HeartsCanvas.roundScores[i][13] = 60 + i;
            }
        });
        // Pause, UP, SELECT saves and quits: one record in "C", and the menu opens on "continue",
        // entry 0.
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.SELECT);
        Phone.waitState(3);
        assertEquals(1, Phone.records("C").length);
        assertEquals(0, HeartsCanvas.menuIndex);
        Phone.paint();
        
        Phone.start();
        Phone.toMenu();
        // A new start has the fields that the save leaves out at their first values.
        Phone.onEventThread(() -> {
            HeartsCanvas.selectMode = 0;
            HeartsCanvas.suitFilter = 0;
            HeartsCanvas.mustFollowSuit = false;
            HeartsCanvas.hands[0] = Phone.hand();
        });
        assertEquals(0, HeartsCanvas.menuIndex);
        Phone.press(Phone.SELECT);
        Phone.waitState(6);
        assertArrayEquals(saved[0], HeartsCanvas.hands[0]);
        assertArrayEquals(saved[1], HeartsCanvas.hands[1]);
        assertEquals(marked, HeartsCanvas.selectedCards[0]);
        assertEquals(13, HeartsCanvas.roundIndex);
        for (int i = 0; i < 4; i++) {
            assertEquals(60 + i, HeartsCanvas.roundScores[i][13]);
        }
        // The pass goes on where it was left.
        assertEquals(1, HeartsCanvas.selectMode);
        Phone.paint();
    }
}
