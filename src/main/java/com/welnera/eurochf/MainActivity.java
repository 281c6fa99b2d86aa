package com.welnera.eurochf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Two-way converter between euros and Swiss francs. The rate is fetched at start-up, and the last
 * good rate is kept in SharedPreferences. The active direction is held in europese.
 */
public class MainActivity extends Activity {

	// Conversion rate between € and CHF
	// se deja en 1 por defecto para que si no hay datos, de entre EUR y CHF.

	private String monedadaltSOAP = "EUR";
	private String monedabaixSOAP = "CHF";

	private String monedadalt = " €";
	private String monedabaix = " CHF";
	// in this case, monedadalt is always EURO and monedabaix is always CHF

	private String canvi = "1.0"; // if network dropped, at least euro=chf

	/**
	 * Fallback rate, used when nothing is stored yet, so that 1 EUR converts to 1 CHF.
	 */
	private float canvif = 1.0f;

	BigDecimal mostrardec = new BigDecimal("0.0");
	BigDecimal sortidadec = new BigDecimal("0.0");
	BigDecimal pulsatdec = new BigDecimal("0.0");
	/**
	 * eurodec converts CHF to EUR and francdec converts EUR to CHF. Both are recomputed from
	 * ratio before use.
	 */
	BigDecimal eurodec = new BigDecimal(canvi);
	BigDecimal francdec = new BigDecimal("0.0");
	BigDecimal auxdec = new BigDecimal("0.0");
	BigDecimal uno = new BigDecimal("1.0");

	private TextView tv1, tv2;
	private Button buttonc;
	private Button button1, button2, button3, button4, button5, button6,
			button7, button8, button9, button0;

	private ToggleButton toggleButton1, toggleButton2;

	// by default, European user is selected (in toggle buttons)
	private boolean deci, europese;

	/**
	 * Place value of the next decimal digit: 10 for tenths, then 100, and so on. It only grows
	 * while deci is true.
	 */
	private double conterdeci;

	/**
	 * Count of digit presses since the last clear. Digits stop being shown once it reaches 20.
	 */
	private int i;

	private float ratio;

	private String aux1, aux2, guardat;

	private Consulta consulta1;

	private AdView adView;
	private Activity act;
	private InterstitialAd interstitial;
	private boolean fullscreen = false;
	private boolean lan = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		
		interstitial = new InterstitialAd(this);	
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		AdRequest adRequesti = new AdRequest.Builder().build();
		interstitial.loadAd(adRequesti);

		
		// only display ADS on fullscreen for these languages
		String idioma = Locale.getDefault().getLanguage();
		if(idioma.equals("fi") || idioma.equals("tr") || idioma.equals("hr") || idioma.equals("nl") || idioma.equals("el")
				|| idioma.equals("ca") || idioma.equals("es") || idioma.equals("it") || idioma.equals("pt")){
			lan=true;
		}
		setContentView(R.layout.activity_main);

		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		buttonc = (Button) findViewById(R.id.buttonc);
		button0 = (Button) findViewById(R.id.button0);
		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button3 = (Button) findViewById(R.id.button3);
		button4 = (Button) findViewById(R.id.button4);
		button5 = (Button) findViewById(R.id.button5);
		button6 = (Button) findViewById(R.id.button6);
		button7 = (Button) findViewById(R.id.button7);
		button8 = (Button) findViewById(R.id.button8);
		button9 = (Button) findViewById(R.id.button9);

		// when we press one of this, we convert currency
		toggleButton1 = (ToggleButton) findViewById(R.id.toggleButton1);
		toggleButton2 = (ToggleButton) findViewById(R.id.toggleButton2);

		// precision 2, rounding mode HALF_UP
		mostrardec = mostrardec.setScale(2, RoundingMode.HALF_UP);
		sortidadec = sortidadec.setScale(2, RoundingMode.HALF_UP);
		pulsatdec = pulsatdec.setScale(2, RoundingMode.HALF_UP);
		eurodec = eurodec.setScale(2, RoundingMode.HALF_UP);
		auxdec = auxdec.setScale(2, RoundingMode.HALF_UP);

		deci = false;
		conterdeci = 10;
		europese = true;

		// set default button for toggle buttons
		toggleButton1.setChecked(true);
		toggleButton2.setChecked(false);

		// at initialization, we are European, displays euros and CHF both
		aux1 = monedabaix;
		i = 0; // NUMBER OF DIGITS SELECTED
		aux2 = monedadalt;
		tv1.setText("0.0" + monedabaix);
		tv2.setText("0.0" + monedadalt);

		// network connection, get the conversion rate from API
		consulta1 = new Consulta();
		consulta1.execute();

