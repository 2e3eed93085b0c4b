/*
 * Plays MIDI tracks from the resources 0.mid to 7.mid, which loadPlayers creates and realizes
 * once. queueTrack only records pendingTrack and vibrates. playTrack stops and deallocates the
 * current player before starting the requested one. setMusicEnabled first stops every player and
 * clears the pending request.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

	public final class SoundManager {
		public static boolean musicEnabled = true;
		public static boolean vibrationEnabled = true;
		public static final short[] trackDelays = {20000, 500, 3000, 500, 1500, 3000, 500, 500, 2000, 500};
		public static final boolean[] trackLoops = {true, false, true, false, true, true, false, false, true, true};
		public static long lastPlayTime = 0L;
		public static int pendingTrack = -1;
		public static int currentTrack = -1;
		private static final Player[] players = new Player[8];

		public static final void loadPlayers() {
			for (int i = 0; i < 8; ++i) {
				try {
					// openResource adds the leading slash.
					DataInputStream stream = SpriteRenderer.openResource(new StringBuffer().append(i).append(".mid").toString());
					// Failures are swallowed, so players[i] may stay null, and later calls catch
					// the resulting exception.
					players[i] = Manager.createPlayer(stream, "audio/midi");
					players[i].realize();
				} catch (Exception ex) {}
			}
		}

		public static final void playTrack(int index) {
			if (currentTrack != -1) {
				try {
					players[currentTrack].stop();
					players[currentTrack].deallocate();
					currentTrack = -1;
				} catch (Exception ex) {}
			}
			if (index != -1) {
				try {
					players[index].start();
				} catch (Exception ex) {}
			}
		}

		public static final void queueTrack(int index) {
			// Track 0 is queued only when it is not already current, while any other non-negative
			// index is always queued.
			if (musicEnabled && index >= 0 && (index != 0 || (index == 0 && currentTrack != index))) {
				pendingTrack = index;
			}
			if (vibrationEnabled) {
				try {
					vibrate();
				} catch (Exception ex) {}
			}
		}

		public static final void stopAll() {
			pendingTrack = -1;
			for (int i = 0; i < 8; i++) {
				try {
					players[i].stop();
				} catch (Exception ex) {}
			}
		}

		private static void vibrate() {
			if (!vibrationEnabled) {
				return;
			}
			try {
				Display.getDisplay(GameMidlet.instance).vibrate(500);
			} catch (Exception ex) {
				// A failing vibrate call turns vibration off for good, so later calls skip it.
				vibrationEnabled = false;
			}
		}

		public static synchronized boolean isMusicEnabled() {
			return musicEnabled;
		}

		public static final void setMusicEnabled(boolean enabled) {
			stopAll();

			musicEnabled = enabled;
		}

		public static final boolean isVibrationEnabled() {
			return vibrationEnabled;
		}

		public static final void setVibrationEnabled(boolean enabled) {
			vibrationEnabled = enabled;
		}
	}
