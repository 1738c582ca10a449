package mobileis.airbus;

/**
 * Writes the app's log messages under its own tag.
 */
class Log {
	/**
	 * Verbose level only; every message goes out under LogConstants.TAG.
	 */
	static void v(String msg) {
		android.util.Log.v(LogConstants.TAG, msg);
	}
}