		// get stored value in SharedPreferences
		SharedPreferences prefs = getSharedPreferences("MisPreferencias",
				Context.MODE_PRIVATE);
		// This reads the stored rate after Consulta is started. That is still in time, because
		// onPostExecute runs on the UI thread and cannot overwrite eurodec until onCreate has
		// returned.
		ratio = prefs.getFloat("guardat", canvif);
		// defaults to canvif if nothing is stored

		// rate from CHF to € and its inverse
		eurodec = BigDecimal.valueOf(1 / ratio);
		francdec = uno.divide(eurodec, 6, RoundingMode.HALF_UP);
		eurodec = eurodec.setScale(6, RoundingMode.HALF_UP);

		adView = (AdView) this.findViewById(R.id.adView);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Switches to CHF input and EUR output, then converts the amount already typed.
	 */
	public void preseu(View view) {

		toggleButton2.setChecked(false);

		toggleButton1.setChecked(true); // set the user as European
		europese = true;

		// to €
		sortidadec = mostrardec.multiply(eurodec);

		mostrardec = mostrardec.setScale(2, RoundingMode.HALF_UP);

		// Scale is only to show only 2 decimal places
		String resu = String.valueOf(mostrardec);
		tv1.setText(resu + monedabaix);

		sortidadec = sortidadec.setScale(2, RoundingMode.HALF_UP);

		String resu2 = String.valueOf(sortidadec);
		tv2.setText(resu2 + monedadalt);

	}

	/**
	 * Switches to EUR input and CHF output, then converts the amount already typed.
	 */
	public void presyen(View view) {

		toggleButton2.setChecked(true); // set the user as not European
		toggleButton1.setChecked(false); // set the user as not European
		europese = false;

		if (mostrardec == BigDecimal.valueOf(0)) {
			sortidadec = mostrardec;
		} else {
			sortidadec = mostrardec.multiply(francdec);
			mostrardec = mostrardec.setScale(2, RoundingMode.HALF_UP);
			sortidadec = sortidadec.setScale(2, RoundingMode.HALF_UP);
		}

		String resu = String.valueOf(mostrardec);
		tv1.setText(resu + monedadalt);

		String resu2 = String.valueOf(sortidadec);
		tv2.setText(resu2 + monedabaix);

	}

	/**
	 * Adds the digit in pulsatdec to the typed amount and shows it converted. The interstitial is
	 * shown at most once, and only after it has loaded; until then every digit press tries again.
	 */
	public void representar(View view) {
		// show the interstitial once, only for the selected languages
		if (!fullscreen && lan) {
			displayInterstitial();
		}

		if (europese == true) {
			aux1 = monedabaix; // show by default CHF
			aux2 = monedadalt; // show by default €
		} else {
			aux2 = monedabaix; // show by default CHF
			aux1 = monedadalt; // show by default €
		}

		if (deci == true) {
			// The divisor is always a power of ten, so this exact divide cannot fail for want of a
			// terminating result. Typing 1, 2, comma, 5 gives 12 + 5/10 = 12.5, and the next digit
			// lands in the hundredths.
			auxdec = pulsatdec.divide(BigDecimal.valueOf(conterdeci));
			mostrardec = mostrardec.add(auxdec); // this operation is
			// supossed to never throw
			// error
			conterdeci = conterdeci * 10;

			String resud = String.valueOf(mostrardec);
			sortidadec = mostrardec;
			sortidadec = sortidadec.setScale(2, RoundingMode.HALF_UP);
			tv1.setText(resud + aux1);

		} else {

			// In integer mode the amount shifts one place left before the digit is added: 12
			// followed by 3 gives 123.
			mostrardec = (mostrardec.multiply(BigDecimal.valueOf(10))
					.add(pulsatdec));
			String resu = String.valueOf(mostrardec);
			tv1.setText(resu + aux1);

		}

		if (europese == true) {

			sortidadec = mostrardec.multiply(eurodec);
			sortidadec = sortidadec.setScale(2, RoundingMode.HALF_UP);
			String resu2 = String.valueOf(sortidadec);
			tv2.setText(resu2 + aux2);

		} else
			sortidadec = mostrardec.multiply(francdec);

		// Scale is only to show only 2 decimal places
		// roundingmode is the way to round
		sortidadec = sortidadec.setScale(2, RoundingMode.HALF_UP);

		String resu2 = String.valueOf(sortidadec);
		tv2.setText(resu2 + aux2);

	}

