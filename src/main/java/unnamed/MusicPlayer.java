/*
 * Wraps one looping MIDI player loaded from the sound resources; the constructor readies it, start
 * plays only when music is enabled and the player is idle, and close releases it for good.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer
{
	private Player player;	
	
	public MusicPlayer(String name) {
		String path = "/sound/" + name + ".mid";
		InputStream is = getClass().getResourceAsStream(path);
		try {
			player = Manager.createPlayer(is, "audio/midi");	
			player.realize();
			player.prefetch();
			// A loop count of -1 repeats the track indefinitely.
			player.setLoopCount(-1);
		} catch ( Exception e ) {
			e.printStackTrace();
		}			
	}

	public final void stop() {
		if ( player != null ) {
			if ( player.getState() == Player.STARTED ) {
				try {
					player.stop();
				} catch ( MediaException me ) {
					me.printStackTrace();
				}			
			}			
		}
	}

	public final void start() {
		if ( GameCanvas.instance.musicOn && player != null ) {
			// Stopping returns the player to PREFETCHED, so it can restart here.
			if ( player.getState() == Player.PREFETCHED ) {
				try {
					player.start();							
				} catch ( MediaException me ) {
					me.printStackTrace();
				}
			}
		}
	}

	public final void close() {
		if ( player == null ) {
			return;
		}
		player.close(); 
		player = null;
	}
}
