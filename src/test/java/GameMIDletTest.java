/*
 * Runs the game headless in the emulator and checks it from outside: sprites move after a few
 * ticks and a tune player exists, a held left key carries the point across the x wrap and drags
 * the view with it, and the Sound command closes and restarts the player. All tests share one
 * MIDlet started once, which lives in the emulator's class loader, so its fields are reached by
 * reflection and by class name rather than through compiled types. The tests act on the same
 * running state while the game loop keeps ticking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet as the emulator does, in the emulator's own class loader, so its state is read
 * by reflection.
 */
public class GameMIDletTest
{
    private static MIDlet midlet;
    private static DisplayAccess display;

    @BeforeClass
    public static void start() {
        // Headless.main starts the emulator on GameMIDlet; the bridge then yields the running
        // instance and its display, through which keys and commands are injected.
        Headless.main(new String[] {"GameMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * getDeclaredField searches only the object's own class, so the name must be declared there,
     * not inherited; setAccessible opens private fields.
     */
    private static Field declared(final Object object, final String name) throws Exception {
        final Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object field(final Object object, final String name) throws Exception {
        return declared(object, name).get(object);
    }

    private static Object[] sprites() throws Exception {
        // GameWorld is loaded through the MIDlet's class loader so that the static array read is
        // the one the running game fills, not this test class's separate copy.
        return (Object[])midlet.getClass().getClassLoader().loadClass("GameWorld").getField("sprites").get(null);
    }

    @Test
    public void afterAFewTicksTheSpritesHaveMovedAndTheTunePlays() throws Exception {
        assertEquals("GameMIDlet", midlet.getClass().getName());
        final Object[] sprites = sprites();
        final int[] before = new int[sprites.length];
        for (int i = 0; i < sprites.length; ++i) {
            before[i] = sprites[i].getClass().getField("worldX").getInt(sprites[i]);
        }
        // At 50 ms a tick this is roughly a dozen updates.
        Thread.sleep(600);
        int moved = 0;
        for (int i = 0; i < sprites.length; ++i) {
            moved += sprites[i].getClass().getField("worldX").getInt(sprites[i]) != before[i] ? 1 : 0;
        }
        // At least one sprite has to have moved, not every one.
        assertNotEquals(0, moved);
        assertNotNull(field(field(midlet, "music"), "player"));
    }

    @Test
    public void aHeldArrowKeyMovesThePointAndTheViewAroundTheWrap() throws Exception {
        final Field pointX = declared(midlet, "pointX");
        final Canvas canvas = (Canvas)display.getCurrent();
        // Starting at 2 with 3 pixels a tick, the first tick gives -1, which (x + 480) % 480 wraps
        // to 479; about six ticks in 300 ms leave it near 464, inside the 440 to 480 window.
        pointX.setInt(midlet, 2);
        final int key = canvas.getKeyCode(Canvas.LEFT);
        display.keyPressed(key);
        Thread.sleep(300);
        display.keyReleased(key);
        Thread.sleep(100);
        final int x = pointX.getInt(midlet);
        assertTrue(x > 440 && x < 480);
        // viewX is (x - width / 2 + 480) % 480, which reduces to the plain difference while half
        // the screen width is below x.
        assertEquals(x - canvas.getWidth() / 2, declared(midlet, "viewX").getInt(midlet));
        // Once released the held bit is cleared, so later ticks leave the point where it stopped.
        Thread.sleep(200);
        assertEquals(x, pointX.getInt(midlet));
    }

    @Test
    public void theSoundCommandSwitchesTheTuneOffAndOn() throws Exception {
        final Command sound = (Command)field(midlet, "sound");
        final Object music = field(midlet, "music");
        final Player player = (Player)field(music, "player");
        // The first command switches sound off, which closes the player and clears the field; the
        // second switches it on and play builds a new, started player.
        display.commandAction(sound, display.getCurrent());
        assertEquals(Player.CLOSED, player.getState());
        assertNull(field(music, "player"));
        display.commandAction(sound, display.getCurrent());
        assertEquals(Player.STARTED, ((Player)field(music, "player")).getState());
    }
}