	/**
	 * Clears the amount and resets the decimal state. Without the reset of conterdeci and deci,
	 * the next digit would keep going after the old decimal point.
	 */
	public void presionarc(View view) {

		// cuando nos hayan presionado el boton de restaurar lo ponemos a
		// cero
		if (europese == true) {

			aux1 = monedabaix; // show by default CHF
			aux2 = monedadalt; // show by default €
		} else {

			aux2 = monedabaix; // show by default CHF
			aux1 = monedadalt; // show by default €
		}

		i = 0; // 0 digits

		mostrardec = BigDecimal.valueOf(0.0);
		sortidadec = BigDecimal.valueOf(0.0);
		conterdeci = 10;
		deci = false;

		String resu = String.valueOf(mostrardec);

		tv1.setText(resu + aux1);

		tv2.setText(resu + aux2);

	}

	/**
	 * Only switches to decimal mode. It does not count toward the 20-digit limit, and pressing it
	 * again has no further effect.
	 */
	public void presionarcoma(View view) {

		deci = true;
	}

	public void presionar0(View view) {
		pulsatdec = BigDecimal.valueOf(0);
		// The counter keeps rising past 20, so after the limit only a clear lets digits through
		// again.
		i++;
		if (i < 20)
			representar(view);
	}

	public void presionar1(View view) {
		pulsatdec = BigDecimal.valueOf(1.0);
		i++;
		if (i < 20)
			representar(view);
	}

	public void presionar2(View view) {
		pulsatdec = BigDecimal.valueOf(2.0);
		i++;
		if (i < 20)
			representar(view);
	}

	public void presionar3(View view) {
		pulsatdec = BigDecimal.valueOf(3.0);
		i++;
		if (i < 20)
			representar(view);
	}

	public void presionar4(View view) {
		pulsatdec = BigDecimal.valueOf(4.0);
		i++;
		if (i < 20)
			representar(view);
	}

	public void presionar5(View view) {
		pulsatdec = BigDecimal.valueOf(5.0);
		i++;
		if (i < 20)
			representar(view);
	}

	public void presionar6(View view) {
		pulsatdec = BigDecimal.valueOf(6.0);
		i++;
		if (i < 20)
			representar(view);
	}

	public void presionar7(View view) {
		pulsatdec = BigDecimal.valueOf(7.0);
		i++;
		if (i < 20)
			representar(view);
	}

	public void presionar8(View view) {
		pulsatdec = BigDecimal.valueOf(8.0);
		i++;
		if (i < 20)
			representar(view);
	}

	public void presionar9(View view) {
		pulsatdec = BigDecimal.valueOf(9.0);
		i++;
		if (i < 20)
			representar(view);
	}

