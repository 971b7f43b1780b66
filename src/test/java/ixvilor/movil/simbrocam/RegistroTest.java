/*
 * Robolectric tests that drive the sampling screen reg through the Escenario base class. Each test
 * opens the screen, with or without intent extras, reads a field QR, feeds GPS fixes and saves
 * points. It then checks view text, toasts, the points table HTML and rows of the registros table.
 * The static Constants fields numeroDeRegistros, vLat and vFrutosBroc carry state between calls,
 * so assertions read them right after the call that sets them. Several tests call abrir again
 * partway through to check what survives a reopen.
 */
package ixvilor.movil.simbrocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowProcess;

public class RegistroTest extends Escenario {

	@Test
	public void abreLaPantallaDeMuestreoYDesdeSuMenuLasOtrasDos() {
		abrir(null);
		assertEquals(14, ((Spinner) reg.findViewById(R.id.cboFenologias)).getCount());
		assertEquals(reg.getString(R.string.msg_esperando_lectura_QR), texto(reg, R.id.lblInfoTop));
		assertFalse(reg.findViewById(R.id.btnSavePoint).isEnabled());

		shadowOf(reg).clickMenuItem(R.id.optRevisar);
		// The intent that reg started for optRevisar is taken from its shadow and used to build
		// the review activity, so that activity opens with the extras reg gave it.
		mostrar m = Robolectric.buildActivity(mostrar.class, shadowOf(reg).getNextStartedActivity()).setup().get();
		assertEquals(3, ((Spinner) m.findViewById(R.id.cboTablas)).getCount());

		shadowOf(reg).clickMenuItem(R.id.optSubir);
		SubirDatos sd = Robolectric.buildActivity(SubirDatos.class, shadowOf(reg).getNextStartedActivity()).setup().get();
		// No point has been saved yet, so the upload screen must count zero pending records.
		assertEquals("Hay un total de 0 registros sin subir", texto(sd, R.id.lblConteo));
	}

	@Test
	public void sinIdDelTelefonoLaPantallaSeCierra() {
		// A null device id must make the screen finish as soon as it opens.
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		assertTrue(abrir(null).isFinishing());
	}

	@Test
	public void leeElQRDelCampoYLosPuntosQuePideSuSuperficie() {
		abrir(null);
		leerQR(QR);
		assertEquals("El Mirador", texto(reg, R.id.txtVal1));
		assertEquals("0.5 ha", texto(reg, R.id.txtVal2));
		assertEquals("( -96.9487, 19.4608 )", texto(reg, R.id.txtVal3));
		// Each pair holds the QR's sixth &-separated field, the area in ha, and the point count
		// expected in Constants.numeroDeRegistros. The areas step across the thresholds: for
		// example, 20 gives 100 points and 20.5 gives 150.
		String[][] limites = {{"0.5", "15"}, {"1", "25"}, {"3", "25"}, {"4", "40"}, {"10", "60"}, {"20", "100"}, {"20.5", "150"}};
		for (String[] l : limites) {
			leerQR("7&x&19.4608&-96.9487&El Mirador&" + l[0]);
			assertEquals(l[0], l[1], String.valueOf(Constants.numeroDeRegistros));
		}

		// A QR with too few fields clears the field, shown as "---", so a point saved afterwards
		// must be refused for lack of a QR.
		leerQR("7&x&19.4608");
		assertEquals("---", texto(reg, R.id.txtVal1));
		punto(19.4600, -96.9487, "1");
		assertEquals(reg.getString(R.string.msg_error_no_QR), toast());

		ShadowLocationManager gps = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
		// However many times the QR is read, one GPS listener must remain, and destroying the
		// screen must remove it.
		assertEquals("one GPS listener however often the QR is read", 1, gps.getLocationUpdateListeners().size());
		pantalla.destroy();
		assertEquals(0, gps.getLocationUpdateListeners().size());
	}

	@Test
	public void abrePorExtrasConQROConUbicacionDeLaLista() {
		abrir(new Intent().putExtra("method", "qr").putExtra("qr", QR));
		assertEquals("El Mirador", texto(reg, R.id.txtVal1));
		abrir(new Intent().putExtra("method", "qr").putExtra("qr", "sin campo"));
		assertEquals(reg.getString(R.string.msg_error_QR), toast());

		// Row 3 has superf 12, which lies between 10 and 20, so the field asks for 100 points.
		// Position text shows x before y.
		db().execute("INSERT INTO catCampos VALUES (3, 'Las Lajas', 1, 19.4377, -96.9733, 12)");
		abrir(new Intent().putExtra("method", "list").putExtra("id_ubic", 3));
		assertEquals("Las Lajas", texto(reg, R.id.txtVal1));
		assertEquals("( -96.9733, 19.4377 )", texto(reg, R.id.txtVal3));
		assertEquals(100, Constants.numeroDeRegistros);
		// No catCampos row has id 4, so opening by list must fail.
		abrir(new Intent().putExtra("method", "list").putExtra("id_ubic", 4));
		assertEquals(reg.getString(R.string.msg_error_ubicacion), toast());
	}

