import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * High score screen that HeartsCanvas hands the display to. It shows the canvas's scoreNames and
 * scoreValues and, after setResult, takes a name for a new entry, which it saves to store "B".
 * All frames, boxes and labels are drawn through the canvas's callbacks.
 */
public final class MenuDialog extends Canvas {
    
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final int MAX_NAME = 8;
    
    public int titleX;
    public int itemY;
    public int textColor;
    public int borderColor;
    public int buttonX;
    public int buttonY;
    public int buttonWidth;
    public int accentColor;
    
    private int titleY;
    private int itemX;
    
    private final HeartsCanvas canvas;
    private final Font font;
    private final int leftKey;
    private final int rightKey;
    private final int boxY;
    private final int boxRight;
    
    /**
     * Score waiting for a name, or -1 while the table shows.
     */
    private int result = -1;
    /**
     * Table row of the entry saved last, drawn highlighted, or -1.
     */
    private int newRow = -1;
    private final StringBuffer name = new StringBuffer();
    /**
     * Letter being edited, as an index in LETTERS, or -1 for an empty slot.
     */
    private int letter = -1;
    
    /**
     * leftKey and rightKey are the soft key codes by absolute value. x, y and width give the inner
     * box of the frame that drawTitleBar paints.
     */
    public MenuDialog(String title, HeartsCanvas canvas, Font font, int leftKey, int rightKey, int style, int x, int y, int width, int height, int screenWidth, int screenHeight) {
        setFullScreenMode(true);
        this.canvas = canvas;
        this.font = font;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        boxY = y;
        boxRight = x + width;
        // titleX and itemY start at the box corner until the canvas calls the setters.
        titleX = x;
        itemY = y;
    }
    
    public void setTitleX(int x) {
        titleX = x;
    }
    
    public void setTitleY(int y) {
        titleY = y;
    }
    
    public void setItemX(int x) {
        itemX = x;
    }
    
    public void setItemY(int y) {
        itemY = y;
    }
    
    public void show() {
        repaint();
    }
    
    /**
     * True when the score would enter the five best. An equal score stays below the older entry.
     */
    public boolean isHighScore(int score) {
        Vector values = canvas.scoreValues;
        // With fewer than five entries, any score qualifies.
        return values.size() < 5 || score > ((Integer) values.elementAt(values.size() - 1)).intValue();
    }
    
    /**
     * Switches to name entry for score, starting from an empty name.
     */
    public void setResult(int score) {
        // A negative score would leave the dialog on the table, since result < 0 means no entry is
        // open.
        result = score;
        newRow = -1;
        name.setLength(0);
        letter = -1;
    }
    
    private String enteredName() {
        // The letter under edit counts as part of the name, so confirming takes it without a
        // separate append.
        return letter < 0 ? name.toString() : name.toString() + LETTERS.charAt(letter);
    }
    
    /**
     * Puts the entry in its place, best first, keeps five and rewrites store "B" in the format
     * loadScores reads. An empty name keeps the entry open.
     */
    private void confirm() {
        String entry = enteredName();
        
        if (entry.length() == 0) {
            return;
        }
        
        Vector names = canvas.scoreNames;
        Vector values = canvas.scoreValues;
        int row = 0;
        
        // Using >= places the new entry after every equal score, as isHighScore expects. Example:
        // with 20000, 15000, 10000 and 5000 in the table, 2700 goes to row 4.
        while (row < values.size() && ((Integer) values.elementAt(row)).intValue() >= result) {
            row++;
        }
        
        names.insertElementAt(entry, row);
        values.insertElementAt(new Integer(result), row);
        
        // A score below the fifth lands at row 5 and is trimmed at once, so newRow 5 then
        // highlights no row.
        while (values.size() > 5) {
            names.removeElementAt(5);
            values.removeElementAt(5);
        }
        
        // A failed write is dropped, and the table in memory and the highlight still update.
        try {
            try {
                // Deleting first leaves the store holding exactly the rows written below, in table
                // order. The delete fails when the store does not exist yet.
                RecordStore.deleteRecordStore("B");
            } catch (Exception ignored) {}
            
            RecordStore store = RecordStore.openRecordStore("B", true);
            
            // Each row is one record: writeUTF for the name, then writeInt for the score.
            for (int i = 0; i < values.size(); i++) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF((String) names.elementAt(i));
                dos.writeInt(((Integer) values.elementAt(i)).intValue());
                byte[] record = baos.toByteArray();
                store.addRecord(record, 0, record.length);
            }
            
            store.closeRecordStore();
        } catch (Exception ignored) {}
        