	public void tancar(View view) {

		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.about:
			Intent i = new Intent(this, Acercade.class);
			startActivity(i);
			break;
		case R.id.exit:
			finish();
			break;

		default:
			result = super.onOptionsItemSelected(item);

		}
		return result;

	}

	/**
	 * Rejects values that cannot serve as a rate: NaN, infinite, zero, or so small that 1 / rate
	 * overflows. The callers pass 1 / ratio to BigDecimal.valueOf, which throws
	 * NumberFormatException on NaN or infinity.
	 */
	private static boolean isUsableRate(float rate) {
		return !Float.isNaN(rate) && !Float.isInfinite(rate) && rate != 0
				&& !Float.isInfinite(1 / rate);
	}

	public void displayInterstitial() {
		// If Ads are loaded, show Interstitial else show nothing.
		if (interstitial.isLoaded()) {
			// Set only when the ad is actually shown, which keeps it to once per activity
			// instance.
			fullscreen = true;
			interstitial.show();
		}
	}

	// consulta asincrona principal del ratio, se lanza al iniciar la aplicación
	public class Consulta extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {

			final String NAMESPACE = "http://www.webserviceX.NET/";
			final String URL = "http://www.webserviceX.NET/currencyconvertor.asmx";
			final String METHOD_NAME = "ConversionRate";
			final String SOAP_ACTION = "http://www.webserviceX.NET/ConversionRate";

			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			request.addProperty("FromCurrency", monedadaltSOAP);
			request.addProperty("ToCurrency", monedabaixSOAP);
			Calendar c1 = Calendar.getInstance(); // getting system date
			int any = c1.get(Calendar.YEAR);
			int mes = c1.get(Calendar.MONTH) + 1;
			int dia = c1.get(Calendar.DATE);

			String fecha = "";
			if (mes > 10 && dia > 10) {
				fecha = String.valueOf(any) + "-" + String.valueOf(mes) + "-"
						+ String.valueOf(dia);
			} else if (mes > 10 && dia < 10) {
				fecha = String.valueOf(any) + "-" + String.valueOf(mes) + "-"
						+ "0" + String.valueOf(dia);
			} else if (mes < 10 && dia > 10) {
				fecha = String.valueOf(any) + "-" + "0" + String.valueOf(mes)
						+ "-" + String.valueOf(dia);
			} else if (mes < 10 && dia < 10) {
				fecha = String.valueOf(any) + "-" + "0" + String.valueOf(mes)
						+ "-" + "0" + String.valueOf(dia);
			}

			// dotNet matches the serialization expected by the .asmx service.
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			HttpTransportSE transporte = new HttpTransportSE(URL);
			// Stays "0" unless the call succeeds, so the failure signal is the same whatever the
			// exception was.
			String res = "0";

			try {
				transporte.call(SOAP_ACTION, envelope);
				SoapPrimitive resultsSoap = (SoapPrimitive) envelope.getResponse();
				res=resultsSoap.toString();
			}

			catch (Exception e) {

				// No connectivity

			}
			

			return res;
		}

		protected void onPostExecute(String result) {

			// "0" means the SOAP request failed, try the second server
			if (result.equals("0")) {
				Consulta2 consulta2 = new Consulta2();
				consulta2.execute();
			
				SharedPreferences prefs = getSharedPreferences("MisPreferencias",
						Context.MODE_PRIVATE);
				// Keeps the stored rate for now; Consulta2 may still replace it.
				ratio = prefs.getFloat("guardat", canvif);

			}else{
				float rebut;
				try {
					rebut = Float.valueOf(result);
				} catch (NumberFormatException e) {
					// Unparseable text becomes NaN, so isUsableRate turns it away and the stored
					// rate stays in use.
					rebut = Float.NaN;
				}
	
				// if not-a-number, infinite or zero we will take last data stored
				if (isUsableRate(rebut)) {
					SharedPreferences prefs = getSharedPreferences("MisPreferencias",
							Context.MODE_PRIVATE);
	
					// Save value, if it's changed since last use
					SharedPreferences.Editor editor = prefs.edit();
					// The key "guardat" in "MisPreferencias" must match the one read in onCreate
					// and in both fallbacks.
					editor.putFloat("guardat", rebut);
					editor.commit();
					ratio = rebut;
	
					// updates the rate
					eurodec = BigDecimal.valueOf(1 / ratio);
					eurodec = eurodec.setScale(6, RoundingMode.HALF_UP);
					francdec = uno.divide(eurodec, 6, RoundingMode.HALF_UP);
				}
			}

		}
	}

	// si falla el servicio SOAP se ejecuta esta subclase con un segundo servidor
	// si fallan ambos, se usara el ultimo ratio guardado en SharedPreferences
	public class Consulta2 extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// On failure it returns "error". Float.valueOf then throws, so that case is reported
			// to analytics.
			String result = "error";
			HttpClient httpclient = new DefaultHttpClient();

			try {

				String url = "http://ratesource.example/currencyws/currencyfromeur.php?&NAME="
						+ monedabaixSOAP;

				// Prepare a request object
				HttpGet httpget = new HttpGet(url);

				// Execute the request
				HttpResponse responseGet = httpclient.execute(httpget);
				HttpEntity resEntityGet = responseGet.getEntity();
				if (resEntityGet != null) {
					result = EntityUtils.toString(resEntityGet);

				}
			} catch (Exception e) {
				result = "error";
				e.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			if (result == "0") { // si da 0 el servicio web falla

				SharedPreferences prefs = getSharedPreferences("MisPreferencias",
						Context.MODE_PRIVATE);
				ratio = prefs.getFloat("guardat", canvif);

			}else{
			
				try {
					float rebut = Float.valueOf(result);
	
					// if not-a-number, infinite or zero we will take last data stored
					if (isUsableRate(rebut)) {
						SharedPreferences prefs = getSharedPreferences(
								"MisPreferencias", Context.MODE_PRIVATE);
	
						// Save value, if it's changed since last use
						SharedPreferences.Editor editor = prefs.edit();
						editor.putFloat("guardat", rebut);
						editor.commit();
						ratio = rebut;
	
						// updates the rate
						eurodec = BigDecimal.valueOf(1 / ratio);
						eurodec = eurodec.setScale(6, RoundingMode.HALF_UP);
						francdec = uno.divide(eurodec, 6, RoundingMode.HALF_UP);
					}
				} catch (Exception e) {
	
					// respuesta no numerica: se informa al tracker de analytics
					Tracker easyTracker = GoogleAnalytics.getInstance(act)
							.getTracker("UA-XXXXXXXX-X");
					HashMap<String, String> hitParameters = new HashMap<String, String>();
					hitParameters.put("&t", "appview");
					hitParameters.put("&cd",
							"Fallo Server service ratesource : " + result);
					easyTracker.send(hitParameters);
				}
			}
		}
	}
}
