package emulator;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class BoidsMIDlet extends MIDlet {
	
	/**
	 * Static, so each new BoidsMIDlet replaces the canvas that startApp uses.
	 */
	public static GameCanvas canvas;

	public BoidsMIDlet() {
		canvas = new GameCanvas(this, Display.getDisplay(this));		
	}
	
    public void startApp() {
        canvas.startGame();
    }
    public void pauseApp() {
    	GameCanvas.requestExit();
    }

	public void destroyApp(boolean unconditional) {
        GameCanvas.releaseResources();
	}

	public final void exit(){
		destroyApp(false);
		// notifyDestroyed does not call destroyApp, so it is called first here to run
		// GameCanvas.releaseResources before the MIDlet ends.
		notifyDestroyed();
	}
}
