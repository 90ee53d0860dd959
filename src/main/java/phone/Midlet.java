package phone;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppMain;
import unnamed.GameCanvas;
import unnamed.GameConfig;
import unnamed.KeyState;

/**
 * Runs the game loop on its own thread, started from the constructor, so it is running before
 * startApp sets the display.
 */
public class Midlet extends MIDlet implements Runnable {

	/**
	 * Cleared by stopLoop and destroyApp; once false, run leaves the loop, and after stopLoop calls
	 * destroyApp.
	 */
	private static boolean loop = true;

	/** Set by destroyApp, so run does not destroy the MIDlet a second time. */
	private static boolean destroyed = false;

	/** kiem soat dieu khien tro choi noi em. */
	public static boolean paused = false;

	/** <code>AppMain</code>. */
	private static AppMain game = null;

	/** <code>GameCanvas</code>. */
	private static GameCanvas canvas = null;
	
	/** <code>Display</code>. */
	private static Display display = null;

	/** thoi diem bat dau frame hien tai. */
	public static long frameTime;

	/** instance. */
	public static Midlet instance = null;

	public Midlet() {
		instance = this;
		game = new AppMain();
		KeyState.setCanvas(canvas = new GameCanvas());
		
		new Thread(this).start();
	}

	public void startApp() {
		display = Display.getDisplay(this);
		// Setting the current canvas again would queue its hideNotify, which pauses the game.
		if (display.getCurrent() != canvas) {
			display.setCurrent(canvas);
		}
		// The returned value is not used.
		display.numAlphaLevels();
		resumeGame();
	}

	public void pauseApp() {
		pauseGame();
		notifyPaused();
	}

	/**
	 * Does nothing unless paused, so a second call does not fire onResume twice.
	 */
	public static void resumeGame() {
		if (paused) {
			KeyState.releaseLastKey();
			paused = false;
			AppMain.resetToMenu();
		}
	}

	/**
	 * Releases the held key before pausing so no key stays down across the pause.
	 */
	public static void pauseGame() {
		if (!paused) {
			KeyState.releaseLastKey();
			paused = true;
		}
	}

	public void destroyApp(boolean unconditional) {
		loop = false;
		destroyed = true;
		display.setCurrent(null);
		AppMain.saveProgress();
		notifyDestroyed();
	}

	/**
	 * Chay chinh.
	 */
	public void run() {
		GameConfig.loadConfig();		
		AppMain.initVersion();
		while (loop) {
			if (paused) {
				try {
					Thread.sleep(500);
					continue;
				} catch (Exception e) {
					continue;
				}
			}

			// Shared frame timestamp; MenuList and WaveImage time their animations against it.
			frameTime = System.currentTimeMillis(); 

			// cap nhat trang thai -> ve tro choi
			AppMain.update();
			renderFrame();
			
			/// tinh delay
			long fdt = System.currentTimeMillis() - frameTime;

			// frame mat hon 3 giay: tam dung roi tiep tuc lai
			if (GameConfig.testJvmFreeze && fdt > 3 * 1000 && !paused) {
				// Pausing then resuming runs the resume path (key release, onResume) after a frame
				// over three seconds, unless the platform paused the game during that frame.
				pauseGame();
				resumeGame();
			}

			/// update the next frame
			if (fdt < 30) {
				try {
					Thread.sleep(30 - fdt);
					continue;
				} catch (Exception e) {
					continue;
				}
			}

			/// let other threads execute
			try {
				// Frames of 30 ms or more still sleep 10 ms so other threads can run.
				Thread.sleep(10);
			} catch (Exception e) {
				// do nothing
			}

			Thread.yield();
		}
		// Reached after stopLoop or destroyApp; after stopLoop the loop thread itself destroys the
		// MIDlet.
		if (!destroyed) {
			destroyApp(false);
		}
	}

	public static void stopLoop() {
		loop = false;
	}

	/**
	 * ve loi cho <code>GameCanvas</code>.
	 */
	public static void renderFrame() {
		// ve
		GameCanvas.painting = true;
		canvas.repaint();
		
		// In this mode the canvas must clear GameCanvas.painting when it finishes drawing, or this
		// loop spins forever.
		if (GameConfig.useManualRepaintWait) {
			// cho den khi canvas ve xong
			while (GameCanvas.painting) {
				Thread.yield(); 
			}
		}
		else {
			canvas.serviceRepaints();
		}
	}
	
	/**
	 * open a resource file.
	 * 
	 * @param name
	 *            the resource name
	 * @return the stream, or null if not found
	 */
	public static final InputStream openResource(String name) {
		// Requires the constructor to have set instance first.
		return instance.getClass().getResourceAsStream(name);
	}

	/**
	 * Asks the platform to handle the given URL.
	 *
	 * @param url the link
	 * @return the result of <code>platformRequest</code>, or false on error
	 */
	public static boolean requestPlatform(String url) {
		// Any exception from platformRequest is taken as false.
		try {
			return instance.platformRequest(url);
		} catch (Exception ex) {
		}
		return false;
	}
}
