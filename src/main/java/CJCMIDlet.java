/*
 * Runs the game as a MIDlet: the first start builds, initializes and shows one shared GameCanvas,
 * and later starts show it again and call showNotify. Pausing calls hideNotify, and destroying
 * calls cleanup and drops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CJCMIDlet extends MIDlet {
	public static GameCanvas canvas = null;
	
	public CJCMIDlet() {
		super();
	}

	public void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			if (canvas != null) {
				canvas.init();
				Display.getDisplay(this).setCurrent(canvas);
			}
		} else {
			Display.getDisplay(this).setCurrent(canvas);
			canvas.showNotify();
		}
	}

	protected void pauseApp() {
		if (canvas != null) {
			canvas.hideNotify();
		}
		notifyPaused();
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			GameCanvas.cleanup();
			canvas = null;
		}
	}

  public final void exit() {
    destroyApp(false);
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
  }
}
