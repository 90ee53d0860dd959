/*
 * Full-screen MIDP canvas that links the platform to the game. It records the screen size into
 * GameConfig, forwards painting to AppMain only while the midlet is unpaused and AppMain is
 * initialized, and turns key presses and releases into KeyState flags. It also pauses or resumes
 * the game when the canvas is hidden or shown.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class GameCanvas extends Canvas
{
    public static boolean painting;
    
    public GameCanvas() {
        // Full-screen mode is set before the size is read, so getWidth and getHeight report the
        // full-screen area.
        this.setFullScreenMode(true);
        GameConfig.screenWidth = (short)this.getWidth();
        GameConfig.screenHeight = (short)this.getHeight();
    }
    
    public final void paint(final Graphics graphics) {
        try {
            if (!Midlet.paused && AppMain.initialized) {
                AppMain.paint(graphics);
            }
        }
        finally {
            // Cleared in finally, so painting ends false after every paint call, even when drawing
            // is skipped or AppMain.paint throws.
            GameCanvas.painting = false;
        }
    }
    
    public final void keyPressed(final int keyCode) {
        KeyState.setKeyState(keyCode, true);
    }
    
    public final void keyReleased(final int keyCode) {
        KeyState.setKeyState(keyCode, false);
    }
    
    public final void hideNotify() {
        Midlet.pauseGame();
    }
    
    public final void showNotify() {
        Midlet.resumeGame();
    }
    
    public static void drawRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, 0);
    }
    
    static {
        GameCanvas.painting = false;
    }
}
