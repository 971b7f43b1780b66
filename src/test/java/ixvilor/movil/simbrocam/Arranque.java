package ixvilor.movil.simbrocam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, not a test (surefire's test run doesn't pick it up): Robolectric is the phone,
 * with a device id on its TelephonyManager; the launcher's activity is created as Android's
 * launcher does, what the screen shows is printed and a screenshot saved as target/registro.png.
 * Run: mvn test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Class<? extends Activity> clase = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity act = Robolectric.buildActivity(clase, launcher).setup().get();

		View pantalla = act.getWindow().getDecorView();
		System.out.println("== " + clase.getSimpleName() + ": " + act.getTitle());
		mostrar(pantalla);
		Bitmap bmp = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
		pantalla.draw(new Canvas(bmp));
		File png = new File("target/registro.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	private void mostrar(View v) {
		if (v instanceof Spinner) {
			Spinner s = (Spinner) v;
			for (int i = 0; i < s.getCount(); i++) System.out.println((i == s.getSelectedItemPosition() ? "[*] " : "[ ] ") + s.getItemAtPosition(i));
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println((v.isEnabled() ? "" : "(off) ") + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) mostrar(((ViewGroup) v).getChildAt(i));
		}
	}
}
