package ixvilor.movil.simbrocam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: the phone (device id, GPS fixes, the scanner's answer) and the database. */
@RunWith(RobolectricTestRunner.class)
public abstract class Escenario {
	static final String IMEI = "356938035643809";
	/** A field's QR: id & ? & latitude & longitude & name & area (ha). */
	static final String QR = "7&x&19.4608&-96.9487&El Mirador&0.5";
	Context ctx = RuntimeEnvironment.getApplication();
	ActivityController<registro> pantalla;
	registro reg;

	@Before
	public void telefono() {
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		Constants.lastLatitud = Constants.lastLongitud = Constants.lastAccuracy = -9999.0;
	}

	registro abrir(Intent intent) {
		pantalla = Robolectric.buildActivity(registro.class, intent).setup();
		reg = pantalla.get();
		return reg;
	}

	/** The scanner app answers registro's request with the QR's text. */
	void leerQR(String qr) {
		reg.fnLeerQR(null);
		Intent pedido = shadowOf(reg).getNextStartedActivity();
		shadowOf(reg).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
	}

	void fix(double lat, double lon, float acc) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(acc);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A plant at that position, with that many bored fruits. */
	void punto(double lat, double lon, String frutos) {
		fix(lat, lon, 5);
		((EditText) reg.findViewById(R.id.txtFrutosBroc)).setText(frutos);
		reg.fnSavePoint(null);
	}

	/** The sample's plants, each a little further north. */
	void puntos(int n) {
		for (int i = 0; i < n; i++) punto(19.4600 + i * 0.0001, -96.9487, String.valueOf(i % 3));
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The page a screen's WebView shows. */
	static String html(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.wbv)).getLastLoadDataWithBaseURL().data;
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	DBHelper db() {
		return new DBHelper(ctx, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
	}

	/** A record of the field on that day, with that status. */
	void registrar(String fecha, String campo, String status) {
		db().insertar(valores("imei", IMEI, "fecha", fecha, "campo_id", campo, "status", status));
	}

	static List<NameValuePair> valores(String... nombreValor) {
		NameValuePair[] pares = new NameValuePair[nombreValor.length / 2];
		for (int i = 0; i < pares.length; i++) pares[i] = new BasicNameValuePair(nombreValor[2 * i], nombreValor[2 * i + 1]);
		return Arrays.asList(pares);
	}

	/** The first row of a query, its columns joined by "|". */
	String fila(String qry) {
		Cursor c = db().getCursorFromQuery(qry);
		StringBuilder s = new StringBuilder();
		if (c.moveToFirst()) {
			for (int i = 0; i < c.getColumnCount(); i++) s.append(i > 0 ? "|" : "").append(c.getString(i));
		}
		c.close();
		return s.toString();
	}
}
