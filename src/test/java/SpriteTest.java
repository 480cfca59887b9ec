/*
 * Tests Sprite against GameWorld's static state with no running game: construction from the stats
 * record and frame images, wandering movement, an enemy attacking the nearest prey, blocked moves,
 * and mirrored drawing. Each test reseeds the shared Random and clears the static arrays, so
 * results repeat and no test sees another's sprites. Positions are fixed point with 10 fraction
 * bits, which is why place shifts pixel coordinates left by 10.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

public class SpriteTest
{
    private static final int WORLD = GameWorld.WIDTH;

    @BeforeClass
    public static void device() {
        // the emulator's own start sets up the device that decodes images
        if (DeviceFactory.getDevice() == null) {
            // Image decoding needs the emulator's device; it is started once with no MIDlet name
            // if none exists yet.
            Headless.main(new String[0]);
        }
        // Fixed screen size so the pixel probes below use an image of known size.
        GameMIDlet.screenWidth = 176;
        GameMIDlet.screenHeight = 220;
    }

    @Before
    public void world() {
        // Seed 7 makes spawn points and turns the same on every run.
        GameWorld.random = new Random(7);
        GameWorld.sprites = null;
        GameWorld.enemies = null;
        GameWorld.spriteIndices = null;
    }

    static void set(final Object object, final String name, final int value) throws Exception {
        final Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(object, value);
    }

    static int get(final Object object, final String name) throws Exception {
        final Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(object);
    }

    private static void place(final Sprite sprite, final int x, final int y) {
        sprite.worldX = x << 10;
        sprite.worldY = y << 10;
    }

    /**
     * The game's world with every sprite inactive, in rows of their own below the areas.
     */
    private static GameWorld stillWorld() {
        final GameWorld world = new GameWorld();
        for (int i = 0; i < GameWorld.sprites.length; ++i) {
            final Sprite sprite = (Sprite)GameWorld.sprites[i];
            sprite.active = false;
            // Rows from 300 lie below every area (the lowest ends at 40 + 150 = 190), and 20
            // pixels between x values plus a distinct row each keep them apart.
            place(sprite, 20 * i, 300 + i);
        }
        return world;
    }

    @Test
    public void spriteReadsItsRecordMeasuresItsFrameAndSpawnsInItsArea() {
        // The area spans x 40 to 140 and y 50 to 110; the checks allow x 42 to 137 and y 52 to
        // 107, so a spawn keeps at least 2 pixels in from each edge.
        for (int i = 0; i < 20; ++i) {
            final Sprite enemy = new Sprite(2, 0, 40, 50, 100, 60, WORLD, 0);
            assertTrue(enemy.getX() >= 42 && enemy.getX() < 138);
            assertTrue(enemy.getY() >= 52 && enemy.getY() < 108);
        }
        final Sprite enemy = new Sprite(2, 0, 40, 50, 100, 60, WORLD, 0);
        assertEquals(100, enemy.reloadTime);
        assertEquals(1, enemy.state);
        // four frames: the width of frame 0, the height of frame 1
        assertEquals(20, enemy.getFrameWidth());
        assertEquals(22, enemy.getFrameHeight());
        // the odd id takes the alternate set
        final Sprite prey = new Sprite(3, 0, 40, 50, 100, 60, WORLD, 0);
        assertEquals(12, prey.getFrameWidth());
        assertEquals(12, prey.getFrameHeight());
        // This id's record gives a reload time of 150 against 100 for id 2.
        final Sprite big = new Sprite(18, 0, 40, 50, 100, 60, WORLD, 0);
        assertEquals(150, big.reloadTime);
        assertEquals(24, big.getFrameWidth());
        assertEquals(14, big.getFrameHeight());
    }

    @Test
    public void updateWalksWeavingInsideItsAreaPausesGoesOnAndWraps() {
        final Sprite sprite = new Sprite(19, 0, -10, 40, WORLD + 20, 150, WORLD, 0);
        boolean paused = false;
        boolean resumed = false;
        boolean wrapped = false;
        boolean weaved = false;
        int lastX = sprite.worldX;
        int lastY = sprite.worldY;
        int stepX = 0;
        int stepY = 0;
        int turns = 0;
        for (int i = 0; i < 3000; ++i) {
            final int state = sprite.state;
            // a tick longer than the weave interval flips the side each time
            sprite.update(700, 0, 0, 0, 0);
            paused |= sprite.state == 0;
            resumed |= paused && sprite.state == 1 && state == 0;
            // Although the area runs from -10 to 490, x always stays within 0 to 479, and y
            // strictly inside the area's 40 to 190.
            assertTrue(sprite.getX() >= 0 && sprite.getX() < WORLD);
            assertTrue(sprite.getY() > 40 && sprite.getY() < 190);
            final int dx = sprite.worldX - lastX;
            final int dy = sprite.worldY - lastY;
            // A wrap shows as one step longer than half the world: 480 << 9 is 240 pixels in fixed
            // point.
            wrapped |= Math.abs(dx) > WORLD << 9;
            if (dx != 0 || dy != 0) {
                // turns counts successive steps whose vector differs from the previous one; four
                // in a row count as weaving.
                turns = dx == stepX && dy == stepY ? 0 : turns + 1;
                weaved |= turns >= 4;
                stepX = dx;
                stepY = dy;
            }
            lastX = sprite.worldX;
            lastY = sprite.worldY;
        }
        assertTrue(paused && resumed && wrapped && weaved);
    }

    @Test
    public void enemyNearAMovingPointAttacksTheNearestPreyInItsArea() {
        final GameWorld world = stillWorld();
        final Sprite enemy = GameWorld.enemies[0];
        Sprite near = null;
        Sprite far = null;
        for (int i = 0; i < GameWorld.sprites.length; ++i) {
            final Sprite sprite = (Sprite)GameWorld.sprites[i];
            if (sprite.spriteId == 3 && near == null) {
                near = sprite;
            }
            else if (sprite.spriteId == 19) {
                far = sprite;
            }
        }
        // Enemy and near prey both sit inside the first area, 20 to 220 by 50 to 160.
        place(enemy, 130, 85);
        place(near, 140, 120);
        place(far, 30, 155);
        // A zero-length update only re-sorts, so slots and spriteIndices match the new positions
        // before anything moves.
        world.update(0, 0, 0, 0, 0);
        enemy.active = true;
        near.active = true;
        // the point moves 40 pixels to and fro above the enemy; the prey gets the same point
        for (int i = 0; i < 60 && enemy.state != 2; ++i) {
            world.update(100, 0, 0, enemy.getX() + (i % 2 == 0 ? 20 : -20), enemy.getY() - 20);
            // The prey, given the same moving point, never enters the attack state.
            assertNotEquals(2, near.state);
        }
        near.startAttack();
        assertNotEquals(2, near.state);
        assertEquals(2, enemy.state);
        final int preyX = near.getX();
        final int preyY = near.getY();
        for (int i = 0; i < 60 && !enemy.charging; ++i) {
            world.update(50, 0, 0, 0, 0);
        }
        assertTrue(enemy.charging);
        // Charging ends within 8 pixels across and 14 down of where the prey stood.
        assertTrue(Math.abs(enemy.getX() - preyX) < 8 && Math.abs(enemy.getY() - preyY) < 14);
    }

    @Test
    public void moveIntoANeighbourIsBlockedAndTheSpriteTurnsOrRetargets() throws Exception {
        final GameWorld world = stillWorld();
        // the walker's area is 20, 50, 200 by 110
        final Sprite walker = GameWorld.enemies[0];
        place(walker, 100, 100);
        // The second enemy sits one pixel above the walker, in the way of any upward step.
        place(GameWorld.enemies[1], 100, 99);
        world.update(0, 0, 0, 0, 0);
        walker.active = true;
        // mostly horizontal, up into the neighbour: blocked, then turned downwards
        set(walker, "velX", 3000);
        set(walker, "velY", -3000);
        world.update(100, 0, 0, 0, 0);
        assertEquals(100 << 10, walker.worldX);
        assertEquals(100 << 10, walker.worldY);
        // the same velocity, its vertical part mirrored
        assertTrue(get(walker, "velY") > 0 && Math.abs(get(walker, "velY") - get(walker, "velX")) <= 1);
        world.update(100, 0, 0, 0, 0);
        assertTrue(walker.worldY > 100 << 10);
        // straight up into the neighbour: blocked, then a new goal on the area's edge
        place(walker, 100, 100);
        set(walker, "velX", 0);
        set(walker, "velY", -3000);
        world.update(100, 0, 0, 0, 0);
        assertEquals(100 << 10, walker.worldY);
        // Addition binds before the shift, so (vel + world) >> 10 reads the velocity fields as an
        // offset to the new goal in pixels.
        final int goalX = get(walker, "velX") + walker.worldX >> 10;
        final int goalY = get(walker, "velY") + walker.worldY >> 10;
        // The goal lies on one edge of the area: x 20 or 220, or y 50 or 160.
        assertTrue(goalX == 20 || goalX == 220 || goalY == 50 || goalY == 160);
    }

    @Test
    public void renderDrawsTheFrameMirroredWhileMovingRightAndAcrossTheWrap() throws Exception {
        final Sprite sprite = new Sprite(2, 0, 20, 50, 200, 110, WORLD, 0);
        place(sprite, 100, 120);
        // frame 0 is 20 by 16 with an x offset of -6, bottom-left anchored
        set(sprite, "velX", -1000);
        // Moving left the frame's colour shows 10 pixels right of the sprite and white 10 pixels
        // left; row 103, 17 above the base, stays white above the 16-high frame.
        assertArrayEquals(new int[] {0x208020, 0xFFFFFF, 0xFFFFFF}, pixels(sprite, 0, 100 + 10, 100 - 10, 120 - 17));
        set(sprite, "velX", 1000);
        // Moving right swaps the two probes, showing the frame drawn mirrored.
        assertArrayEquals(new int[] {0xFFFFFF, 0x208020, 0xFFFFFF}, pixels(sprite, 0, 100 + 10, 100 - 10, 120 - 17));
        // the view at 470 shows world x 10 at screen x 20
        place(sprite, 10, 120);
        set(sprite, "velX", -1000);
        // Across the wrap, screen x is 480 - 470 + 10 = 20, and the same pattern appears there.
        assertArrayEquals(new int[] {0x208020, 0xFFFFFF, 0xFFFFFF}, pixels(sprite, 470, 20 + 10, 20 - 10, 120 - 17));
    }

    private static int[] pixels(final Sprite sprite, final int viewX, final int x1, final int x2, final int above) {
        final Image image = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        sprite.render(graphics, viewX, 0, false);
        final int[] rgb = new int[3];
        // Both side probes are taken on row 115, 5 pixels above the sprite's base at 120.
        image.getRGB(rgb, 0, 1, x1, 115, 1, 1);
        image.getRGB(rgb, 1, 1, x2, 115, 1, 1);
        image.getRGB(rgb, 2, 1, x1, above, 1, 1);
        for (int i = 0; i < 3; ++i) {
            // The alpha byte is masked off so only RGB is compared.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }
}