	@Test
	public void elGPSMuestraLaPosicionYHabilitaSoloConBuenaPrecision() {
		abrir(null);
		// A precise fix before any QR shows the position but must not enable saving.
		fix(19.4600, -96.9487, 5);
		assertEquals("19.46", texto(reg, R.id.txtLat));
		assertFalse("sin QR", reg.findViewById(R.id.btnSavePoint).isEnabled());

		leerQR(QR);
		// The fix lies south of the QR's point, so the direction reads N. Accuracy 30 is too
		// coarse and keeps the fruit input disabled.
		fix(19.4600, -96.9487, 30);
		assertEquals("30", texto(reg, R.id.txtAcc));
		assertFalse(reg.findViewById(R.id.txtFrutosBroc).isEnabled());
		assertEquals("88.58 m. | Dir: N", texto(reg, R.id.txtVal4));

		// Longitude -96.9497 lies west of the field, giving Dir: E. Accuracy 16 is accepted, while
		// 17 is refused further down.
		fix(19.4608, -96.9497, 16);
		assertTrue(reg.findViewById(R.id.btnSavePoint).isEnabled());
		assertEquals(reg.getString(R.string.msg_listo), texto(reg, R.id.lblInfoTop));
		assertTrue(texto(reg, R.id.txtVal4), texto(reg, R.id.txtVal4).endsWith("Dir: E"));
	}

	@Test
	public void guardaCadaPuntoConSusTotalesEnElRegistroEnProceso() {
		abrir(null);
		leerQR(QR);
		punto(19.4600, -96.9487, "3");
		assertEquals(reg.getString(R.string.msg_insertado), toast());
		punto(19.4601, -96.9487, "0");
		assertEquals(reg.getString(R.string.msg_actualizado), toast());
		assertEquals("0", texto(reg, R.id.txtFrutosBroc));
		assertTrue(html(reg).contains("Totales: 2 Puntos"));
		// Both points share one record: 1 of 2 plants infested gives 50, and 3 of 80 fruits gives
		// 3.75.
		assertEquals("1|3|7|1,2|3,0|2|1|3|80|50|3.75|" + IMEI, fila("SELECT count(*), status, campo_id, pt_ind,"
				+ " pt_frutos_inf, tot_plantas, tot_plantas_inf, tot_frutos_inf, tot_frutos, infestacion_plantas,"
				+ " infestacion_frutos, imei FROM registros"));

		// the record in progress comes back when the field is read again that day
		abrir(null);
		leerQR(QR);
		// Reading the same QR again reloads the two saved points. A new point then appends pt_ind
		// 3 to the same row rather than making a second one.
		assertEquals(2, Constants.vLat.size());
		assertEquals("3", Constants.vFrutosBroc.get(0));
		punto(19.4602, -96.9487, "1");
		assertEquals("1|1,2,3", fila("SELECT count(*), pt_ind FROM registros"));
	}

	@Test
	public void rechazaLosPuntosQueNoCumplen() {
		abrir(null);
		leerQR(QR);
		// Counts above 40, empty counts and fractional counts are all refused.
		String[] malos = {"41", "", "2.5"};
		for (String frutos : malos) {
			punto(19.4600 + Constants.vLat.size() * 0.0001, -96.9487, frutos);
			assertEquals(frutos, reg.getString(R.string.msg_valida_2), toast());
		}
		punto(19.4600, -96.9487, "40");
		// A fix at the last saved point's position must refuse the save.
		fix(19.4600, -96.9487, 5);
		reg.fnSavePoint(null);
		assertEquals("misma posicion", reg.getString(R.string.msg_esperando_cambios), toast());
		punto(19.4601, -96.9487, "2");
		punto(19.4600, -96.9487, "2");
		assertEquals("posicion de otro punto", reg.getString(R.string.msg_esperando_cambios), toast());
		fix(19.4610, -96.9487, 17);
		reg.fnSavePoint(null);
		assertEquals(reg.getString(R.string.msg_precision), toast());
		assertEquals(2, Constants.vLat.size());
	}

	@Test
	public void borraUnPuntoDesdeSuBotonEnLaTabla() {
		abrir(null);
		leerQR(QR);
		puntos(3);
		WebView wbv = (WebView) reg.findViewById(R.id.wbv);
		assertTrue(html(reg).contains("onclick=\"jsDelete(1)\""));
		// andrDelete takes the point's position in the list, so index 1 removes pt_ind 2. A later
		// point then takes 4, one above the highest remaining.
		registro.WebAppInterface android = (registro.WebAppInterface) shadowOf(wbv).getJavascriptInterface("Android");
		android.andrDelete(1);
		assertEquals("1|1,3|0,2|2|2", fila("SELECT count(*), pt_ind, pt_frutos_inf, tot_plantas, tot_frutos_inf FROM registros"));
		assertFalse(html(reg).contains("jsDelete(2)"));
		punto(19.4610, -96.9487, "1");
		assertEquals("el numero sigue al mayor", "1,3,4", fila("SELECT pt_ind FROM registros"));

		for (int i = 0; i < 3; i++) android.andrDelete(0);
		// Deleting every point keeps the record, with status 3 and emptied fields.
		assertEquals("1|3||", fila("SELECT count(*), status, pt_ind, tot_plantas FROM registros"));
	}

	@Test
	public void acercaDeYSalir() {
		abrir(null);
		shadowOf(reg).clickMenuItem(R.id.optAbout);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("Versión 1.0", shadowOf(about).getMessage().toString());
		assertEquals(Constants.SYS_APP_NAME, shadowOf(about).getTitle().toString());

		shadowOf(reg).clickMenuItem(R.id.optSalir);
		assertTrue(reg.isFinishing());
		// Salir both finishes the screen and kills the app's process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
