package ixvilor.movil.simbrocam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Spinner;

import fieldserver.FieldServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The jobs that talk to the field server, here its replacement from stubs/ on 127.0.0.1. */
public class EnLineaTest extends Escenario {
	FieldServer server;
	Path uploads;

	@Before
	public void servidor() throws Exception {
		uploads = Files.createTempDirectory("uploads");
		server = new FieldServer(Integer.parseInt(Constants.HOST.replaceFirst(".*:", "")), uploads);
	}

	@After
	public void apagar() {
		server.stop();
	}

	/** A field of 0.5 ha sampled whole: 15 plants, then a step further. */
	void muestreoCompleto() {
		abrir(null);
		leerQR(QR);
		puntos(14);
		fix(19.4620, -96.9487, 5);
		reg.fnGuardar(null);
		assertEquals("Faltan 1 puntos por registrar", toast());
		punto(19.4621, -96.9487, "0");
		fix(19.4622, -96.9487, 5);
		reg.fnGuardar(null);
	}

	/** Runs the main thread until that message shows, as the answer of a background send comes. */
	void esperar(String mensaje) throws InterruptedException {
		for (int i = 0; i < 200 && !mensaje.equals(toast()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(mensaje, toast());
	}

	@Test
	public void terminaElMuestreoLoGuardaYLoEnvia() throws Exception {
		muestreoCompleto();
		assertEquals("saved, and the screen isn't held while it is sent", reg.getString(R.string.msg_insertado_local), toast());
		assertFalse(reg.isFinishing());
		esperar(reg.getString(R.string.msg_insertado_linea));
		assertTrue(reg.isFinishing());
		String id = fila("SELECT id FROM registros");
		assertEquals("1|1|15", fila("SELECT count(*), status, tot_plantas FROM registros"));
		Map<String, String> enviado = server.registros.get(IMEI + "/" + id);
		assertEquals("7", enviado.get("campo_id"));
		assertEquals("2", enviado.get("status"));
		assertEquals("15", enviado.get("tot_plantas"));
	}

	@Test
	public void conElServidorCaidoQuedaPorEnviar() throws Exception {
		server.stop();
		muestreoCompleto();
		esperar(reg.getString(R.string.msg_error_no_linea));
		assertTrue(reg.isFinishing());
		assertEquals("1|2", fila("SELECT count(*), status FROM registros"));
	}

	@Test
	public void actualizaLasFenologiasYLaLista() {
		abrir(null);
		Spinner cbo = (Spinner) reg.findViewById(R.id.cboFenologias);
		shadowOf(reg).clickMenuItem(R.id.optActualizar);
		assertEquals("16 registros actualizados en catFenologias", toast());
		assertEquals(16, cbo.getCount());
		assertEquals("Poscosecha", fila("SELECT name FROM catFenologias WHERE id = 16"));

		server.stop();
		shadowOf(reg).clickMenuItem(R.id.optActualizar);
		assertEquals("No se pudo actualizar catFenologias", toast());
		assertEquals("16", fila("SELECT count(*) FROM catFenologias"));
	}

	@Test
	public void actualizaLasUbicacionesYAbreUnaDeLaLista() {
		abrir(null);
		shadowOf(reg).clickMenuItem(R.id.optActualizarUbicaciones);
		assertEquals("3 registros actualizados en catCampos", toast());
		assertEquals("2|El Mirador|1|19.4608|-96.9487|2.5", fila("SELECT * FROM catCampos WHERE id = 2"));
		abrir(new Intent().putExtra("method", "list").putExtra("id_ubic", 2));
		assertEquals("El Mirador", texto(reg, R.id.txtVal1));
		assertEquals(25, Constants.numeroDeRegistros);
	}

	/** Two records waiting (status 2) and one sent, as the sampling screen leaves them. */
	SubirDatos subirDatos() {
		abrir(null);
		registrar("2026-12-07", "7", "2");
		registrar("2026-12-08", "8", "2");
		registrar("2026-12-09", "9", "1");
		shadowOf(reg).clickMenuItem(R.id.optSubir);
		return Robolectric.buildActivity(SubirDatos.class, shadowOf(reg).getNextStartedActivity()).setup().get();
	}

	@Test
	public void subeLosRegistrosQueEsperanYLosMarcaEnviados() throws Exception {
		SubirDatos sd = subirDatos();
		assertEquals("Hay un total de 2 registros sin subir", texto(sd, R.id.lblConteo));
		sd.fnCargarDatos(null);
		esperar("2 Registros insertados correctamente");
		assertEquals("Hay un total de 0 registros sin subir", texto(sd, R.id.lblConteo));
		assertEquals("3|1", fila("SELECT count(*), min(status) FROM registros"));
		assertEquals(2, server.registros.size());
		for (Map<String, String> r : server.registros.values()) {
			assertEquals(r.get("id_bd_cel"), r.get("id"));
			assertEquals("2026-12-0" + r.get("campo_id"), r.get("fecha"));
		}

		sd.fnCargarDatos(null);
		assertEquals(sd.getString(R.string.msg_error_cero_registros), toast());
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		sd.fnCargarDatos(null);
		assertEquals(sd.getString(R.string.msg_error_no_connection), toast());
	}

	@Test
	public void subeElArchivoDeLaBaseDeDatos() throws Exception {
		SubirDatos sd = subirDatos();
		shadowOf(sd).clickMenuItem(R.id.optSubirArchivo);
		assertEquals(sd.getString(R.string.msg_ok_file_upload), toast());
		Path base = Paths.get(db().getReadableDatabase().getPath());
		assertArrayEquals(Files.readAllBytes(base), Files.readAllBytes(uploads.resolve(IMEI + "_" + base.getFileName())));

		server.stop();
		shadowOf(sd).clickMenuItem(R.id.optSubirArchivo);
		assertEquals(sd.getString(R.string.msg_error_file_upload), toast());
		assertFalse(sd.isFinishing());
	}
}
