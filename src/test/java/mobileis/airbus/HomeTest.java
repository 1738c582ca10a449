/*
 * Checks that each Home menu button and each of the five TabView tab buttons starts the screen
 * paired with it by index, read from the next started intent. The paired arrays must keep the same
 * length and order.
 */
package mobileis.airbus;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends Host {

	/** The launcher opens Home; each menu and tab button starts the screen it names. */
	@Test
	public void buttonsOpenTheirScreens() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Gives the version check time to start the terms screen; the next line discards that
		// intent.
		settle();
		nextIntent(home); // the terms screen the version check opened

		// Paired with screens by index; busstop_btn opens DatabaseActivity here because no
		// airport-bus data is stored.
		int[] ids = { R.id.bookmark_btn, R.id.line_btn, R.id.busstop_btn, R.id.sale_btn, R.id.tour_btn, R.id.info_btn };
		Class<?>[] screens = { BookmarkActivity.class, NoticeActivity.class, DatabaseActivity.class,
				NormalbusSearchActivity.class, AllAirportInfoActivity.class, AirportInfo.class };
		for (int i = 0; i < ids.length; i++) {
			click(home, ids[i]);
			assertEquals(screens[i].getName(), nextIntent(home).getComponent().getClassName());
		}

		TabView tab = (TabView) home.findViewById(R.id.tab);
		Class<?>[] tabs = { HomeActivity.class, BookmarkActivity.class, AirbusSearchActivity.class,
				NormalbusSearchActivity.class, MoreActivity.class };
		// The Home tab, index 0, starts HomeActivity again.
		for (int i = 0; i < 5; i++) {
			tab.tabButtons[i].performClick();
			assertEquals(tabs[i].getName(), nextIntent(home).getComponent().getClassName());
		}
	}
}
