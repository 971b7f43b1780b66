package ixvilor.movil.simbrocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MostrarTest extends Escenario {
	mostrar m;

	@Before
	public void datos() {
		db().execute("INSERT INTO catCampos VALUES (7, 'El Mirador', 1, 19.4608, -96.9487, 2.5)");
		registrar("2026-12-01", "7", "0");
		registrar("2026-12-05", "7", "1");
		registrar("2026-12-10", "99", "2");
		registrar("2026-12-15", "7", "3");
		m = Robolectric.buildActivity(mostrar.class).setup().get();
	}

	void elegir(int tabla) {
		((Spinner) m.findViewById(R.id.cboTablas)).setSelection(tabla);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void muestraRegistrosUbicacionesYFenologias() {
		elegir(0);
		String html = html(m);
		assertTrue(html.contains("<th>Ubic</th>"));
		assertTrue(html.contains("<td>El Mirador</td>"));
		assertTrue(html.contains("<td>(id) 99</td>"));
		for (String status : new String[] {"c_Eliminado'>Eliminado", "c_Enviado'>Enviado", "c_Por_enviar'>Por enviar", "c_Pendiente'>Pendiente"}) {
			assertTrue(status, html.contains(status));
		}
		assertTrue(html.contains("<tr class='par'>") && html.contains("<tr class='non'>"));
		assertEquals(View.VISIBLE, m.findViewById(R.id.divFechas).getVisibility());
		assertEquals("2026-12-01", texto(m, R.id.txtInicio));
		assertEquals("2026-12-15", texto(m, R.id.txtFin));

		elegir(1);
		assertTrue(html(m), html(m).contains("<th>Lon</th><th>Lat.</th>"));
		assertTrue(html(m).contains("<td>-96.9487</td><td>19.4608</td>"));
		assertEquals(View.GONE, m.findViewById(R.id.divFechas).getVisibility());

		elegir(2);
		assertTrue(html(m).contains("<td>Floracion Loca</td>"));
	}

	@Test
	public void filtraLosRegistrosEntreDosFechasElegidas() {
		elegir(0);
		m.findViewById(R.id.txtInicio).performClick();
		DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(2026, fecha.getDatePicker().getYear());
		assertEquals(0, fecha.getDatePicker().getDayOfMonth() - 1);
		fecha.getDatePicker().updateDate(2026, 11, 5);
		fecha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2026-12-05", texto(m, R.id.txtInicio));
		((DateDisplayPicker) m.findViewById(R.id.txtFin)).setText("2026-12-10");
		m.fnGenerar(null);
		assertTrue(html(m).contains(">Enviado<") && html(m).contains(">Por enviar<"));
		assertFalse(html(m).contains(">Eliminado<") || html(m).contains(">Pendiente<"));

		((DateDisplayPicker) m.findViewById(R.id.txtFin)).setText("2026-12-04");
		m.fnGenerar(null);
		assertEquals("La fecha inicial es posterior a la final", toast());
		((DateDisplayPicker) m.findViewById(R.id.txtFin)).setText("2026-13-01");
		m.fnGenerar(null);
		assertEquals("Las fechas deben ser AAAA-MM-DD", toast());
		assertTrue(html(m).contains(">Por enviar<"));
	}
}
