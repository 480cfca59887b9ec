/*
 * Drives MidiPlayer on its own, calling its PlayerListener callback by hand to stand for the tune
 * ending, and reads its player field to see it replayed, closed or recreated. A loop count of 3
 * gives three plays in all, -1 repeats without end, and disabling closes the player and makes play
 * do nothing until enabled again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class MidiPlayerTest
{
    private static final int TUNE = 65576;

    /**
     * The player field is read reflectively because the tests need the live instance to compare
     * and query.
     */
    static Player player(final Object music) throws Exception {
        final Field field = music.getClass().getDeclaredField("player");
        field.setAccessible(true);
        return (Player)field.get(music);
    }

    @Test
    public void endOfMediaReplaysAsTheLoopCountSaysThenCloses() throws Exception {
        final MidiPlayer music = new MidiPlayer();
        music.play(TUNE, 3);
        final Player player = player(music);
        assertEquals(Player.STARTED, player.getState());
        // three plays in all: two replays, then the third end closes it
        music.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        music.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        assertSame(player, player(music));
        assertEquals(Player.STARTED, player.getState());
        music.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        assertNull(player(music));
        assertEquals(Player.CLOSED, player.getState());
        // With -1 any number of ends keeps the same player; five are tried.
        music.play(TUNE, -1);
        final Player forever = player(music);
        for (int i = 0; i < 5; ++i) {
            music.playerUpdate(forever, PlayerListener.END_OF_MEDIA, null);
        }
        assertSame(forever, player(music));
        music.stop();
        assertEquals(Player.CLOSED, forever.getState());
    }

    @Test
    public void disabledMusicClosesAndStaysSilentUntilEnabled() throws Exception {
        final MidiPlayer music = new MidiPlayer();
        music.play(TUNE, -1);
        final Player player = player(music);
        music.setEnabled(false);
        assertEquals(Player.CLOSED, player.getState());
        // While disabled, play leaves the field null instead of opening a player.
        music.play(TUNE, -1);
        assertNull(player(music));
        music.setEnabled(true);
        music.play(TUNE, -1);
        assertNotNull(player(music));
        music.stop();
    }
}
