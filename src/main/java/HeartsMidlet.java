import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It only creates the one HeartsCanvas and hands it the display;
 * the canvas runs the rest.
 */
public class HeartsMidlet extends MIDlet {
    
    /**
     * Set when the phone creates the MIDlet. HeartsCanvas reaches the Display through it.
     */
    public static HeartsMidlet midlet;
    
    private HeartsCanvas canvas = null;
    
    public HeartsMidlet() {
        // Assigned in the constructor, so quit can reach the instance even before startApp runs.
        midlet = this;
    }
    
    /**
     * Also called when the phone resumes the MIDlet, so the canvas is created only once. Its
     * showNotify starts the tick loop.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new HeartsCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(boolean unconditional) {
        // canvas is still null if the phone destroys the MIDlet before startApp ever ran.
        if (canvas != null) {
            canvas.stopMusic();
        }
    }
    
    /**
     * Ends the MIDlet. Called from the quit prompt.
     */
    public static void quit() {
        // notifyDestroyed does not call destroyApp itself, so the music is stopped here first.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
