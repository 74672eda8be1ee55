package emulator;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BoidsCanvas;

public class BoidsMIDlet extends MIDlet {
	
	/**
	 * Static, so each new BoidsMIDlet replaces the canvas that startApp uses.
	 */
	public static BoidsCanvas canvas;

	public BoidsMIDlet() {
		canvas = new BoidsCanvas(this, Display.getDisplay(BoidsMIDlet.this));		
	}
	
    public void startApp() {
        canvas.start();
    }
    public void pauseApp() {
    	BoidsCanvas.pause();
    }

	public void destroyApp(boolean unconditional) {
        BoidsCanvas.destroy();
	}

	public final void exit(){
		destroyApp(false);
		// notifyDestroyed does not call destroyApp, so it is called first here to run
		// BoidsCanvas.destroy before the MIDlet ends.
		notifyDestroyed();
	}
}
