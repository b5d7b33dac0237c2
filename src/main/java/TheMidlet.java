/*
 * Starts the game canvas's thread in the constructor, before startApp runs. The first startApp
 * shows the canvas, and later calls re-set whatever is current. destroyApp releases the canvas and
 * drops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class TheMidlet extends MIDlet {

	private MainGameCanvas gameCanvas = new MainGameCanvas(this);

    public TheMidlet() {
    	gameCanvas.startThread();
    	
    }

    public void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    protected void destroyApp(boolean unconditional) {
       	if(gameCanvas != null)
    		gameCanvas.release();
    	// Nulling prevents a second release if destroyApp runs again.
    	gameCanvas = null;
    }

    protected void pauseApp() {
    }

    protected void startApp() {
    	if(Display.getDisplay(this).getCurrent() == null)
    		Display.getDisplay(this).setCurrent(gameCanvas);
    	else {
    		Displayable backup = Display.getDisplay(this).getCurrent();
    		Display.getDisplay(this).setCurrent(backup);
    	}
    }
}
