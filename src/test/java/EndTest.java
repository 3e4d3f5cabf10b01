/*
 * Plays games to their end by driving HeartsCanvas's static fields and pressing keys. endGame ends
 * the round with given totals, and readPages turns the story pages. storedScores reads back store
 * "B". The tests run in name order and share one game, so each starts from the difficulty, menu
 * position and score table the one before it left. A win raises the difficulty. A qualifying total
 * opens MenuDialog for a name, and an empty name saves nothing.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 5, 10 and 11: the end of a game at 100 points, won or lost, and the high scores. The tests
 * follow one player from game to game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest {
    
    @BeforeClass
    public static void newGame() {
        Phone.newGame();
    }
    
    /**
     * The round ends with these totals and select on the score table judges them.
     */
    private static void endGame(final int... totals) {
        Phone.waitState(6);
        Phone.onEventThread(() -> {
            // Writes into the current round's column, so these numbers are the totals the end of
            // the round judges.
            for (int i = 0; i < 4; i++) {
                HeartsCanvas.roundScores[i][HeartsCanvas.roundIndex] = totals[i];
            }
            // An empty human hand with gamePhase 2 makes the next tick of state 5 end the round
            // and show the score table, state 22.
            HeartsCanvas.hands[0] = Phone.hand();
            HeartsCanvas.gamePhase = 2;
            HeartsCanvas.screenState = 5;
        });
        Phone.waitState(22);
        Phone.press(Phone.SELECT);
    }
    
    private static void readPages(int next) {
        Phone.waitState(23);
        int story = HeartsCanvas.storyNumber;
        // Stops at whichever comes first: the screen leaving state 23, or the next story starting.
        // So readPages(23) returns on the first page of the following story.
        while (HeartsCanvas.screenState == 23 && HeartsCanvas.storyNumber == story) {
            Phone.paint();
            Phone.press(Phone.SELECT);
        }
        Phone.waitState(next);
        Phone.paint();
    }
    
    private static String storedScores() throws Exception {
        StringBuffer scores = new StringBuffer();
        DataInputStream[] records = Phone.records("B");
        for (int i = 0; records != null && i < records.length; i++) {
            // Each record holds a UTF name, then an int score, in the order MenuDialog.confirm
            // writes them; they join as "name score;".
            scores.append(records[i].readUTF()).append(' ').append(records[i].readInt()).append(';');
        }
        return scores.toString();
    }
    
    @Test
    public void afterAWinTheNextDifficultyIsSaved() {
        // Lowest when an opponent reaches 100: first place.
        endGame(40, 100, 60, 60);
        Phone.waitState(23);
        assertEquals(1, HeartsCanvas.storyNumber);
        assertEquals(1, HeartsCanvas.pendingResult);
        readPages(23);
        assertEquals(2, HeartsCanvas.storyNumber);
        assertEquals(1, HeartsCanvas.difficulty);
        assertEquals(1, HeartsCanvas.savedDifficulty);
        Phone.toTable();
        Phone.paint();
    }
    
    @Test
    public void byALossTheResultShowsAndAQualifyingTotalIsEntered() throws Exception {
        endGame(100, 100, 200, 150);
        Phone.waitState(23);
        assertEquals(6, HeartsCanvas.storyNumber);
        assertEquals(4, HeartsCanvas.pendingResult);
        assertTrue(HeartsCanvas.alphaSupported);
        readPages(17);
        
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.current() instanceof MenuDialog);
        // The totals here add up to 450; 6 is the factor this assertion expects at difficulty 1.
        assertEquals(450 * 6, HeartsCanvas.totalScore);
        assertEquals(1, HeartsCanvas.menuIndex);
        Phone.paint();
        // Traced through MenuDialog.keyPressed: UP, UP take the letter from -1 to 0, then 1 ("B");
        // RIGHT appends it. DOWN from -1 wraps to 25, then 24; LEFT drops that letter; UP gives 0
        // ("A"). The name is "BA".
        Phone.press(Phone.UP, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.UP);
        Phone.paint();
        // Left soft confirms. 2700 is below the four stored scores, so "BA" goes in the fifth row
        // and store "B" is rewritten in table order.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("player 20000;player 15000;player 10000;player 5000;BA 2700;", storedScores());
        assertTrue(Phone.current() instanceof MenuDialog);
        Phone.paint();
        // After the save, result is -1 again, so the left soft key leaves the table.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(3);
        assertEquals(4, HeartsCanvas.menuIndex);
        
        // Quit through the prompt, which keeps the difficulty reached. The next start reads the
        // table back; "high scores" shows it, back returns.
        Phone.press(Phone.RIGHT, Phone.SELECT, Phone.LEFT_SOFT);
        Phone.start();
        assertEquals(1, HeartsCanvas.savedDifficulty);
        // Row 4 is the fifth and last kept entry, read back from store "B" by the new start.
        assertEquals("BA", Phone.canvas().scoreNames.elementAt(4));
        Phone.toMenu();
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
        assertTrue(Phone.current() instanceof MenuDialog);
        Phone.paint();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(3);
        assertTrue(Phone.current() instanceof HeartsCanvas);
    }
    
    @Test
    public void chooserThenALowTotalShowsNoDialogAndAnEmptyNameIsNotSaved() throws Exception {
        // savedDifficulty is 1: "new game" opens the chooser, whose left soft key goes back.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.SELECT);
        assertEquals(13, HeartsCanvas.screenState);
        Phone.paint();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, HeartsCanvas.screenState);
        assertEquals(1, HeartsCanvas.menuIndex);
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.UP, Phone.SELECT);
        assertEquals(0, HeartsCanvas.difficulty);
        Phone.toTable();
        
        // Four totals that give a score too low for the table: select on the result goes straight
        // to the menu, with no MenuDialog.
        endGame(100, 10, 10, 10);
        readPages(17);
        Phone.press(Phone.SELECT);
        Phone.waitState(3);
        assertTrue(Phone.current() instanceof HeartsCanvas);
        
        // Snapshot of the stored table, compared after an entry that is cancelled without a name.
        String stored = storedScores();
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.toTable();
        endGame(100, 200, 200, 200);
        readPages(17);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.current() instanceof MenuDialog);
        // With no letter chosen, enteredName is empty, so confirm returns early and the dialog
        // stays on name entry.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.current() instanceof MenuDialog);
        // Right soft returns to the menu without calling confirm, so store "B" must stay as
        // snapshotted.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3);
        assertEquals(stored, storedScores());
    }
    
    @Test
    public void difficultyTwoWonEndsTheGame() {
        // With savedDifficulty set, "new game" opens the chooser; DOWN then SELECT picks
        // difficulty 2.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        assertEquals(2, HeartsCanvas.difficulty);
        Phone.toTable();
        Phone.paint();
        endGame(0, 100, 60, 50);
        // A win on difficulty 2 reads its pages into state 16 rather than into another story.
        readPages(16);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.current() instanceof MenuDialog);
        assertEquals(310 * 9, HeartsCanvas.totalScore);
    }
}
