/*
 * Holds shared lookup tables and string helpers. These are the weekday and time keys used in
 * stored bookmark data, four parallel resource arrays indexed by the same position, and character
 * replacements on stored text.
 */
package mobileis.airbus;

public class BusType {
	/**
	 * Sunday comes first, so index i here matches weeks[i] in the bookmark list's weekday loop.
	 */
	static String[] mWeekKeys = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
	static String[] mTimeKeys = {"hr", "mm", "ap"};
	
	/**
	 * All four arrays have ten entries at matching positions; entries 2 and 9 hold 0, so no
	 * resource exists for those indexes.
	 */
	static Integer[] mColorIds = {
			R.color.pink, 
			R.color.pink, 
			0, 
			R.color.blue, 
			R.color.green, 
			R.color.yellow, 
			R.color.red, 
			R.color.skyblue, 
			R.color.peagreen, 
			0
		};

	
	static Integer[] mSignDrawable = {
		R.drawable.airport_bus_4_line_box_pink, 
		R.drawable.airport_bus_4_line_box_pink, 
		0, 
		R.drawable.airport_bus_4_line_box_blue, 
		R.drawable.airport_bus_4_line_box_green, 
		R.drawable.airport_bus_4_line_box_yellow, 
		R.drawable.airport_bus_4_line_box_red, 
		R.drawable.airport_bus_4_line_box_sky_blue, 
		R.drawable.airport_bus_4_line_box_pea_green, 
		0
	};
	
	static Integer[] mSmallBusSignDrawable = {
		R.drawable.airport_bus_icon_bus_pink_airport, 
		R.drawable.airport_bus_icon_bus_pink_airport, 
		0, 
		R.drawable.airport_bus_icon_bus, 
		R.drawable.airport_bus_icon_bus_green, 
		R.drawable.airport_bus_icon_bus_yellow, 
		R.drawable.airport_bus_icon_bus_red, 
		R.drawable.airport_bus_icon_bus_sky_blue, 
		R.drawable.airport_bus_icon_bus_pea_green, 
		0
	};
	
	static Integer[] mBigBusSignDrawable = {
		R.drawable.airport_bus_icon_big_bus_pink_airport, 
		R.drawable.airport_bus_icon_big_bus_pink_airport, 
		0, 
		R.drawable.airport_bus_icon_big_bus, 
		R.drawable.airport_bus_icon_big_bus_green, 
		R.drawable.airport_bus_icon_big_bus_yellow, 
		R.drawable.airport_bus_icon_big_bus_red, 
		R.drawable.airport_bus_icon_big_bus_sky_blue, 
		R.drawable.airport_bus_icon_big_bus_pea_green, 
		0};
	

	/**
	 * Removes newlines and braces, e.g. "{a=1}" becomes "a=1"; the braces are escaped because
	 * replaceAll takes a regular expression.
	 */
	static String spCharRid(String strInput) { 
		String strWork = strInput; 
		final String spChars[] = { "\n", "\\{", "\\}" }; 
		int max = spChars.length; 
		for (int i = 0; i < max; i++) { 
			strWork = strWork.replaceAll(spChars[i], ""); 
		} 
		return strWork; 
	} 
	/**
	 * Replaces every '&' with ';' and spCharRid1 does the reverse, so "a&b" round-trips, but a ';'
	 * already in the input comes back as '&'.
	 */
	static String spCharRid0(String strInput) { 
		String strWork = strInput; 
		final String spChars[] = { "&" }; 
		int max = spChars.length; 
		for (int i = 0; i < max; i++) { 
			strWork = strWork.replaceAll(spChars[i], ";"); 
		} 
		return strWork; 
	} 
	static String spCharRid1(String strInput) { 
		String strWork = strInput; 
		final String spChars[] = { ";" }; 
		int max = spChars.length; 
		for (int i = 0; i < max; i++) { 
			strWork = strWork.replaceAll(spChars[i], "&"); 
		} 
		return strWork; 
	} 
}
