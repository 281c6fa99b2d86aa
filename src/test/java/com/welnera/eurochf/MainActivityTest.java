/*
 * Drives MainActivity through Robolectric by pressing its views by resource name and reading the
 * two result lines as "tv1 | tv2". Before each start the stored rate is written to the preferences
 * the app reads, and the AsyncTask run at launch is made synchronous, so each test sees the
 * fetched or the kept rate at once. Rate tests bring up RateServer on port 80 with a temporary
 * table, and @After stops it so the port is free for the next test. Rates count francs per euro:
 * with 0.8, 8 CHF shows 10.00 €.
 */
package com.welnera.eurochf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import rates.RateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;
	/**
	 * The server is held here so that stopServer() can release port 80 even when an assertion
	 * fails midway.
	 */
	private HttpServer server;

	@Before
	public void runTasksAtOnce() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
	}

	/**
	 * The table is written to a temporary file because RateServer reads its rates from a path, and
	 * off is passed on as its second argument.
	 */
	private void serve(String table, String off) throws Exception {
		File file = File.createTempFile("rates", ".properties");
		Files.writeString(file.toPath(), table);
		server = RateServer.start(file.getPath(), off);
	}

	/** Starts the app with rate stored, and lets the rate fetch of its start end. */
	private void start(float rate) {
		// commit() writes at once, so onCreate of the activity built next already reads this rate.
		prefs().edit().putFloat("guardat", rate).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String press(String... ids) {
		for (String id : ids) {
			activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()))
					.performClick();
		}
		return ((TextView) activity.findViewById(R.id.tv1)).getText() + " | "
				+ ((TextView) activity.findViewById(R.id.tv2)).getText();
	}

	private boolean checked(int id) {
		return ((ToggleButton) activity.findViewById(id)).isChecked();
	}

	@Test
	public void startShowsZeroAndUsesTheStoredRate() {
		start(0.8f);
		assertEquals("0.0 CHF | 0.0 €", press());
		assertTrue(checked(R.id.toggleButton1));
		assertFalse(checked(R.id.toggleButton2));
		// 8 CHF / 0.8 = 10 €. The first digit brings the two-decimal format in place of the "0.0"
		// shown at start.
		assertEquals("8.00 CHF | 10.00 €", press("button8"));
	}

	@Test
	public void digitsStopAtTheTwentiethUntilAClear() {
		start(0.8f);
		assertEquals("12.00 CHF | 15.00 €", press("button1", "button2"));
		String nineteen = press("button3", "button4", "button5", "button6", "button7", "button8", "button9",
				"button0", "button1", "button2", "button3", "button4", "button5", "button6", "button7", "button8",
				"button9");
		// 1234567890123456789 × 1.25 = 1543209862654320986.25. That is nineteen digits, and the
		// next press leaves the text unchanged.
		assertEquals("1234567890123456789.00 CHF | 1543209862654320986.25 €", nineteen);
		assertEquals(nineteen, press("button1"));
		// After a clear, a digit is shown with one decimal ("5.0"), not two.
		assertEquals("5.0 CHF | 6.25 €", press("buttonc", "button5"));
	}

	@Test
	public void commaPutsTheNextDigitsInTenthsThenHundredths() {
		start(0.8f);
		// 12.5 / 0.8 = 15.625, shown as 15.63. The next digit adds hundredths: 12.53 / 0.8 =
		// 15.6625, shown as 15.66.
		assertEquals("12.50 CHF | 15.63 €", press("button1", "button2", "comma", "button5"));
		assertEquals("12.53 CHF | 15.66 €", press("button3"));
	}

	@Test
	public void clearKeepsTheCurrenciesAndEndsDecimalMode() {
		start(0.8f);
		// toggleButton2 turns euros into francs, and the clear leaves that direction in place. 3 €
		// × 0.8 = 2.40 CHF, again with one decimal before the first clear-free digit.
		assertEquals("0.0 € | 0.0 CHF", press("toggleButton2", "button1", "comma", "button5", "buttonc"));
		assertEquals("3.0 € | 2.40 CHF", press("button3"));
	}

	@Test
	public void directionSwapsTheRateAndTheSigns() {
		start(0.8f);
		// The amount entered stays as it is and is now read as euros: 8 € × 0.8 = 6.40 CHF.
		assertEquals("8.00 € | 6.40 CHF", press("button8", "toggleButton2"));
		assertTrue(checked(R.id.toggleButton2));
		assertFalse(checked(R.id.toggleButton1));
		assertEquals("8.00 CHF | 10.00 €", press("toggleButton1"));
		assertTrue(checked(R.id.toggleButton1));
	}

	@Test
	public void menuOpensAboutAndExitAndCloseFinish() {
		start(1);
		shadowOf(activity).clickMenuItem(R.id.about);
		assertEquals(Acercade.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.exit);
		assertTrue(activity.isFinishing());
		// A second activity is built, because the first is finishing after exit.
		start(1);
		press("close");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void interstitialShowsOnceAndOnlyForItsLanguages() {
		Locale.setDefault(new Locale("es"));
		start(1);
		press("button1", "button2");
		// Two digit presses under Spanish give one interstitial log, and under English a new start
		// and a press add none.
		assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
		Locale.setDefault(Locale.ENGLISH);
		start(1);
		press("button1");
		assertEquals(1, ShadowLog.getLogsForTag("Ads").size());
	}

	@Test
	public void soapRateIsStoredAndUsed() throws Exception {
		// With plain off, only SOAP can answer. Its rate is CHF over EUR (1), so 0.8/1 = 0.8
		// replaces the stored 1.
		serve("CHF=0.8", "noplain");
		start(1);
		assertEquals(0.8f, prefs().getFloat("guardat", 0), 0);
		assertEquals("8.00 CHF | 10.00 €", press("button8"));
	}

	@Test
	public void plainRateIsStoredAndUsedWhenSoapIsOff() throws Exception {
		serve("CHF=0.5", "nosoap");
		start(1);
		assertEquals(0.5f, prefs().getFloat("guardat", 0), 0);
		assertEquals("8.00 CHF | 16.00 €", press("button8"));
		stopServer();
		// and, once it has the rate, lets go of its connection
		try (ServerSocket listener = new ServerSocket(80)) {
			FutureTask<Integer> afterRate = new FutureTask<>(() -> {
				for (;;) {
					Socket s = listener.accept();
					s.setSoTimeout(5000);
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					boolean soap = in.readLine().startsWith("POST");
					while (!in.readLine().isEmpty()) {
						// the rest of the request's head
					}
					s.getOutputStream().write(("HTTP/1.1 " + (soap ? "404 Not Found\r\nConnection: close" : "200 OK")
							+ "\r\nContent-Length: 3\r\n\r\n0.4").getBytes(StandardCharsets.UTF_8));
					if (!soap) {
						// read() returns -1 only once the app has closed its side after reading
						// the rate. If it keeps the connection open, the 5 s timeout throws and
						// get() fails.
						return in.read();
					}
					// The loop then accepts the next connection, which is the plain fallback after
					// the SOAP failure.
					s.shutdownOutput();
				}
			});
			new Thread(afterRate).start();
			start(1);
			assertEquals(0.4f, prefs().getFloat("guardat", 0), 0);
			assertEquals(-1, (int) afterRate.get());
		}
	}

	@Test
	public void bothDownKeepsTheStoredRateAndReportsTheError() {
		// No server is running, so both requests fail, 0.8 stays in use, and the first Analytics
		// hit names the failure.
		start(0.8f);
		assertEquals("8.00 CHF | 10.00 €", press("button8"));
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("Fallo Server service ratesource : error"));
	}

	@Test
	public void unusableAnswersAreNotStored() throws Exception {
		// zero, not a number, so small that 1 / rate overflows, and a currency the server lacks
		for (String table : new String[] { "CHF=0", "CHF=NaN", "CHF=1e-45", "USD=1" }) {
			serve(table, "");
			start(0.8f);
			// The launch fetch is over by now, and stopping the server frees port 80 for the next
			// table.
			stopServer();
			assertEquals(table, "8.00 CHF | 10.00 €", press("button8"));
		}
		// Only the missing currency is reported, once in all four rounds. The three unusable
		// numbers are dropped without a hit.
		assertEquals(1, ShadowLog.getLogsForTag("Analytics").size());
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("ratesource : unknown currency"));
	}
}
