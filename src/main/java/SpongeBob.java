import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Shared helpers: resources decoded once and kept, the number of frames of a set, random draws
 * and distances.
 */
public final class SpongeBob
{
    // x offsets lie this far above the key of their frame
    public static final int OFFSET_KEYS = 3141591;
    private static final Hashtable resources = new Hashtable();
    
    /**
     * An Image for a frame key; for an x-offset key an int[] holding each byte of the resource as a
     * signed value.
     */
    public static Object loadResource(final int key) {
        final Integer boxed = new Integer(key);
        Object resource = SpongeBob.resources.get(boxed);
        if (resource == null) {
            final byte[] bytes = ResourceLoader.load(key);
            if (key >= SpongeBob.OFFSET_KEYS) {
                final int[] offsets = new int[bytes.length];
                for (int i = 0; i < bytes.length; ++i) {
                    offsets[i] = bytes[i];
                }
                resource = offsets;
            }
            else {
                resource = Image.createImage(bytes, 0, bytes.length);
            }
            SpongeBob.resources.put(boxed, resource);
        }
        return resource;
    }
    
    /**
     * The number of frame images stored for key, frames lying 1111 keys apart.
     */
    public static int countFrames(final int key) {
        int count = 0;
        while (ResourceLoader.load(key + 1111 * count) != null) {
            ++count;
        }
        return count;
    }
    
    /**
     * A value from lo up to hi - 1.
     */
    public static int randomBetween(final int lo, final int hi) {
        return lo + GameWorld.random.nextInt(hi - lo);
    }
    
    /**
     * The longer side plus 3/8 of the shorter, within about 7% of the length of (dx, dy).
     */
    public static int approxDistance(final int dx, final int dy) {
        final int x = Math.abs(dx);
        final int y = Math.abs(dy);
        if (x > y) {
            return x + (y * 3 >> 3);
        }
        return y + (x * 3 >> 3);
    }
}
