/*
 * Runs the app headless for inspection and asserts nothing. A RateServer on port 80 answers the
 * fetch made at launch, AsyncTask work runs inline so that fetch ends within setup and the looper
 * idle, and the server is stopped before any key is pressed. Each key name is looked up as an id
 * and clicked as a view if the current activity has one, or else as a menu item. An activity that
 * the press starts then becomes the current one, and screen() formats what it shows.
 */
package com.welnera.eurochf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import rates.RateServer;

/**
 * The start, with Robolectric as the host: serves the rates of -Drates (default
 * stubs/rates.properties), launches MainActivity as Android does and lets its rate fetch end, then
 * presses each view or menu item named in -Dkeys and prints the screen after each press. Ends with
 * a screenshot in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// Background work of AsyncTask runs on the calling thread, so the launch fetch has
		// finished and posted its result by the time idle() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The property is split on spaces, so a value such as "stubs/rates.properties nosoap" also
		// passes the endpoint to keep off as args[1].
		HttpServer server = RateServer.start(System.getProperty("rates", "stubs/rates.properties").split(" "));
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop(0);
		System.out.println("start: " + screen(activity));
		for (String key : System.getProperty("keys", "").trim().split(" +")) {
			int id = activity.getResources().getIdentifier(key, "id", activity.getPackageName());
			View view = activity.findViewById(id);
			if (view != null) {
				view.performClick();
			} else {
				// An id that no view of the current activity has is taken to be an options menu
				// item, such as about or exit.
				shadowOf(activity).clickMenuItem(id);
			}
			shadowOf(Looper.getMainLooper()).idle();
			// If the press started an activity, a fresh one is built from that intent, and the
			// following keys and the screenshot go to it.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				activity = Robolectric.buildActivity(
						Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
						.setup().get();
			}
			System.out.println(key + ": " + (activity.isFinishing() ? "finished" : screen(activity)));
		}
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode is what
		// lets draw() paint real pixels into it.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static String screen(Activity activity) {
		TextView tv1 = activity.findViewById(R.id.tv1);
		// A screen without tv1, such as the about screen, is shown as its title plus the text of
		// the first content child, which must be a TextView or the cast throws.
		if (tv1 == null) {
			ViewGroup content = activity.findViewById(android.R.id.content);
			return activity.getTitle() + " | " + ((TextView) content.getChildAt(0)).getText();
		}
		return tv1.getText() + " | " + ((TextView) activity.findViewById(R.id.tv2)).getText();
	}
}
