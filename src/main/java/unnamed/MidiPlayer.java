/*
 * Wraps one media Player made from a jar resource. load closes any earlier player before building
 * the next, so at most one is held at a time. When loading fails the player stays null, and
 * setVolume, play and close then do nothing.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// One music track from the jar, played through the media API.
public class MidiPlayer {
    public String path;
    private Player player;

    public MidiPlayer(String path, String type, boolean loop) {
        load(path, type, loop);
    }

    public void load(String path, String type, boolean loop) {
        // Frees the previous track's player before this field is overwritten.
        close();
        this.path = path;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
            player.realize();
            if (loop) {
                // A loop count of -1 makes the media API repeat the track without end.
                player.setLoopCount(-1);
            }
        } catch (Exception e) {
            System.out.println("music not loaded: " + path);
            // Leaves player null, so the other methods skip it.
            close();
        }
    }

    public void setVolume(int level) {
        if (player != null) {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                // VolumeControl levels run from 0 to 100.
                volume.setLevel(level);
            }
        }
    }

    public void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            Draw.logError(e);
        }
    }

    public void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