        // This returns to the table with the new row highlighted.
        newRow = row;
        result = -1;
    }
    
    protected void keyPressed(int keyCode) {
        // Soft keys may arrive as negative codes, so comparing absolute values matches leftKey and
        // rightKey either way.
        int key = Math.abs(keyCode);
        int action = 0;
        
        // Soft keys are not resolved to game actions, as in HeartsCanvas.keyPressed.
        if (key != leftKey && key != rightKey) {
            action = getGameAction(keyCode);
        }
        
        // On the table only the left soft key acts, and other keys do not repaint.
        if (result < 0) {
            if (key == leftKey) {
                canvas.returnToMenu();
            }
            
            return;
        }
        
        if (key == leftKey) {
            // An empty name makes confirm return unchanged, so the dialog stays in entry.
            confirm();
        } else if (key == rightKey) {
            // Leaving with the right soft key saves nothing.
            canvas.returnToMenu();
            return;
        } else if (keyCode == KEY_NUM2 || action == UP) {
            // Up from an empty slot starts at A, and up from Z wraps to A.
            letter = (letter + 1) % LETTERS.length();
        } else if (keyCode == KEY_NUM8 || action == DOWN) {
            // Down from an empty slot or from A goes to Z.
            letter = (letter <= 0 ? LETTERS.length() : letter) - 1;
        } else if (keyCode == KEY_NUM6 || keyCode == KEY_NUM5 || action == RIGHT || action == FIRE) {
            // Appending stops at MAX_NAME - 1 letters, so with the letter under edit the name has
            // at most 8 characters.
            if (letter >= 0 && name.length() < MAX_NAME - 1) {
                name.append(LETTERS.charAt(letter));
                letter = -1;
            }
        } else if (keyCode == KEY_NUM4 || action == LEFT) {
            // Left first clears the letter under edit, then deletes the stored letters one at a
            // time.
            if (letter >= 0) {
                letter = -1;
            } else if (name.length() > 0) {
                name.setLength(name.length() - 1);
            }
        }
        
        repaint();
    }
    
    protected void paint(Graphics graphics) {
        graphics.setFont(font);
        canvas.drawTitleBar(graphics);
        // Rows are 4 pixels taller than the font, and the highlight starts 2 pixels above the
        // text.
        int rowHeight = font.getHeight() + 4;
        int headerY = boxY + canvas.getPadding();
        
        if (result < 0) {
            graphics.setColor(textColor);
            graphics.drawString(canvas.getMenuLabel(2), itemX, headerY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(canvas.getMenuLabel(1), boxRight - canvas.getPadding(), headerY, Graphics.TOP | Graphics.RIGHT);
            
            for (int i = 0; i < canvas.scoreValues.size(); i++) {
                int y = itemY + i * rowHeight;
                
                if (i == newRow) {
                    graphics.setColor(accentColor);
                    graphics.fillRect(itemX - 1, y - 2, boxRight - itemX, rowHeight);
                }
                
                graphics.setColor(textColor);
                graphics.drawString((i + 1) + ". " + canvas.scoreNames.elementAt(i), itemX, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(canvas.scoreValues.elementAt(i).toString(), boxRight - canvas.getPadding(), y, Graphics.TOP | Graphics.RIGHT);
            }
            
            canvas.drawLeftLabel(graphics, canvas.getMenuLabel(10));
            return;
        }
        
        graphics.setColor(textColor);
        graphics.drawString(canvas.getMenuLabel(0), (itemX + boxRight) / 2, headerY, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(canvas.getMenuLabel(1) + " " + result, itemX, itemY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(canvas.getMenuLabel(2), buttonX, buttonY - rowHeight, Graphics.TOP | Graphics.LEFT);
        canvas.drawBox(graphics, buttonX, buttonY, buttonWidth, rowHeight);
        
        // The slot being edited is marked at the end of the name, empty or not.
        String text = name.toString();
        int slotX = buttonX + canvas.getPadding() + font.stringWidth(text);
        // An empty slot is as wide as W, so the marker still shows.
        int slotWidth = letter < 0 ? font.charWidth('W') : font.charWidth(LETTERS.charAt(letter));
        canvas.drawButton(graphics, slotX - 1, buttonY, slotWidth + 2, rowHeight, true, true);
        graphics.setColor(textColor);
        graphics.drawString(enteredName(), buttonX + canvas.getPadding(), buttonY + 2, Graphics.TOP | Graphics.LEFT);
        
        canvas.drawLeftLabel(graphics, canvas.getMenuLabel(3));
        canvas.drawRightLabel(graphics, canvas.getMenuLabel(4));
    }
}
