import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the resources shipped in the jar, one file a resource named by its id.
 */
public final class ResourceLoader
{
    /**
     * The bytes of resource id, or null when the jar holds none.
     */
    public static byte[] load(final int id) {
        final InputStream in = ResourceLoader.class.getResourceAsStream("/".concat(Integer.toString(id)));
        if (in == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
        catch (IOException ex) {
            return null;
        }
        finally {
            try {
                in.close();
            }
            catch (IOException ex) {}
        }
    }
}
