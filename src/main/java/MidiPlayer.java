/*
 * Keeps at most one MIDI Player open. play stops the current one, builds a new Player from the
 * loaded resource bytes and registers itself as the listener, so playerUpdate replays the track at
 * each end of media until the loop count is used up and then closes it. Turning enabled off runs
 * restart, which closes the open player. Every media call swallows its exceptions, so a failed
 * start or close leaves the fields as they were when it failed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays MIDI resources at volume level 40 of VolumeControl's 0 to 100. The loop count -1 replays
 * forever; a count n of 1 or more gives n plays in total, and 0 plays once, as 1 does.
 */
public final class MidiPlayer implements PlayerListener
{
    /**
     * closePlayer nulls this only after close succeeds.
     */
    private Player player;
    private int loopsLeft;
    private boolean enabled;
    /**
     * Set before the player is created and cleared only by stop, so it stays true after the player
     * closes itself at the end of its loops.
     */
    private boolean playing;
    
    public MidiPlayer() {
        this.player = null;
        this.loopsLeft = 0;
        this.enabled = true;
        this.playing = false;
    }
    
    public final void setEnabled(final boolean enabled) {
        if (!(this.enabled = enabled)) {
            this.restart();
        }
    }
    
    public final void play(final int id, final int loopsLeft) {
        if (!this.enabled) {
            return;
        }
        // An id of -1 returns before stop, so whatever is playing carries on.
        if (id == -1) {
            return;
        }
        this.stop();
        this.playing = true;
        this.createPlayer(id, loopsLeft);
    }
    
    public final void resume() {
        // Starts nothing; it only closes a player that is still open while the playing flag is
        // false.
        if (this.player != null && !this.playing) {
            this.closePlayer();
        }
    }
    
    public final void stop() {
        if (this.player != null && this.playing) {
            this.closePlayer();
        }
        this.playing = false;
    }
    
    public final void restart() {
        this.stop();
        this.resume();
    }
    
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        // END_OF_MEDIA is compared by reference, and events from a player that has since been
        // replaced are ignored by the next check.
        if (event != PlayerListener.END_OF_MEDIA) {
            return;
        }
        if (player == this.player) {
            // With none left the player closes instead of restarting; -1 is never decremented, so
            // it restarts forever.
            if (this.loopsLeft == 0) {
                this.closePlayer();
                return;
            }
            if (this.loopsLeft != -1) {
                --this.loopsLeft;
            }
            try {
                this.player.start();
            }
            catch (Exception ex) {}
        }
    }
    
    private void createPlayer(final int id, final int loopsLeft) {
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.load(id)), "audio/midi");
            this.player.addPlayerListener(this);
            this.player.prefetch();
            final VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
                volumeControl.setLevel(40);
            }
            this.player.start();
            // The count includes the play just started, so 1 and 0 close after one play.
            this.loopsLeft = loopsLeft;
            if (this.loopsLeft > 0) {
                --this.loopsLeft;
            }
        }
        catch (Exception ex) {}
    }
    
    private void closePlayer() {
        try {
            this.player.close();
            this.player = null;
        }
        catch (Exception ex) {}
    }
}
