/*
 * Holds the app-wide log tag and a debug flag fixed at false.
 */
package mobileis.airbus;

public class LogConstants {
	
	public final static boolean debug = false;
	public final static String TAG = "AirBus";

}
