package ixvilor.movil.simbrocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** DBHelper's and AndroidFileFunctions' public calls. */
public class DatosTest extends Escenario {

	static int cuenta(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void guardaModificaYBorraRegistros() {
		DBHelper db = db();
		long id = db.insertar(valores("fecha", "2026-12-01", "campo_id", "7", "status", "3"));
		assertTrue(id > 0);
		assertEquals(-1, db.insertar(valores("no_existe", "1")));
		assertTrue(db.modificar((int) id, valores("status", "2")));
		assertFalse(db.modificar(999, valores("status", "2")));
		assertEquals(1, cuenta(db.selectClavesPorStatus(2)));
		assertEquals(1, cuenta(db.getIDFechaCampo("2026-12-01", "7")));
		assertEquals(0, cuenta(db.getIDFechaCampo("2026-12-01", "7", "3")));
		assertEquals(1, cuenta(db.selectRecordFromID(String.valueOf(id))));
		assertEquals(1, cuenta(db.selectRecordFromID("registros", String.valueOf(id))));
		assertNull("registros has no clave", db.selectRecordFromClave("x"));

		db.insertar(valores("fecha", "2026-11-20", "status", "1"));
		assertEquals("2026-11-20", db.getDateLimit("MIN"));
		assertEquals("2026-12-01", db.getDateLimit("MAX"));
		Cursor c = db.getCountFromTable("registros", true);
		c.moveToFirst();
		assertEquals("only the sent ones", 1, c.getInt(0));
		assertTrue(db.regresarTodos());
		assertEquals(2, cuenta(db.selectClavesPorStatus(2)));
		assertTrue(db.eliminar((int) id));
		assertFalse(db.eliminar((int) id));
		assertTrue(db.execute("DELETE FROM registros"));
		assertFalse(db.execute("DELETE FROM no_existe"));
		assertNull(db.getDateLimit("MAX"));
	}

	@Test
	public void buscaEnLosCatalogosYLasUbicacionesCercanas() {
		DBHelper db = db();
		assertEquals("5", db.getIDPorValor("catFenologias", "Inicio de Cosecha"));
		assertEquals("", db.getIDPorValor("catFenologias", "Nada"));
		assertEquals("-1", db.getIDPorValor("noExiste", "x"));
		assertEquals("Floracion", db.getValorPorID("catFenologias", "2"));
		assertEquals(14, cuenta(db.selectFromTable("catFenologias")));
		assertEquals(14, cuenta(db.getCursorCatalogo("catFenologias")));
		assertFalse("seeded already", db.fillTable(db.getWritableDatabase(), "catFenologias"));
		assertEquals(3, cuenta(db.SelectFromTabla("catFenologias", "", " AND id <= 3")));
		assertEquals(26, cuenta(db.getColumns()));

		db.execute("INSERT INTO catCampos VALUES (1, 'Cerca', 1, 19.4608, -96.9487, 2.5)");
		db.execute("INSERT INTO catCampos VALUES (2, 'Al borde', 1, 19.4630, -96.9460, 1)");
		db.execute("INSERT INTO catCampos VALUES (3, 'Lejos', 1, 19.4608, -96.9400, 1)");
		Cursor c = db.getNearlyPoints(19.4605, -96.9485);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Cerca", c.getString(1));
		assertEquals(-96.9487, c.getDouble(2), 1e-9);
		c.close();
		assertEquals(1, cuenta(db.selectRecordFromUbicaciones("3")));
	}

	@Test
	public void escribeYLeeArchivos() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File descargas = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		descargas.mkdirs();
		assertNull(AndroidFileFunctions.getFileValue("muestreo.txt", ctx));
		assertTrue(AndroidFileFunctions.setFileValue("muestreo.txt", "a", ctx));
		assertTrue(AndroidFileFunctions.appendFileValue("muestreo.txt", "\nb", ctx));
		assertEquals("a\nb", new String(Files.readAllBytes(new File(descargas, "muestreo.txt").toPath())));
		assertEquals("read back from where it was written", "a\nb\n", AndroidFileFunctions.getFileValue("muestreo.txt", ctx));
		assertTrue(AndroidFileFunctions.setFileValue("muestreo.txt", "c", ctx));
		assertEquals("c\n", AndroidFileFunctions.getFileValue("muestreo.txt", ctx));
		assertFalse(AndroidFileFunctions.writeToFile("muestreo.txt", "d", ctx, Context.MODE_PRIVATE));
		AndroidFileFunctions.deleteFile("muestreo.txt", ctx);
		assertFalse(new File(descargas, "muestreo.txt").exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse("nothing written", AndroidFileFunctions.setFileValue("otro.txt", "x", ctx));
		assertFalse(new File(descargas, "otro.txt").exists());
	}
}
