import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: a full-screen GameScreen showing the world around the player's
 * point, a loop that moves everything on each tick, and the background tune.
 */
public final class GameMIDlet extends MIDlet implements Runnable, CommandListener
{
    public static int screenWidth;
    public static int screenHeight;
    // milliseconds a tick, pixels the point moves a tick while an arrow key is held
    private static final int TICK = 50;
    private static final int STEP = 3;
    private static final int TUNE = 65576;
    private GameScreen screen;
    private GameWorld world;
    private MidiPlayer music;
    private Command sound;
    private boolean soundOn;
    private Thread loop;
    private int pointX;
    private int pointY;
    private int viewX;
    
    protected void startApp() {
        if (this.screen == null) {
            this.screen = new GameScreen(this);
            this.screen.setFullScreenMode(true);
            GameMIDlet.screenWidth = this.screen.getWidth();
            GameMIDlet.screenHeight = this.screen.getHeight();
            this.world = new GameWorld();
            this.music = new MidiPlayer();
            this.soundOn = true;
            this.pointX = GameWorld.WIDTH >> 1;
            this.pointY = GameMIDlet.screenHeight >> 1;
            this.movePoint(0);
            this.sound = new Command("Sound", Command.SCREEN, 1);
            this.screen.addCommand(this.sound);
            this.screen.setCommandListener(this);
            Display.getDisplay(this).setCurrent(this.screen);
        }
        this.music.play(GameMIDlet.TUNE, -1);
        this.loop = new Thread(this);
        this.loop.start();
    }
    
    protected void pauseApp() {
        this.music.stop();
        this.loop = null;
    }
    
    protected void destroyApp(final boolean unconditional) {
        this.pauseApp();
    }
    
    public void commandAction(final Command command, final Displayable displayable) {
        if (command == this.sound) {
            this.soundOn = !this.soundOn;
            this.music.setEnabled(this.soundOn);
            if (this.soundOn) {
                this.music.play(GameMIDlet.TUNE, -1);
            }
        }
    }
    
    public void run() {
        final Thread self = Thread.currentThread();
        long last = System.currentTimeMillis();
        while (this.loop == self) {
            try {
                Thread.sleep(GameMIDlet.TICK);
            }
            catch (InterruptedException ex) {}
            final long now = System.currentTimeMillis();
            synchronized (this.world) {
                this.movePoint(this.screen.held);
                this.world.update((int)(now - last), this.viewX, 0, this.pointX, this.pointY);
            }
            last = now;
            this.screen.repaint();
        }
    }
    
    /**
     * Moves the point by the held game actions, a bit a game action, wrapping its x at the world
     * width, and keeps it mid-screen.
     */
    private void movePoint(final int held) {
        if ((held & 1 << Canvas.LEFT) != 0) {
            this.pointX -= GameMIDlet.STEP;
        }
        if ((held & 1 << Canvas.RIGHT) != 0) {
            this.pointX += GameMIDlet.STEP;
        }
        if ((held & 1 << Canvas.UP) != 0) {
            this.pointY = Math.max(0, this.pointY - GameMIDlet.STEP);
        }
        if ((held & 1 << Canvas.DOWN) != 0) {
            this.pointY = Math.min(GameMIDlet.screenHeight - 1, this.pointY + GameMIDlet.STEP);
        }
        this.pointX = (this.pointX + GameWorld.WIDTH) % GameWorld.WIDTH;
        this.viewX = (this.pointX - (GameMIDlet.screenWidth >> 1) + GameWorld.WIDTH) % GameWorld.WIDTH;
    }
    
    /**
     * Draws the world for the view and marks the player's point; GameScreen calls it.
     */
    void paint(final Graphics graphics) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        synchronized (this.world) {
            this.world.render(graphics, this.viewX, 0);
        }
        // the view keeps the point mid-screen
        final int x = GameMIDlet.screenWidth >> 1;
        graphics.setColor(0xFF0000);
        graphics.drawLine(x - 4, this.pointY, x + 4, this.pointY);
        graphics.drawLine(x, this.pointY - 4, x, this.pointY + 4);
    }
}
