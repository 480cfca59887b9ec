import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * GameMIDlet's canvas: it paints through the MIDlet and keeps the game actions held down, a bit
 * each.
 */
final class GameScreen extends Canvas
{
    private final GameMIDlet midlet;
    int held;
    
    GameScreen(final GameMIDlet midlet) {
        this.midlet = midlet;
    }
    
    protected void paint(final Graphics graphics) {
        this.midlet.paint(graphics);
    }
    
    protected void keyPressed(final int keyCode) {
        this.held |= 1 << this.getGameAction(keyCode);
    }
    
    protected void keyReleased(final int keyCode) {
        this.held &= ~(1 << this.getGameAction(keyCode));
    }
}
