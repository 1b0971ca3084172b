/*
 * Runs the MIDlet lifecycle: the first startApp builds a MainCanvas, shows it and starts its
 * thread, while later starts only re-show it; pauseApp forwards to the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	
	private MainCanvas canvas;
	
	public Midlet() {
		canvas = null;
	}
	
	protected void destroyApp(boolean unconditional) { 
    }

	protected void pauseApp() { 
		// Covers a pause that arrives before the first startApp has created the canvas.
		if (canvas != null)
			canvas.pause();
	}

	protected void startApp()  {
		// A null canvas marks the first start, so the canvas thread is started only once.
		if (canvas == null) {
			canvas = new MainCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.startThread();
			System.out.println("startapp");
		}
		else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}
}
