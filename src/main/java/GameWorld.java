import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The world the sprites live on, WIDTH pixels wide and wrapping horizontally. Sprite reads it
 * through the static fields.
 */
public final class GameWorld
{
    public static final int WIDTH = 480;
    // sprite id, then the x, y, width and height of its area; the last area spans the whole world
    private static final int[] LAYOUT = {
        2, 20, 50, 200, 110,
        3, 50, 70, 150, 80,
        18, 250, 60, 200, 120,
        19, 270, 80, 160, 90,
        3, 300, 40, 120, 60,
        19, -10, 40, GameWorld.WIDTH + 20, 150
    };
    // every sprite, sorted by row
    public static Entity[] sprites;
    // the sprites that attack
    public static Sprite[] enemies;
    // the slots in sprites of the sprites that enemies hunt, ending at the first -1
    public static int[] spriteIndices;
    public static Random random = new Random();
    private final Sprite[] prey;
    
    public GameWorld() {
        final byte[] stats = ResourceLoader.load(65575);
        final int[] layout = GameWorld.LAYOUT;
        final int count = layout.length / 5;
        final Sprite[] all = new Sprite[count];
        int attackers = 0;
        for (int i = 0; i < count; ++i) {
            all[i] = new Sprite(layout[i * 5], 0, layout[i * 5 + 1], layout[i * 5 + 2], layout[i * 5 + 3], layout[i * 5 + 4], GameWorld.WIDTH, 0);
            if (stats[layout[i * 5] * 12] > 0) {
                ++attackers;
            }
        }
        GameWorld.enemies = new Sprite[attackers];
        this.prey = new Sprite[count - attackers];
        int enemy = 0;
        int prey = 0;
        for (int i = 0; i < count; ++i) {
            if (stats[all[i].spriteId * 12] > 0) {
                GameWorld.enemies[enemy++] = all[i];
            }
            else {
                this.prey[prey++] = all[i];
            }
        }
        GameWorld.sprites = all;
        GameWorld.spriteIndices = new int[this.prey.length + 1];
        this.sort();
    }
    
    /**
     * Moves every sprite on by elapsed milliseconds, then sorts them by row again.
     */
    public void update(final int elapsed, final int viewX, final int viewY, final int pointX, final int pointY) {
        for (int i = 0; i < GameWorld.sprites.length; ++i) {
            GameWorld.sprites[i].update(elapsed, viewX, viewY, pointX, pointY);
        }
        this.sort();
    }
    
    public void render(final Graphics graphics, final int viewX, final int viewY) {
        for (int i = 0; i < GameWorld.sprites.length; ++i) {
            GameWorld.sprites[i].render(graphics, viewX, viewY, false);
        }
    }
    
    /**
     * Insertion sort by row, then each sprite is told its slot and the slots of the prey are listed.
     */
    private void sort() {
        final Entity[] sprites = GameWorld.sprites;
        for (int i = 1; i < sprites.length; ++i) {
            final Entity entity = sprites[i];
            int j = i;
            while (j > 0 && sprites[j - 1].getTileRow() > entity.getTileRow()) {
                sprites[j] = sprites[j - 1];
                --j;
            }
            sprites[j] = entity;
        }
        int listed = 0;
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].setSlot(i);
            for (int k = 0; k < this.prey.length; ++k) {
                if (sprites[i] == this.prey[k]) {
                    GameWorld.spriteIndices[listed++] = i;
                }
            }
        }
        GameWorld.spriteIndices[listed] = -1;
    }
}
