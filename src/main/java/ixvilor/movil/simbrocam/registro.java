/*
 * Drives one field-sampling session on Android. The user picks a site by scanning a QR code or by
 * choosing one from a list. The activity then waits for a GPS fix accurate enough to use and saves
 * sample points, each with a count from 0 to 40. The points build up in shared Vectors in
 * Constants, and vectorsToArray flattens them into Constants.SYS_VALUES, a record array read by
 * field name through Constants.SYS_FIELDS, which DBHelper stores in SQLite. A WebView table lists
 * the newest points, and its delete buttons call back through a JavaScript bridge. The final save
 * marks the record and, when online, posts it to Constants.SYS_URL and then marks it uploaded.
 */
package ixvilor.movil.simbrocam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class registro extends Activity {
	Context cntxt;
	FuncionesGenerales func;
	DBHelper dbH;
	/**
	 * Starts with five decimals; setDefaults replaces this, and format2, with versions that always
	 * use '.' as the decimal separator, and this one then keeps four decimals. format3 keeps the
	 * default locale's symbols.
	 */
	DecimalFormat format = new DecimalFormat("#.#####");
	DecimalFormat format2 = new DecimalFormat("#.##");
	DecimalFormat format3 = new DecimalFormat("#,###,###.##");
	LocationManager mlocManager;
	/**
	 * The same listener object is registered in setDefaults and removed in onDestroy, so every GPS
	 * callback below reaches this activity's fields.
	 */
	LocationListener mlocListener = new MyLocationListener();
	/**
	 * Becomes true once a site's coordinates have been loaded, from a QR or from the list. It
	 * gates saving, the distance display and enabling the form.
	 */
	public boolean qrRead = false;
	/**
	 * hasGPS follows whether the GPS provider is enabled. hasGPSLock is set only by a location
	 * callback and cleared by setDefaults and by a provider disable, so each reset needs a fresh
	 * fix.
	 */
	public boolean hasGPS = false;
	public boolean hasGPSLock = false;
	/**
	 * The accuracy in metres of the latest fix, compared in checkAccuracy against
	 * Constants.MIN_ACCURACY. It starts at 10000 and is put back to that value when the provider
	 * is disabled.
	 */
	float accuracy = 10000;
	/**
	 * Result of the last checkAccuracy run. validateAndSetValues refuses to save while it is
	 * false.
	 */
	boolean hasAccuracy = false;
	RelativeLayout RL;
	TextView lblInfoTop;
	TextView lblInfoBottom;
	TextView txtVal1;
	TextView txtVal2;
	TextView txtVal3;
	TextView txtVal4;
	TextView txtVal5;
	TextView txtVal6;

		
	//IDs de campos en base de datos
	String nomLatitud = "latitud";
	String nomLongitud = "longitud";
	String nomAccuracy = "accuracy";
	String nomDistancia = "distancia_qr";
	/**
	 * Key of the site identifier: it gets the first QR field or the list's id_ubic, and setTopInfo
	 * uses it with the date to find an unfinished record to resume.
	 */
	String nomIdentif = "campo_id";
	/**
	 * SYS_VALUES indexes that cleanVector leaves untouched when the point list becomes empty;
	 * every other slot is blanked.
	 */
	Integer[] noBorrar = {0,1,2,3,10,11};
	
	Button btnGlobal;
    EditText edit;
    Spinner cbo;
    /**
     * Holds the id that func.checkIfExists returns in setTopInfo, whether or not a matching record
     * was found.
     */
    long ID_REGISTRO = -1;
    WebView wbv;
    String init_method;
    // Web View HTML
    String _htmlval;
    int numMalezas;
    /**
     * Extra row height added to the WebView for the table header when setHTMLVal sizes it.
     */
    int filasHeaderFooter = 1;  

    
    //Fin declaracion de vairables
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Any exception in setup, such as a missing "method" extra, ends here and is only printed,
    	// plus an alert in debug builds.
    	try{
	    	//Colocando código para evitar el error android.os.NetworkOnMainThreadException
			StrictMode.ThreadPolicy policy = new 
			StrictMode.ThreadPolicy.Builder().permitAll().build(); 
			StrictMode.setThreadPolicy(policy);
		
    		super.onCreate(savedInstanceState);
    		cntxt = this;
    		//declaramos nuestro objeto
    		func = new FuncionesGenerales(cntxt);
    		setContentView(R.layout.activity_registro);
    		
    		if (Constants.isDebuggable) func.alert("Modo depuracion");
    		if (func.getIMEI() == null) finish(); 
    		
    		// Must come before the extras are read: setDefaults clears qrRead, the point vectors
    		// and the record id, and the QR or list branch then fills in the chosen site.
    		setDefaults();
    		//obtenemos el parametro pasado entre activitys
    		Bundle extras = getIntent().getExtras();
    		//verificamos si vienen parametros de otro activity 
    		if (extras!=null){
    			String method = extras.getString("method");
    			if (method.compareTo("qr")==0){
    				init_method="qr";
    				setDefaultsQR(extras.getString("qr"));
    			}else if(method.compareTo("list")==0){
    				init_method="list";
    				// The list path looks up the site by the integer extra; a missing extra reads
    				// as 0.
    				setDefaultsSel(extras.getInt("id_ubic"));
    			}
    		}
    		//inicializamos
			wbv = (WebView) findViewById(R.id.wbv);
	    	// Draws the table from whatever points are now in the vectors: none after setDefaults,
	    	// unless setTopInfo resumed a saved record and refilled them.
	    	_htmlval = getHTMLVal();    		
	    	setHTMLVal(wbv,_htmlval);
	    		    		
    	}catch(Exception e){
    		e.printStackTrace();
    		if (Constants.isDebuggable) func.alert(e.getMessage());
    	}
    }



    @Override
    protected void onDestroy() {
    	// Stops GPS callbacks so the listener no longer touches this activity's views once it is
    	// gone.
    	mlocManager.removeUpdates(mlocListener);
    	super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registro, menu);
        return true;
    }
    
    /**
     * Blanks the on-screen latitude, longitude and accuracy when the provider is switched off.
     */
    public void noGPS(){
    	TextView txtLat = (TextView) findViewById(R.id.txtLat);
    	TextView txtLon = (TextView) findViewById(R.id.txtLon);
    	TextView txtAcc = (TextView) findViewById(R.id.txtAcc);
    	
    	txtLat.setText("");
    	txtLon.setText("");
    	txtAcc.setText("");
    }
    
    
	/**
	 * Records the coordinates just saved, parsed from SYS_VALUES, so that compareLastValues can
	 * refuse a second save at the same position. A value that does not parse is only printed.
	 */
	private void setLastValues(){
		try{
			// Each SYS_VALUES access finds its slot by field name; a name missing from SYS_FIELDS
			// gives index -1 and throws, which the surrounding catch absorbs.
			Constants.lastLatitud = Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]);
    		Constants.lastLongitud = Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]);
    		Constants.lastAccuracy = Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)]);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * True when any of latitude, longitude or accuracy differs as text from the last saved values,
	 * meaning the GPS has reported a new reading since the previous save.
	 */
	private boolean compareLastValues(){
		return Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].toString().compareTo(String.valueOf(Constants.lastLatitud)) != 0 ||
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].toString().compareTo(String.valueOf(Constants.lastLongitud)) != 0 ||
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].toString().compareTo(String.valueOf(Constants.lastAccuracy)) != 0;
	}

	
	/**
	 * Requires all three GPS slots to be neither "" nor "0". A null slot throws here, and
	 * validateAndSetValues turns that into a failed validation.
	 */
	private boolean hasAllGPSValues(){
		return Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].toString().compareTo("") != 0 &&
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)].toString().compareTo("0") != 0 &&
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].toString().compareTo("") != 0 &&
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)].toString().compareTo("0") != 0 &&
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].toString().compareTo("") != 0 &&
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)].toString().compareTo("0") != 0;
	}

    
	/**
	 * Needs a site already loaded into Constants.QR_Lat/QR_Lon and a GPS lock. It writes the
	 * distance and compass direction into the given TextView, for example txtVal4.
	 */
	private void getDistance(View v){
		if (hasGPS && hasGPSLock){
			Location loc_qr = new Location("QR");
			loc_qr.setLongitude(Constants.QR_Lon);
			loc_qr.setLatitude(Constants.QR_Lat);
			
			Location loc_gps = new Location("GPS");
			loc_gps.setLongitude(Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]));
			loc_gps.setLatitude(Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]));

			TextView txtVal = (TextView)v;
			// Bearing in degrees from the current position towards the site; func.getOrien turns
			// it into the direction label shown.
			float bear = loc_gps.bearingTo(loc_qr); 
			String orien = func.getOrien(bear); 

			// In an English locale, 1234.567 metres shows as "1,234.57 m.".
			txtVal.setText( format3.format(loc_gps.distanceTo(loc_qr)) + " m. | Dir: " + orien);
			// Stores the unrounded distance, which insertUpdateLocal later appends to
			// Constants.vDist for each saved point.
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomDistancia)] = String.valueOf(loc_gps.distanceTo(loc_qr));
		}
	}

	/**
	 * The form is enabled only when accuracy is within the limit and a site is loaded. Otherwise
	 * the status line tells the user which of the two is missing.
	 */
	private void checkAccuracy(){
		if (accuracy <= Constants.MIN_ACCURACY){
			hasAccuracy = true;
			habilitar(true);
			// Enabling first and then disabling without a QR keeps one path for both states; when
			// qrRead is false the fields end up disabled.
			if (!qrRead){
				func.setMsg(getString(R.string.msg_esperando_lectura_QR),lblInfoTop,lblInfoBottom);
				habilitar(false);
			}else{
				func.setMsg(getString(R.string.msg_listo),lblInfoTop,lblInfoBottom);
			}
		}else{
			hasAccuracy = false;
			habilitar(false);
			// Only replaces a blank message or the "ready" message, so other warnings already
			// shown, such as the GPS-disabled one, stay on screen.
			if (lblInfoTop.getText().toString().compareTo("") == 0 || lblInfoTop.getText().toString().compareTo(getString(R.string.msg_listo)) == 0){
				func.setMsg(getString(R.string.msg_precision),lblInfoTop, lblInfoBottom);
			}
		}
	}
    
	/**
	 * Starts the external scanner for its result under request code 1, which onActivityResult
	 * handles.
	 */
	public void fnLeerQR(View view) {
	    Intent viewIntent = new Intent("com.google.zxing.client.android.SCAN");
		//Si no se tiene un lector de QR nos manda un mensaje de error 
		//y abre googleplay para instalarlo
		try{
			startActivityForResult(viewIntent,1);
		}catch(Exception e){
			func.alert(getString(R.string.msg_error_no_lector));
			// If no app handles the scan intent, startActivityForResult throws and the user is
			// sent to a store search for a scanner instead.
			String url = "market://search?q=barcode%20scanner%20zxing%20team";
			Intent viewIntent1 =  new Intent("android.intent.action.VIEW",Uri.parse(url));
			startActivity(viewIntent1);			
		}
	}
		
	/**
	 * Saves one sample point. validateAndSetValues(false) also checks the count field, and
	 * func.puedeInsertar must allow it before the point is appended, stored and shown.
	 */
	public void fnSavePoint(View v){
		if (validateAndSetValues(false)){
			//validar repetido
			if (func.puedeInsertar()){
				insertUpdateLocal();
				wbv = (WebView) findViewById(R.id.wbv);
		    	_htmlval = getHTMLVal();    		
		    	setHTMLVal(wbv,_htmlval);
				clearTextBox();
			}
		}

	}
	
	/**
	 * Final save of the whole record. The count field is not checked (registro=true), and
	 * func.hasFullRecords must pass before anything is written.
	 */
	public void fnGuardar(View v){
		if (validateAndSetValues(true)){
			if (func.hasFullRecords())
				guardarLocalYEnLinea();
		}
	}

	/**
	 * Uses request code 2; onActivityResult only acts on code 1, so coming back here just resets
	 * qrRead.
	 */
	private void subirDatos(){
		Intent viewIntent = new Intent(getApplicationContext(), SubirDatos.class);
		startActivityForResult(viewIntent, 2);
	}
	
	/**
	 * Uses request code 3, handled the same way as code 2 on return.
	 */
	private void revision(){
		Intent viewIntent = new Intent(getApplicationContext(), mostrar.class);
		startActivityForResult(viewIntent, 3);	
	}
		
	/**
	 * Flattens the points, stamps the dates and saves the record locally with status "2". If
	 * online, it posts the record on a background thread and, when the server accepts it, sets
	 * status "1" and closes the activity.
	 */
	public void guardarLocalYEnLinea(){
	//Insertamos todos los valores del formulario
		try{
			//vectores a arrays
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_ind")] = func.getStringFromVector(Constants.vInd);
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lat")] = func.getStringFromVector(Constants.vLat);
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lon")] = func.getStringFromVector(Constants.vLon);
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_acc")] = func.getStringFromVector(Constants.vAcc);
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_dist")] = func.getStringFromVector(Constants.vDist);
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_fecha_hora")] = func.getStringFromVector(Constants.vFechaHora);
	    	
	    	vectorsToArray();

	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();

	    	// Status "2" is what the row keeps when the upload is skipped or fails; only a server
	    	// reply accepted below changes it to "1".
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")] = "2";

			List<NameValuePair> params = new ArrayList<NameValuePair>();
	    	// Starts at 1, so the field at index 0 is never sent to insertar or modificar.
	    	for(int i = 1; i<Constants.SYS_FIELDS.length;i++){
				params.add(new BasicNameValuePair(Constants.SYS_FIELDS[i],Constants.SYS_VALUES[i]));		    	
	    	}
	    	//si el id es negativo entonces es un registro nuevo
	    	long lastID;
	    	String msg;
	    	// A negative id means no row exists yet. After the insert the new id is written back,
	    	// so a later save updates that same row.
	    	if (Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]) < 0){
				lastID = dbH.insertar(params);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = String.valueOf(lastID);
				msg = getString(R.string.msg_insertado);
	    	}else{
				lastID = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
				dbH.modificar((int)lastID, params);
				msg = getString(R.string.msg_actualizado);
	    	}
	    	if (lastID > 0){
	    		func.alert(getString(R.string.msg_insertado_local));
	    		func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
	    		setLastValues();
	    		
		    	//codigo para subir al servidor el registro...
		    	
	    		//Si hay internet subimos el registro
	    		if (func.isOnline()){
	    			// The device-side row id goes only to the server request, after the local save
	    			// has produced it.
	    			params.add(new BasicNameValuePair("id_bd_cel",String.valueOf(lastID)));
	    			//el envio espera a la red: va en otro hilo y su respuesta vuelve al de la pantalla
	    			new Thread(new Runnable() { public void run() {
					// The connection is checked again inside the thread. A null reply falls into
					// the failure branch below.
					final JSONObject res = func.isOnline() ? func.getJSONFromUrl(Constants.SYS_URL,params) : null;
					runOnUiThread(new Runnable() { public void run() {
					try{
						// Success requires success==1 and msg exactly "Insertado". Any other
						// reply, including a missing key, keeps the row at status "2".
						if (res != null && res.has("success") && !res.isNull("success") && res.getInt("success") == 1
								&& res.has("msg") && !res.isNull("msg") && res.getString("msg").compareTo("Insertado")==0){
							//si se a insertado con exito en el servidor, entonces actualizamos el status
							dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
							List<NameValuePair> params2 = new ArrayList<NameValuePair>();
							params2.add(new BasicNameValuePair("status","1")); //ya esta en linea como registro hecho en linea
							if (dbH.modificar((int)lastID, params2)){
								func.alert(getString(R.string.msg_insertado_linea));
								func.setMsg(getString(R.string.msg_insertado_linea), lblInfoTop, lblInfoBottom);
								setDefaults();
								finish();//cerramos el activity por que el registro ha sido exitoso
							}else{
								func.alert(getString(R.string.msg_error_act_status));
								func.setMsg(getString(R.string.msg_error_act_status), lblInfoTop, lblInfoBottom);
								finish();
							}
						}else{
							func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
							func.alert(getString(R.string.msg_error_no_linea));
							setDefaults();
							// On a rejected upload the record is already saved locally, so the
							// form is reset and the activity closed all the same. Only a
							// JSONException leaves it open.
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						func.alert(getString(R.string.msg_error_no_linea));
					}
					}});
	    			}}).start();
		    	}else{
					// Offline: the row stays at status "2", the form is reset and the activity
					// closes.
					func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
					setDefaults();
					finish();
		    	}
	    	}
				
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
	
	
	/**
	 * Appends the current fix as a new point across all eight point vectors, recomputes the record
	 * and saves it with status "3". The vectors must stay the same length because getHTMLVal and
	 * andrDelete index them together.
	 */
	public void insertUpdateLocal(){
		try{
			Constants.vLat.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)]);
			Constants.vLon.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)]);
			Constants.vAcc.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)]);
			Constants.vDist.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomDistancia)]);
			// Each point's number comes from func.getMaxValueOfVector on the indices already
			// stored.
			Constants.vInd.add(String.valueOf(func.getMaxValueOfVector(Constants.vInd)));
			Constants.vFechaHora.add(DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString());
			//tomamos los frutos brocados capturados
			EditText txt = (EditText)findViewById(R.id.txtFrutosBroc);
			// Going through Integer.valueOf normalises the text, so "007" is stored as "7". Text
			// that is not an integer throws, and the catch shows the insert-error alert.
			Constants.vFrutosBroc.add(Integer.valueOf(txt.getText().toString()).toString());
			
			// 1 when the point's count is above zero, otherwise 0; vectorsToArray counts these
			// positives to get the infested total.
			String valPres = (Integer.valueOf(((EditText)findViewById(R.id.txtFrutosBroc)).getText().toString())>0)?"1":"0";
			Constants.vPlantasInf.add(valPres);
			//vectores a arrays
			vectorsToArray();
			
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();

	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")] = "3"; // en proceso
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();

	    	for(int i = 1; i<Constants.SYS_FIELDS.length;i++){
				params.add(new BasicNameValuePair(Constants.SYS_FIELDS[i],Constants.SYS_VALUES[i]));		    	
	    	}
	    	//si el id es negativo entonces es un registro nuevo
	    	long lastID;
	    	String msg;
	    	// Same insert-or-update choice as in guardarLocalYEnLinea, keyed on the id slot.
	    	if (Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]) < 0){
				lastID = dbH.insertar(params);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = String.valueOf(lastID);
				msg = getString(R.string.msg_insertado);
	    	}else{
				lastID = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
				dbH.modificar((int)lastID, params);
				msg = getString(R.string.msg_actualizado);
	    	}
	    	if (lastID > 0){
	    		// Remembering this fix means the next fnSavePoint is refused until the GPS reports
	    		// a different position or accuracy.
	    		setLastValues();
	    		func.alert(msg);
	    		func.setMsg(msg, lblInfoBottom, lblInfoTop);
	    	}
		}catch(Exception e){
			e.printStackTrace();
			func.alert(getString(R.string.msg_error_insertar));
		}
	}

	
	/**
	 * Re-saves the record as it stands, with status "3", without adding a point. andrDelete uses
	 * it after a point is removed.
	 */
	public void insertUpdateLocal(boolean form){
		try{
						
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();

	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")] = "3"; // en proceso
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();

	    	for(int i = 1; i<Constants.SYS_FIELDS.length;i++){
				params.add(new BasicNameValuePair(Constants.SYS_FIELDS[i],Constants.SYS_VALUES[i]));		    	
	    	}
	    	//si el id es negativo entonces es un registro nuevo
	    	long lastID;
	    	String msg;
	    	if (Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]) < 0){
				lastID = dbH.insertar(params);
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = String.valueOf(lastID);
				msg = getString(R.string.msg_insertado);
	    	}else{
				lastID = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
				dbH.modificar((int)lastID, params);
				msg = getString(R.string.msg_actualizado);
	    	}
	    	if (lastID > 0){
	    		setLastValues();
	    		func.alert(msg);
	    		func.setMsg(msg,lblInfoTop, lblInfoBottom);
	    	}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	public void insertaLocal(){
		try{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
	    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")] = "2";
			
	    	for(int i = 1; i<Constants.SYS_FIELDS.length;i++){
				params.add(new BasicNameValuePair(Constants.SYS_FIELDS[i],Constants.SYS_VALUES[i]));		    	
	    	}
			long lastID = dbH.insertar(params);
	    	if (lastID > 0){
	    		func.alert(getString(R.string.msg_insertado_local));
	    		func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop,  lblInfoBottom);
	    		setLastValues();
	    		
		    	//codigo para subir al servidor el registro...
	    		//Si hay internet subimos el registro
	    		if (func.isOnline()){
	    			params.add(new BasicNameValuePair("id_bd_cel",String.valueOf(lastID)));
					JSONObject res = null;
					try{
						if (func.isOnline())
							res = func.getJSONFromUrl(Constants.SYS_URL,params);
						if (res != null && res.has("success") && !res.isNull("success") && res.getInt("success") == 1
								&& res.has("msg") && !res.isNull("success") && res.getString("msg").compareTo("Insertado")==0){
							//si se a insertado con exito en el servidor, entonces actualizamos el status
							dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
							List<NameValuePair> params2 = new ArrayList<NameValuePair>();
							params2.add(new BasicNameValuePair("status","1")); //ya esta en linea como registro hecho en linea
							if (dbH.modificar((int)lastID, params2)){
								func.alert(getString(R.string.msg_insertado_linea));
								func.setMsg(getString(R.string.msg_insertado_linea), lblInfoTop, lblInfoBottom);
								setDefaults();
							}else{
								func.alert(getString(R.string.msg_error_act_status));
								func.setMsg(getString(R.string.msg_error_act_status), lblInfoTop, lblInfoBottom);
							}
						}else{
							func.setMsg(getString(R.string.msg_error_no_linea), lblInfoTop, lblInfoBottom);
							setDefaults();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    	}else{
					func.setMsg(getString(R.string.msg_insertado_local), lblInfoTop, lblInfoBottom);
					setDefaults();
		    	}
	    	}else{
	    		func.alert(getString(R.string.msg_error_insertar));
	    		func.setMsg(getString(R.string.msg_error_insertar), lblInfoTop, lblInfoBottom);
	    	}				
		}catch(Exception e){
			e.printStackTrace();
    		if (Constants.isDebuggable) func.alert(e.getMessage());
		}
	}
	
	/**
	 * Run when the last point is gone, so the totals and joined point fields do not keep values
	 * from points that no longer exist.
	 */
	private void cleanVector(){
		for(int i=0; i<Constants.SYS_FIELDS.length; i++){
			if (!Arrays.asList(noBorrar).contains(i)){
				Constants.SYS_VALUES[i] = "";
			}
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
    	lblInfoBottom = (TextView) findViewById(R.id.lblInfoBottom);
    	//atrapa el valor de regreso de un Activity
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for every returning activity, so a cancelled scan or a return from requests 2
        // and 3 leaves no site loaded.
        qrRead = false;
        switch (requestCode) {
	        case 1:
	        	if (resultCode == RESULT_OK) {
	        		// A successful scan starts a new session: setDefaults clears earlier points
	        		// and state before the new site is parsed.
	        		setDefaults();
	        		// Concatenating with "" turns a missing extra into the text "null", which then
	        		// fails the numeric check.
	        		String barCodeContent = ""+data.getStringExtra("SCAN_RESULT");
	        		qrRead = getQRParams(barCodeContent);	        
	        	}
	        	break;
        }
    }
	
    // QR: identificador & ? & latitud & longitud & nombre & superficie
    private boolean getQRParams(String barCodeContent){
    	// Example: "12&x&19.4&-99.1&Lote A&2.5" gives campo_id "12", QR_Lat 19.4, QR_Lon -99.1,
    	// name "Lote A" and area 2.5, which setLimits maps to 25 records; the second field is not
    	// read.
    	boolean result = true;
    	lblInfoTop = (TextView) findViewById(R.id.lblInfoTop);
    	lblInfoBottom = (TextView) findViewById(R.id.lblInfoBottom);
    	
		try{
	    	String[] Arr = barCodeContent.split("&");
	    	//validar que necesitos del QR conforme la creacion
	    	if (Arr.length > 0 && func.isNumeric(Arr[0]) && Arr[0].compareTo("") != 0){
	        	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)] = Arr[0];
	        	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
	        	
	        	// A new site starts as a new record; setTopInfo may replace this id with one it
	        	// resumes.
	        	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = "-1"; //solo para indicar que es nuevo

	        	Constants.QR_Lat = Float.valueOf(Arr[2]);
	        	Constants.QR_Lon = Float.valueOf(Arr[3]);
	        	Constants.QR_Name = Arr[4];
	        	Constants.QR_Superf = Float.valueOf(Arr[5]);
	        	//muestra los valores leidos
	        	if (setTopInfo()){
	        		qrRead = true;
		        }else{
		        	qrRead = false;
			    	result = false;
		        }
			}else{
				result = false;
			}
		}catch(Exception e){
			e.printStackTrace();
			result = false;
		}
		return result;
    }
    
    
    
    /**
     * Builds the record's summary fields from the point vectors. This must run after any change to
     * the vectors and before the record is saved, or the stored totals fall out of step with the
     * points.
     */
    private void vectorsToArray(){
    	try {
			if (Constants.vInd.size() > 0){
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_ind")] = func.getStringFromVector(Constants.vInd);
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lat")] = func.getStringFromVector(Constants.vLat);
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lon")] = func.getStringFromVector(Constants.vLon);
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_acc")] = func.getStringFromVector(Constants.vAcc);
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_dist")] = func.getStringFromVector(Constants.vDist);
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_fecha_hora")] = func.getStringFromVector(Constants.vFechaHora);
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_frutos_inf")] = func.getStringFromVector(Constants.vFrutosBroc);
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_plantas_inf")] = func.getStringFromVector(Constants.vPlantasInf);
		    	// One plant per saved point, so the plant total equals the number of points.
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas")] = String.valueOf(Constants.vLat.size());
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas_inf")] = String.valueOf(func.getPositivosFromVector(Constants.vPlantasInf));
		    	// Each point is counted as 40 possible items, the same upper bound
		    	// validateAndSetValues enforces on the count; 3 points give 120.
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_frutos")] = String.valueOf(Constants.vLat.size()*40);
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_frutos_inf")] = String.valueOf(func.getSumaFromVector(Constants.vFrutosBroc));
		    	
		    	String indx = "infestacion_frutos";
		    	// Written as "0" first, and the division runs only for a positive numerator. With
		    	// 3 points and an infested total of 6 the result is 6/120*100 = 5.0.
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = "0";
		    	if (Float.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_frutos_inf")]) > 0){
		    		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = String.valueOf(Float.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_frutos_inf")]) / 
		    			Float.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_frutos")] ) * 100); 
		    	}

		    	// Same pattern for plants: 2 infested of 8 points gives 2/8*100 = 25.0.
		    	indx = "infestacion_plantas";
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = "0";
		    	if (Float.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas_inf")]) > 0){
		    		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = String.valueOf(Float.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas_inf")]) / 
		    			Float.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("tot_plantas")] ) * 100); 
		    	}
			}else{ //si el vector viene vacio entonces se borra.
				// An empty point list blanks the record except the noBorrar slots.
				cleanVector();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

 // Función que valida todas las entradas de datos de la forma y establece
 	// los valores en el arreglo del sistema
 	private boolean validateAndSetValues(boolean registro){
 		// Checks run in a fixed order and stop at the first failure, each with its own alert: GPS
 		// enabled, lock, non-zero coordinates, site loaded, position changed since the last save,
 		// accuracy. Only then are the form fields checked.
 		boolean result = true;
 		try{
 			String msg;
 			EditText txtBox;
 			
 			//Validamos primero el acceso a GPS
 	    	if(!hasGPS){
 				func.alert(getString(R.string.msg_habilitar_GPS));
 				result=false;
 			}else if (!hasGPSLock){
 				func.alert(getString(R.string.msg_esperando_posicion));
 				result = false;
 			}else if (!hasAllGPSValues()){
 				func.alert(getString(R.string.msg_esperando_posicion));
 		    	result=false;
 			}else if (!qrRead){
 				func.alert(getString(R.string.msg_error_no_QR));
 		    	result=false;
 			}else if (!compareLastValues()){
 				func.alert(getString(R.string.msg_esperando_cambios));
 		    	result=false;
 			}else if (!hasAccuracy){
				func.alert(getString(R.string.msg_precision));
		    	result=false;
			}else{
				//DESDE AQUI empezamos a validar datos del formulario...
				
				String str;
				//fenologia
				msg = getString(R.string.msg_valida_1);
				String indx = "fenologia_id";
 				cbo = (Spinner)findViewById(R.id.cboFenologias);
 				// An empty spinner yields a null item, so this throws and the catch reports a
 				// validation error.
 				str = cbo.getSelectedItem().toString();
 				
 				result = func.isNotEmpty(str, msg);
 				if (!result){
 					cbo.requestFocus();
 				}else{
					// The spinner shows labels, but the record stores the catalogue id that
					// dbH.getIDPorValor looks up for the chosen label.
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(indx)] = dbH.getIDPorValor("catFenologias", cbo.getSelectedItem().toString());
					//al guardar un punto tambien validamos los frutos
 					if (!registro){
						//frutos
						msg = getString(R.string.msg_valida_2);
						// The count is validated only when saving a single point (registro=false).
						txtBox = (EditText)findViewById(R.id.txtFrutosBroc);
						str = txtBox.getText().toString();
						
						result = func.isNotEmpty(str, msg);
						if (!result){
							txtBox.requestFocus();
						}else{
							//validamos que sea un numero
							result = func.isNumeric(str);
							if (!result){
								func.alert(msg);
								txtBox.requestFocus();
							}else{
								// Passes 0 and 40 as the bounds, the same 40 used per point in
								// vectorsToArray.
								result = func.validaRango(Float.valueOf(str), msg, 0, 40);
								if (!result){
									txtBox.requestFocus();
								}
							}
						}
 					}
 				}
			}
 			
 			
 		}catch(Exception e){
 			func.alert("Hay un error en las validaciones");
 			e.printStackTrace();
 			result=false;
 		}
 		
 		return result;
 	}
    
    /**
     * Loads a saved row into SYS_VALUES, rebuilds the point vectors from its joined fields, then
     * restores the spinner and the table, so that a session can continue on an existing record.
     */
    public void fillFormFromDB(int id){
    	Cursor c = dbH.selectRecordFromID(String.valueOf(id));
    	try{
			if (c.moveToFirst()){
	    	 //si encontro al menos un registro ya podemos colocar estos datos en la forma
				for(int i=0; i<Constants.SYS_FIELDS.length; i++){
					Constants.SYS_VALUES[i] = "";
					// A column missing from the row gives index -1 and throws; the catch then
					// leaves the form only partly filled.
					Constants.SYS_VALUES[i] = c.getString(c.getColumnIndex(Constants.SYS_FIELDS[i]));
				}
				// The point vectors are filled through func.getVectorFromString from the stored
				// joined strings; the eight must come back the same length for the table and
				// deletion to line up.
				func.getVectorFromString(Constants.vLat, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lat")]);
				func.getVectorFromString(Constants.vLon, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_lon")]);
				func.getVectorFromString(Constants.vAcc, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_acc")]);
				func.getVectorFromString(Constants.vInd, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_ind")]);
				func.getVectorFromString(Constants.vDist, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_dist")]);
				func.getVectorFromString(Constants.vFechaHora, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_fecha_hora")]);
				func.getVectorFromString(Constants.vFrutosBroc, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_frutos_inf")]);
				func.getVectorFromString(Constants.vPlantasInf, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("pt_plantas_inf")]);
				
				//mostrmos los valores en los combos
				//fenologia
				cbo = (Spinner)findViewById(R.id.cboFenologias);
				ArrayAdapter<String> adapter = (ArrayAdapter<String>) cbo.getAdapter(); //cast to an ArrayAdapter 
				// The stored catalogue id is turned back into its label so it can be matched
				// against the adapter's entries.
				String fLabel = dbH.getValorPorID("catFenologias", Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fenologia_id")]);
				int val = adapter.getPosition(fLabel); //pass the fLabel here
				// getPosition returns -1 for an unknown label, and the current selection is then
				// kept.
				if (val >= 0) cbo.setSelection(val);
				
				wbv = (WebView) findViewById(R.id.wbv);
				_htmlval = getHTMLVal();   		
		    	setHTMLVal(wbv,_htmlval);
			}
			// The cursor is closed only on the normal path, after the form is filled.
			c.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    private void clearTextBox(){
		EditText txt = (EditText)findViewById(R.id.txtFrutosBroc);
		txt.setText("0");
    }
    
    /**
     * Configures the WebView, sizes it to the header plus visible rows, and loads the HTML. It
     * must run on the UI thread, which is why andrDelete posts its redraw.
     */
    public void setHTMLVal(WebView wb, String _htmlCode){
    	try{
		    int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Constants.valorReferencia, this.getResources().getDisplayMetrics());
	    	// Rows shown are the smaller of the point count and Constants.numeroDeLineas.
	    	int nrows = (Constants.vLat.size() > Constants.numeroDeLineas)?Constants.numeroDeLineas:Constants.vLat.size();

	    	wb.setWebViewClient(new WebViewClient());
		    wb.setWebChromeClient(new WebChromeClient());
		    // The name "Android" must match the object called in the page's jsDelete function.
		    wb.addJavascriptInterface(new WebAppInterface(), "Android");
		    wb.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		    wb.getSettings().setJavaScriptEnabled(true);
		    wb.getSettings().setLoadWithOverviewMode(true);
		    wb.getSettings().setUseWideViewPort(true);
		    wb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		    
		    wb.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		    wb.setVerticalScrollBarEnabled(true);
		    wb.getSettings().setSupportZoom(true); 
		    wb.getSettings().setBuiltInZoomControls(true);
		    
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(wb.getLayoutParams());
		    params.height = value * (filasHeaderFooter+nrows);
		    // While the table is taller than func.getHeight(), one row is dropped from
		    // Constants.numeroDeLineas. With 30 px rows, 10 points, 10 lines and a height of 250,
		    // it shrinks to 7 rows, because (1+7)*30 = 240 fits.
		    while (params.height > func.getHeight()){
		    	Constants.numeroDeLineas--;
			    value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Constants.valorReferencia, this.getResources().getDisplayMetrics());
		    	nrows = (Constants.vLat.size() > Constants.numeroDeLineas)?Constants.numeroDeLineas:Constants.vLat.size();
			    params.height = value * (filasHeaderFooter+nrows);
		    }
		    wb.setLayoutParams(params);
		    
		    // A short placeholder page is loaded first and then replaced by the real table.
		    wb.loadDataWithBaseURL(null, "<html><body>Cargando...<body></html>", "text/html",  "utf-8", null);
		    wb.loadDataWithBaseURL(null, _htmlCode, "text/html",  "utf-8", null);
	    	wb.refreshDrawableState();
    	}catch(Exception e){
    		e.printStackTrace();
    		func.alert("Hubo un error al mostrar los datos");
    	}
    }

    /**
     * Builds the table page as a string. Rows run from the newest point backwards, limited to
     * Constants.numeroDeLineas, and a totals footer appears only when there are points.
     */
    public String getHTMLVal(){
    	String _html = "";
    	try{
    		Object[] oLat = Constants.vLat.toArray();
    		Object[] oLon = Constants.vLon.toArray();
    		Object[] oInd = Constants.vInd.toArray();
    		Object[] oNumFrBr = Constants.vFrutosBroc.toArray();
 		
   	 		_html = "<!DOCTYPE HTML>";
   	 			_html += "<html>";
   	 				_html += "<head>";
   	 				_html += "<meta name=\"viewport\" content=\"initial-scale=1.0, width=device-width, user-scalable=no\" />";
   	 				_html += "<style type='text/css'>";
	 					// One font size from Constants.wbFontSize applies to every element.
	 					_html += "*{font-size:" + String.valueOf(Constants.wbFontSize) + "px;color:white;overflow:auto;text-align:center;}";
   	 					_html += "table{overflow: auto; border-spacing:0; border-collapse:collapse;}";
   	 					_html += "th{background-color:#eaeaea;color:#333333;border:1px solid gray;}";
   	 					_html += "td{border:1px solid gray;}";
   	 					_html += "tr:nth-child(even){background-color: #555555;}";
   	 					_html += "td.pos{background-color:red;color:red;}";
   	 					_html += "td.enf{background-color:yellow;color:yellow;}";
   	 					_html += "td.neg{background-color:green;color:green;}";
   	 				_html += "</style>";
   	 				_html += "<script type='text/javascript'>";
   	 					_html += "function jsDelete(id){";
   	 							_html += "Android.andrDelete(id);";
   	 					_html += "}";
   	 				_html += "</script>";
   	 				_html += "</head>";
   	 				_html += "<body>";
   	 				_html += "<div style=\"overflow: -moz-scrollbars-vertical;\">";
   	 				_html += "<table width='100%'>";
   	 					_html += "<thead>";
	    	 				_html += "<tr>";
	    	 					_html += "<th rowspan='1'>#</th>";
	    	 					_html += "<th rowspan='1'>Lon.</th>";
	    	 					_html += "<th rowspan='1'>Lat.</th>";
		    	 				_html += "<th rowspan='1'># Frutos Broc.</th>";
	    	 					_html += "<th rowspan='1'></th>";
	    	 				_html += "</tr>";
    	 				_html += "</thead>";
    	 				_html += "<tbody>";
		    	 		if (Constants.vLat.size() > 0){
		    	 			// Oldest row shown: with 12 points and 10 lines, ult is 2, so indices
		    	 			// 11 down to 2 are listed, ten rows.
		    	 			int ult = (Constants.vLat.size()-Constants.numeroDeLineas)>0?(Constants.vLat.size()-Constants.numeroDeLineas):0;
		    	 			for(int i=Constants.vLat.size()-1; i>=ult; i--){
		    	 				_html += "<tr>";
			    	 				_html += "<th>" + oInd[i].toString() + "</th>"; // Id
			    	 				_html += "<td>" + format.format(Double.valueOf(oLon[i].toString())) + "</td>"; // Lon
			    	 				_html += "<td>" + format.format(Double.valueOf(oLat[i].toString())) + "</td>"; // Lat
			    	 				// Count text that is not an integer throws here, and the catch
			    	 				// replaces the whole page with the error text.
			    	 				_html += "<td>" + format.format(Integer.valueOf(oNumFrBr[i].toString())) + "</td>"; // Num Frutos Broc
			    	 				// The button passes the vector index i, not the displayed
			    	 				// number, so andrDelete removes exactly the row shown.
			    	 				_html += "<th><input type=\"button\" value=\"x\" style=\"background-color:red;color:white;border:none;\" onclick=\"jsDelete("+i+")\" /></th>"; // eliminar
		    	 				_html += "</tr>";
		    	 			}
    	 				_html += "</tbody>";
    	 				_html += "<tfoot>";
    	 					_html += "<tr>";
	   	 						_html += "<th colspan='3'>Totales: " + String.valueOf(Constants.vLat.size()) + " Puntos </th>";
	   	 						// The footer total is func.getSumaFromVector over the counts,
	   	 						// formatted like the rows.
	   	 						_html += "<th>" + format.format(func.getSumaFromVector(Constants.vFrutosBroc)) + "</th>";
	   	 						_html += "<th></th>";
		    	 			_html += "</tr>";
    	 				_html += "</tfoot>";
		    	 		}else{
		    	 			_html += "</tbody>";
		    	 		}
    	 			_html += "</table>";
    	 			_html += "</div>";
   	 			_html += "</body>";
   	 		_html += "</html>";

   	 		}catch(Exception e){
   	 		e.printStackTrace();
   	 		// On any failure the page becomes a one-line error document, which is also shown as an
   	 		// alert.
   	 		_html = "<!DOCTYPE HTML>";
	   	 	_html += "<html><body>Hubo un error al tratar de mostrar los datos.</body></html>";
	   	 	func.alert(_html);
   	 	}
    	
    	 return _html;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		try{
			//captura seleccion del menu
			switch (item.getItemId()) {
			// Menu handling: each option returns true when handled here, and errors fall back to
			// the superclass result.
			case R.id.optSubir:
				subirDatos();
				result = true;
				break;
			case R.id.optRevisar:
				revision();
				result = true;
				break;
			// Refreshes the catalogue table through func.updateTable and reloads the spinner from
			// the local database.
			case R.id.optActualizar:
				try {
					String t = "catFenologias";
					Spinner cboAux = (Spinner) findViewById(R.id.cboFenologias);
					func.updateTable(t);
					func.fillComboFromTable(dbH,t,cboAux);					
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.optActualizarUbicaciones:
				try {
					String t = Constants.cat_ubicaciones_name;
					func.updateTable(t,true);
					TextView view = ((TextView)findViewById(R.id.lblUbicInfo));
					Cursor c = dbH.getCountFromTable(Constants.cat_ubicaciones_name,true);
					int all = 0;
					if (c.moveToFirst()) all = c.getInt(0);
					c.close();
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
					result = super.onOptionsItemSelected(item);
				}
				break;
			case R.id.optAbout:
				func.showAbout(cntxt);
				result = super.onOptionsItemSelected(item);
				break;
			// Closes the activity and then kills the whole process.
			case R.id.optSalir:
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				result=true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}
			
		}catch (Exception e) {
			e.printStackTrace();
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	//Administra la Localizacion del GPS
   	public class MyLocationListener implements LocationListener {
	    /**
	     * Every fix sets both GPS flags, shows the values and re-runs checkAccuracy, then stores
	     * the coordinates as text in SYS_VALUES for validation and saving.
	     */
	    @Override
	    public void onLocationChanged(Location loc) {
	    	try{
		    	hasGPS = true;
		    	hasGPSLock = true;
		    	TextView txtLat = (TextView)findViewById(R.id.txtLat);
		    	TextView txtLon = (TextView)findViewById(R.id.txtLon);
		    	TextView txtPrec = (TextView)findViewById(R.id.txtAcc);
		    	txtLat.setText(String.valueOf(format.format(loc.getLatitude())));
		    	txtLon.setText(String.valueOf(format.format(loc.getLongitude())));
		    	txtPrec.setText(String.valueOf(format.format(loc.getAccuracy())));
		    	// accuracy must be updated before checkAccuracy runs, which enables or disables
		    	// the form from it.
		    	accuracy = loc.getAccuracy();
	    		checkAccuracy();
		    	
		    	//Guardamos la posicion en el vector del formulario
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLatitud)] = String.valueOf(loc.getLatitude()).replace(",", ".");
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomLongitud)] = String.valueOf(loc.getLongitude()).replace(",", ".");
		    	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomAccuracy)] = String.valueOf(loc.getAccuracy()).replace(",", ".");
		    	// Distance to the site is refreshed on each fix once a site is loaded.
		    	if (qrRead)
		    		getDistance(txtVal4);
	    	}catch(Exception e){
	    		e.printStackTrace();
	    	}
	    }

	    @Override
	    public void onProviderDisabled(String provider) {
	    	// Puts every GPS-related flag back to its starting state and disables the form, so
	    	// saving stays blocked until the provider returns and a new accurate fix arrives.
	    	func.alert(getString(R.string.msg_habilitar_GPS));
	    	func.setMsg(getString(R.string.msg_habilitar_GPS), lblInfoTop, lblInfoBottom);
	    	hasGPS = false;
	    	hasGPSLock = false;
	    	accuracy = 10000;
	    	hasAccuracy = false;
			habilitar(false);
	    	//limpiamos el valor de los datos GPS en pantalla
	    	noGPS();
	    }

	    @Override
	    public void onProviderEnabled(String provider) {
	    	// hasAccuracy is cleared first, so with a site loaded the inner check always takes the
	    	// waiting-for-accuracy branch; the form reopens only through checkAccuracy on a later
	    	// fix.
	    	hasAccuracy = false;
	    	hasGPS = true;
	    	func.alert(getString(R.string.msg_GPS_activado));
	    	if (qrRead){
	    		if (hasAccuracy){
			    	func.setMsg("", lblInfoTop, lblInfoBottom);
					habilitar(true);
	    		}else{
					func.setMsg(getString(R.string.edo_esperando_precision), lblInfoTop, lblInfoBottom);
					habilitar(false);
	    		}
	    	}else{
				func.setMsg(getString(R.string.msg_esperando_lectura_QR), lblInfoTop, lblInfoBottom);
				habilitar(false);
	    	}
	    }

	    @Override
	    public void onStatusChanged(String provider, int status, Bundle extras) {
	    }
	}
			
	/**
	 * Enables or disables together the spinner, the count box, both save buttons and the table,
	 * whose delete buttons are the only other way to change points.
	 */
	public void habilitar(boolean ac){
		try{
			View v;
			v = findViewById(R.id.cboFenologias);
			v.setClickable(ac); v.setEnabled(ac);
			
			v = findViewById(R.id.txtFrutosBroc);
			v.setClickable(ac); v.setEnabled(ac);
			
			v = findViewById(R.id.btnSavePoint);
			v.setClickable(ac); v.setEnabled(ac);
			
			v = findViewById(R.id.btnGlobal);
			v.setClickable(ac); v.setEnabled(ac);
			
			v = findViewById(R.id.wbv);
			v.setClickable(ac); v.setEnabled(ac);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
		
	/**
	 * Resets the session: helpers, GPS registration, number formats, on-screen labels, the record
	 * id, the form fields, the point vectors and the table. Each save path and each new scan calls
	 * it, and any failure inside is only printed.
	 */
	private void setDefaults(){
		try{
			//declaramos nuestro objeto
			cntxt = this;
			func = new FuncionesGenerales(cntxt);
			dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
			mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			// Minimum time 0 and distance 0 request every update the provider produces.
			mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER,0, 0, mlocListener);
			
			//vemos el estado del GPS
			if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				hasGPS = true;
			}else{
				hasGPS = false;
			}
			
			//cambiamos los simbolos para usar el punto
	    	DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());    	
	    	otherSymbols.setDecimalSeparator('.');
	    	otherSymbols.setGroupingSeparator(',');
	    	format = new DecimalFormat("#.####",otherSymbols);
	    	format2 = new DecimalFormat("#.##",otherSymbols);

	    	func.setDefaults();
	    	
	    	lblInfoTop = (TextView)findViewById(R.id.lblInfoTop);
	    	lblInfoBottom = (TextView)findViewById(R.id.lblInfoBottom);
	    	hasAccuracy = false;
    		checkAccuracy();
	    	
	    	btnGlobal = (Button)findViewById(R.id.btnGlobal);
		    	
	    	((TextView)findViewById(R.id.txtVal1)).setText("---");
	    	((TextView)findViewById(R.id.txtVal2)).setText("---");
	    	((TextView)findViewById(R.id.txtVal3)).setText("---");
	    	((TextView)findViewById(R.id.txtVal4)).setText("---");
	    	
			//reseteamos datos de la forma
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("imei")] = func.getIMEI();
			// -1 marks the next save as an insert.
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = "-1";
			
			edit = (EditText)findViewById(R.id.txtFrutosBroc);
			edit.setText("0");

			cbo = (Spinner)findViewById(R.id.cboFenologias);
			func.fillComboFromTable(dbH,"catFenologias",cbo);
			
	    	// Cleared so a fresh fix is needed before distance and saving work again.
	    	hasGPSLock = false;
	    	
	    	clearTextBox();
	    	clearVectors();
	    	
	    	// func.setNumeroDeLineas resets the row limit that setHTMLVal may have lowered.
	    	func.setNumeroDeLineas();

			wbv = (WebView) findViewById(R.id.wbv);
	    	_htmlval = getHTMLVal();    		
	    	setHTMLVal(wbv,_htmlval);
	    	
			// A reset always needs a new site before the form can be used.
			qrRead = false;
			if (!qrRead) func.setMsg(getString(R.string.msg_esperando_lectura_QR),lblInfoTop,lblInfoBottom);
			// Keeps the on-screen keyboard hidden when the screen opens.
			getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}catch(Exception e){
			e.printStackTrace();
		}
    }
    
    /**
     * Parses a QR passed in by the starting intent and alerts if it is rejected.
     */
    private void setDefaultsQR(String qr){
    	if (!getQRParams(qr)) func.alert(getString(R.string.msg_error_QR));
    }
    
    /**
     * Loads a site from the local locations table by id: column y becomes QR_Lat and x becomes
     * QR_Lon. Any failure leaves qrRead false.
     */
    private boolean setDefaultsSel(int ubic_id){
    	boolean result = true;
    	Cursor c = dbH.selectRecordFromUbicaciones(String.valueOf(ubic_id));
    	try{
			if (c.moveToFirst()){
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)] = String.valueOf(ubic_id);
	        	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new java.util.Date()).toString();
	        	
	        	Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = "-1"; //solo para indicar que es nuevo

	        	Constants.QR_Lat = c.getFloat(c.getColumnIndex("y"));
	        	Constants.QR_Lon = c.getFloat(c.getColumnIndex("x"));
	        	Constants.QR_Name = c.getString(c.getColumnIndex("name"));
	        	Constants.QR_Superf = c.getFloat(c.getColumnIndex("superf"));
	        	if (setTopInfo()){
	        		qrRead = true;
		        }else{
		        	qrRead = false;
			    	result = false;
		        }
			}else{
				func.alert(getString(R.string.msg_error_ubicacion));
	        	qrRead = false;
		    	result = false;
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
        	qrRead = false;
	    	result = false;
		}

    	return result;
    }

    /**
     * Empties all eight point vectors together so their indices stay aligned.
     */
    public void clearVectors(){
    	Constants.vLat.clear();
    	Constants.vLon.clear();
    	Constants.vAcc.clear();
    	Constants.vInd.clear();
    	Constants.vDist.clear();
    	Constants.vFechaHora.clear();
    	
    	Constants.vFrutosBroc.clear();
    	Constants.vPlantasInf.clear();
    }
    
    public void clearVector(Vector v){
    	try{
		    for(int i = 0; i<v.size(); i++) {
		    	v.set(i, "0");
		    }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    
	/**
	 * Shows the loaded site, sets the record quota, enables or disables the form from GPS state,
	 * and resumes an unfinished record for the same site and date if one exists.
	 */
	private boolean setTopInfo(){
		try{
	    	// A zero coordinate only raises an alert; display and loading continue.
	    	if (Constants.QR_Lat == 0 || Constants.QR_Lon == 0){
	    		func.alert("Latitud y/o Longitud erronea en QR");
	    	}
	    	txtVal1 = (TextView)findViewById(R.id.txtVal1);
	    	txtVal2 = (TextView)findViewById(R.id.txtVal2);
	    	txtVal3 = (TextView)findViewById(R.id.txtVal3);
	    	txtVal4 = (TextView)findViewById(R.id.txtVal4);
	    	    	
			txtVal1.setText(Constants.QR_Name);
			txtVal2.setText(String.valueOf(Constants.QR_Superf) + " ha");
			txtVal3.setText("( " + format.format(Constants.QR_Lon) + ", " + format.format(Constants.QR_Lat) + " )");
	
			setLimits(Constants.QR_Superf);
	    	
	    	if (hasGPS && hasGPSLock){
				getDistance(txtVal4);
				if (!hasAccuracy){
					habilitar(false);
					func.setMsg(getString(R.string.msg_precision), lblInfoTop, lblInfoBottom);
				}else{
					habilitar(true);
					func.setMsg(getString(R.string.msg_listo), lblInfoTop, lblInfoBottom);
				}
			}else{
				habilitar(false);
				if ( !hasGPS ){
					func.setMsg(getString(R.string.msg_habilitar_GPS), lblInfoTop, lblInfoBottom);
				} else{
					func.setMsg(getString(R.string.msg_esperando_posicion), lblInfoTop, lblInfoBottom);
				}
			}
	    	
	    	//si encuentra ya un registro con ese id y fecha, llama ese registro para actualizarlo
			int main_id = func.checkIfExists(dbH, Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")], Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf(nomIdentif)], "3");
			// "3" is passed as the status to match, so only a record still in progress for this
			// site and date is resumed; a positive id replaces -1 and reloads its points.
			ID_REGISTRO = main_id;
			if (main_id>0){
				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = String.valueOf(main_id);
				fillFormFromDB(main_id);
			}
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	private void setVisible(View v, Boolean s){
		v.setEnabled(s);
		v.setClickable(s);
		if (s){
			v.setVisibility(View.VISIBLE);
		}else{
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the required record count from the area in ha, for example 0.5 gives 15, 3 gives 25,
	 * 3.01 gives 40 and 25 gives 150; a NaN area passes no comparison and keeps 15.
	 */
	private void setLimits(float superf){
		Constants.registrosObligados = true;
		Constants.numeroDeRegistros = 15;
		
		if (superf < 1.0f){
			Constants.numeroDeRegistros = 15;
		}else if (superf >= 1.0f && superf <= 3){
			Constants.numeroDeRegistros = 25;
		}else if (superf > 3 && superf <= 5){
			Constants.numeroDeRegistros = 40;
		}else if (superf > 5 && superf <= 10){
			Constants.numeroDeRegistros = 60;
		}else if (superf > 10 && superf <= 20){
			Constants.numeroDeRegistros = 100;
		}else if (superf > 20){
			Constants.numeroDeRegistros = 150;
		}
		
	}
	
	/**
	 * Object exposed to the table page as "Android"; its method runs when a row's x button is
	 * pressed.
	 */
	public class WebAppInterface {
	    WebAppInterface() {
	    }
	    /**
	     * Called from the WebView's JavaScript on a thread that is not the UI thread, so the
	     * vectors are changed here and all view work is posted to runOnUiThread.
	     */
	    @JavascriptInterface 
	    public void andrDelete(final int ind) {
	    	try{
	    		// Removes index ind from all eight vectors. When only one point remains,
	    		// clearVectors empties everything, so the next vectorsToArray blanks the totals.
	    		if (Constants.vLat.size() > 1){
		    			Constants.vLat.remove(ind);
		    			Constants.vLon.remove(ind);
		    			Constants.vAcc.remove(ind);
		    			Constants.vInd.remove(ind);
		    			Constants.vDist.remove(ind);
		    			Constants.vFechaHora.remove(ind);
		    			Constants.vFrutosBroc.remove(ind);		    			
		    			Constants.vPlantasInf.remove(ind);
	    		}else{ 
	    			clearVectors();
	    		}
	    		
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	//Haciendo los cambion en la interfaz de usuario
	    	runOnUiThread (new Runnable() {
		    	        // Recomputes the record from the shorter vectors and redraws before
		    	        // saving, so the stored totals match the remaining points.
		    	        public void run() {
					    	try{
					    		vectorsToArray();
								wbv = (WebView) findViewById(R.id.wbv);
						    	_htmlval = getHTMLVal();    		
						    	setHTMLVal(wbv,_htmlval);
						    	// Re-saves the existing record, or inserts one if the id is still
						    	// -1, with status "3" and without adding a point.
						    	insertUpdateLocal(true);
								clearTextBox();
								
								// Redrawn again after the save and after the count box is reset.
								wbv = (WebView) findViewById(R.id.wbv);
						    	_htmlval = getHTMLVal();    		
						    	setHTMLVal(wbv,_htmlval);
							} catch (Exception e) {
								e.printStackTrace();
							}
		    	        	
		    	        }
	    	    	});
	    }
	}
   
}
