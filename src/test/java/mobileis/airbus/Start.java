/*
 * Finds the package's launch intent, builds and sets up the activity it names, prints the decor
 * view's texts and any activity it started, then renders that view into a PNG.
 */
package mobileis.airbus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn test -Dtest=Start): the bus service comes up, then the manifest's launcher
 * activity runs under Robolectric; it prints what the screen shows and writes
 * target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Host {
	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("mobileis.airbus");
		// The class comes from the launcher component by name, so whatever the manifest marks as
		// launcher runs; asSubclass throws if it is not an Activity.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
				.setup().get();
		settle();

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		System.out.print(texts(root));
		// Peeking leaves the intent queued; null means nothing was started.
		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (next != null)
			System.out.println("== opens " + next.getComponent().getShortClassName() + " ==");

		// Sized from the laid-out decor view; a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory; the stream closes even if compress fails.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/start.png");
	}
}
