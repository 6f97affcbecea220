/*
 * Application entry point. The constructor records itself in the static instance field, creates
 * the GameCanvas, makes it the current display and runs it on a new thread. The lifecycle
 * callbacks do nothing, and quit calls destroyApp(true) and then notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Game extends MIDlet
{
    public static GameCanvas screen;
    private Display display;
    // singleton reference to the current game instance
    static Game instance;
    
    public Game()
    {
        instance = this;
        
	screen = new GameCanvas();
	display = Display.getDisplay(this);
	display.setCurrent(screen);
        
	(new Thread(screen)).start();
    }

    protected void startApp() throws MIDletStateChangeException
    {
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
    
    public final void quit() 
    {
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    
}
