import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3 and 4: a new game on difficulty 0 and the rules of a round, each case set up on the
 * table between two ticks and played by the game's own loop. The first test takes the first deal.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    
    @BeforeClass
    public static void newGame() {
        Phone.start();
        Phone.toMenu();
        // savedDifficulty is 0: "new game" starts difficulty 0 at once, on its story pages.
        Phone.press(Phone.SELECT);
        Phone.waitState(23);
        assertEquals(0, HeartsCanvas.storyNumber);
        Phone.paint();
        // Down and up each move one story page.
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.canvas().pageIndex);
        Phone.press(Phone.UP);
        assertEquals(0, Phone.canvas().pageIndex);
        Phone.toTable();
    }
    
    /**
     * Sets up a trick between two ticks; the next tick of state 5 plays it on.
     */
    private static void table(final Runnable setup) {
        Phone.onEventThread(() -> {
            setup.run();
            HeartsCanvas.gamePhase = 5;
            HeartsCanvas.screenState = 5;
        });
    }
    
    @Test
    public void dealPassesExactlyThreeCardsInTurn() {
        // The first deal passes left.
        assertEquals(1, HeartsCanvas.passDirection);
        assertEquals(1, HeartsCanvas.selectMode);
        Phone.paint();
        int[] before = HeartsCanvas.hands[0].clone();
        
        // Selecting the same card twice marks it, then unmarks it.
        Phone.press(Phone.SELECT, Phone.SELECT);
        assertEquals(0, countMarked());
        Phone.press(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        assertEquals(2, countMarked());
        // With two cards marked, the pass still waits in state 6 for the third.
        assertEquals(6, HeartsCanvas.screenState);
        // These are read before the third select, which passes, and the third card is the one
        // right of the cursor.
        int[] marked = { before[HeartsCanvas.selectedCards[0]], before[HeartsCanvas.selectedCards[1]], before[HeartsCanvas.cursorIndex + 1] };
        Phone.press(Phone.RIGHT, Phone.SELECT);
        
        // The three marked cards went to the left seat, which sent three back.
        Phone.waitFor(() -> HeartsCanvas.gamePhase == 4);
        for (int i = 0; i < 3; i++) {
            assertTrue(contains(HeartsCanvas.hands[1], marked[i]));
            assertFalse(contains(HeartsCanvas.hands[0], marked[i]));
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> HeartsCanvas.gamePhase == 5);
        // The pass may already have played 39, the two of clubs, so either place counts.
        assertTrue(contains(HeartsCanvas.hands[HeartsCanvas.leadSeat], 39) || HeartsCanvas.tableCards[HeartsCanvas.leadSeat] == 39);
        
        // Round after round the pass goes across, right, then nowhere.
        int[] directions = { 2, 3, 0 };
        for (int i = 0; i < 3; i++) {
            endRound();
            Phone.press(Phone.SELECT);
            // gamePhase above 1 means the next deal is done, so passDirection is read only then.
            Phone.waitFor(() -> HeartsCanvas.gamePhase > 1);
            assertEquals(directions[i], HeartsCanvas.passDirection);
            // With no pass, the round goes straight to play, phase 5, without the selection
            // screen.
            Phone.waitFor(() -> HeartsCanvas.screenState == 6 || HeartsCanvas.gamePhase == 5);
            assertEquals(directions[i] != 0, HeartsCanvas.selectMode == 1 && HeartsCanvas.screenState == 6);
            Phone.paint();
        }
    }
    
    @Test
    public void humanFollowsSuitAndLeadsHeartsOnlyOnceBroken() {
        // Clubs led: the cursor keeps to the one club.
        table(() -> {
            // Index 3 holds 40, the card that select then plays.
            HeartsCanvas.hands[0] = Phone.hand(0, 14, 27, 40);
            HeartsCanvas.leadSeat = 3;
            HeartsCanvas.turnPlayer = 0;
            // Seat 3 led 45, and the human plays next.
            HeartsCanvas.tableCards = new int[] { -1979, -1979, -1979, 45 };
        });
        Phone.waitState(6);
        assertEquals(3, HeartsCanvas.cursorIndex);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        assertEquals(3, HeartsCanvas.cursorIndex);
        Phone.paint();
        Phone.press(Phone.SELECT);
        assertEquals(40, HeartsCanvas.tableCards[0]);
        
        // Void in the led suit: any card, hearts too.
        table(() -> {
            HeartsCanvas.hands[0] = Phone.hand(0, 27);
            HeartsCanvas.cursorIndex = 0;
            HeartsCanvas.leadSeat = 3;
            HeartsCanvas.turnPlayer = 0;
            HeartsCanvas.tableCards = new int[] { -1979, -1979, -1979, 45 };
        });
        Phone.waitState(6);
        // Being void, the cursor may reach the heart at index 1.
        Phone.press(Phone.RIGHT);
        assertEquals(1, HeartsCanvas.cursorIndex);
        
        // Leading before hearts are broken: the cursor skips them.
        table(() -> {
            // The cursor stays on index 0, and 27 and 28 are skipped.
            HeartsCanvas.hands[0] = Phone.hand(2, 27, 28);
            HeartsCanvas.cursorIndex = 0;
            HeartsCanvas.heartsBroken = false;
            HeartsCanvas.leadSeat = 0;
            HeartsCanvas.turnPlayer = 0;
            HeartsCanvas.tableCards = new int[] { -1979, -1979, -1979, -1979 };
        });
        Phone.waitState(6);
        Phone.press(Phone.RIGHT, Phone.LEFT, Phone.RIGHT);
        assertEquals(0, HeartsCanvas.cursorIndex);
        
        // Holding nothing but hearts, a heart may be led, and playing it breaks hearts.
        table(() -> {
            HeartsCanvas.hands[0] = Phone.hand(27, 28);
            // heartsBroken is still false from the case above.
            HeartsCanvas.cursorIndex = 1;
            HeartsCanvas.turnPlayer = 0;
            HeartsCanvas.tableCards = new int[] { -1979, -1979, -1979, -1979 };
        });
        Phone.waitState(6);
        // Both cards are hearts, so the cursor may rest on index 1.
        Phone.press(Phone.RIGHT);
        assertEquals(1, HeartsCanvas.cursorIndex);
        Phone.press(Phone.SELECT);
        assertEquals(28, HeartsCanvas.tableCards[0]);
        assertTrue(HeartsCanvas.heartsBroken);
        
        // A trick ends with nothing but hearts, still unbroken, in hand: the wait after it, and a
        // key pressed in it, go on.
        Phone.onEventThread(() -> {
            HeartsCanvas.hands[0] = Phone.hand(27, 28);
            HeartsCanvas.heartsBroken = false;
            // A full trick on the table in phase 6 makes the next tick settle it.
            HeartsCanvas.tableCards = new int[] { 0, 1, 2, 3 };
            HeartsCanvas.leadSeat = 1;
            HeartsCanvas.gamePhase = 6;
            HeartsCanvas.screenState = 5;
        });
        Phone.waitFor(() -> HeartsCanvas.gamePhase == 7);
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> HeartsCanvas.gamePhase == 8);
    }
    
    @Test
    public void opponentsChooseTheHighestInSuitWinsAndPointsGoToTheWinner() {
        // The holder of the two of clubs leads it; a seat without broken hearts leads no heart.
        table(() -> {
            // Seat 2 holds 39 and must lead it.
            HeartsCanvas.hands[2] = Phone.hand(5, 39);
            // hands[3] stays as set here through the next setup, which leaves it untouched.
            HeartsCanvas.hands[3] = Phone.hand(27, 4);
            HeartsCanvas.heartsBroken = false;
            HeartsCanvas.leadSeat = 2;
            HeartsCanvas.turnPlayer = 2;
            HeartsCanvas.tableCards = new int[] { -1979, -1979, -1979, -1979 };
        });
        Phone.waitFor(() -> HeartsCanvas.tableCards[2] != -1979);
        assertEquals(39, HeartsCanvas.tableCards[2]);
        // Seat 3 now leads with hearts still unbroken, so it plays 4, not 27.
        table(() -> {
            HeartsCanvas.leadSeat = 3;
            HeartsCanvas.turnPlayer = 3;
            HeartsCanvas.tableCards = new int[] { -1979, -1979, -1979, -1979 };
        });
        Phone.waitFor(() -> HeartsCanvas.tableCards[3] != -1979);
        assertEquals(4, HeartsCanvas.tableCards[3]);
        
        // Seat 0 leads the eight of diamonds: seat 1 ducks under it, seat 2, void, dumps the
        // queen of spades, seat 3, void, its highest rank. The eight wins 13 + 1 points.
        final int round = HeartsCanvas.roundIndex;
        final int before = HeartsCanvas.roundScores[0][round];
        table(() -> {
            HeartsCanvas.hands[0] = Phone.hand(12);
            HeartsCanvas.hands[1] = Phone.hand(3, 11);
            HeartsCanvas.hands[2] = Phone.hand(23, 40);
            HeartsCanvas.hands[3] = Phone.hand(27, 30);
            HeartsCanvas.leadSeat = 0;
            HeartsCanvas.turnPlayer = 1;
            // Seat 0's 8 is already on the table, so play resumes at seat 1.
            HeartsCanvas.tableCards = new int[] { 8, -1979, -1979, -1979 };
        });
        Phone.waitFor(() -> HeartsCanvas.gamePhase == 7);
        assertArrayEquals(new int[] { 8, 3, 23, 30 }, HeartsCanvas.tableCards);
        assertEquals(0, HeartsCanvas.winnerSeat);
        assertEquals(before + 14, HeartsCanvas.roundScores[0][round]);
        // The winner leads the next trick.
        assertEquals(0, HeartsCanvas.leadSeat);
        Phone.paint();
    }
    
    @Test
    public void moonShotAndScoreTable() {
        // Seat 1 took all 26 points in the last of twelve rounds.
        endRound(() -> {
            // Columns are running totals. Seats 0, 2 and 3 go from 11 to 37, up 26 each, while
            // seat 1's 36 loses the 26 and falls to 10.
            HeartsCanvas.roundIndex = 11;
            for (int i = 0; i < 4; i++) {
                for (int r = 0; r < 12; r++) {
                    HeartsCanvas.roundScores[i][r] = r;
                }
            }
            HeartsCanvas.roundScores[1][11] = 10 + 26;
        });
        assertArrayEquals(new int[] { 37, 10, 37, 37 }, column(11));
        // The table opens scrolled to its last row, round twelve.
        assertEquals(12 - HeartsCanvas.visibleItems, HeartsCanvas.scrollOffset);
        Phone.paint();
        Phone.press(Phone.DOWN);
        // Down at the bottom does not scroll any further.
        assertEquals(12 - HeartsCanvas.visibleItems, HeartsCanvas.scrollOffset);
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(10 - HeartsCanvas.visibleItems, HeartsCanvas.scrollOffset);
        Phone.paint();
        
        // Nobody has 100: select deals the next round.
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> HeartsCanvas.roundIndex == 12 && HeartsCanvas.gamePhase > 1);
        // A new round starts its column from the previous totals.
        assertArrayEquals(new int[] { 37, 10, 37, 37 }, column(12));
    }
    
    private static int[] column(int round) {
        int[] column = new int[4];
        for (int i = 0; i < 4; i++) {
            column[i] = HeartsCanvas.roundScores[i][round];
        }
        return column;
    }
    
    private static void endRound() {
        endRound(() -> {});
    }
    
    /**
     * The human's hand runs out: the next tick ends the round and shows the score table.
     */
    private static void endRound(Runnable scores) {
        // This waits for the human's turn, so the round is in play when it is ended.
        Phone.waitFor(() -> HeartsCanvas.screenState == 6);
        Phone.onEventThread(() -> {
            scores.run();
            HeartsCanvas.hands[0] = Phone.hand();
            HeartsCanvas.gamePhase = 2;
            HeartsCanvas.screenState = 5;
        });
        Phone.waitState(22);
    }
    
    private static int countMarked() {
        int count = 0;
        for (int i = 0; i < 3; i++) {
            count += HeartsCanvas.selectedCards[i] == -1979 ? 0 : 1;
        }
        return count;
    }
    
    private static boolean contains(int[] hand, int card) {
        for (int i = 0; i < hand.length; i++) {
            if (hand[i] == card) {
                return true;
            }
        }
        return false;
    }
}
