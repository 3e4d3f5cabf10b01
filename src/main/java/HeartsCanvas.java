/*
 * Runs a four-seat Hearts card game on a fixed 176×220 MIDP canvas. It covers the first-run sound
 * prompt, splash and loading screens, menus, options, help and story pages, and play against three
 * computer seats. Settings, one saved game and high scores are kept in record stores.
 * Display.callSerially drives a frame loop through run, which counts down timers and, in play
 * states, calls updateGame, handleInput and updateParticles before repainting; paint stacks game,
 * menu and overlay layers chosen by the shared static screenState. Key presses go to handleMenuKey
 * and then handleGameKey, which turn keys into held-key booleans and GameCanvas bit flags for the
 * frame loop to consume. Cards are ints 0–51 with suit card/13 and rank card%13, and -1979 marks
 * an empty slot in every card and index array.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class HeartsCanvas extends GameCanvas implements Runnable, PlayerListener {
    
    /**
     * Full-screen picture behind the splash, loading and menu screens. run swaps it to "/p.png"
     * and then "/s.png", and drawBackground keeps drawing the last one behind every menu and end
     * screen.
     */
    public static Image splashImage;
    
    /**
     * Level 0–2 in play. It selects the level images, the opponents, the AI rules and the stories,
     * and it scales the final score in computeFinalScore.
     */
    public static int difficulty = 0;
    /**
     * Difficulty whose level images are currently loaded. The initial -1 matches no difficulty, so
     * the first loadLevel always loads them.
     */
    public static int loadedDifficulty = -1;
    /**
     * Highest unlocked level, stored with the settings. While it is 0, the new-game row starts a
     * game at once instead of opening the level list.
     */
    public static int savedDifficulty = 0;
    
    /**
     * Shared scratch text. loadText fills it with a whole resource and the drawing code reuses it
     * to build labels, so its contents last only until the next user resets it.
     */
    public static final StringBuffer textBuffer = new StringBuffer();
    
    public static final int NO_KEY = 9999;
    /**
     * Soft key codes are always compared through Math.abs, so a reported code of 6 or -6 both
     * count as the left soft key.
     */
    public static final int SOFTKEY_LEFT = -6;
    public static final int SOFTKEY_RIGHT = -7;
    
    /**
     * Fixed slots. Slots 0–14 are loaded by loadAssets from "/<slot>.png". Slots 15–18 are per
     * level from loadLevelImages: 15 is the story background, 16 the table drawn by drawGame, and
     * 17 and 18 the sheets behind sprites 17 and 18.
     */
    public static Image[] images = new Image[19];
    /**
     * Uses the same indexes as images. A slot is filled only where loadAssets or loadLevelImages
     * cuts a sheet, and every draw call sets the frame and position itself before painting.
     */
    public static Sprite[] sprites = null;
    
    private static void initSprites() {
        sprites = new Sprite[19];
    }
    
    /**
     * Loads the listed ids in order and repaints before each one, so the state 18 screen can show
     * imageIndex out of imageCount. serviceRepaints forces that paint immediately, because the
     * whole loop runs inside a single call of run.
     */
    private void loadImages(byte[] imageIds) {
        imageCount = imageIds.length;
        
        int count = imageIds.length;
        for (int i = 0; i < count; i++) {
            imageIndex = i;
            repaint();
            serviceRepaints();
            
            System.gc();
            images[imageIds[i]] = loadImage("/" + imageIds[i] + ".png");
        }
    }
    
    /**
     * Loads the 15 shared images, cuts the sprite sheets into frame grids and records the frame
     * sizes that the layout code reads; assetsLoaded then stops run from loading again. Each grid
     * must match its sheet. For example, sprites 1 and 2 are 13 by 4, giving 52 card faces whose
     * frame index is the card value.
     */
    private void loadAssets() {
        // Music starts before the slow image loading so it plays over the loading screen.
        // startMenuMusic does nothing if the tune is already playing.
        startMenuMusic();
        
        loadImages(new byte[] {
            0x00,0x06,0x01,0x07,0x02,0x0E,0x03,0x04,0x05,0x08,
            0x09,0x0A,0x0B,0x0C,0x0D
        });
        
        initSprites();
        
        sprites[0] = createSprite(images[0], 10, 1);
        sprites[6] = createSprite(images[6], 2, 1);
        sprites[1] = createSprite(images[1], 13, 4);
        sprites[7] = createSprite(images[7], 2, 1);
        sprites[2] = createSprite(images[2], 13, 4);
        sprites[14] = createSprite(images[14], 2, 1);
        sprites[8] = createSprite(images[8], 4, 1);
        sprites[9] = createSprite(images[9], 2, 1);
        sprites[11] = createSprite(images[11], 8, 1);
        sprites[12] = createSprite(images[12], 4, 1);
        
        // Layout code reads these cached sizes rather than asking the sprites, so the values are
        // only valid once assetsLoaded is true.
        cardWidth = sprites[1].getWidth();
        cardHeight = sprites[1].getHeight();
        cardBackWidth = sprites[6].getWidth();
        cardBackHeight = sprites[6].getHeight();
        tableCardWidth = sprites[7].getWidth();
        tableCardHeight = sprites[7].getHeight();
        digitWidth = sprites[0].getWidth();
        digitHeight = sprites[0].getHeight();
        scrollArrowWidth = sprites[9].getWidth();
        scrollArrowHeight = sprites[9].getHeight();
        borderTileWidth = sprites[11].getWidth();
        borderTileHeight = sprites[11].getHeight();
        // Image 10 is drawn whole, so its size comes from the image rather than from a sprite
        // frame.
        logoWidth = images[10].getWidth();
        logoHeight = images[10].getHeight();
        resultIconWidth = sprites[12].getWidth();
        resultIconHeight = sprites[12].getHeight();
        
        assetsLoaded = true;
    }
    
    /**
     * Loads the four level images from files numbered levelIndex+1, filling only empty slots;
     * loadLevel empties the slots first when the difficulty changes. The portrait and side sheets
     * get 3 frames for level 0 and 4 otherwise, one per opponent character that pickNames can
     * choose at that level.
     */
    private static void loadLevelImages(int levelIndex) {
        if (images[15] == null) {
            images[15] = loadImage("/c" + (levelIndex + 1) + ".png");
        }
        
        if (images[16] == null) {
            images[16] = loadImage("/t" + (levelIndex + 1) + ".png");
        }
        
        if (images[17] == null) {
            images[17] = loadImage("/f" + (levelIndex + 1) + ".png");
            sprites[17] = createSprite(images[17], levelIndex == 0 ? 3 : 4, 1);
            
            // The portrait frame size sets the intro animation's home point in newGame and the
            // column width of the score table.
            frameWidth = sprites[17].getWidth();
            frameHeight = sprites[17].getHeight();
        }
        
        if (images[18] == null) {
            images[18] = loadImage("/b" + (levelIndex + 1) + ".png");
            sprites[18] = createSprite(images[18], levelIndex == 0 ? 3 : 4, 1);
            
            // sideWidth centres the side sprite's reference pixel in drawSeatPlayer.
            sideWidth = sprites[18].getWidth();
        }
    }
    
    /**
     * Scans the "/s.b" resource from its start. The resource is an int count followed by that many
     * pairs of UTF strings, a key and its value. The method returns the trimmed value of the first
     * matching key, or null when the key is absent or reading fails. Each call reopens and rescans
     * the resource; only cachedString keeps results.
     */
    private String lookupString(String key) {
        InputStream inputStream = null;
        try {
            inputStream = getClass().getResourceAsStream("/s.b");
            DataInputStream in = new DataInputStream(inputStream);
            int count = in.readInt();
            
            while (count > 0) {
                String id = in.readUTF();
                String value = in.readUTF();
                
                if (id.equals(key)) {
                    return value.trim();
                }
                
                count--;
            }
            
            return null;
        } catch (Throwable t) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) {}
            }
        }
        
        return null;
    }
    
    /**
     * Memo of cachedString results, keyed by string id.
     */
    public Hashtable stringCache = new Hashtable();
    /**
     * Gives the same result as lookupString, but the resource scan for each key happens only once.
     */
    private String cachedString(String key) {
        if (stringCache.containsKey(key)) {
            return (String) stringCache.get(key);
        }
        
        String value = lookupString(key);
        stringCache.put(key, value);
        return value;
    }
    
    /**
     * Maps sound id 0 or 1 to its wav resource and any other id to an empty path. playSound
     * compares the returned strings by reference, which matches because each id always returns the
     * same literal.
     */
    private static String soundPath(int soundId) {
        if (soundId == 0) {
            return "/f.wav";
        }
        
        if (soundId == 1) {
            return "/c.wav";
        }
        
        return "";
    }
    
    /**
     * Previews the effect volume from the options screen. It stops any music, then plays sound 0
     * at the current sfxVolume.
     */
    private void resetSound() {
        stopMusic();
        playSound(0, 0, 0);
    }
    
    /**
     * Starts "/mm.mid" looping (loop count -1) unless the midi player already reports STARTED, so
     * several screens can call this without restarting the tune.
     */
    private void startMenuMusic() {
        if (!isMusicPlaying()) {
            playMidi("/mm.mid", -1);
        }
    }
    
    private static void drawCenteredText(String text, int y, Graphics graphics) {
        // x centers the text inside the current clip, so callers set the clip to the region to
        // center in.
        graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Centres on the canvas width instead of the clip width. With clip x at 0, the text starts at
     * (width - textWidth) / 2.
     */
    private static void drawCenteredTextInCanvas(String text, int y, Graphics graphics, Canvas canvas) {
        graphics.drawString(text, (graphics.getClipX() + canvas.getWidth() - font.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Left-aligns text 3 pixels inside the clip's left edge; drawRightText below mirrors this
     * against the right edge.
     */
    private static void drawLeftText(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
    }
    
    private static void drawRightText(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text) - 3), y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws a number with sprite 0 frames, spacing the digits one digit width plus 1 pixel apart.
     * A non-digit character draws nothing but still takes its slot, so "-5" leaves one blank digit
     * before the 5.
     */
    private static void drawDigits(String text, int x, int y, Graphics graphics) {
        for (int i = 0; i < text.length(); i++) {
            int digit = "0123456789".indexOf(text.charAt(i));
            
            if (digit >= 0) {
                sprites[0].setFrame(digit);
                sprites[0].setPosition(x + i * (digitWidth + 1), y);
                sprites[0].paint(graphics);
            }
        }
    }
    
    /**
     * Progress of loadImages, read by the loading bar in drawOverlay.
     */
    public int imageCount = 0;
    public int imageIndex = 0;
    
    /**
     * Frame sizes cached by loadAssets and loadLevelImages. cardWidth is also the horizontal step
     * between cards in the player's hand and the pointer position in drawSelector.
     */
    public static int cardWidth;
    public static int cardHeight;
    public static int cardBackWidth;
    public static int cardBackHeight;
    public static int tableCardWidth;
    public static int tableCardHeight;
    public static int sideWidth;
    public static int frameWidth;
    public static int frameHeight;
    public static int digitWidth;
    public static int digitHeight;
    public static int borderTileWidth;
    public static int borderTileHeight;
    public static int scrollArrowWidth;
    public static int scrollArrowHeight;
    public static int logoWidth;
    public static int logoHeight;
    public static int resultIconWidth;
    public static int resultIconHeight;
    
    /**
     * Small system font used for all text. fontHeight is read once and sizes every row, panel and
     * text page.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);
    
    public static int fontHeight = font.getHeight();
    
    /**
     * Current screen; run, paint and both key handlers switch on it. The numbered states without
     * constants are: 5 game running, 6 player choosing, 9 options from the main menu, 12 help, 15
     * level intro, 16 and 17 end screens, 18 loading, 19 pause menu, 20 options from pause, 22
     * score table, 23 story pages, and 0 while the dialog is current.
     */
    public static int screenState;
    /**
     * State that the pause menu's first row returns to.
     */
    public static int previousState;
    
    /**
     * Milliseconds left on a splash or loading screen. run subtracts INCREMENT_MS each frame, so
     * 3000 lasts 75 frames, and releasing select sets it to 0 to skip ahead.
     */
    public static int stateTimer = 3000;
    /**
     * Time of the last frame that did work, used by the INCREMENT_MS throttle in run.
     */
    private static long lastFrameTime = 0;
    
    /**
     * NO_KEY is the "no key" value for gameKey and lastKeyCode.
     */
    public static int gameKey = NO_KEY;
    // the GameCanvas *_PRESSED bits: up, left, right, down and select
    public static int keyFlags = 0;
    public static final int STATE_SPLASH1 = 1;
    public static final int STATE_SPLASH2 = 2;
    public static final int STATE_MENU = 3;
    public static final int STATE_LEVELS = 13;
    public static final int STATE_SOUND_PROMPT = 21;
    public static final int STATE_QUIT_PROMPT = 25;
    /**
     * Minimum frame period. run reschedules itself without work until this many milliseconds have
     * passed, and every game timer counts down by this step.
     */
    public static final int INCREMENT_MS = 40;
    
    /**
     * True between keyPressed and keyReleased. updateKeyFlags reports no key down while it is
     * false.
     */
    public static boolean keyHeld = false;
    /**
     * Code of the key being handled, or NO_KEY after clearKeys.
     */
    public static int lastKeyCode = 0;
    
    /**
     * Recomputed by updateKeyFlags on each press and release. Each is true only for the key
     * currently held, matched either by keypad digit or by game action.
     */
    public static boolean leftSoftKeyDown;
    public static boolean rightSoftKeyDown;
    public static boolean selectKeyDown;
    public static boolean leftKeyDown;
    public static boolean rightKeyDown;
    public static boolean upKeyDown;
    public static boolean downKeyDown;
    
    /**
     * Left edge and total horizontal inset of menu frames. drawBackground sets them to 22 and 44,
     * which gives a 132-pixel menu column centred on the 176-pixel screen.
     */
    public int menuLeft = 0;
    public int menuRightInset = 0;
    public int menuMaxWidth = 170;
    
    /**
     * Handles to the settings and saved-game stores. They are opened and closed around each
     * access, and the save and load code closes the last handle again in its finally blocks.
     */
    public static RecordStore settingsStore = null;
    public static RecordStore gameStore = null;
    /**
     * Parallel lists for the high score table: entry i is a name and its Integer score. sortScores
     * keeps them in descending order and cuts them to five.
     */
    public Vector scoreNames = new Vector();
    public Vector scoreValues = new Vector();
    public static final Random random = new Random();
    
    /**
     * effectsOn gates playSound (wav effects) and sets its volume via sfxVolume. musicOn gates
     * playMidi (music) and uses musicVolume. The option rows follow this same pairing.
     */
    public static boolean effectsOn;
    /**
     * Effect volume, 0–100 in steps of 5 from the options screen.
     */
    public static byte sfxVolume;
    
    /**
     * Priority of the last effect started. playSound drops a new effect of equal or lower priority
     * while any effect player is still marked started.
     */
    private int lastSoundPriority = 0;
    /**
     * Two effect channels. For each slot the arrays keep a prefetched player, the path it was
     * created for, and whether playerUpdate has seen it start without yet reaching end of media.
     */
    private Player[] playerArray = new Player[2];
    private String[] playerSoundPaths = new String[2];
    private boolean[] playerStarted = new boolean[2];
    
    public static boolean musicOn;
    /**
     * Music volume 0–100, applied to the midi player's VolumeControl.
     */
    public static byte musicVolume;
    
    /**
     * Current music player, or null while no music is loaded; stopMusic closes it and clears the
     * field.
     */
    private Player midiPlayer = null;
    /**
     * Gates vibrate and is stored with the settings.
     */
    public static boolean vibrationOn;
    /**
     * Dialog shown in place of the canvas, or null while the canvas is in charge.
     */
    public MenuDialog dialog = null;
    
    public int menuMargin = 16;
    /**
     * A margin of 16 on each side leaves an inner width of 144.
     */
    public int menuInnerWidth = 176 - 2 * menuMargin;
    
    /**
     * Story screen layout, derived in initLayout from the height of the level background image.
     */
    public static int backgroundX;
    public static int backgroundY;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    
    /**
     * Number n of the "/ir<n>.d" story being shown.
     */
    public static int storyNumber;
    public static int backgroundHeight;
    public static int panelPadding;
    /**
     * State that resumeState enters after the last story page, set by showStory and initLayout.
     */
    public static int nextState;
    /**
     * Placing passed to showStory: 1–4 selects result icon frame 0–3, and -1979 means no icon.
     */
    public static int pendingResult;
    public static int resultX;
    public static int resultY;
    
    /**
     * Millisecond countdown for pauses in play. In wait mode, -1979 means wait for a key with no
     * timeout.
     */
    public static int delayTimer;
    /**
     * True when the display has 256 alpha levels. Only then is tintedBuffer built and the result
     * icon drawn on the story screen.
     */
    public static boolean alphaSupported;
    public static Image tintedBuffer;
    
    /**
     * Deck permutation. shuffleDeck keeps swapping it in place from round to round, and dealRound
     * deals 13 consecutive entries to each seat.
     */
    public static int[] deckOrder = new int[] {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9,10,11,12,13,14,15,16,17,
        18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,
        35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51
    };
    
    /**
     * hands[seat] holds up to 13 card values: seat 0 is the player and seats 1–3 are the computer
     * seats, counted round the table. Played slots become -1979 and compactCards moves the
     * remaining cards to the front, so countCards gives the usable length.
     */
    public static int[][] hands = new int[4][13];
    /**
     * Running totals. Column r holds each seat's total after round r; dealRound copies it forward
     * from column r-1. Unused columns are -1979.
     */
    public static int[][] roundScores = new int[4][30];
    
    /**
     * Step of the round state machine in updateGame, saved with the game. The steps are: 0
     * introduce opponents, 1 deal, 3 exchange passed cards, 4 re-sort after passing, 2 start a
     * trick or end the round, 5 play cards, 6 score the trick, 7 gather it, 8 move it off-screen.
     */
    public static byte gamePhase;
    /**
     * Card each seat has played to the current trick, or -1979 when the seat has not played.
     */
    public static int[] tableCards = new int[4];
    /**
     * Screen position of each seat's table card, animated by moveCardStep.
     */
    public static int[] cardPosX = new int[4];
    public static int[] cardPosY = new int[4];
    /**
     * animStep staggers the cards leaving in phase 8. animSpeed is pixels per frame on each axis:
     * 5 while gathering and 20 while leaving.
     */
    public static int animStep;
    public static int animSpeed;
    /**
     * Gathering point for the trick. moveOut later moves it off-screen towards the winner.
     */
    public static int centerX;
    public static int centerY;
    /**
     * Seat the player trades three cards with this round. It cycles 1, 2, 3, 0, and 0 means no
     * passing.
     */
    public static int passDirection;
    /**
     * Hand indexes (not card values) of the cards the player picked to pass, with -1979 in empty
     * slots.
     */
    public static int[] selectedCards = new int[3];
    /**
     * Current round column in roundScores; -1 before the first deal.
     */
    public static int roundIndex;
    /**
     * turnPlayer is the seat updateGame acts for next. leadSeat led the current trick and, after
     * scoring, becomes the trick winner who leads the next one.
     */
    public static int turnPlayer;
    public static int leadSeat;
    
    /**
     * Opponent character names, indexed by character number; seatOrder maps table seats to these.
     */
    public static String[] playerNames = new String[4];
    /**
     * seatOrder[k] is the character at table seat k+1. It selects the name, the portrait and side
     * sprite frames, and the getOffset value for that seat.
     */
    public static int[] seatOrder = new int[3];
    /**
     * Seat that took the last trick.
     */
    public static int winnerSeat = 0;
    /**
     * Position of the sliding opponent portrait in phase 0, and the centre point it settles on.
     */
    public static int animX;
    public static int animY;
    public static int homeX;
    public static int homeY;
    
    /**
     * Once true, suit 2 cards may be led. It is set when a suit 2 card is played or when the
     * player holds nothing but suit 2.
     */
    public static boolean heartsBroken;
    /**
     * One-frame snapshot of keyFlags, taken and cleared by handleInput.
     */
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean selectPressed;
    /**
     * Final score from computeFinalScore, also saved with the game.
     */
    public static int totalScore;
    /**
     * Meaning of the player's cursor in state 6: 0 plays a card, 1 picks cards to pass, 2 only
     * waits for select or for delayTimer to run out.
     */
    public static int selectMode;
    /**
     * Hand index of the card under the player's pointer.
     */
    public static int cursorIndex;
    /**
     * Suit the cursor is limited to when following, or -1979 for any suit.
     */
    public static int suitFilter;
    /**
     * True when the player must lead card 39, which pins the cursor on it.
     */
    public static boolean cursorLocked;
    /**
     * When true, the cursor skips suit 2 cards. setTurn sets it from !heartsBroken and clears it
     * when the player holds none of the led suit.
     */
    public static boolean mustFollowSuit;
    
    /**
     * Score table box computed by computeLayout.
     */
    public static int menuLeftX;
    public static int menuTopY;
    public static int menuWidth;
    public static int menuHeight;
    public static int itemPadding;
    public static int itemSpacing;
    /**
     * visibleItems is the number of score rows that fit; scrollOffset is the first round shown.
     */
    public static int visibleItems;
    public static int scrollOffset;
    /**
     * Lowest current total, found by minScore when the table opens; cells matching it are
     * highlighted.
     */
    public static int bestScore;
    
    /**
     * Particle pool of 200 slots in parallel arrays, where a particleX of -1979 marks a free slot.
     * Velocity is in tenths of a pixel per frame, acceleration is added to velocity each frame,
     * and life counts frames.
     */
    public static int[] particleX = new int[200];
    public static int[] particleY = new int[200];
    public static int[] particleVX = new int[200];
    public static int[] particleVY = new int[200];
    public static int[] particleAX = new int[200];
    public static int[] particleAY = new int[200];
    public static int[] particleColor = new int[200];
    public static int[] particleSize = new int[200];
    public static int[] particleLife = new int[200];
    public static Image[] particleImages = new Image[200];
    
    /**
     * hasSave is refreshed by showMainMenu and decides whether main menu row 0 can be selected.
     */
    public static boolean assetsLoaded = false;
    public static boolean hasSave;
    
    /**
     * Wrapped lines and paging for the help and story text. drawPanel also replaces textLines each
     * time it draws.
     */
    public Vector textLines;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    
    /**
     * Selected row of whichever of the main or pause menu is showing; levelIndex and optionIndex
     * belong to the level list and the options list.
     */
    public static int menuIndex;
    public static int optionIndex;
    public static int levelIndex;
    
    /**
     * Menu rows built once in the constructor from string keys. Their order fixes what each index
     * means in selectMainMenuItem, selectPauseMenuItem and the level list.
     */
    private Vector mainMenuItems = null;
    private Vector pauseMenuItems = null;
    private Vector levelItems = null;
    
    /**
     * One frame of the loop that callSerially keeps alive. A call arriving sooner than
     * INCREMENT_MS after the last frame only reschedules. The loop stops while the canvas is not
     * the current displayable, and showNotify or redraw restarts it. Splash and loading states
     * count down stateTimer, play states update then repaint, and a state not listed here ends the
     * loop until a key press reschedules it.
     */
    public final void run() {
        Thread.yield();
        
        // lastFrameTime changes only after real work, so these early returns do not push the next
        // frame back.
        if (System.currentTimeMillis() - lastFrameTime < INCREMENT_MS) {
            Display.getDisplay(HeartsMidlet.midlet).callSerially(this);
            return;
        }
        
        // There is no reschedule here, so the loop ends while another screen, such as the dialog,
        // is current.
        if (Display.getDisplay(HeartsMidlet.midlet).getCurrent() != this) {
            return;
        }
        
        switch (screenState) {
            case STATE_SPLASH1:
                if (stateTimer > 0) {
                    stateTimer -= INCREMENT_MS;
                } else {
                    // The old splash is released before the next one is decoded, so only one is
                    // held in memory.
                    splashImage = null;
                    System.gc();
                    
                    splashImage = loadImage("/p.png");
                    screenState = STATE_SPLASH2;
                    stateTimer = 3000;
                    repaint();
                }
                
                Display.getDisplay(HeartsMidlet.midlet).callSerially(this);
                break;
                
            case STATE_SPLASH2:
                if (stateTimer > 0) {
                    stateTimer -= INCREMENT_MS;
                } else {
                    splashImage = null;
                    System.gc();
                    
                    splashImage = loadImage("/s.png");
                    // State 18 is the loading screen that follows the second splash.
                    screenState = 18;
                    stateTimer = 3000;
                    repaint();
                }
                
                Display.getDisplay(HeartsMidlet.midlet).callSerially(this);
                break;
                
            case 18:
                // Loading happens inside this frame, so the first pass through state 18 blocks
                // until all shared images are in; only then does the 3 second timer count down.
                if (!assetsLoaded) {
                    startMenuMusic();
                    loadAssets();
                }
                
                if (stateTimer > 0) {
                    stateTimer -= INCREMENT_MS;
                } else {
                    // showMainMenu schedules the next frame itself, so this case returns without
                    // rescheduling.
                    showMainMenu();
                    return;
                }
                
                Display.getDisplay(HeartsMidlet.midlet).callSerially(this);
                break;
                
            // These states advance the game each frame, then fall through to the repaint that
            // states 15, 22 and 23 use on their own.
            case 5:
            case 6:
            case 7:
            case 8:
            case 24:
                updateFrame();
            case 15:
            case 22:
            case 23:
                repaint();
                Display.getDisplay(HeartsMidlet.midlet).callSerially(this);
                break;
        }
        
        // Recorded only after a full frame, so the throttle measures from the end of real work.
        lastFrameTime = System.currentTimeMillis();
    }
    
    /**
     * Recomputes every key-down boolean from the key code and the gameKey already set by the
     * caller. While keyHeld is false every result is false, which is how clearKeys and keyReleased
     * clear them all.
     */
    private static void updateKeyFlags(int keyCode) {
        leftSoftKeyDown = keyHeld && Math.abs(keyCode) == Math.abs(SOFTKEY_LEFT);
        rightSoftKeyDown = keyHeld && Math.abs(keyCode) == Math.abs(SOFTKEY_RIGHT);
        // Keypad 5, 4, 6, 2 and 8 work alongside the game actions mapped by the device.
        selectKeyDown = keyHeld && (keyCode == Canvas.KEY_NUM5 || gameKey == Canvas.FIRE);
        leftKeyDown = keyHeld && (keyCode == Canvas.KEY_NUM4 || gameKey == Canvas.LEFT);
        rightKeyDown = keyHeld && (keyCode == Canvas.KEY_NUM6 || gameKey == Canvas.RIGHT);
        upKeyDown = keyHeld && (keyCode == Canvas.KEY_NUM2 || gameKey == Canvas.UP);
        downKeyDown = keyHeld && (keyCode == Canvas.KEY_NUM8 || gameKey == Canvas.DOWN);
    }
    
    /**
     * Forgets the current key, so the handler that runs next for this press, and the next screen,
     * do not act on it again.
     */
    private void clearKeys() {
        lastKeyCode = NO_KEY;
        gameKey = NO_KEY;
        updateKeyFlags(NO_KEY);
    }
    
    /**
     * Common ending of a key action: clear the keys, repaint and restart the frame loop.
     */
    private void redraw() {
        clearKeys();
        repaint();
        Display.getDisplay(HeartsMidlet.midlet).callSerially(this);
    }
    
    /**
     * Handles presses for game and overlay states. Menu states are handled in handleMenuKey, which
     * runs first for the same press.
     */
    private void handleGameKey(int keyCode) {
        // handleMenuKey may already have changed screenState, so this switch acts on the state the
        // menu code left behind.
        updateKeyFlags(keyCode);
        
        switch (screenState) {
            case 5:
            case 6:
                // Keypad 9, 3, 7 and 1 each set two direction bits and clear the opposite ones;
                // handleInput reads only the left, right and fire bits.
                if (keyCode == Canvas.KEY_NUM9) {
                    keyFlags |= GameCanvas.DOWN_PRESSED;
                    keyFlags |= GameCanvas.RIGHT_PRESSED;
                    keyFlags &= ~(GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED);
                } else if (keyCode == Canvas.KEY_NUM3) {
                    keyFlags |= GameCanvas.UP_PRESSED;
                    keyFlags |= GameCanvas.RIGHT_PRESSED;
                    keyFlags &= ~(GameCanvas.LEFT_PRESSED | GameCanvas.DOWN_PRESSED);
                } else if (keyCode == Canvas.KEY_NUM7) {
                    keyFlags |= GameCanvas.DOWN_PRESSED;
                    keyFlags |= GameCanvas.LEFT_PRESSED;
                    keyFlags &= ~(GameCanvas.UP_PRESSED | GameCanvas.RIGHT_PRESSED);
                } else if (keyCode == Canvas.KEY_NUM1) {
                    keyFlags |= GameCanvas.UP_PRESSED;
                    keyFlags |= GameCanvas.LEFT_PRESSED;
                    keyFlags &= ~(GameCanvas.RIGHT_PRESSED | GameCanvas.DOWN_PRESSED);
                } else if (keyCode == Canvas.KEY_NUM8 || gameKey == Canvas.DOWN) {
                    keyFlags |= GameCanvas.DOWN_PRESSED;
                } else if (keyCode == Canvas.KEY_NUM2 || gameKey == Canvas.UP) {
                    keyFlags |= GameCanvas.UP_PRESSED;
                } else if (keyCode == Canvas.KEY_NUM4 || gameKey == Canvas.LEFT) {
                    keyFlags |= GameCanvas.LEFT_PRESSED;
                    keyFlags &= ~GameCanvas.RIGHT_PRESSED;
                } else if (keyCode == Canvas.KEY_NUM6 || gameKey == Canvas.RIGHT) {
                    keyFlags |= GameCanvas.RIGHT_PRESSED;
                    keyFlags &= ~GameCanvas.LEFT_PRESSED;
                } else if (keyCode == Canvas.KEY_NUM5 || gameKey == Canvas.FIRE) {
                    keyFlags += GameCanvas.FIRE_PRESSED;
                }
                
                // In state 5 a soft key only redraws. Only while the player is choosing (state 6)
                // does it open the pause menu, remembering state 6 as the state to resume.
                if (leftSoftKeyDown || rightSoftKeyDown) {
                    if (screenState != 6) {
                        redraw();
                        return;
                    }
                    
                    previousState = screenState;
                    showPauseMenu();
                    return;
                }
                break;
                
            // Select on the level intro panel starts play.
            case 15:
                if (selectKeyDown) {
                    screenState = 5;
                    redraw();
                    return;
                }
                break;
                
            // From either end screen this works out the score, deletes the saved game so it cannot
            // be resumed, and offers the total to the dialog.
            case 16:
            case 17:
                if (rightSoftKeyDown || selectKeyDown) {
                    computeFinalScore();
                    deleteSavedGame();
                    createDialog();
                    
                    // isHighScore decides whether the total qualifies. If it does, the dialog
                    // takes over the display and returnToMenu brings the canvas back.
                    if (dialog.isHighScore(totalScore)) {
                        screenState = 0;
                        dialog.setResult(totalScore);
                        Display.getDisplay(HeartsMidlet.midlet).setCurrent(dialog);
                        dialog.show();
                        Thread.yield();
                    } else {
                        dialog = null;
                        collectGarbage();
                    }
                    
                    // Runs in both branches. When the dialog is current, the frame loop this
                    // schedules stops at once in run, because the canvas is not shown.
                    showMainMenu();
                    // The save was just deleted, so hasSave is false here and the menu lands on
                    // row 1.
                    menuIndex = hasSave ? 0 : 1;
                    return;
                }
                break;
                
            // Scrolling is clamped so that the current round can be the last visible row. For
            // roundIndex 7 and 6 visible rows, the offset stays within 0–2.
            case 22:
                if (upKeyDown) {
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                } else if (downKeyDown) {
                    scrollOffset++;
                    if (scrollOffset > roundIndex + 1 - visibleItems) {
                        scrollOffset = roundIndex + 1 - visibleItems;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                } else if (selectKeyDown) {
                    // Phase 1 makes the next updateGame deal a new round if the game goes on.
                    gamePhase = 1;
                    
                    // -1979 means nobody has reached 100 yet, so play resumes. Otherwise seat is
                    // the player's placing, 1 meaning the lowest total.
                    int seat = findGameResult();
                    if (seat == -1979) {
                        screenState = 5;
                    } else if (seat != 1) {
                        // Any placing other than first ends with a losing story and the state 17
                        // screen; the story number depends only on whether this was difficulty 2.
                        showStory(difficulty == 2 ? 5 : 6, seat, 17);
                    } else if (seat == 1) {
                        // First place. At difficulty 0 and 1 the story leads to state 14, which
                        // unlocks and loads the next level; at difficulty 2 it leads to the state
                        // 16 screen.
                        switch (difficulty) {
                            case 0:
                                showStory(1, seat, 14);
                                break;
                            case 1:
                                showStory(3, seat, 14);
                                break;
                            case 2:
                                showStory(4, seat, 16);
                                break;
                        }
                    }
                }
                
                // The scroll keys also end here, so every key in this state repaints.
                redraw();
                return;
                
            // Story pages: down and up turn pages within range, and select moves on.
            case 23:
                if (downKeyDown) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        redraw();
                        return;
                    }
                } else if (upKeyDown) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        redraw();
                        return;
                    }
                } else if (selectKeyDown) {
                    // Select on the last page enters nextState. Coming from state 14, the next
                    // difficulty (capped at 2) is unlocked and its level loaded; any other next
                    // state is simply shown.
                    if (pageIndex == pageCount - 1) {
                        resumeState();
                        
                        if (screenState == 14) {
                            if (difficulty < 2) {
                                // savedDifficulty reaches the record store only when saveSettings
                                // next runs.
                                savedDifficulty = ++difficulty;
                            }
                            
                            loadLevel();
                        }
                    } else {
                        pageIndex++;
                    }
                    
                    redraw();
                    return;
                }
                break;
        }
    }
    
    private void updateKeyState(int keyCode) {
        updateKeyFlags(keyCode);
    }
    
    /**
     * Records the press and resolves its game action. Soft key codes are kept out of
     * getGameAction, so they never map to a direction or fire.
     */
    public final void keyPressed(int keyCode) {
        keyHeld = true;
        lastKeyCode = keyCode;
        gameKey = NO_KEY;
        
        if (Math.abs(lastKeyCode) != Math.abs(SOFTKEY_LEFT) && Math.abs(lastKeyCode) != Math.abs(SOFTKEY_RIGHT)) {
            gameKey = getGameAction(lastKeyCode);
        }
        
        handleMenuKey(lastKeyCode);
        // lastKeyCode is read again after handleMenuKey returns. When that handler ended in
        // redraw, clearKeys has set it and gameKey to NO_KEY, so handleGameKey sees no key and
        // cannot act on the same press in the state the menu just entered.
        handleGameKey(lastKeyCode);
    }
    
    /**
     * Runs on release, before keyReleased clears the key-down booleans, so selectKeyDown still
     * describes the key being released. Select skips the splash and loading timers. On the
     * first-run sound prompt, the left soft key turns music and effects on and the right one turns
     * both off, saving the choice before the splashes start.
     */
    private void handleKeyReleaseActions(int keyCode) {
        switch (screenState) {
            case STATE_SPLASH1:
            case STATE_SPLASH2:
            case 18:
                if (selectKeyDown) {
                    stateTimer = 0;
                    return;
                }
                break;
                
            case STATE_SOUND_PROMPT:
                if (Math.abs(keyCode) == Math.abs(SOFTKEY_LEFT)) {
                    musicOn = true;
                    effectsOn = true;
                    saveSettings();
                    screenState = STATE_SPLASH1;
                    stateTimer = 3000;
                }
                
                if (Math.abs(keyCode) == Math.abs(SOFTKEY_RIGHT)) {
                    musicOn = false;
                    effectsOn = false;
                    saveSettings();
                    screenState = STATE_SPLASH1;
                    stateTimer = 3000;
                }
                
                // Any other released key only redraws the prompt.
                redraw();
                return;
        }
    }
    
    /**
     * Runs the action of main menu row menuIndex, with rows in the order the constructor built
     * them.
     */
    private void selectMainMenuItem() {
        // Row 0 is selectable only with a save. loadGame rebuilds the level and then overwrites it
        // from the stored record.
        if (menuIndex == 0) {
            stopMusic();
            loadGame();
        }

        if (menuIndex == 1) {
            // Until a higher level is unlocked, a new game starts immediately at difficulty 0
            // instead of showing the level list.
            if (savedDifficulty == 0) {
                difficulty = savedDifficulty;
                stopMusic();
                restartLevel();
                return;
            }

            screenState = STATE_LEVELS;
            return;
        }

        if (menuIndex == 2) {
            textLines = null;
            System.gc();
            loadText("/ins.d");
            int lineHeight = fontHeight + 1;
            // Lines per help page are what fit below three line heights and the footer, minus one.
            // For example, with fontHeight 12 and a sprite 8 height of 8: lineHeight is 13, (220 -
            // 39 - 22) / 13 is 12, so 11 lines fit.
            linesPerPage = (220 - 3 * lineHeight - (fontHeight + sprites[8].getHeight() + 2)) / lineHeight - 1;
            textLines = wrapText(textBuffer.toString(), 150);
            // Rounds up: 25 lines at 11 per page give 2 full pages plus 1 for the 3 leftover
            // lines, so 3 pages.
            pageCount = textLines.size() / linesPerPage + (textLines.size() % linesPerPage > 0 ? 1 : 0);
            pageIndex = 0;
            screenState = 12;
            return;
        }

        if (menuIndex == 3) {
            screenState = 9;
            return;
        }

        // State 0 keeps the canvas handlers idle while the dialog is the current displayable.
        if (menuIndex == 4) {
            screenState = 0;
            createDialog();
            Display.getDisplay(HeartsMidlet.midlet).setCurrent(dialog);
            dialog.show();
            Thread.yield();
            return;
        }

        // Quitting first asks for confirmation in STATE_QUIT_PROMPT.
        if (menuIndex == 5) {
            screenState = STATE_QUIT_PROMPT;
        }
    }

    /**
     * Pause menu actions: 0 resume, 1 restart, 2 options, 3 save and quit. These match
     * pauseMenuItems.
     */
    private void selectPauseMenuItem() {
        if (menuIndex == 0) {
            screenState = previousState;
            repaint();
            Display.getDisplay(HeartsMidlet.midlet).callSerially(this);
        }

        // Restart rebuilds the level at the current difficulty and shows its intro again.
        if (menuIndex == 1) {
            resetLevel();
            repaint();
            Display.getDisplay(HeartsMidlet.midlet).callSerially(this);
        }

        if (menuIndex == 2) {
            screenState = 20;
            repaint();
            Display.getDisplay(HeartsMidlet.midlet).callSerially(this);
        }

        // Save and quit: the game is written to store "C" before returning to the menu, where row
        // 0 can then resume it.
        if (menuIndex == 3) {
            saveGame();
            stopMusic();
            showMainMenu();
            menuIndex = hasSave ? 0 : 1;
        }
    }
    
    /**
     * Handles menu-like states on key press, before handleGameKey. Most branches end in redraw,
     * whose clearKeys leaves nothing held for handleGameKey.
     */
    private void handleMenuKey(int keyCode) {
        updateKeyFlags(keyCode);
        
        switch (screenState) {
            case STATE_MENU:
                // The lowest row is 0 with a save and 1 without, so moving back from it wraps to
                // the last row, and moving forward from the last row wraps to it.
                if (leftKeyDown || upKeyDown) {
                    if (menuIndex > (hasSave ? 0 : 1)) {
                        menuIndex--;
                    } else {
                        menuIndex = mainMenuItems.size() - 1;
                    }
                    
                    redraw();
                    return;
                } else if (rightKeyDown || downKeyDown) {
                    menuIndex = menuIndex < mainMenuItems.size() - 1 ? menuIndex + 1 : hasSave ? 0 : 1;
                    redraw();
                    return;
                } else if (selectKeyDown) {
                    selectMainMenuItem();
                    
                    // State 0 means the dialog took over the display, so the canvas is not
                    // redrawn.
                    if (screenState != 0) {
                        redraw();
                        return;
                    }
                }
                break;
                
            // The left soft key quits after saving the settings; any other key returns to the
            // menu.
            case STATE_QUIT_PROMPT:
                if (leftSoftKeyDown) {
                    saveSettings();
                    screenState = 0;
                    HeartsMidlet.quit();
                    return;
                }
                
                screenState = STATE_MENU;
                redraw();
                break;
                
            // Any key in state 10 opens the dialog in place of the canvas.
            case 10:
                screenState = 0;
                createDialog();
                Display.getDisplay(HeartsMidlet.midlet).setCurrent(dialog);
                dialog.show();
                Thread.yield();
                return;
                
            // Help paging. Select or the left soft key returns to the main menu with the help row
            // selected.
            case 12:
                if (downKeyDown) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        redraw();
                        return;
                    }
                } else if (upKeyDown) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        redraw();
                        return;
                    }
                } else if (selectKeyDown || leftSoftKeyDown) {
                    menuIndex = 2;
                    showMainMenu();
                    redraw();
                    return;
                }
                break;
                
            // Options are shared by the main menu (state 9) and the pause menu (state 20). Row 0
            // is vibration, row 1 music and row 2 effects.
            case 9:
            case 20:
                if (upKeyDown) {
                    if (optionIndex > 0) {
                        optionIndex--;
                    } else {
                        optionIndex = 2;
                    }
                    
                    redraw();
                }
                
                if (downKeyDown) {
                    if (optionIndex < 2) {
                        optionIndex++;
                    } else {
                        optionIndex = 0;
                    }
                    
                    redraw();
                }
                
                // Volume only changes while that sound is on. Volumes step by 5 up to 100 and
                // apply at once; the effect row plays a preview through resetSound, which also
                // stops the music.
                if (rightKeyDown) {
                    if (optionIndex == 1 && musicOn) {
                        if (musicVolume < 100) {
                            musicVolume += 5;
                        }
                        
                        setMusicVolume(musicVolume);
                    }
                    
                    if (optionIndex == 2 && effectsOn) {
                        if (sfxVolume < 100) {
                            sfxVolume += 5;
                        }
                        
                        resetSound();
                    }
                    
                    if (optionIndex == 0) {
                        // Turning vibration on gives a 200 ms test buzz.
                        vibrationOn = !vibrationOn;
                        
                        if (vibrationOn) {
                            vibrate(200);
                        }
                    }
                    
                    redraw();
                }
                
                // Left mirrors right, stepping volumes down to 0. Vibration toggles here without
                // the test buzz.
                if (leftKeyDown) {
                    if (optionIndex == 1 && musicOn) {
                        if (musicVolume > 0) {
                            musicVolume -= 5;
                        }
                        
                        setMusicVolume(musicVolume);
                    }
                    
                    if (optionIndex == 2 && effectsOn) {
                        if (sfxVolume > 0) {
                            sfxVolume -= 5;
                        }
                        
                        resetSound();
                    }
                    
                    if (optionIndex == 0) {
                        vibrationOn = !vibrationOn;
                    }
                    
                    redraw();
                }
                
                if (selectKeyDown) {
                    if (optionIndex == 0) {
                        vibrationOn = !vibrationOn;
                        
                        if (vibrationOn) {
                            vibrate(200);
                        }
                    }
                    
                    // Turning music off stops it. Turning it on restarts the menu tune only in
                    // state 9; from the pause options it stays silent.
                    if (optionIndex == 1) {
                        musicOn = !musicOn;
                        
                        if (!musicOn) {
                            stopMusic();
                        } else if (screenState == 9) {
                            startMenuMusic();
                        }
                    }
                    
                    if (optionIndex == 2) {
                        effectsOn = !effectsOn;
                    }
                    
                    redraw();
                }
                
                // left soft key discards the changes, right soft key keeps them
                if (leftSoftKeyDown) {
                    stopMusic();
                    loadSettings();
                    
                    if (screenState == 9) {
                        menuIndex = 3;
                        showMainMenu();
                    }
                    
                    if (screenState == 20) {
                        showPauseMenu();
                    }
                    
                    redraw();
                }
                
                // Keeps the changes by saving them. The pause options return straight to the pause
                // menu; the main menu options return to row 3 of the main menu.
                if (rightSoftKeyDown) {
                    saveSettings();
                    
                    if (screenState == 9) {
                        menuIndex = 3;
                        showMainMenu();
                    }
                    
                    if (screenState == 20) {
                        showPauseMenu();
                        return;
                    }
                }
                break;
                
            case STATE_LEVELS:
                if (upKeyDown) {
                    if (levelIndex > 0) {
                        levelIndex--;
                    } else {
                        levelIndex = levelItems.size() - 1;
                    }
                    
                    redraw();
                    return;
                } else if (downKeyDown) {
                    if (levelIndex < levelItems.size() - 1) {
                        levelIndex++;
                    } else {
                        levelIndex = 0;
                    }
                    
                    redraw();
                    return;
                } else if (leftSoftKeyDown) {
                    // Back to the main menu on its new-game row.
                    menuIndex = 1;
                    showMainMenu();
                    redraw();
                    return;
                } else if (selectKeyDown) {
                    // The chosen row index becomes the difficulty, so the level rows must stay in
                    // difficulty order.
                    difficulty = levelIndex;
                    redraw();
                    stopMusic();
                    restartLevel();
                    return;
                }
                break;
                
            // Pause menu rows wrap at both ends.
            case 19:
                if (upKeyDown) {
                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = pauseMenuItems.size() - 1;
                    }
                    
                    redraw();
                }
                
                if (downKeyDown) {
                    if (menuIndex < pauseMenuItems.size() - 1) {
                        menuIndex++;
                    } else {
                        menuIndex = 0;
                    }
                    
                    redraw();
                }
                
                if (selectKeyDown) {
                    selectPauseMenuItem();
                    redraw();
                    return;
                }
                break;
        }
    }
    
    /**
     * Clears the direction and fire bits of the released key, both bits for a keypad diagonal. It
     * then runs the release actions while the key-down booleans still describe the press, and only
     * afterwards clears them through updateKeyState.
     */
    public final void keyReleased(int keyCode) {
        gameKey = NO_KEY;
        
        if (Math.abs(keyCode) != Math.abs(SOFTKEY_LEFT) && Math.abs(keyCode) != Math.abs(SOFTKEY_RIGHT)) {
            gameKey = getGameAction(keyCode);
        }
        
        if (keyCode == Canvas.KEY_NUM9) {
            keyFlags &= ~(GameCanvas.RIGHT_PRESSED | GameCanvas.DOWN_PRESSED);
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyFlags &= ~(GameCanvas.UP_PRESSED | GameCanvas.RIGHT_PRESSED);
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyFlags &= ~(GameCanvas.LEFT_PRESSED | GameCanvas.DOWN_PRESSED);
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyFlags &= ~(GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED);
        } else if (keyCode == Canvas.KEY_NUM8 || gameKey == Canvas.DOWN) {
            keyFlags &= ~GameCanvas.DOWN_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM2 || gameKey == Canvas.UP) {
            keyFlags &= ~GameCanvas.UP_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM4 || gameKey == Canvas.LEFT) {
            keyFlags &= ~GameCanvas.LEFT_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM6 || gameKey == Canvas.RIGHT) {
            keyFlags &= ~GameCanvas.RIGHT_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM5 || gameKey == Canvas.FIRE) {
            keyFlags &= ~GameCanvas.FIRE_PRESSED;
        }
        
        keyHeld = false;
        handleKeyReleaseActions(keyCode);
        updateKeyState(keyCode);
    }
    
    /**
     * Covers the rectangle with repeated copies of one sprite frame. The clip trims the last row
     * and column of tiles.
     */
    private static void drawTiled(Graphics graphics, int spriteIndex, int frameIndex, int x, int y, int width, int height) {
        int tileWidth = sprites[spriteIndex].getWidth();
        int tileHeight = sprites[spriteIndex].getHeight();
        
        graphics.setClip(x, y, width, height);
        
        for (int ty = y; ty < y + height; ty += tileHeight) {
            for (int tx = x; tx < x + width; tx += tileWidth) {
                sprites[spriteIndex].setFrame(frameIndex);
                sprites[spriteIndex].setPosition(tx, ty);
                sprites[spriteIndex].paint(graphics);
            }
        }
        
        // Later drawing expects the full 176×220 clip, so it is restored here.
        graphics.setClip(0, 0, 176, 220);
    }
    
    /**
     * Drawn last in paint, so the splash, loading and sound prompt screens cover anything the
     * other layers drew.
     */
    private void drawOverlay(Graphics graphics) {
        switch (screenState) {
            case STATE_SPLASH1:
            case STATE_SPLASH2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
                
            case 18:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                }
                
                // The bar shows only once loading has begun, and it is hidden while the last image
                // loads.
                if (imageCount > 0 && imageIndex < imageCount - 1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 220 - fontHeight - 2, 176, fontHeight + 2);
                    
                    // Fixed-point fraction of the 176-pixel width, since 45056 is 176 shifted left
                    // by 8. For imageCount 15 and imageIndex 7: (7 << 16) / (14 << 8) = 128, and
                    // 128 * 45056 >> 16 = 88, half the screen.
                    int progressWidth = (imageIndex << 8 << 8) / (imageCount - 1 << 8) * 45056 >> 8 >> 8;
                    graphics.setColor(7864320);
                    graphics.fillRect(0, 220 - fontHeight - 2, progressWidth, fontHeight + 2);
                    graphics.setColor(16777215);
                    // The label is drawn once across the whole bar and again clipped to the filled
                    // part.
                    drawCenteredTextInCanvas(lookupString("43"), 220 - fontHeight - 1, graphics, this);
                    graphics.setClip(0, 0, progressWidth, 220);
                    graphics.setColor(16777215);
                    drawCenteredTextInCanvas(lookupString("43"), 220 - fontHeight - 1, graphics, this);
                    graphics.setColor(0);
                    graphics.drawRect(0, 220 - fontHeight - 2, 176, fontHeight + 2);
                }
                break;
                
            // First-run sound question, with the two soft key labels at the bottom corners.
            case STATE_SOUND_PROMPT:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(16777215);
                drawCenteredText(lookupString("46"), (220 - fontHeight) / 2, graphics);
                textBuffer.setLength(0);
                textBuffer.append(lookupString("47"));
                drawLeftText(textBuffer.toString(), 220 - fontHeight - 1, graphics);
                textBuffer.setLength(0);
                textBuffer.append(lookupString("48"));
                drawRightText(textBuffer.toString(), 220 - fontHeight - 1, graphics);
                break;
        }
    }
    
    /**
     * Menu layer of paint. The pause menu and pause options draw no background, so the game drawn
     * by drawStateScreen shows around them.
     */
    private void drawScreen(Graphics graphics) {
        switch (screenState) {
            case STATE_MENU:
                drawBackground(graphics);
                drawMainMenu(graphics);
                return;
                
            case STATE_LEVELS:
                drawBackground(graphics);
                drawLevelMenu(graphics);
                return;
                
            case 12:
                drawBackground(graphics);
                drawHelp(graphics);
                return;
                
            case STATE_QUIT_PROMPT:
                drawBackground(graphics);
                drawQuitPrompt(graphics);
                return;
                
            case 9:
                drawBackground(graphics);
                drawOptions(graphics);
                return;
                
            case 19:
                drawPauseMenu(graphics);
                return;
                
            case 20:
                drawOptions(graphics);
                return;
        }
    }
    
    /**
     * Draws a 70-pixel soft key label at the bottom left (x 0) or bottom right (x 106, so it ends
     * at 176), with a sprite 8 corner piece on the inner side. The label is centred by clipping to
     * the panel column before drawCenteredText, and the clip is reset afterwards.
     */
    private void drawSidePanel(Graphics graphics, String label, boolean leftAligned) {
        int panelHeight = fontHeight;
        graphics.setClip(0, 0, 176, 220);
        
        int frameWidth = sprites[8].getWidth();
        int cornerHeight = sprites[8].getWidth();
        int panelX = leftAligned ? 0 : 106;
        int panelY = 220 - panelHeight - cornerHeight;
        // The corner piece sits on the inner side: to the right of a left panel and to the left of
        // a right panel.
        int arrowX = leftAligned ? panelX + 70 : panelX - frameWidth;
        
        if (leftAligned) {
            sprites[8].setFrame(1);
            sprites[8].setPosition(arrowX, panelY);
            sprites[8].paint(graphics);
        } else {
            sprites[8].setFrame(0);
            sprites[8].setPosition(arrowX, panelY);
            sprites[8].paint(graphics);
        }
        
        graphics.setColor(0);
        graphics.fillRect(panelX, panelY, 70, cornerHeight);
        graphics.fillRect(arrowX, 220 - panelHeight, frameWidth, panelHeight);
        graphics.setColor(7864320);
        graphics.fillRect(panelX + (leftAligned ? 0 : -1), 220 - panelHeight - 1, 71, panelHeight + 1);
        graphics.setColor(16777215);
        graphics.drawLine(panelX, panelY + 3, panelX + 70, panelY + 3);
        graphics.drawLine(arrowX + 3, 220 - panelHeight, arrowX + 3, 220);
        graphics.setColor(10790052);
        graphics.drawLine(panelX + (leftAligned ? 0 : -1), panelY + 5, panelX + 70, panelY + 5);
        graphics.setClip(panelX, 0, 70, 220);
        graphics.setColor(16777215);
        drawCenteredText(label, 220 - panelHeight, graphics);
        graphics.setClip(0, 0, 176, 220);
    }
    
    /**
     * Left soft key label with string key "37", shared by the level, help and options screens.
     */
    private void drawFooter(Graphics graphics) {
        drawSidePanel(graphics, lookupString("37"), true);
    }
    
    /**
     * Draws wrapped text in a framed box whose first line is at startY. The box keeps the menu
     * width unless the unwrapped text plus both frames is wider; then it grows, centred, up to the
     * screen width minus two frame widths. textLines is overwritten with this text's lines.
     */
    private void drawPanel(Graphics graphics, String text, int startY) {
        int panelX = menuLeft;
        int panelWidth = 176 - menuRightInset;
        int lineHeight = fontHeight + 2;
        int frameWidth = sprites[8].getWidth();
        int frameHeight = sprites[8].getWidth();
        
        textLines = wrapText(text, 170 - 2 * frameWidth);
        int totalWidth = font.stringWidth(text) + 2 * frameWidth;
        
        // For example, with frameWidth 8: text 200 pixels wide gives 216, more than 160, so the
        // box spans x 8 to 168. Text 120 wide gives 136, more than 132, so the box is centred at x
        // 20 with width 136.
        if (totalWidth > 176 - 2 * frameWidth) {
            panelX = frameWidth;
            panelWidth = 176 - 2 * frameWidth;
        } else if (totalWidth > panelWidth) {
            panelX = (176 - totalWidth) / 2;
            panelWidth = totalWidth;
        }
        
        int totalHeight = textLines.size() * lineHeight;
        
        graphics.setClip(0, 0, 176, 220);
        sprites[8].setFrame(0);
        sprites[8].setPosition(panelX - frameWidth, startY - frameHeight);
        sprites[8].paint(graphics);
        sprites[8].setFrame(1);
        sprites[8].setPosition(panelX + panelWidth + 1, startY - frameHeight);
        sprites[8].paint(graphics);
        sprites[8].setFrame(2);
        sprites[8].setPosition(panelX - frameWidth, startY + totalHeight);
        sprites[8].paint(graphics);
        sprites[8].setFrame(3);
        sprites[8].setPosition(panelX + panelWidth + 1, startY + totalHeight);
        sprites[8].paint(graphics);
        graphics.setColor(0);
        // The black fill spans the box plus its top and bottom bands; the two side fills cover the
        // left and right bands between the corners.
        graphics.fillRect(panelX, startY - frameHeight, panelWidth + 1, totalHeight + 2 * frameHeight + 1);
        graphics.fillRect(panelX - frameWidth, startY, frameWidth, totalHeight);
        graphics.fillRect(panelX + panelWidth + 1, startY, frameWidth, totalHeight);
        graphics.setColor(16777215);
        graphics.drawLine(panelX, startY - frameHeight + 3, panelX + panelWidth, startY - frameHeight + 3);
        graphics.drawLine(panelX - frameWidth + 3, startY, panelX - frameWidth + 3, startY + totalHeight);
        graphics.drawLine(panelX, startY + totalHeight + frameHeight - 3, panelX + panelWidth, startY + totalHeight + frameHeight - 3);
        graphics.drawLine(panelX + panelWidth + frameWidth - 3, startY, panelX + panelWidth + frameWidth - 3, startY + totalHeight);
        graphics.setColor(16777215);
        
        // Lines are centred on the whole screen, because the clip is full-screen at this point.
        int count = textLines.size();
        for (int i = 0; i < count; i++) {
            String line = (String) textLines.elementAt(i);
            drawCenteredText(line, startY + i * lineHeight, graphics);
        }
    }
    
    /**
     * Resets the menu insets on every call, so every menu drawn after it uses a 22-pixel left edge
     * and a 132-pixel width.
     */
    private void drawBackground(Graphics graphics) {
        menuLeft = 22;
        menuRightInset = menuLeft * 2;
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        
        if (splashImage != null) {
            graphics.drawImage(splashImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    /**
     * Draws a black box of width by height with a sprite-8-sized frame band around it. The lines
     * sit 3 pixels into the band, and the corner frames are 0 top-left, 1 top-right, 2 bottom-left
     * and 3 bottom-right.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        
        int frameWidth = sprites[8].getWidth();
        int frameHeight = sprites[8].getHeight();
        
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.fillRect(x - frameWidth, y, frameWidth, height);
        graphics.fillRect(x + width, y, frameWidth, height);
        graphics.fillRect(x, y - frameHeight, width, frameHeight);
        graphics.fillRect(x, y + height, width, frameHeight);
        graphics.setColor(16777215);
        
        graphics.drawLine(x, y - frameHeight + 3, x + width, y - frameHeight + 3);
        graphics.drawLine(x, y + height + 3, x + width, y + height + 3);
        graphics.drawLine(x - frameWidth + 3, y, x - frameWidth + 3, y + height);
        graphics.drawLine(x + width + 3, y, x + width + 3, y + height);
        
        sprites[8].setFrame(0);
        sprites[8].setPosition(x - frameWidth, y - frameHeight);
        sprites[8].paint(graphics);
        sprites[8].setFrame(1);
        sprites[8].setPosition(x + width, y - frameHeight);
        sprites[8].paint(graphics);
        sprites[8].setFrame(2);
        sprites[8].setPosition(x - frameWidth, y + height);
        sprites[8].paint(graphics);
        sprites[8].setFrame(3);
        sprites[8].setPosition(x + width, y + height);
        sprites[8].paint(graphics);
    }
    
    /**
     * Draws a centred menu label. A selected row gets a highlight fill with a line above and
     * below.
     */
    private void drawRow(Graphics graphics, String label, int y, boolean selected) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16777215);
        
        if (selected) {
            graphics.setColor(7864320);
            graphics.fillRect(menuLeft - 1, y + 1, 176 - menuRightInset + 2, fontHeight + 4 - 1);
            graphics.setColor(10790052);
            graphics.drawLine(menuLeft - 1, y - 1, 176 - menuLeft, y - 1);
            graphics.drawLine(menuLeft - 1, y + fontHeight + 4, 176 - menuLeft, y + fontHeight + 4);
            graphics.setColor(16777215);
        }
        
        graphics.setClip(0, 0, 176, 220);
        drawCenteredText(label, y + 2, graphics);
    }
    
    /**
     * Title band half a row tall plus 2 pixels, drawn over the top of a frame. inverted
     * upper-cases the title.
     */
    private void drawHeader(Graphics graphics, String title, int x, int y, boolean inverted) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16777215);
        graphics.setColor(7864320);
        graphics.fillRect(x - 1, y - 1, 176 - 2 * x + 2, (fontHeight + 4) / 2 + 2);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 176, 220);
        
        if (inverted) {
            drawCenteredText(title.toUpperCase(), y + 2, graphics);
        } else {
            drawCenteredText(title, y + 2, graphics);
        }
    }
    
    /**
     * Label on the left and value on the right of one menu row, both kept inside the menu column
     * by the clip.
     */
    private void drawSplitRow(Graphics graphics, String label, String value, int y, boolean selected) {
        graphics.setClip(menuLeft, 0, 176 - menuRightInset, 220);
        graphics.setColor(16777215);
        
        if (selected) {
            graphics.setColor(7864320);
            graphics.fillRect(menuLeft, y + 1, 176 - menuRightInset, fontHeight + 4 - 1);
            graphics.setColor(10790052);
            graphics.drawLine(menuLeft - 1, y - 1, 176 - menuLeft, y - 1);
            graphics.drawLine(menuLeft - 1, y + fontHeight + 4, 176 - menuLeft, y + fontHeight + 4);
            graphics.setColor(16777215);
        }
        
        graphics.setClip(menuLeft, 0, 176 - menuRightInset, 220);
        drawLeftText(label, y + 2, graphics);
        drawRightText(value, y + 2, graphics);
    }
    
    /**
     * Lower-cases only the value, such as a volume like "50%" or the on/off word.
     */
    private void drawSplitRowLower(Graphics graphics, String label, String value, int y, boolean selected) {
        drawSplitRow(graphics, label, value.toLowerCase(), y, selected);
    }
    
    /**
     * Shows only the selected item, in a one-row box two rows above the bottom, with arrows on
     * both sides; left/right or up/down cycle through the items.
     */
    private void drawMainMenu(Graphics graphics) {
        int rowHeight = fontHeight + 4;
        int totalHeight = rowHeight;
        int menuY = 220 - 2 * rowHeight;
        
        drawFrame(graphics, menuLeft, menuY, 176 - menuRightInset, totalHeight);
        drawHeader(graphics, mainMenuItems.elementAt(menuIndex).toString(), menuLeft, menuY, false);
        
        int arrowHeight = sprites[14].getHeight();
        
        sprites[14].setFrame(0);
        sprites[14].setPosition(menuLeft + 2, menuY + (totalHeight - arrowHeight) / 2);
        sprites[14].paint(graphics);
        sprites[14].setFrame(1);
        sprites[14].setPosition(menuLeft + (176 - menuRightInset) - sprites[14].getWidth() - 2, menuY + (totalHeight - arrowHeight) / 2);
        sprites[14].paint(graphics);
    }
    
    private void drawPauseMenu(Graphics graphics) {
        int count = pauseMenuItems.size();
        int rowHeight = fontHeight + 4;
        int innerHeight = count * rowHeight;
        int spacing = sprites[8].getHeight();
        // Centres the title row and list. For example, with fontHeight 12 and four items:
        // rowHeight 16, list 64, (220 - 16 - 64 - 5) / 2 = 67.
        int menuY = (220 - rowHeight - innerHeight - 5) / 2;
        graphics.setColor(0);
        // A black strip joins the title frame to the list frame below it.
        graphics.fillRect(menuLeft + menuLeft / 3, menuY + rowHeight + spacing, 176 - menuRightInset - menuLeft / 3 * 2, 10);
        
        drawFrame(graphics, menuLeft, menuY, 176 - menuRightInset, rowHeight);
        drawHeader(graphics, lookupString("24"), menuLeft, menuY, true);
        
        int contentY = menuY + (rowHeight + 2 * spacing + 5);
        drawFrame(graphics, menuLeft, contentY, 176 - menuRightInset, innerHeight);
        
        for (int i = 0; i < count; i++) {
            drawRow(graphics, pauseMenuItems.elementAt(i).toString(), contentY, i == menuIndex);
            contentY += rowHeight;
        }
    }
    
    /**
     * Same layout as the pause menu, applied to the level list, with a back label in the footer.
     */
    private void drawLevelMenu(Graphics graphics) {
        int count = levelItems.size();
        int rowHeight = fontHeight + 4;
        int innerHeight = count * rowHeight;
        int spacing = sprites[8].getHeight();
        // With fontHeight 12 and three levels: 220 - 16 - 48 - 5 - 16 = 135, halved to 67.
        int menuY = 220 - rowHeight - innerHeight - 5 - rowHeight;
        menuY = menuY / 2;
        graphics.setColor(0);
        graphics.fillRect(menuLeft + menuLeft / 3, menuY + rowHeight + spacing, 176 - menuRightInset - menuLeft / 3 * 2, 10);
        
        drawFrame(graphics, menuLeft, menuY, 176 - menuRightInset, rowHeight);
        drawHeader(graphics, lookupString("7"), menuLeft, menuY, true);
        
        int contentY = menuY + (rowHeight + 2 * spacing + 5);
        drawFrame(graphics, menuLeft, contentY, 176 - menuRightInset, innerHeight);
        
        for (int i = 0; i < count; i++) {
            drawRow(graphics, levelItems.elementAt(i).toString(), contentY, i == levelIndex);
            contentY += rowHeight;
        }
        
        drawFooter(graphics);
    }
    
    /**
     * Draws page pageIndex of the help lines. A page counter such as "2/3" appears on the right
     * when there is more than one page.
     */
    private void drawHelp(Graphics graphics) {
        int firstIndex = pageIndex * linesPerPage;
        int count = textLines.size();
        int lineHeight = fontHeight + 1;
        int remaining = count - firstIndex;
        int rowHeight = fontHeight + 4;
        int totalHeight = linesPerPage * lineHeight + 2;
        
        // On a short last page the frame shrinks to the remaining lines; for 25 lines at 11 per
        // page, page 3 frames 3 lines.
        if (remaining < linesPerPage) {
            totalHeight = remaining * lineHeight;
        }
        
        int spacing = sprites[8].getHeight();
        int listY = 5 + spacing;
        graphics.setColor(0);
        // Strip joining the help title frame to the text frame, in the same style as the menus.
        graphics.fillRect(13, listY + rowHeight + spacing, 153, 10);
        
        drawFrame(graphics, 10, listY, 156, rowHeight);
        drawHeader(graphics, lookupString("28"), 10, listY, true);
        
        int contentY = listY + (rowHeight + 2 * spacing + 5);
        drawFrame(graphics, 10, contentY, 156, totalHeight);
        
        graphics.setClip(10, 0, 156, 220);
        graphics.setColor(16777215);
        
        for (int i = firstIndex; i < count && i < firstIndex + linesPerPage; i++) {
            String line = (String) textLines.elementAt(i);
            drawCenteredText(line, contentY + (i - firstIndex) * lineHeight, graphics);
        }
        
        drawFooter(graphics);
        
        if (pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawSidePanel(graphics, textBuffer.toString(), false);
        }
    }
    
    /**
     * Options screen, with a right label from string key "36" and the shared back label on the
     * left.
     */
    private void drawOptions(Graphics graphics) {
        int rowHeight = fontHeight + 4;
        int innerHeight = 0;
        
        drawFooter(graphics);
        drawSidePanel(graphics, lookupString("36"), false);
        
        graphics.setClip(menuLeft, 0, 176 - menuLeft, 220);
        innerHeight += rowHeight;
        int contentHeight = innerHeight;
        contentHeight += rowHeight;
        contentHeight += rowHeight;
        int spacing = sprites[8].getHeight();
        // Centres the title, the three rows and room for two label rows. The result is clamped at
        // 0 for tall fonts; with fontHeight 12 it is (220 - 16 - 48 - 5 - 24) / 2 = 63.
        int menuY = (220 - rowHeight - contentHeight - 5 - 2 * fontHeight) / 2;
        
        if (menuY < 0) {
            menuY = 0;
        }
        
        graphics.setColor(0);
        graphics.fillRect(menuLeft + menuLeft / 3, menuY + rowHeight + spacing, 176 - menuRightInset - menuLeft / 3 * 2, 10);
        drawFrame(graphics, menuLeft, menuY, 176 - menuRightInset, rowHeight);
        drawHeader(graphics, lookupString("27"), menuLeft, menuY, true);
        
        int contentY = menuY + (rowHeight + 2 * spacing + 5);
        drawFrame(graphics, menuLeft, contentY, 176 - menuRightInset, contentHeight);
        
        // A row is highlighted when its top lies within one row height of menuY. For optionIndex
        // 1, menuY is the first row's y plus rowHeight minus 1: row 1 matches, and row 2, at
        // exactly menuY + rowHeight + 1, does not, which is what the -1 is for.
        menuY = contentY + optionIndex * rowHeight - 1;
        graphics.setColor(16777215);
        drawSplitRowLower(graphics, lookupString("33"), vibrationOn ? lookupString("38") : lookupString("39"), contentY, contentY >= menuY && contentY <= menuY + rowHeight);
        contentY += rowHeight;
        
        if (musicOn) {
            drawSplitRowLower(graphics, lookupString("34"), musicVolume + "%", contentY, contentY >= menuY && contentY <= menuY + rowHeight);
        } else {
            drawSplitRowLower(graphics, lookupString("34"), lookupString("39"), contentY, contentY >= menuY && contentY <= menuY + rowHeight);
        }
        
        contentY += rowHeight;
        
        if (effectsOn) {
            drawSplitRowLower(graphics, lookupString("35"), sfxVolume + "%", contentY, contentY >= menuY && contentY <= menuY + rowHeight);
        } else {
            drawSplitRowLower(graphics, lookupString("35"), lookupString("39"), contentY, contentY >= menuY && contentY <= menuY + rowHeight);
        }
    }
    
    /**
     * Confirmation panel with both soft key labels; the left one quits in handleMenuKey.
     */
    private void drawQuitPrompt(Graphics graphics) {
        drawPanel(graphics, lookupString("49"), 110);
        drawSidePanel(graphics, lookupString("47"), true);
        drawSidePanel(graphics, lookupString("48"), false);
    }
    
    /**
     * Game layer of paint. States 19 and 20 draw the game here so the pause menu or options appear
     * on top of it.
     */
    private void drawStateScreen(Graphics graphics) {
        switch (screenState) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 19:
            case 20:
                drawGame(graphics);
                return;
                
            case 14:
            case 23:
                drawResultScreen(graphics);
                return;
                
            case 15:
                drawGame(graphics);
                drawLevelIntro(graphics);
                return;
                
            case 16:
                drawGameWon(graphics);
                return;
                
            case 17:
                drawGameOver(graphics);
                return;
                
            case 22:
                drawGame(graphics);
                drawScoreTable(graphics);
                return;
        }
    }
    
    /**
     * The table image sits at the bottom of the screen. In state 15 the opponents, hands and
     * pointer are left out behind the intro panel.
     */
    private void drawGame(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.drawImage(images[16], 0, 220 - images[16].getHeight(), Graphics.TOP | Graphics.LEFT);
        
        if (screenState != 15) {
            drawPlayers(graphics);
            drawSelector(graphics);
        }
        
        drawParticles(graphics);
    }
    
    /**
     * Panel with string key "1" over the bare table in state 15; select in handleGameKey starts
     * play.
     */
    private void drawLevelIntro(Graphics graphics) {
        graphics.setColor(16777215);
        drawPanel(graphics, lookupString("1"), 110);
    }
    
    /**
     * End screen for state 16, reached after first place at difficulty 2. Select or the right soft
     * key moves on.
     */
    private void drawGameWon(Graphics graphics) {
        drawBackground(graphics);
        graphics.setClip(0, 0, 176, 220);
        drawPanel(graphics, lookupString("44").toLowerCase(), 110);
        textBuffer.setLength(0);
        textBuffer.append(lookupString("26"));
        drawSidePanel(graphics, textBuffer.toString().toLowerCase(), false);
    }
    
    /**
     * End screen for state 17, reached after any placing other than first.
     */
    private void drawGameOver(Graphics graphics) {
        drawBackground(graphics);
        graphics.setClip(0, 0, 176, 220);
        drawPanel(graphics, lookupString("45").toLowerCase(), 110);
        textBuffer.setLength(0);
        textBuffer.append(lookupString("26"));
        drawSidePanel(graphics, textBuffer.toString().toLowerCase(), false);
    }
    
    /**
     * Layers: game states first, then menus, then the splash, loading and prompt overlay.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        drawStateScreen(graphics);
        drawScreen(graphics);
        drawOverlay(graphics);
    }
    
    /**
     * Settings used before any record exists, and after a record fails to load.
     */
    private static void loadDefaults() {
        effectsOn = true;
        sfxVolume = 25;
        musicOn = true;
        musicVolume = 50;
        vibrationOn = true;
        savedDifficulty = 0;
    }
    
    /**
     * Writes the current settings as the first record, but only when store "A" is empty; the store
     * is created if needed. saveSettings later overwrites record id 1, the id the first record of
     * a new store receives.
     */
    private static void createSettingsRecord() {
        try {
            settingsStore = RecordStore.openRecordStore("A", true);
            
            if (settingsStore.getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeBoolean(effectsOn);
                dos.writeByte(sfxVolume);
                dos.writeBoolean(musicOn);
                dos.writeByte(musicVolume);
                dos.writeBoolean(vibrationOn);
                dos.writeInt(savedDifficulty);
                settingsStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            
            settingsStore.closeRecordStore();
        } catch (Exception ignored) {}
    }
    
    /**
     * Reads the settings record: effects flag, effect volume byte, music flag, music volume byte,
     * vibration flag, then savedDifficulty as an int. Any failure, such as a missing store or a
     * short record, falls back to the defaults and creates the record.
     */
    private void loadSettings() {
        boolean ok = true;
        
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration enumeration = settingsStore.enumerateRecords(null, null, false);
            int id = enumeration.nextRecordId();
            byte[] record = settingsStore.getRecord(id);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
            effectsOn = dis.readBoolean();
            sfxVolume = dis.readByte();
            musicOn = dis.readBoolean();
            musicVolume = dis.readByte();
            vibrationOn = dis.readBoolean();
            savedDifficulty = dis.readInt();
            settingsStore.closeRecordStore();
        } catch (Exception ignored) {
            ok = false;
        }
        
        if (!ok) {
            loadDefaults();
            createSettingsRecord();
        }
    }
    
    /**
     * Writes the same layout as createSettingsRecord over record 1. If store "A" does not exist
     * yet, opening it fails and nothing is saved.
     */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeBoolean(effectsOn);
            dos.writeByte(sfxVolume);
            dos.writeBoolean(musicOn);
            dos.writeByte(musicVolume);
            dos.writeBoolean(vibrationOn);
            dos.writeInt(savedDifficulty);
            settingsStore.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Exception ignored) {}
    }
    
    /**
     * The field order here is the save format; readGameState must read exactly the same sequence.
     */
    private static void writeGameState(DataOutputStream out) throws IOException {
        out.writeInt(difficulty);
        
        for (int i = 0; i < 3; i++) {
            out.writeInt(seatOrder[i]);
        }
        
        out.writeByte(gamePhase);
        out.writeInt(leadSeat);
        out.writeInt(passDirection);
        out.writeInt(turnPlayer);
        
        for (int p = 0; p < 4; p++) {
            for (int c = 0; c < 13; c++) {
                out.writeInt(hands[p][c]);
            }
        }
        
        // All 30 score columns are written.
        for (int p = 0; p < 4; p++) {
            for (int c = 0; c < 30; c++) {
                out.writeInt(roundScores[p][c]);
            }
        }
        
        for (int p = 0; p < 4; p++) {
            out.writeInt(tableCards[p]);
        }
        
        for (int i = 0; i < 3; i++) {
            out.writeInt(selectedCards[i]);
        }
        
        out.writeInt(roundIndex);
        out.writeBoolean(heartsBroken);
        out.writeInt(cursorIndex);
        out.writeInt(totalScore);
    }
    
    /**
     * Deletes the old store first, so store "C" holds a single record.
     */
    private void saveGame() {
        deleteSavedGame();
        
        try {
            gameStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            writeGameState(dos);
            byte[] data = baos.toByteArray();
            gameStore.addRecord(data, 0, data.length);
            gameStore.closeRecordStore();
        } catch (Exception ignored) {
            // A failed write leaves no save, so a partly written game is never offered.
            deleteSavedGame();
        } finally {
            if (gameStore != null) {
                try {
                    gameStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }
    
    /**
     * Errors are ignored, such as when there is no saved game to delete.
     */
    private static void deleteSavedGame() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception ignored) {}
    }
    
    /**
     * loadLevel runs right after the difficulty is read, because through newGame it resets the
     * hands, scores and layout; the remaining fields then overwrite that fresh game.
     */
    private void readGameState(DataInputStream in) throws IOException {
        difficulty = in.readInt();
        loadLevel();
        
        for (int i = 0; i < 3; i++) {
            seatOrder[i] = in.readInt();
        }
        
        gamePhase = in.readByte();
        leadSeat = in.readInt();
        passDirection = in.readInt();
        turnPlayer = in.readInt();
        
        for (int p = 0; p < 4; p++) {
            for (int c = 0; c < 13; c++) {
                hands[p][c] = in.readInt();
            }
        }
        
        for (int p = 0; p < 4; p++) {
            for (int c = 0; c < 30; c++) {
                roundScores[p][c] = in.readInt();
            }
        }
        
        for (int p = 0; p < 4; p++) {
            tableCards[p] = in.readInt();
        }
        
        for (int i = 0; i < 3; i++) {
            selectedCards[i] = in.readInt();
        }
        
        roundIndex = in.readInt();
        heartsBroken = in.readBoolean();
        cursorIndex = in.readInt();
        totalScore = in.readInt();
        // Set last, because loadLevel moves the state to 23 or 15. A loaded game waits in state 6
        // for the human, in the mode and suit filter of its phase.
        setTurn(gamePhase == 3 ? 1 : gamePhase == 5 ? 0 : 2, gamePhase != 5 || leadSeat == 0 ? -1979 : tableCards[leadSeat] / 13);
    }
    
    /**
     * resetLevel first builds a fresh level, which is what remains if the record cannot be read.
     */
    private void loadGame() {
        resetLevel();
        
        try {
            gameStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration enumeration = gameStore.enumerateRecords(null, null, false);
            int id = enumeration.nextRecordId();
            byte[] record = gameStore.getRecord(id);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
            readGameState(dis);
            gameStore.closeRecordStore();
        } catch (Exception ignored) {
        } finally {
            if (gameStore != null) {
                try {
                    gameStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }
    
    /**
     * A store that cannot be opened without creating it counts as no save.
     */
    private static boolean hasSavedGame() {
        boolean result = false;
        
        try {
            gameStore = RecordStore.openRecordStore("C", false);
            RecordEnumeration enumeration = gameStore.enumerateRecords(null, null, false);
            result = enumeration.numRecords() > 0;
            gameStore.closeRecordStore();
            gameStore = null;
            System.gc();
        } catch (Exception ignored) {
            result = false;
        }
        
        if (gameStore != null) {
            try {
                gameStore.closeRecordStore();
            } catch (Exception ignored) {}
        }
        
        gameStore = null;
        System.gc();
        return result;
    }
    
    private void clearScores() {
        scoreNames.removeAllElements();
        scoreValues.removeAllElements();
    }
    
    /**
     * Five default entries; loadScores replaces them when store "B" has records.
     */
    private void initScores() {
        clearScores();
        addScore("player", 1000);
        addScore("player", 5000);
        addScore("player", 10000);
        addScore("player", 15000);
        addScore("player", 20000);
        sortScores(scoreValues, scoreNames);
    }
    
    private void addScore(String name, int score) {
        scoreNames.addElement(name);
        scoreValues.addElement(new Integer(score));
    }
    
    /**
     * Swaps entries i and j in both lists, so each name stays with its score.
     */
    private static void swapScores(Vector values, Vector names, int i, int j) {
        Integer valueI = (Integer) values.elementAt(i);
        Integer valueJ = (Integer) values.elementAt(j);
        String nameI = (String) names.elementAt(i);
        String nameJ = (String) names.elementAt(j);
        values.setElementAt(valueJ, i);
        names.setElementAt(nameJ, i);
        values.setElementAt(valueI, j);
        names.setElementAt(nameI, j);
        System.gc();
    }
    
    /**
     * Exchange sort into descending order that moves each name with its score, then drops
     * everything after the fifth entry.
     */
    private void sortScores(Vector values, Vector names) {
        for (int i = 0; i < values.size() - 1; i++) {
            for (int j = i + 1; j < values.size(); j++) {
                Integer valueI = (Integer) values.elementAt(i);
                Integer valueJ = (Integer) values.elementAt(j);

                if (valueJ.intValue() > valueI.intValue()) {
                    swapScores(values, names, i, j);
                }
            }
        }

        // Only the best five survive; with six entries loaded, the sixth is removed.
        if (values.size() > 5) {
            do {
                values.removeElementAt(5);
                names.removeElementAt(5);
            } while (values.size() > 5);
        }
    }
    
    /**
     * Each record in store "B" is a UTF name followed by an int score. If the store is missing or
     * empty, the default entries stay.
     */
    private void loadScores() {
        RecordStore scoresStore = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        
        try {
            scoresStore = RecordStore.openRecordStore("B", false);

            if (scoresStore.getNumRecords() > 0) {
                clearScores();

                try {
                    RecordEnumeration enumeration = scoresStore.enumerateRecords(null, null, false);

                    do {
                        int id = enumeration.nextRecordId();
                        byte[] record = scoresStore.getRecord(id);
                        bais = new ByteArrayInputStream(record);
                        dis = new DataInputStream(bais);
                        dis.reset();
                        String name = dis.readUTF();
                        int score = dis.readInt();
                        addScore(name, score);
                        bais = null;
                        dis = null;
                    } while (enumeration.hasNextElement());

                    System.gc();
                    sortScores(scoreValues, scoreNames);
                } catch (RecordStoreNotOpenException ignored) {}
            }
        } catch (IOException ignored) {
        } catch (RecordStoreException ignored) {
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ignored) {
                }
            }

            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException ignored) {
                }
            }

            if (scoresStore != null) {
                try {
                    scoresStore.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
    }
    
    /**
     * Nulls every slot so the referenced objects can be collected.
     */
    private static void clearArray(Object[] array) {
        int count = array.length;
        
        for (int i = 0; i < count; i++) {
            array[i] = null;
        }
    }
    
    // -1979 marks an empty slot
    private static void fillEmpty(int[] array) {
        int count = array.length;
        
        for (int i = 0; i < count; i++) {
            array[i] = -1979;
        }
    }
    
    /**
     * Puts value in the first -1979 slot. On a full array the value is dropped.
     */
    private static void addToPile(int[] array, int value) {
        int count = array.length;
        
        for (int i = 0; i < count; i++) {
            if (array[i] == -1979) {
                array[i] = value;
                return;
            }
        }
    }
    
    /**
     * Counts non-empty slots anywhere in the array. Callers use it as a length, which holds while
     * the cards are compacted to the front.
     */
    private static int countCards(int[] array) {
        int count = 0;
        
        for (int i = 0; i < array.length; i++) {
            if (array[i] != -1979) {
                count++;
            }
        }
        
        return count;
    }
    
    /**
     * Returns the first index holding value, or -1979 when it is absent; handleInput uses it to
     * toggle a pass selection.
     */
    private static int indexOfCard(int[] array, int value) {
        int count = array.length;
        
        for (int i = 0; i < count; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        
        return -1979;
    }
    
    /**
     * Membership test, used both on card values in hands and on index lists such as selectedCards.
     */
    private static boolean containsCard(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        
        return false;
    }
    
    private static void swapCards(int[] array, int i, int j) {
        int temp = array[i];
        array[i] = array[j];
        array[j] = temp;
    }
    
    /**
     * Shifts the entries from index onwards right by one, dropping the last entry, then stores
     * value at index. An index past the end does nothing.
     */
    private static void insertCard(int[] array, int value, int index) {
        if (array.length - 1 < index) {
            return;
        }
        
        for (int i = array.length - 2; i >= index; i--) {
            array[i + 1] = array[i];
        }
        
        array[index] = value;
    }
    
    /**
     * Moves the occupied slots to the front in their original order, leaving -1979 behind; for
     * example [5, -1979, 9] becomes [5, 9, -1979].
     */
    private static void compactCards(int[] array) {
        int writeIndex = 0;
        int count = array.length;
        
        for (int readIndex = 0; readIndex < count; readIndex++) {
            if (array[readIndex] != -1979) {
                if (writeIndex != readIndex) {
                    array[writeIndex] = array[readIndex];
                    array[readIndex] = -1979;
                }
                
                writeIndex++;
            }
        }
    }
    
    /**
     * Returns the index of the smallest non-empty value, the first one on ties, or -1979 when
     * every slot is empty.
     */
    private static int minIndex(int[] array) {
        int minIndex = -1979;
        int count = array.length;
        
        for (int i = 0; i < count; i++) {
            if (array[i] != -1979 && (minIndex == -1979 || minIndex != -1979 && array[i] < array[minIndex])) {
                minIndex = i;
            }
        }
        
        return minIndex;
    }
    
    /**
     * Sorts array[low..high] ascending in place, with array[low] as the pivot, and repeats every
     * swap in values when values is not null. A sorted hand groups cards by suit (card/13) with
     * ranks rising inside each suit.
     */
    private static void quickSort(int[] array, int[] values, int low, int high) {
        int i = low;
        int j = high;
        
        if (high - low >= 1) {
            int pivot = array[low];
            
            while (j > i) {
                while (array[i] <= pivot && i <= high && j > i) {
                    i++;
                }
                
                while (array[j] > pivot && j >= low && j >= i) {
                    j--;
                }
                
                if (j > i) {
                    swapCards(array, i, j);
                    
                    if (values != null) {
                        swapCards(values, i, j);
                    }
                }
            }
            
            swapCards(array, low, j);
            
            if (values != null) {
                swapCards(values, low, j);
            }
            
            quickSort(array, values, low, j - 1);
            quickSort(array, values, j + 1, high);
        }
    }
    
    private static void collectGarbage() {
        System.gc();
    }
    
    /**
     * Returns null instead of throwing when the image cannot be created; a garbage collection runs
     * on both sides of the decode.
     */
    private static Image loadImage(String path) {
        Image result = null;
        collectGarbage();
        
        try {
            result = Image.createImage(path);
        } catch (Throwable ignored) {}
        
        collectGarbage();
        return result;
    }
    
    /**
     * Splits the image into a grid of equal frames; for example, a 13-column sheet 260 pixels wide
     * gives 20-pixel frames. It returns null when the image is null or the size does not divide.
     */
    private static Sprite createSprite(Image image, int frameCols, int frameRows) {
        Sprite sprite = null;
        
        try {
            int frameWidth = image.getWidth() / frameCols;
            int frameHeight = image.getHeight() / frameRows;
            sprite = new Sprite(image, frameWidth, frameHeight);
        } catch (Exception ignored) {}
        
        return sprite;
    }
    
    /**
     * Adds level to the alpha byte of every pixel. A pixel with alpha 0 becomes 80, while a fully
     * opaque pixel (255 + 80) wraps to 79, so the returned image is mostly translucent. initLayout
     * draws it over black to make a darkened copy.
     */
    private static Image tintImage(Image image, int level) {
        int[] rgbData = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgbData, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int count = rgbData.length;
        
        while (count-- != 0) {
            rgbData[count] += level << 24;
        }
        
        image = Image.createRGBImage(rgbData, image.getWidth(), image.getHeight(), true);
        return image;
    }
    
    /**
     * Greedy word wrap on spaces, with one space appended so the last word is found too. Each word
     * adds its width plus 7 pixels for the gap, and a line is emitted when the next word would
     * pass maxWidth. Example with maxWidth 150 and words 60, 60 and 40 wide: after two words the
     * width is 134, and 134 + 40 > 150, so the first two words form a line.
     */
    private static Vector wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        String source = text.concat(" ");
        int width = 0;
        int lineStart = 0;
        int lineEnd = 0;
        
        int spaceIndex;
        while ((spaceIndex = source.indexOf(" ", lineEnd)) != -1) {
            int wordWidth = font.stringWidth(source.substring(lineEnd, spaceIndex));
            // Only a token that is exactly "\n", with spaces on both sides, forces a break; a
            // newline joined to a word is measured as part of that word.
            boolean flush = width + wordWidth > maxWidth || source.substring(lineEnd, spaceIndex).equals("\n");
            
            if (flush) {
                if (!source.substring(lineStart, lineEnd).trim().equals("")) {
                    lines.addElement(source.substring(lineStart, lineEnd));
                }
                
                if (source.substring(lineEnd, spaceIndex).equals("\n")) {
                    // After a forced break the next line starts past the "\n" token, so the
                    // newline itself is not drawn.
                    lineStart = spaceIndex;
                } else {
                    lineStart = lineEnd;
                }
                
                width = 0;
            }
            
            lineEnd = spaceIndex + 1;
            width += wordWidth + 7;
        }
        
        // The last partial line is added unless it is blank.
        if (!source.substring(lineStart, lineEnd).trim().equals("")) {
            lines.addElement(source.substring(lineStart, lineEnd));
        }
        
        return lines;
    }

    /**
     * Reads the whole resource into textBuffer one char at a time. The result is then re-encoded
     * with getBytes and decoded as UTF-8 by decodeUtf8, which replaces the buffer contents. It
     * returns false if reading failed, but textBuffer still holds whatever was read.
     */
    private boolean loadText(String resourceName) {
        boolean success = false;
        textBuffer.setLength(0);
        InputStreamReader isr = null;
        
        try {
            InputStream is = getClass().getResourceAsStream(resourceName);
            isr = new InputStreamReader(is);
            int ch = isr.read();
            
            while (ch != -1) {
                textBuffer.append((char) ch);
                ch = isr.read();
            }
            
            success = true;
            collectGarbage();
        } catch (Exception ignored) {
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception ignored) {}
            }
        }
        
        String decoded = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(decoded);
        collectGarbage();
        return success;
    }
    
    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars; for example, the bytes 0xC3
     * 0xA9 give ((0x03) << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int charCount = 0;
        
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            int c;
            
            if (b < 0x80) {
                c = b;
            } else if (b < 0xE0) {
                c = ((b & 0x1F) << 6) | (bytes[++i] & 0x3F);
            } else {
                c = ((b & 0x0F) << 12) | ((bytes[++i] & 0x3F) << 6) | (bytes[++i] & 0x3F);
                
                // A byte order mark decodes to U+FEFF and is dropped.
                if (c == 0xFEFF) {
                    continue;
                }
            }
            
            chars[charCount++] = (char) c;
        }
        
        return new String(chars, 0, charCount);
    }
    
    /**
     * Can return a negative value: randomInt(4) gives -3 to 3, which dealLayout uses as jitter in
     * either direction.
     */
    private static int randomInt(int bound) {
        return random.nextInt() % bound;
    }
    
    /**
     * Returns 0 to bound - 1, used for deck positions and character choices.
     */
    private static int randomAbs(int bound) {
        return Math.abs(random.nextInt() % bound);
    }
    
    /**
     * Keeps playerStarted in step with the two effect players, matched by identity; a started flag
     * is cleared only at end of media.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (event == PlayerListener.STARTED) {
            for (int i = 0; i < 2; i++) {
                if (player == playerArray[i]) {
                    playerStarted[i] = true;
                }
            }
        }
        
        if (event == PlayerListener.END_OF_MEDIA) {
            for (int i = 0; i < 2; i++) {
                if (player == playerArray[i]) {
                    playerStarted[i] = false;
                }
            }
        }
    }
    
    /**
     * Plays a wav effect on the given channel when effects are on. A channel keeps its player
     * while the same path is requested and rebuilds it when the path changes. Every failure is
     * ignored.
     */
    private void playSound(int channel, int soundId, int priority) {
        if (!effectsOn) {
            return;
        }
        
        String soundPath = soundPath(soundId);
        
        try {
            for (int i = 0; i < 2; i++) {
                // Every call in this class passes priority 0, so while any effect player is marked
                // started a new effect is skipped.
                if (playerArray[i] != null && playerStarted[i] && priority <= lastSoundPriority) {
                    return;
                }
            }
            
            // Paths are compared by reference; each id's literal from soundPath is always the same
            // object.
            if (playerSoundPaths[channel] != soundPath && playerArray[channel] != null) {
                stopPlayer(playerArray[channel]);
                closePlayer(playerArray[channel]);
                playerArray[channel] = null;
            }
            
            if (playerArray[channel] == null) {
                InputStream stream = getClass().getResourceAsStream(soundPath);
                playerSoundPaths[channel] = soundPath;
                playerArray[channel] = Manager.createPlayer(stream, "audio/x-wav");
                playerArray[channel].addPlayerListener(this);
                playerArray[channel].realize();
                playerArray[channel].prefetch();
            } else {
                stopPlayer(playerArray[channel]);
            }
            
            VolumeControl volume = (VolumeControl) playerArray[channel].getControl("VolumeControl");
            volume.setLevel(sfxVolume);
            playerArray[channel].start();
            lastSoundPriority = priority;
        } catch (Exception ignored) {}
    }
    
    /**
     * Replaces any current music with a new midi player at musicVolume. A loop count of -1 makes
     * it repeat indefinitely.
     */
    private void playMidi(String resourceName, int loopCount) {
        if (!musicOn) {
            return;
        }
        
        stopMusic();
        
        try {
            InputStream stream = getClass().getResourceAsStream(resourceName);
            midiPlayer = Manager.createPlayer(stream, "audio/midi");
            midiPlayer.realize();
            midiPlayer.prefetch();
            setMusicVolume(musicVolume);
            midiPlayer.setLoopCount(loopCount);
            midiPlayer.start();
        } catch (Exception ignored) {}
    }
    
    /**
     * Does nothing while no music is loaded; playMidi applies musicVolume itself when the next
     * tune starts.
     */
    private void setMusicVolume(int level) {
        if (midiPlayer != null) {
            VolumeControl volume = (VolumeControl) midiPlayer.getControl("VolumeControl");
            volume.setLevel(level);
        }
    }
    
    /**
     * Only a midi player in the STARTED state counts as playing.
     */
    private boolean isMusicPlaying() {
        if (midiPlayer == null) {
            return false;
        }
        
        return (midiPlayer.getState() & Player.STARTED) == Player.STARTED;
    }
    
    /**
     * Does nothing when vibration is off; errors from the device are ignored.
     */
    private static void vibrate(int duration) {
        if (vibrationOn) {
            try {
                Display.getDisplay(HeartsMidlet.midlet).vibrate(duration);
            } catch (Exception ignored) {
            }
        }
    }
    
    /**
     * Stops, releases and closes the music player and clears midiPlayer, so startMenuMusic can
     * start a fresh one.
     */
    public final void stopMusic() {
        try {
            if (midiPlayer != null) {
                midiPlayer.stop();
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
                collectGarbage();
            }
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Stops a started player and returns only once it has left the STARTED state.
     */
    private static void stopPlayer(Player player) {
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch (Exception ignored) {
                }
            }
            
            while (player.getState() == Player.STARTED) {
            }
        }
    }
    
    private static void closePlayer(Player player) {
        player.close();
    }
    
    /**
     * Builds a dialog sized to the box that drawTitleBar draws. For example, with fontHeight 12
     * and a sprite 8 height of 8: rowHeight 16, menuHeight 220 - 32 - 32 - 5 - 16 = 135, and menuY
     * 42 + 37 - 24 = 55. Positions and colours are set on the dialog after construction.
     */
    private void createDialog() {
        menuInnerWidth = 176 - 2 * menuMargin;
        int spacing = sprites[8].getHeight();
        int rowHeight = fontHeight + 4;
        int menuHeight = 220 - 2 * rowHeight - (rowHeight + 2 * spacing) - 5 - 2 * spacing;
        int menuY = (220 - menuHeight) / 2 + rowHeight + 2 * spacing + 5 - rowHeight / 2 * 3;
        dialog = new MenuDialog("Hearts", this, font, Math.abs(SOFTKEY_LEFT), Math.abs(SOFTKEY_RIGHT), 1, menuMargin, menuY, menuInnerWidth, menuHeight, getWidth(), getHeight());
        dialog.setTitleX(menuMargin + 2);
        dialog.setTitleY(dialog.titleX + fontHeight + 3 + 1);
        dialog.setItemX(menuMargin + 2);
        dialog.setItemY(dialog.itemY + (getPadding() << 1) + font.getHeight() + 2);
        dialog.textColor = 16777215;
        dialog.borderColor = 16777215;
        dialog.buttonX = menuMargin + 10;
        dialog.buttonY = 220 - menuHeight + 3 * font.getHeight() + fontHeight + 3;
        dialog.buttonWidth = menuInnerWidth - 20;
        dialog.accentColor = 7864320;
    }
    
    /**
     * Draws the background and the framed title and content boxes with the same height formula as
     * createDialog, leaving the text colour and a full-screen clip set for the caller.
     */
    public final void drawTitleBar(Graphics graphics) {
        int spacing = sprites[8].getHeight();
        int rowHeight = fontHeight + 4;
        int menuHeight = 220 - 2 * rowHeight - (rowHeight + 2 * spacing) - 5 - 2 * spacing;
        int menuY = (220 - menuHeight) / 2 - rowHeight / 2 * 3;
        drawBackground(graphics);
        graphics.setColor(0);
        graphics.fillRect(menuMargin + menuMargin / 3, menuY + rowHeight + spacing, menuInnerWidth - menuLeft / 3, 10);
        drawFrame(graphics, menuMargin, menuY, menuInnerWidth, rowHeight);
        drawHeader(graphics, lookupString("40"), menuMargin, menuY, true);
        int contentY = menuY + (rowHeight + 2 * spacing + 5);
        drawFrame(graphics, menuMargin, contentY, menuInnerWidth, menuHeight);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 176, 220);
    }
    
    /**
     * Highlight box for an item: a filled inner area inside an outline, both narrower than width
     * by 15 to 16 pixels.
     */
    public final void drawBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(7864320);
        graphics.fillRect(x + 1, y + 2, width - 16, height - 3);
        graphics.setColor(16777215);
        graphics.drawRect(x, y + 1, width - 15, height - 2);
        graphics.setColor(16777215);
    }
    
    /**
     * Soft key labels for the dialog, drawn like the canvas's own footer labels.
     */
    public final void drawLeftLabel(Graphics graphics, String text) {
        drawSidePanel(graphics, text, true);
    }
    
    public final void drawRightLabel(Graphics graphics, String text) {
        drawSidePanel(graphics, text, false);
    }
    
    /**
     * Draws the pressed look as a filled band with a line above and below; in every case it leaves
     * the text colour set for the caller's label.
     */
    public final void drawButton(Graphics graphics, int x, int y, int width, int height, boolean focused, boolean pressed) {
        if (pressed) {
            graphics.setColor(7864320);
        } else if (focused) {
            graphics.setColor(2976100);
        } else {
            graphics.setColor(0);
        }
        
        if (pressed) {
            graphics.fillRect(x, y + 2, width, height - 4);
            graphics.setColor(10790052);
            graphics.drawLine(x, y, x + width, y);
            graphics.drawLine(x, y + height - 2, x + width, y + height - 2);
        }
        
        graphics.setColor(16777215);
    }
    
    /**
     * Fixed metrics; createDialog uses getPadding to space the items below the title.
     */
    public final int getPadding() {
        return 3;
    }
    
    public final int getBorderWidth() {
        return 3;
    }
    
    public final int getShadowWidth() {
        return 3;
    }
    
    /**
     * Maps indexes 0–12 to cached strings, mostly keys counting down from "22", with index 10
     * mapped to "37"; any other index gives null.
     */
    public final String getMenuLabel(int index) {
        switch (index) {
            case 0:
                return cachedString("22");
            case 1:
                return cachedString("21");
            case 2:
                return cachedString("20");
            case 3:
                return cachedString("19");
            case 4:
                return cachedString("18");
            case 5:
                return cachedString("17");
            case 6:
                return cachedString("16");
            case 7:
                return cachedString("15");
            case 8:
                return cachedString("14");
            case 9:
                return cachedString("13");
            case 10:
                return cachedString("37");
            case 11:
                return cachedString("12");
            case 12:
                return cachedString("11");
            default:
                return null;
        }
    }
    
    /**
     * Puts the canvas back on the display, drops the dialog and shows the main menu on row 4, the
     * row that opens the dialog.
     */
    public final void returnToMenu() {
        Display.getDisplay(HeartsMidlet.midlet).setCurrent(this);
        dialog = null;
        collectGarbage();
        menuIndex = 4;
        showMainMenu();
    }
    
    /**
     * Lays out the story screen from the level background height: the image sits a third of the
     * free space down, and the text panel fills everything below it. For a background 130 pixels
     * tall: backgroundY 30, panelY 160, panelHeight 60.
     */
    private static void initLayout() {
        backgroundHeight = images[15].getHeight();
        backgroundX = 0;
        backgroundY = (220 - backgroundHeight) / 3;
        panelX = 0;
        panelY = (220 - backgroundHeight) / 3 + backgroundHeight;
        panelWidth = 176 - panelX;
        panelHeight = 220 - panelY;
        boardOffsetX = 0;
        boardOffsetY = panelY - logoHeight;
        // Centres the result icon in the space to the right of the logo.
        resultX = boardOffsetX + logoWidth + (176 - boardOffsetX - logoWidth - resultIconWidth) / 2;
        resultY = 220 - panelHeight - resultIconHeight - resultIconHeight / 3;
        panelPadding = 10;
        // Builds the darkened background once per level, and only on displays with full alpha.
        alphaSupported = Display.getDisplay(HeartsMidlet.midlet).numAlphaLevels() == 256;
        
        if (alphaSupported) {
            tintedBuffer = Image.createImage(176, backgroundHeight);
            Image background = images[15];
            Image tinted = tintImage(background, 80);
            Graphics graphics = tintedBuffer.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, backgroundHeight);
            graphics.setClip(0, 0, 176, backgroundHeight);
            graphics.drawImage(tinted, 0, 0, Graphics.TOP | Graphics.LEFT);
            System.gc();
        }
        
        // The default next state is the level intro; showStory overwrites it.
        nextState = 15;
    }
    
    /**
     * Shows the pages of "/ir<story>.d" in state 23. result picks the sprites[12] frame
     * (result-1), or -1979 for none. next is the state to enter after the last page.
     */
    private void showStory(int story, int result, int next) {
        storyNumber = story;
        textLines = null;
        System.gc();
        loadText("/ir" + storyNumber + ".d");
        int lineHeight = fontHeight + 1;
        // For panelHeight 60, padding 10 and fontHeight 12: (60 - 20) / 13 gives 3 lines per page.
        linesPerPage = (panelHeight - 2 * panelPadding) / lineHeight;
        
        // At least one line per page, so the page count division never divides by zero.
        if (linesPerPage == 0) {
            linesPerPage = 1;
        }
        
        textLines = wrapText(textBuffer.toString(), panelWidth - 2 * panelPadding);
        // Rounds up, as for the help pages.
        pageCount = textLines.size() / linesPerPage + (textLines.size() % linesPerPage > 0 ? 1 : 0);
        pageIndex = 0;
        pendingResult = result;
        nextState = next;
        screenState = 23;
    }
    
    /**
     * Enters the state that showStory queued.
     */
    private static void resumeState() {
        screenState = nextState;
    }
    
    /**
     * Fills the box, then tiles the edges with sprite 11 frames 1, 4, 6 and 7, and draws the
     * corners with frames 0, 2, 5 and 3.
     */
    private void drawBorderedPanel(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, width, height);
        drawTiled(graphics, 11, 1, x + borderTileWidth, y, width - 2 * borderTileWidth, borderTileHeight);
        drawTiled(graphics, 11, 4, x + borderTileWidth, y + height - borderTileHeight, width - 2 * borderTileWidth, borderTileHeight);
        drawTiled(graphics, 11, 6, x, y + borderTileHeight, borderTileWidth, height - 2 * borderTileHeight);
        drawTiled(graphics, 11, 7, x + width - borderTileWidth, y + borderTileHeight, borderTileWidth, height - 2 * borderTileHeight);
        sprites[11].setFrame(0);
        sprites[11].setPosition(x, y);
        sprites[11].paint(graphics);
        sprites[11].setFrame(2);
        sprites[11].setPosition(x + width - borderTileWidth, y);
        sprites[11].paint(graphics);
        sprites[11].setFrame(5);
        sprites[11].setPosition(x, y + height - borderTileHeight);
        sprites[11].paint(graphics);
        sprites[11].setFrame(3);
        sprites[11].setPosition(x + width - borderTileWidth, y + height - borderTileHeight);
        sprites[11].paint(graphics);
    }
    
    /**
     * Story screen: background, logo, then the current page of textLines in the bordered panel,
     * clipped to the padding.
     */
    private void drawResultScreen(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        
        // With a placing, the darkened background and the result icon for that placing are shown;
        // otherwise, or without alpha, the plain background image is drawn.
        if (alphaSupported && pendingResult != -1979) {
            graphics.drawImage(tintedBuffer, boardOffsetX, boardOffsetY, Graphics.TOP | Graphics.LEFT);
            sprites[12].setFrame(pendingResult - 1);
            sprites[12].setPosition(resultX, resultY);
            sprites[12].paint(graphics);
        } else {
            graphics.drawImage(images[15], backgroundX, backgroundY, Graphics.TOP | Graphics.LEFT);
        }
        
        graphics.drawImage(images[10], boardOffsetX, boardOffsetY, Graphics.TOP | Graphics.LEFT);
        int firstIndex = pageIndex * linesPerPage;
        int count = textLines.size();
        int lineHeight = fontHeight + 1;
        drawBorderedPanel(graphics, panelX, panelY, panelWidth, panelHeight);
        graphics.setClip(panelX + panelPadding, panelY + panelPadding, panelWidth - 2 * panelPadding, panelHeight - 2 * panelPadding);
        graphics.setColor(0);
        
        for (int i = firstIndex; i < count && i < firstIndex + linesPerPage; i++) {
            String line = (String) textLines.elementAt(i);
            drawCenteredText(line, panelY + panelPadding + (i - firstIndex) * lineHeight, graphics);
        }
    }
    
    /**
     * Applies 100 random swaps to deckOrder; a pair may pick the same index, which leaves it
     * unchanged.
     */
    private static void shuffleDeck() {
        for (int i = 0; i < 100; i++) {
            int first = randomAbs(52);
            int second = randomAbs(52);
            swapCards(deckOrder, first, second);
        }
    }
    
    /**
     * Places the four table cards around the screen centre: seat 0 below, 1 left, 2 above and 3
     * right, each overlapping the centre card by 2 pixels. It resets the animation speed and
     * stagger for the next trick.
     */
    private static void dealLayout() {
        animSpeed = 5;
        animStep = 0;
        int xOffset = 0;
        int yOffset = 0;
        int width = tableCardWidth;
        int height = tableCardHeight;
        centerX = (176 - width) / 2;
        centerY = (220 - height) / 2;
        
        for (int i = 0; i < 4; i++) {
            // Jitter of -3 to 3 pixels on each axis, so the trick looks hand-placed.
            xOffset = randomInt(4);
            yOffset = randomInt(4);
            
            switch (i) {
                case 0:
                    yOffset += height - 2;
                    break;
                case 1:
                    xOffset -= width - 2;
                    break;
                case 2:
                    yOffset -= height - 2;
                    break;
                case 3:
                    xOffset += width - 2;
                    break;
            }
            
            cardPosX[i] = centerX + xOffset;
            cardPosY[i] = centerY + yOffset;
        }
    }
    
    /**
     * Moves the gathering point just off the edge on the winner's side, so phase 8 slides the
     * trick towards that seat.
     */
    private static void moveOut(int seat) {
        switch (seat) {
            case 0:
                centerY = 220;
                return;
            case 1:
                centerX = -tableCardWidth;
                return;
            case 2:
                centerY = -tableCardHeight;
                return;
            case 3:
                centerX = 176;
                return;
        }
    }
    
    /**
     * Fills seatOrder with three distinct characters. At difficulty 0 it is a random order of
     * characters 0–2.
     */
    private static void pickNames() {
        fillEmpty(seatOrder);
        playerNames[0] = "Анна";
        playerNames[1] = "Ирина";
        playerNames[2] = "Макс";
        
        if (difficulty == 0) {
            do {
                int seat = randomAbs(3);
                
                if (!containsCard(seatOrder, seat)) {
                    addToPile(seatOrder, seat);
                    
                    if (countCards(seatOrder) == 3) {
                        return;
                    }
                }
            } while (true);
        }
        
        playerNames[0] = "Mр. Икс";
        playerNames[1] = "Джейн";
        playerNames[2] = "Антон";
        playerNames[3] = "Кейт";
        
        if (difficulty == 2) {
            // At difficulty 2 character 0 is forced into the last slot, and the loop below fills
            // the first two; countCards then reaches 3.
            insertCard(seatOrder, 0, 2);
        }
        
        do {
            int seat = randomAbs(4);
            
            if (!containsCard(seatOrder, seat)) {
                // Below difficulty 2, character 0 is never chosen for a seat.
                if (difficulty < 2 && seat == 0) {
                    continue;
                }
                
                addToPile(seatOrder, seat);
                
                if (countCards(seatOrder) == 3) {
                    return;
                }
            }
        } while (true);
    }
    
    /**
     * Per-character pixel offset, depending on the difficulty. drawSeatPlayer uses it as the
     * sprite's reference pixel, and drawPlayerHand uses it to place that seat's cards.
     */
    private static int getOffset(int player) {
        switch (player) {
            case 0:
                if (difficulty == 0) {
                    return 35;
                }
                
                return 40;
            case 1:
                if (difficulty == 0) {
                    return 33;
                }
                
                return 31;
            case 2:
                if (difficulty == 0) {
                    return 33;
                }
                
                return 38;
            case 3:
                return 38;
        }
        
        return 0;
    }
    
    /**
     * True when every held card is suit 2, including an empty hand.
     */
    private static boolean hasOnlyHearts(int seat) {
        int count = countCards(hands[seat]);
        
        for (int i = 0; i < count; i++) {
            if (hands[seat][i] / 13 != 2) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Resets everything for a new game. roundIndex -1 makes the first dealRound use column 0, and
     * gamePhase 0 starts the opponent introductions from seat 0.
     */
    private static void newGame() {
        for (int p = 0; p < 4; p++) {
            fillEmpty(hands[p]);
            
            for (int i = 0; i < 30; i++) {
                roundScores[p][i] = -1979;
            }
        }
        
        fillEmpty(selectedCards);
        fillEmpty(tableCards);
        dealLayout();
        roundIndex = -1;
        gamePhase = 0;
        homeX = (176 - frameWidth) / 2;
        homeY = (220 - frameHeight) / 2;
        animX = homeX;
        animY = homeY;
        leadSeat = 0;
        passDirection = 0;
        turnPlayer = leadSeat;
        pickNames();
    }
    
    /**
     * Seat holding card 39, or 0 when nobody holds it.
     */
    private static int findStartPlayer() {
        for (int p = 0; p < 4; p++) {
            for (int c = 0; c < 13; c++) {
                if (hands[p][c] == 39) {
                    return p;
                }
            }
        }
        
        return 0;
    }
    
    /**
     * Shuffles and deals 13 cards to each seat, sorts the hands, and gives the lead to the holder
     * of card 39. It opens a new score column, clears the trick and advances the pass direction.
     */
    private static void dealRound() {
        shuffleDeck();
        int p;
        int c;
        
        for (p = 0; p < 4; p++) {
            for (c = 0; c < 13; c++) {
                hands[p][c] = deckOrder[p * 13 + c];
            }
        }
        
        for (p = 0; p < 4; p++) {
            quickSort(hands[p], null, 0, 12);
        }
        
        leadSeat = findStartPlayer();
        turnPlayer = leadSeat;
        roundIndex++;
        
        for (p = 0; p < 4; p++) {
            // Scores are running totals, so the new column starts from the previous round's total.
            if (roundIndex > 0) {
                roundScores[p][roundIndex] = roundScores[p][roundIndex - 1];
            } else {
                roundScores[p][roundIndex] = 0;
            }
        }
        
        heartsBroken = false;
        fillEmpty(tableCards);
        // newGame leaves this at 0, so the first round passes to seat 1, then seat 2, then seat 3,
        // then no pass, and the cycle repeats.
        passDirection = (passDirection + 1) % 4;
        fillEmpty(selectedCards);
        dealLayout();
    }
    
    /**
     * Moves one table card up to animSpeed pixels on each axis, never overshooting, and reports
     * arrival. From x 60 to 80 at speed 5 it takes four calls; at speed 20 it takes one.
     */
    private static boolean moveCardStep(int index, int targetX, int targetY) {
        int x = cardPosX[index];
        int y = cardPosY[index];
        boolean atTarget = true;
        
        if (x < targetX) {
            x += animSpeed;
            if (x > targetX) x = targetX;
        } else if (x > targetX) {
            x -= animSpeed;
            if (x < targetX) x = targetX;
        }
        
        if (y < targetY) {
            y += animSpeed;
            if (y > targetY) y = targetY;
        } else if (y > targetY) {
            y -= animSpeed;
            if (y < targetY) y = targetY;
        }
        
        cardPosX[index] = x;
        cardPosY[index] = y;
        
        if (x != targetX || y != targetY) {
            atTarget = false;
        }
        
        return atTarget;
    }
    
    /**
     * value is a hand index. The card moves to the table, a suit 2 card breaks hearts, the hand is
     * compacted, and play returns to state 5, phase 5.
     */
    private void playCard(int seat, int value) {
        if (hands[seat][value] / 13 == 2) {
            heartsBroken = true;
        }
        
        tableCards[seat] = hands[seat][value];
        hands[seat][value] = -1979;
        playSound(0, 0, 0);
        compactCards(hands[seat]);
        gamePhase = 5;
        screenState = 5;
    }
    
    /**
     * Returns 4 if the player has reached 100. Otherwise, once another seat reaches 100, it
     * returns 1 plus the number of seats with a lower total than the player; before that it
     * returns -1979. Example: the player on 40 against 100, 30 and 60 gives 2.
     */
    private static int findGameResult() {
        int result = 1;
        boolean over100 = false;
        
        if (roundScores[0][roundIndex] >= 100) {
            return 4;
        }
        
        for (int i = 1; i < 4; i++) {
            if (roundScores[i][roundIndex] >= 100) {
                over100 = true;
            }
            
            if (roundScores[i][roundIndex] < roundScores[0][roundIndex]) {
                result++;
            }
        }
        
        if (over100) {
            return result;
        }
        
        return -1979;
    }
    
    /**
     * Lowest current total, starting from a ceiling of 200.
     */
    private static int minScore() {
        int min = 200;
        
        for (int i = 0; i < 4; i++) {
            if (min > roundScores[i][roundIndex]) {
                min = roundScores[i][roundIndex];
            }
        }
        
        return min;
    }
    
    /**
     * Trick winner: the highest rank in the led suit, scanning from the leader. Example: seat 2
     * leads card 5, seat 3 plays 9, seat 0 plays 20 (another suit) and seat 1 plays 12, so seat 1
     * wins.
     */
    private static int findLeader() {
        int index = leadSeat;
        int winner = index;
        int best = tableCards[index];
        
        for (int i = 1; i < 4; i++) {
            index = (index + 1) % 4;
            
            if (best / 13 == tableCards[index] / 13 && best % 13 < tableCards[index] % 13) {
                best = tableCards[index];
                winner = index;
            }
        }
        
        return winner;
    }
    
    /**
     * First seat whose total rose by exactly 26 this round, or -1979 if none did.
     */
    private static int findMoonShot() {
        int previous = 0;
        
        for (int shooter = 0; shooter < 4; shooter++) {
            if (roundIndex > 0) {
                previous = roundScores[shooter][roundIndex - 1];
            }
            
            if (roundScores[shooter][roundIndex] - previous == 26) {
                return shooter;
            }
        }
        
        return -1979;
    }
    
    /**
     * Undoes the shooter's 26 and adds 26 to each other seat. A shooter who went from 10 to 36
     * ends on 10, and the others gain 26.
     */
    private static void applyMoonShot(int seat) {
        for (int i = 0; i < 4; i++) {
            if (i != seat) {
                roundScores[i][roundIndex] += 26;
            } else {
                roundScores[i][roundIndex] -= 26;
            }
        }
    }
    
    /**
     * Each suit 2 card on the table scores 1 and card 23 scores 13, so a whole round's points add
     * up to 26.
     */
    private static int countPoints() {
        int points = 0;
        
        for (int i = 0; i < 4; i++) {
            if (tableCards[i] / 13 == 2) {
                points++;
            } else if (tableCards[i] == 23) {
                points += 13;
            }
        }
        
        return points;
    }
    
    /**
     * True if the seat holds a card of the same suit with a lower rank than card.
     */
    private static boolean hasLowerCard(int seat, int card) {
        int count = countCards(hands[seat]);
        
        for (int i = 0; i < count; i++) {
            if (hands[seat][i] / 13 == card / 13 && hands[seat][i] % 13 < card % 13) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * True if the seat holds any card of the suit.
     */
    private static boolean suitPresent(int seat, int suit) {
        int count = countCards(hands[seat]);
        
        for (int i = 0; i < count; i++) {
            if (hands[seat][i] / 13 == suit) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * True if the seat holds card 23 (suit 1, rank 10).
     */
    private static boolean hasQueenSpades(int seat) {
        int count = countCards(hands[seat]);
        
        for (int i = 0; i < count; i++) {
            if (hands[seat][i] == 23) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Chooses a hand index for a computer seat that leads. Card 39 always opens. Otherwise suits
     * are tried from the shortest up, skipping suit 2 until hearts are broken, looking for a card
     * that an opponent must overtake. The fallbacks are any non-suit-2 card, then any card other
     * than 23, then index 0.
     */
    private static int chooseLeadCard(int seat) {
        int best = -1979;
        int count = countCards(hands[seat]);
        
        for (int p = 0; p < count; p++) {
            if (hands[seat][p] == 39) {
                return p;
            }
        }
        
        int[] suitCounts = new int[4];
        
        for (int p = 0; p < 4; p++) {
            suitCounts[p] = 0;
        }
        
        for (int p = 0; p < count; p++) {
            suitCounts[hands[seat][p] / 13]++;
        }
        
        int suit;
        
        // try suits from the shortest upwards
        for (int scan = 0; scan < 4 && (suit = minIndex(suitCounts)) != -1979; scan++) {
            for (int p = 0; p < count; p++) {
                if (hands[seat][p] / 13 == suit && (heartsBroken || hands[seat][p] / 13 != 2)) {
                    // At difficulty above 0 only seat 0 is checked, because the loop breaks at the
                    // first other seat above 0. At difficulty 0 every other seat is checked, and
                    // the first match is played at once.
                    for (int i = 0; i < 4; i++) {
                        if (i != seat) {
                            if (difficulty > 0 && i > 0) {
                                break;
                            }
                            
                            // A card qualifies when the checked seat holds the suit but nothing
                            // lower in it, so that seat cannot play under it; the highest
                            // qualifying card is kept.
                            if ((difficulty != 2 || i == seat || seatOrder[i] != 1 || hasLowerCard(i, hands[seat][p]))
                                    && !hasLowerCard(i, hands[seat][p]) && suitPresent(i, suit)) {
                                if (best == -1979 || hands[seat][best] < hands[seat][p]) {
                                    best = p;
                                }
                                
                                if (difficulty == 0) {
                                    return best;
                                }
                            }
                        }
                    }
                }
            }
            
            if (best != -1979) {
                return best;
            }
            
            // Marks the suit done, so minIndex picks the next shortest suit.
            suitCounts[suit] = -1979;
        }
        
        if (!heartsBroken) {
            for (int p = 0; p < count; p++) {
                if (hands[seat][p] / 13 != 2) {
                    return p;
                }
            }
        }
        
        if (hasQueenSpades(seat)) {
            for (int i = 0; i < count; i++) {
                if (hands[seat][i] != 23) {
                    return i;
                }
            }
        }
        
        return 0;
    }
    
    /**
     * Highest card of the led suit played so far in this trick.
     */
    private static int highestPlayed() {
        int highest = tableCards[leadSeat];
        
        int count = countCards(tableCards);
        int lead = tableCards[leadSeat] / 13;
        
        for (int i = 1; i < count; i++) {
            if (tableCards[(leadSeat + i) % 4] / 13 == lead) {
                if (tableCards[(leadSeat + i) % 4] > highest) {
                    highest = tableCards[(leadSeat + i) % 4];
                }
            }
        }
        
        return highest;
    }
    
    /**
     * Highest card of the led suit that stays below the current highest, so the seat follows
     * without winning. Example: led suit 0, highest on the table 9, hand holding 3, 7 and 11 of
     * suit 0 gives 7. It returns -1979 when no such card exists.
     */
    private static int chooseDuckCard(int seat) {
        int best = -1979;
        int count = countCards(hands[seat]);
        int lead = tableCards[leadSeat] / 13;
        int highest = highestPlayed();
        
        for (int p = 0; p < count; p++) {
            if (hands[seat][p] / 13 == lead && hands[seat][p] < highest) {
                if (best == -1979 || hands[seat][best] < hands[seat][p]) {
                    best = p;
                }
            }
        }
        
        return best;
    }
    
    /**
     * Used when the seat must follow but cannot duck. It walks the led-suit cards upward, keeping
     * the highest acceptable one in the variable safe. best is set when a seat still to play holds
     * the suit and nothing lower than that card, so that seat will have to overtake. Without such
     * a seat, safe is returned; it is -1979 only when the seat holds none of the suit.
     */
    private static int chooseSuitCard(int seat) {
        int best = -1979;
        int safe = -1979;
        int playedCount = countCards(tableCards);
        int count = countCards(hands[seat]);
        int suit = tableCards[leadSeat] / 13;
        int queenRisk = 0;
        
        // On a suit 1 lead, notes whether a seat still to play holds card 23.
        if (suit == 1) {
            for (int i = playedCount + 1; i < 4; i++) {
                if (hasQueenSpades((leadSeat + i) % 4)) {
                    queenRisk = 1;
                    break;
                }
            }
        }
        
        for (int p = 0; p < count; p++) {
            if (hands[seat][p] / 13 == suit) {
                if (safe == -1979 || safe >= 23 || queenRisk == 0 || hands[seat][p] <= 23) {
                    if (safe == -1979 || hands[seat][safe] < hands[seat][p]) {
                        if (safe == -1979 || hands[seat][p] != 23) {
                            safe = p;
                            
                            for (int i = playedCount + 1; i < 4; i++) {
                                int player = (leadSeat + i) % 4;
                                
                                if (suitPresent(player, suit) && !hasLowerCard(player, hands[seat][safe])) {
                                    best = safe;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        if (best == -1979) {
            best = safe;
        }
        
        return best;
    }
    
    /**
     * Follow strategy: duck under the trick, else follow with a suit card, else, being out of the
     * suit, discard card 23, else the card of highest rank.
     */
    private static int chooseFollowCard(int seat) {
        int queenIndex = -1979;
        int count = countCards(hands[seat]);
        int index;
        
        if ((index = chooseDuckCard(seat)) != -1979) {
            return index;
        }

        if ((index = chooseSuitCard(seat)) != -1979) {
            return index;
        }
        
        for (int i = 0; i < count; i++) {
            if (hands[seat][i] == 23) {
                queenIndex = i;
            }
        }
        
        if (queenIndex != -1979) {
            return queenIndex;
        }
        
        int maxRank = 0;
        
        for (int i = 0; i < count; i++) {
            if (hands[seat][maxRank] % 13 < hands[seat][i] % 13) {
                maxRank = i;
            }
        }
        
        return maxRank;
    }
    
    /**
     * Picks three hand indexes to pass: suit 1 cards of rank 10 or more, then suit 2 cards of rank
     * 10 or more, then any card of rank 10 or more, then the first remaining cards.
     */
    private static int[] chooseCardsToPass(int seat) {
        int[] passCards = new int[3];
        fillEmpty(passCards);
        
        for (int i = 0; i < 13; i++) {
            if (hands[seat][i] / 13 == 1 && hands[seat][i] % 13 >= 10) {
                addToPile(passCards, i);
                
                if (countCards(passCards) == 3) {
                    return passCards;
                }
            }
        }
        
        for (int i = 0; i < 13; i++) {
            if (hands[seat][i] / 13 == 2 && hands[seat][i] % 13 >= 10) {
                addToPile(passCards, i);
                
                if (countCards(passCards) == 3) {
                    return passCards;
                }
            }
        }
        
        for (int i = 0; i < 13; i++) {
            if (hands[seat][i] % 13 >= 10 && !containsCard(passCards, i)) {
                addToPile(passCards, i);
                
                if (countCards(passCards) == 3) {
                    return passCards;
                }
            }
        }
        
        for (int i = 0; i < 13; i++) {
            if (!containsCard(passCards, i)) {
                addToPile(passCards, i);
                
                if (countCards(passCards) == 3) {
                    return passCards;
                }
            }
        }
        
        for (int i = 0; i < 3; i++) {
            passCards[i] = i;
        }
        
        return passCards;
    }
    
    /**
     * Advances the round one step per frame in state 5, following gamePhase. Steps that need the
     * player switch to state 6 through setTurn, and handleInput switches back to 5.
     */
    private void updateGame() {
        boolean allArrived = true;
        
        // State 8 waits out delayTimer and then resumes play.
        if (screenState == 8) {
            delayTimer -= INCREMENT_MS;
            
            if (delayTimer <= 0) {
                screenState = 5;
            }
        }
        
        if (screenState != 5) {
            return;
        }
        
        switch (gamePhase) {
            default:
                break;
                
            // Introduces the three opponents one at a time, each sliding in and waiting 1500 ms;
            // fire skips the slide or the wait.
            case 0:
                if ((keyFlags & GameCanvas.FIRE_PRESSED) != 0) {
                    if (animX != homeX || animY != homeY) {
                        animX = homeX;
                        animY = homeY;
                    } else if (delayTimer > 0) {
                        delayTimer = 0;
                    }
                    
                    keyFlags = 0;
                }
                
                if (delayTimer > 0) {
                    delayTimer -= INCREMENT_MS;
                    return;
                }
                
                delayTimer = 0;
                
                // The portrait halves its distance each frame and snaps when within 2 pixels. From
                // -50 to a home x of 80 it moves to 15, 47, 63, 71, 75, 77, 78, 79, then snaps to
                // 80 and starts the wait.
                if (animX != homeX || animY != homeY) {
                    animX += (homeX - animX) / 2;
                    animY += (homeY - animY) / 2;
                    
                    if (Math.abs(animX - homeX) < 2 && Math.abs(animY - homeY) < 2) {
                        animX = homeX;
                        animY = homeY;
                        delayTimer = 1500;
                        return;
                    }
                    return;
                }
                
                // After seats 1, 2 and 3 have been shown, turnPlayer wraps to 0 and dealing
                // begins.
                turnPlayer = (turnPlayer + 1) % 4;
                
                switch (turnPlayer) {
                    case 0:
                        gamePhase = 1;
                        return;
                    case 1:
                        animX = -50;
                        animY = homeY;
                        return;
                    case 2:
                        animX = homeX;
                        animY = -50;
                        return;
                    case 3:
                        animX = 226;
                        animY = homeY;
                        return;
                }
                return;
                
            // Deals, then asks the player to pick three cards unless this round has no pass.
            case 1:
                dealRound();
                
                if (passDirection != 0) {
                    setTurn(1, -1979);
                    gamePhase = 3;
                    return;
                }
                
                gamePhase = 2;
                return;
                
            // After the exchange, the hands are re-sorted and the holder of card 39 leads; this
            // case falls through into the trick start.
            case 4:
                fillEmpty(selectedCards);
                
                for (int p = 0; p < 4; p++) {
                    quickSort(hands[p], null, 0, 12);
                }
                
                leadSeat = findStartPlayer();
                turnPlayer = leadSeat;
                gamePhase = 2;
                // falls through to start the next trick
                
            case 2:
                fillEmpty(tableCards);
                dealLayout();
                
                // An empty player hand means all 13 tricks are done: the moon shot is applied and
                // the score table opens.
                if (hands[0][0] == -1979) {
                    int shooter = findMoonShot();
                    if (shooter != -1979) {
                        applyMoonShot(shooter);
                    }
                    
                    showScoreTable();
                    return;
                }
                
                gamePhase = 5;
                turnPlayer = leadSeat;
                return;
                
            case 3:
                // Only the player and seat passDirection trade; the other two seats keep their
                // hands. selectedCards still holds the traded indexes, so drawHand shows the
                // received cards raised until phase 4 clears it.
                int[] receivedPass = chooseCardsToPass(passDirection);
                int tempCard = hands[passDirection][receivedPass[0]];
                hands[passDirection][receivedPass[0]] = hands[0][selectedCards[0]];
                hands[0][selectedCards[0]] = tempCard;
                tempCard = hands[passDirection][receivedPass[1]];
                hands[passDirection][receivedPass[1]] = hands[0][selectedCards[1]];
                hands[0][selectedCards[1]] = tempCard;
                tempCard = hands[passDirection][receivedPass[2]];
                hands[passDirection][receivedPass[2]] = hands[0][selectedCards[2]];
                hands[0][selectedCards[2]] = tempCard;
                // -1979 disables the wait timer, so the player must press select to go on.
                delayTimer = -1979;
                setTurn(2, -1979);
                gamePhase = 4;
                return;
                
            // Plays one seat per frame until the trick holds four cards.
            case 5:
                if (countCards(tableCards) == 4) {
                    gamePhase = 6;
                    return;
                }
                
                // A player holding only suit 2 is allowed to lead it.
                if (!heartsBroken) {
                    heartsBroken = hasOnlyHearts(0);
                }
                
                // The player's turn hands control to state 6, following the led suit unless
                // leading. turnPlayer still advances below, so after the player plays, the next
                // seat follows.
                if (turnPlayer == 0) {
                    if (turnPlayer == leadSeat) {
                        setTurn(0, -1979);
                    } else {
                        setTurn(0, tableCards[leadSeat] / 13);
                    }
                } else if (turnPlayer == leadSeat) {
                    playCard(turnPlayer, chooseLeadCard(turnPlayer));
                } else {
                    playCard(turnPlayer, chooseFollowCard(turnPlayer));
                }
                
                turnPlayer = (turnPlayer + 1) % 4;
                return;
                
            // Scores the trick, vibrates if the player took points, makes the winner the next
            // leader, then pauses 1500 ms in wait mode with the trick visible.
            case 6:
                winnerSeat = findLeader();
                int points = countPoints();
                
                if (winnerSeat == 0 && points > 0) {
                    vibrate(300);
                }
                
                roundScores[winnerSeat][roundIndex] += points;
                leadSeat = winnerSeat;
                delayTimer = 1500;
                setTurn(2, -1979);
                gamePhase = 7;
                return;
                
            // Gathers the four cards at the centre, then speeds up and aims at the winner's edge.
            case 7:
                allArrived = true;
                
                for (int i = 0; i < 4; i++) {
                    allArrived &= moveCardStep(i, centerX, centerY);
                }
                
                if (allArrived) {
                    animSpeed *= 4;
                    moveOut(winnerSeat);
                    gamePhase = 8;
                    return;
                }
                
                return;
                
            case 8:
                allArrived = true;
                
                for (int i = 0; i < 4; i++) {
                    // Card i starts moving on frame i, so the cards leave one after another.
                    if (i <= animStep) {
                        allArrived &= moveCardStep(i, centerX, centerY);
                    }
                }
                
                if (animStep < 4) {
                    animStep++;
                }
                
                if (allArrived) {
                    gamePhase = 2;
                }
                return;
        }
    }
    
    /**
     * onTable true draws the larger table card with sprites 7 and 2, and false the hand card with
     * 6 and 1. The back frame depends on the suit: 0 for suits 0 and 2.
     */
    private static void drawCard(Graphics graphics, int x, int y, int card, boolean onTable) {
        int backSprite = 6;
        int faceSprite = 1;
        int faceX = 3;
        int faceY = 3;
        
        if (onTable) {
            backSprite = 7;
            faceSprite = 2;
            faceX = 4;
            faceY = 1;
        }
        
        if (card / 13 == 0 || card / 13 == 2) {
            sprites[backSprite].setFrame(0);
        } else {
            sprites[backSprite].setFrame(1);
        }
        
        sprites[backSprite].setPosition(x, y);
        sprites[backSprite].paint(graphics);
        // The face frame index is the card value itself, 0–51.
        sprites[faceSprite].setFrame(card);
        sprites[faceSprite].setPosition(x + faceX, y + faceY);
        sprites[faceSprite].paint(graphics);
    }
    
    /**
     * Draws an opponent's cards face down as a fan centred on its seat: seat 2 spreads
     * horizontally with image 3, and seats 1 and 3 spread vertically with image 4. Each card is
     * half a card from the next; for 13 cards the offsets run from -6 to 6 halves.
     */
    private static void drawPlayerHand(Graphics graphics, int seat) {
        int cardWidth = images[3].getWidth();
        int cardHeight = images[4].getHeight();
        int spriteIndex = 4;
        int baseX = 0;
        int baseY = 0;
        int tx;
        int ty;
        
        switch (seat) {
            case 1:
                tx = (difficulty == 0 ? 16 : 25) - images[4].getWidth();
                baseX = tx + getOffset(seatOrder[0]);
                ty = difficulty == 0 ? 123 : 118;
                baseY = ty;
                break;
            case 2:
                spriteIndex = 3;
                baseX = 88;
                ty = (difficulty == 0 ? 10 : 8) - images[3].getHeight();
                baseY = ty + getOffset(seatOrder[1]);
                break;
            case 3:
                baseX = 160 - getOffset(seatOrder[2]);
                ty = difficulty == 0 ? 123 : 118;
                baseY = ty;
                break;
        }
        
        int count = countCards(hands[seat]);
        
        for (int i = 0; i < count; i++) {
            int drawX = baseX;
            int drawY = baseY;
            
            if (spriteIndex == 3) {
                drawX = baseX + (i - count / 2) * cardWidth / 2;
            }
            
            if (spriteIndex == 4) {
                drawY = baseY + (i - count / 2) * cardHeight / 2;
            }
            
            graphics.drawImage(images[spriteIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws the player's hand centred along the bottom edge; cards picked for passing are raised
     * by a quarter of their height.
     */
    private void drawHand(Graphics graphics) {
        int count = countCards(hands[0]);
        int startX = (176 - cardWidth * count) / 2;
        
        for (int i = 0; i < count; i++) {
            int offsetY = 0;
            
            if (containsCard(selectedCards, i)) {
                offsetY = -cardBackHeight / 4;
            }
            
            drawCard(graphics, startX + i * cardWidth, 220 - cardBackHeight + offsetY, hands[0][i], false);
        }
    }
    
    /**
     * Draws the trick starting from turnPlayer and going round, so each later seat's card overlaps
     * the earlier ones.
     */
    private void drawTable(Graphics graphics) {
        int index = turnPlayer;
        
        for (int i = 0; i < 4; i++) {
            if (tableCards[index] != -1979) {
                drawCard(graphics, cardPosX[index], cardPosY[index], tableCards[index], true);
            }
            
            index = (index + 1) % 4;
        }
    }
    
    /**
     * seat here is the seatOrder index 0–2, that is, table seats 1–3. The side sprite is rotated
     * to face the table from the left, top or right.
     */
    private static void drawSeatPlayer(Graphics graphics, int seat) {
        int drawX = 0;
        int drawY = 0;
        sprites[18].setFrame(seatOrder[seat]);
        // The reference pixel is set before the transform and positioning, so the rotation turns
        // around that point.
        sprites[18].defineReferencePixel(sideWidth / 2, getOffset(seatOrder[seat]));
        
        switch (seat) {
            case 0:
                sprites[18].setTransform(Sprite.TRANS_ROT90);
                drawX = difficulty == 0 ? 16 : 25;
                drawY = difficulty == 0 ? 123 : 118;
                break;
            case 1:
                sprites[18].setTransform(Sprite.TRANS_ROT180);
                drawX = 88;
                drawY = difficulty == 0 ? 10 : 8;
                break;
            case 2:
                sprites[18].setTransform(Sprite.TRANS_ROT270);
                drawX = 160;
                drawY = difficulty == 0 ? 123 : 118;
                break;
        }
        
        sprites[18].setRefPixelPosition(drawX, drawY);
        sprites[18].paint(graphics);
    }
    
    /**
     * Draws the opponents, the intro portrait with its name during phase 0, then the player's hand
     * and the trick.
     */
    private void drawPlayers(Graphics graphics) {
        drawPlayerHand(graphics, 1);
        drawPlayerHand(graphics, 2);
        drawPlayerHand(graphics, 3);
        drawSeatPlayer(graphics, 0);
        drawSeatPlayer(graphics, 1);
        drawSeatPlayer(graphics, 2);
        
        if (screenState == 5 && gamePhase == 0 && turnPlayer > 0) {
            sprites[17].setFrame(seatOrder[turnPlayer - 1]);
            sprites[17].setPosition(animX, animY);
            sprites[17].paint(graphics);
            drawPanel(graphics, playerNames[seatOrder[turnPlayer - 1]], homeY + frameHeight * 3 / 2);
        }
        
        drawHand(graphics);
        drawTable(graphics);
    }
    
    private static void resetScores() {
        cursorIndex = 0;
        totalScore = 0;
    }
    
    /**
     * Final score: 100 minus the player's total, plus all opponents' totals, times 3 for each
     * difficulty step. Example: 40 against 100, 60 and 70 at difficulty 1 gives (60 + 230) * 6 =
     * 1740.
     */
    private static void computeFinalScore() {
        totalScore = 100 - roundScores[0][roundIndex];
        
        for (int i = 1; i < 4; i++) {
            totalScore += roundScores[i][roundIndex];
        }
        
        totalScore *= (difficulty + 1) * 3;
    }
    
    /**
     * Moves the cursor to the first card of the suit and reports whether there was one.
     */
    private static boolean findSuitCard(int suit) {
        int count = countCards(hands[0]);
        
        for (int i = 0; i < count; i++) {
            if (hands[0][i] / 13 == suit) {
                cursorIndex = i;
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Moves the cursor to card 39 if the player holds it.
     */
    private static boolean findStartCard() {
        int count = countCards(hands[0]);
        
        for (int i = 0; i < count; i++) {
            if (hands[0][i] == 39) {
                cursorIndex = i;
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Enters state 6 in the given mode. When following with a suit the player holds, the cursor
     * jumps to that suit; otherwise both filters are dropped. When leading, the cursor steps to
     * the nearest allowed card.
     */
    private void setTurn(int mode, int forcedSuit) {
        screenState = 6;
        selectMode = mode;
        // Suit 2 stays off-limits to the cursor until hearts are broken.
        mustFollowSuit = !heartsBroken;
        suitFilter = forcedSuit;
        
        if (suitFilter != -1979) {
            if (!findSuitCard(suitFilter)) {
                suitFilter = -1979;
                mustFollowSuit = false;
            }
        } else {
            // With no suit to follow, the cursor steps left from its old place to an allowed card.
            int count = countCards(hands[0]);
            prevCard(count);
        }
        
        cursorLocked = false;
        
        // When the player holds card 39 in play mode, the cursor is pinned to it.
        if (selectMode == 0) {
            cursorLocked = findStartCard();
        }
    }
    
    /**
     * Moves left, wrapping, to the next card allowed by the hearts and suit filters. In pass and
     * wait modes every card is allowed.
     */
    private static void prevCard(int count) {
        do {
            cursorIndex--;
            
            if (cursorIndex < 0) {
                cursorIndex = count - 1;
            }
            
            if (selectMode != 0) {
                return;
            }
        } while (mustFollowSuit && hands[0][cursorIndex] / 13 == 2 || suitFilter != -1979 && hands[0][cursorIndex] / 13 != suitFilter);
    }
    
    /**
     * Right-hand twin of prevCard, wrapping from the last card to the first.
     */
    private static void nextCard(int count) {
        do {
            cursorIndex++;
            
            if (cursorIndex >= count) {
                cursorIndex = 0;
            }
            
            if (selectMode != 0) {
                return;
            }
        } while (mustFollowSuit && hands[0][cursorIndex] / 13 == 2 || suitFilter != -1979 && hands[0][cursorIndex] / 13 != suitFilter);
    }
    
    /**
     * Runs the player's turn in state 6. It reads and clears keyFlags, so each press acts for
     * exactly one frame, moves the cursor, and on select plays, toggles a pass card, or ends a
     * wait.
     */
    private void handleInput() {
        if (screenState != 6) {
            return;
        }
        
        if (selectMode == 2) {
            // A wait with a timer ends by itself when the timer runs out; -1979 waits for select
            // only.
            if (delayTimer != -1979) {
                delayTimer -= INCREMENT_MS;
                
                if (delayTimer <= 0) {
                    delayTimer = 0;
                    screenState = 5;
                    return;
                }
            }
        }
        
        leftPressed = (keyFlags & GameCanvas.LEFT_PRESSED) != 0;
        rightPressed = (keyFlags & GameCanvas.RIGHT_PRESSED) != 0;
        selectPressed = (keyFlags & GameCanvas.FIRE_PRESSED) != 0;
        keyFlags = 0;
        int count = countCards(hands[0]);
        
        if (leftPressed && !cursorLocked) {
            prevCard(count);
        }
        
        if (rightPressed && !cursorLocked) {
            nextCard(count);
        }
        
        if (selectPressed) {
            if (selectMode == 0) {
                playCard(0, cursorIndex);
                return;
            }
            
            if (selectMode == 1) {
                // Select toggles the card under the cursor in or out of the pass set; play
                // continues only once three are chosen.
                int find = indexOfCard(selectedCards, cursorIndex);
                
                if (find == -1979) {
                    addToPile(selectedCards, cursorIndex);
                } else {
                    selectedCards[find] = -1979;
                }
                
                if (countCards(selectedCards) != 3) {
                    return;
                }
            }
            
            screenState = 5;
        }
    }
    
    /**
     * Draws the pointer over the cursor card in play and pass modes; in pass mode it also draws a
     * panel naming the pass direction.
     */
    private void drawSelector(Graphics graphics) {
        if (screenState == 6 && selectMode != 2) {
            int count = countCards(hands[0]);
            int startX = (176 - cardWidth * count) / 2;
            graphics.drawImage(images[5], startX + cursorIndex * cardWidth + cardWidth / 2, 220 - cardHeight / 3 * 2, Graphics.TOP | Graphics.LEFT);
        }
        
        if (screenState == 6 && selectMode == 1) {
            switch (passDirection) {
                case 1:
                    drawPanel(graphics, lookupString("5") + " " + lookupString("4"), 110);
                    return;
                case 2:
                    drawPanel(graphics, lookupString("5") + " " + lookupString("2"), 110);
                    return;
                case 3:
                    drawPanel(graphics, lookupString("5") + " " + lookupString("3"), 110);
                    return;
            }
        }
    }
    
    /**
     * Sizes the score table to the rows that fit. For example, with fontHeight 12, spacing 8,
     * frameHeight 30, digitHeight 10 and a 6-pixel arrow: menuHeight 167 gives (167 - 32 - 12) /
     * 20 = 6 rows, and the box is then trimmed to 164.
     */
    private static void computeLayout() {
        int rowHeight = fontHeight + 4;
        int spacing = sprites[8].getHeight();
        itemPadding = frameHeight + 2;
        itemSpacing = digitHeight * 2;
        menuHeight = 220 - rowHeight - 5 - 4 * spacing;
        visibleItems = (menuHeight - itemPadding - 2 * scrollArrowHeight) / itemSpacing;
        
        if (visibleItems <= 0) {
            visibleItems = 1;
        }
        
        menuHeight = itemSpacing * visibleItems + itemPadding + 2 * scrollArrowHeight;
        menuLeftX = 5 + spacing;
        int menuY = (220 - rowHeight - menuHeight - 5 - 4 * spacing) / 2;
        menuTopY = menuY + rowHeight + 5 + 3 * spacing;
        menuWidth = 176 - 2 * menuLeftX;
    }
    
    /**
     * Opens the score table scrolled so that the latest round is the bottom row; for roundIndex 7
     * and 6 visible rows it shows rounds 2–7.
     */
    private static void showScoreTable() {
        bestScore = minScore();
        scrollOffset = roundIndex + 1 - visibleItems;
        
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        
        screenState = 22;
    }
    
    /**
     * Column headings: image 13 for the player, then each opponent's portrait frame, with the four
     * columns spread over five equal gaps.
     */
    private static void drawScoreHeader(Graphics graphics, int y) {
        int spacing = (menuWidth - 4 * frameWidth) / 5;
        graphics.drawImage(images[13], menuLeftX + spacing, y, Graphics.TOP | Graphics.LEFT);
        
        for (int i = 0; i < 3; i++) {
            sprites[17].setFrame(seatOrder[i]);
            sprites[17].setPosition(menuLeftX + spacing + (i + 1) * (frameWidth + spacing), y);
            sprites[17].paint(graphics);
        }
    }
    
    /**
     * One round's totals, one cell per seat, each cell sized for three digits.
     */
    private void drawScoreRow(Graphics graphics, int round, int y) {
        int spacing = (menuWidth - 4 * frameWidth) / 5;
        
        for (int i = 0; i < 4; i++) {
            int x = 0;
            int w = 0;
            
            // The highlight follows each seat's latest total, so a leading seat's column is marked
            // on every row.
            if (bestScore == roundScores[i][roundIndex]) {
                graphics.setColor(27136);
            } else {
                graphics.setColor(3175322);
            }
            
            w = 3 * digitWidth;
            x = menuLeftX + (frameWidth - w) / 2;
            graphics.fillRect(spacing + i * (frameWidth + spacing) + x - 2, y - 2, w + 4, digitHeight + 4);
            w = Integer.toString(roundScores[i][round]).length() * digitWidth;
            x = menuLeftX + (frameWidth - w) / 2;
            textBuffer.setLength(0);
            textBuffer.append(roundScores[i][round]);
            drawDigits(textBuffer.toString(), spacing + i * (frameWidth + spacing) + x, y, graphics);
        }
    }
    
    /**
     * Draws the title frame, the table frame, arrows when more rounds lie above or below, the
     * headings, and the visible rows.
     */
    private void drawScoreTable(Graphics graphics) {
        int rowHeight = fontHeight + 4;
        int spacing = sprites[8].getHeight();
        int titleY = menuTopY - 5 - 2 * spacing - rowHeight;
        graphics.setColor(0);
        graphics.fillRect(menuLeftX + menuLeftX / 3, titleY + rowHeight + spacing, menuWidth - menuLeftX / 3 * 2, 10);
        drawFrame(graphics, menuLeftX, titleY, menuWidth, rowHeight);
        drawHeader(graphics, lookupString("0"), menuLeftX, titleY, true);
        drawFrame(graphics, menuLeftX, menuTopY, menuWidth, menuHeight);
        
        if (scrollOffset > 0) {
            sprites[9].setFrame(1);
            sprites[9].setPosition((176 - scrollArrowWidth) / 2, menuTopY + itemPadding + 1);
            sprites[9].paint(graphics);
        }
        
        if (scrollOffset + visibleItems < roundIndex + 1) {
            sprites[9].setFrame(0);
            sprites[9].setPosition((176 - scrollArrowWidth) / 2, menuTopY + menuHeight - scrollArrowHeight);
            sprites[9].paint(graphics);
        }
        
        drawScoreHeader(graphics, menuTopY);
        
        for (int round = scrollOffset; round < scrollOffset + visibleItems; round++) {
            if (round > roundIndex) {
                return;
            }
            
            drawScoreRow(graphics, round, menuTopY + itemPadding + scrollArrowHeight + (digitHeight - 4) + (round - scrollOffset) * itemSpacing);
        }
    }
    
    /**
     * Frees every particle slot and drops their images.
     */
    private static void resetArrays() {
        fillEmpty(particleX);
        clearArray(particleImages);
        collectGarbage();
    }
    
    /**
     * Moves each live particle by a tenth of its velocity, then adds acceleration; for example, a
     * velocity of 25 moves 2 pixels. A particle with no life left frees its slot.
     */
    private static void updateParticles() {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] == -1979) {
                continue;
            }
            
            if (particleLife[i] <= 0) {
                particleX[i] = -1979;
            } else {
                particleLife[i]--;
                particleX[i] += particleVX[i] / 10;
                particleY[i] += particleVY[i] / 10;
                particleVX[i] += particleAX[i];
                particleVY[i] += particleAY[i];
            }
        }
    }
    
    /**
     * Draws a particle's image when it has one, otherwise a filled square of its size and colour.
     */
    private static void drawParticles(Graphics graphics) {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] == -1979) {
                continue;
            }
            
            int size = particleSize[i] / 2;
            int y = particleY[i];
            
            if (particleImages[i] != null) {
                graphics.drawImage(particleImages[i], particleX[i] + size, y + size, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                graphics.setColor(particleColor[i]);
                graphics.fillRect(particleX[i] - size, y - size, particleSize[i], particleSize[i]);
            }
        }
    }
    
    /**
     * Full-screen canvas with key events enabled. Settings load over the defaults, the three menus
     * are built from string keys, and the high scores are seeded and then loaded.
     */
    public HeartsCanvas() {
        super(false);
        setFullScreenMode(true);
        menuIndex = 0;
        optionIndex = 0;
        levelIndex = 0;
        loadDefaults();
        loadSettings();
        mainMenuItems = new Vector();
        mainMenuItems.addElement(lookupString("26"));
        mainMenuItems.addElement(lookupString("25"));
        mainMenuItems.addElement(lookupString("28"));
        mainMenuItems.addElement(lookupString("27"));
        mainMenuItems.addElement(lookupString("29"));
        mainMenuItems.addElement(lookupString("30"));
        pauseMenuItems = new Vector();
        pauseMenuItems.addElement(lookupString("26"));
        pauseMenuItems.addElement(lookupString("31"));
        pauseMenuItems.addElement(lookupString("27"));
        pauseMenuItems.addElement(lookupString("32"));
        levelItems = new Vector();
        levelItems.addElement(lookupString("9"));
        levelItems.addElement(lookupString("10"));
        levelItems.addElement(lookupString("8"));
        initScores();
        loadScores();
        // the sound prompt comes before the splash screens
        screenState = STATE_SOUND_PROMPT;
    }
    
    /**
     * Repaints at once and restarts the frame loop whenever the canvas becomes visible.
     */
    public final void showNotify() {
        repaint();
        serviceRepaints();
        Display.getDisplay(HeartsMidlet.midlet).callSerially(this);
    }
    
    /**
     * Leaving the canvas while the game runs in state 5 opens the pause menu; other states are
     * left as they are.
     */
    public final void hideNotify() {
        if (screenState == 5) {
            previousState = 5;
            showPauseMenu();
        }
    }
    
    private void restartLevel() {
        resetLevel();
    }
    
    /**
     * Stops the music and rebuilds the level at the current difficulty with a zero score.
     */
    private void resetLevel() {
        stopMusic();
        totalScore = 0;
        loadLevel();
    }
    
    /**
     * Reloads the level images only when the difficulty changed, with difficulty 2 reusing level
     * set 1. It then resets the game and shows the intro story at difficulty 0 and 1, or goes
     * straight to the level intro at difficulty 2.
     */
    private void loadLevel() {
        System.gc();
        
        if (loadedDifficulty != difficulty) {
            images[15] = null;
            images[16] = null;
            images[17] = null;
            images[18] = null;
            System.gc();
            loadLevelImages(difficulty == 2 ? 1 : difficulty);
            loadedDifficulty = difficulty;
        }
        
        computeLevelLayout();
        
        if (difficulty < 2) {
            showStory(difficulty * 2, -1979, 15);
        } else {
            screenState = 15;
        }
    }
    
    /**
     * Order matters: initLayout needs the level background, newGame needs the portrait size, and
     * computeLayout needs the frame sizes loaded before it.
     */
    private void computeLevelLayout() {
        initLayout();
        newGame();
        resetScores();
        computeLayout();
        clearParticles();
    }
    
    /**
     * Refreshes hasSave, moves the selection off row 0 when there is no save, starts the menu
     * music and restarts the frame loop.
     */
    private void showMainMenu() {
        hasSave = hasSavedGame();
        
        if (menuIndex == 0 && !hasSave) {
            menuIndex = 1;
        }
        
        startMenuMusic();
        screenState = STATE_MENU;
        repaint();
        serviceRepaints();
        Display.getDisplay(HeartsMidlet.midlet).callSerially(this);
    }
    
    /**
     * Opens the pause menu on its first row.
     */
    private void showPauseMenu() {
        menuIndex = 0;
        screenState = 19;
        repaint();
        Display.getDisplay(HeartsMidlet.midlet).callSerially(this);
    }
    
    private static void clearParticles() {
        resetArrays();
    }
    
    /**
     * Game logic runs before input, so a card played this frame is acted on by updateGame in the
     * next frame.
     */
    private void updateFrame() {
        updateGame();
        handleInput();
        updateParticles();
    }
}
