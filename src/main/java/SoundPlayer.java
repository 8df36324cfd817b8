import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {
    private Player player;

    /**
     * Stops a started player before freeing and closing. Errors are swallowed, so this can be
     * called in any state.
     */
    public final void release() {
        try {
            if (this.player != null) {
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }
                this.player.deallocate();
                this.player.close();
                this.player = null;
            }
        }
        catch (Exception e) {
        }
    }

    public final void load(String path) {
        release();
        try {
            InputStream is = this.getClass().getResourceAsStream(path);
            String type = null;
            // Type comes from the extension, in lowercase or uppercase. An unknown extension
            // passes a null type to Manager.
            if (path.indexOf(".mid") != -1 || path.indexOf(".MID") != -1) {
                type = "audio/midi";
            } else if (path.indexOf(".wav") != -1 || path.indexOf(".WAV") != -1) {
                type = "audio/x-wav";
            } else if (path.indexOf(".mp3") != -1 || path.indexOf(".MP3") != -1) {
                type = "audio/mpeg";
            }
            this.player = Manager.createPlayer(is, type);
            this.player.realize();
            this.player.prefetch();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isPlaying() {
        return this.player != null && this.player.getState() == Player.STARTED;
    }

    public final void setLoopCount(int count) {
        // Loop count cannot be set on a closed or started player, so the call is skipped.
        if (this.player == null || this.player.getState() == Player.CLOSED || this.player.getState() == Player.STARTED) {
            return;
        }
        this.player.setLoopCount(count);
    }

    public final void play() {
        try {
            // A started player is not restarted.
            if (this.player != null && this.player.getState() != Player.STARTED) {
                this.player.start();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        try {
            if (this.player != null) {
                this.player.stop();
            }
        }
        catch (Exception e) {
            return;
        }
    }
}
