/*
 * Drives the MIDlet lifecycle. The first startApp launches two game threads and records the splash
 * start time, and later calls only re-notify the existing screen. Every call shows
 * GameScreen.instance, and destroyApp stops all sound before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

	public final class GameMidlet extends MIDlet {
		public static GameMidlet instance;
		public static boolean started = false;
		public static boolean destroyed = false;
		public static String appVersion;
		
		public GameMidlet() {
			instance = this;
			try {
				// If the property is missing or the call fails, appVersion stays null.
				appVersion = getAppProperty("MIDlet-Version");
			} catch (Exception ex) {}
		}		

		public final void startApp() {
			if (!started) {
				GameScreen.startGameThread(-1);
				GameScreen.startGameThread(-3);

				started = true;
				GameScreen.splashStartTime = System.currentTimeMillis();
			} else {
				GameScreen.instance.showNotify();
			}
			Display.getDisplay(this).setCurrent(GameScreen.instance);
		}

		public final void pauseApp() {
			notifyPaused();
		}

		public final void destroyApp(boolean unconditional) {
			SoundManager.stopAll();
			destroyed = true;
			notifyDestroyed();
		}
	}
