package MILE;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Audio player wrapper — holds the resource name and the MIDP Player created from it.
 */
public final class MidiPlayer {
	Player player;
	String resourceName;

	/** Load the MIDI resource for playback. Returns true if loaded. */
	final boolean load() {
		InputStream stream = null;
		try {
			// A missing resource leaves player null, so play and stop then return false.
			if ((stream = GameCanvas2.openResource(resourceName)) == null) {
				return false;
			}

			player = Manager.createPlayer(stream, "audio/midi");
			player.realize();
			player.prefetch();
			stream.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
			}
			return false;
		}
	}

	/** Start playback. Stops any current playback first. Returns true on success. */
	final boolean play(int loopCount) {
		stop();

		if (player != null) {
			try {
				try {
					// setLoopCount fails on a started player, hence the stop() first; -1 loops
					// indefinitely. A failure here is ignored and playback still starts.
					player.setLoopCount(loopCount);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				player.start();
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	/** Stop playback if currently playing. Returns false if there is no player or stopping failed. */
	final boolean stop() {
		if (player == null) {
			return false;
		}
		try {
			if (player.getState() == Player.STARTED) {
				player.stop();
				return true;
			}
		} catch (Exception ex) {
			return false;
		}
		// Also true when the player was not playing.
		return true;
	}

}
