package ixvilor.movil.simbrocam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

/** The rules of FuncionesGenerales that the jobs rest on, where the screens' tests don't reach. */
public class FuncionesGeneralesTest extends Escenario {
	FuncionesGenerales func = new FuncionesGenerales(ctx);

	@Test
	public void rumboEnOchoPuntosDeLaBrujula() {
		float[] grados = {0, 22, 23, 90, 135, 180, -180, -135, -90, -45, -23, -22};
		String[] rumbos = {"N", "N", "NE", "E", "SE", "S", "S", "SO", "O", "NO", "NO", "N"};
		for (int i = 0; i < grados.length; i++) assertEquals("" + grados[i], rumbos[i], func.getOrien(grados[i]));
	}

	@Test
	public void avisaDesdeOtroHilo() throws Exception {
		Thread hilo = new Thread(() -> func.alert("desde el hilo"));
		hilo.start();
		hilo.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("desde el hilo", toast());
	}
}
