/*
 * Shows the local SQLite data as HTML tables in a WebView, chosen from a spinner filled from the
 * mostrar_array resource. setDefaults wires the spinner, and each selection goes through
 * getTableInfo, which picks a query by the entry's position and converts the cursor to HTML with
 * the shared style. setHTMLVal then loads that HTML into the WebView. The first entry also shows a
 * date filter, whose handler fnGenerar re-runs the records query limited to the chosen range.
 */
package ixvilor.movil.simbrocam;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

public class mostrar extends Activity {
	Context cntxt;
	WebView wv;
	DBHelper dbH;
	FuncionesGenerales func;
	Spinner cbo;
	/**
	 * Inline CSS passed with every table; the td.c_ classes give one colour to each of the four
	 * Status labels that getRegistrosQuery can produce.
	 */
	String style = 
		""
		+ "<style type = 'text/css'>"
		+ "*{"
		    + "color:white;"
		    + "text-align:center;"
		+ "}"
		
		+ "table, th, td{"
		    + "border:1px solid white; "
		    + "border-collapse: collapse;"
		+ "}"
		
		+ "table th{"
		    + "font: bold 15px tahoma; "
		    + "background-color: #EAEAEA; "
		    + "color: black;"
		+ "}"

		+ "tr.par{"
		    + "background-color: #666666;"
		+ "}" 
		
		+ "tr.non{"
		    + "background-color: transparent;"
		+ "}"

		+ "td.c_Enviado{"
		    + "background-color:green;"
		    + "font-weight:bold;"
		+ "}"

		+ "td.c_Eliminado{"
		    + "background-color:red;"
		    + "font-weight:bold;"
		+ "}"

		+ "td.c_Pendiente{"
		    + "background-color:#14A9FF;"
		    + "font-weight:bold;"
		+ "}"
		
		+ "td.c_Por_enviar{"
		    + "background-color:#DAE444;" + "color:#E48144;"
		    + "font-weight:bold;"
		+ "}"
		
		+ "</style>"
		
		
		;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			// The thread policy is relaxed to permit everything before the rest of setup runs on
			// the main thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.mostrar);
			setDefaults();
			// finish only schedules the close, so onCreate still continues to the debug alert.
			if(func.getIMEI() == null) finish();
			if(Constants.isDebuggable) func.alert("Modo depuracion");
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu resource is inflated here, so the menu has no items.
		return true;
	}
	
	private void setDefaults(){
		cntxt = this;
		func = new FuncionesGenerales(cntxt);
		dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		cbo = (Spinner) findViewById(R.id.cboTablas);
		wv = (WebView) findViewById(R.id.wbv);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.mostrar_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cbo.setAdapter(adapter);
		
		// Each selection queries the database again, so the table shows the data as it is at that
		// moment.
		cbo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				setHTMLVal(wv, getTableInfo(cbo.getSelectedItem().toString()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// do nothing
				return;
			}
			
		});
		
		// Starts blank until the spinner delivers a selection.
		setHTMLVal(wv, "<html></html>");
	}
	
	public void setHTMLVal(WebView wv, String _html) {
		try {
			// Clients, the "Android" JavaScript bridge and the settings are applied again on every
			// call; the bridge lets page scripts call WebAppInterface methods.
			wv.setWebViewClient(new WebViewClient());
			wv.setWebChromeClient(new WebChromeClient());
			wv.addJavascriptInterface(new WebAppInterface(), "Android");
			wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.getSettings().setUseWideViewPort(true);
			wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			wv.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
			wv.setVerticalScrollBarEnabled(true);
			wv.getSettings().setSupportZoom(true);
			wv.getSettings().setBuiltInZoomControls(true);
			
			// The placeholder page is loaded first and then immediately replaced by _html.
			wv.loadDataWithBaseURL(null, "<html><body>Cargando...<body></html>",
					"text/html", "utf-8", null);
			wv.loadDataWithBaseURL(null, _html, "text/html", "utf-8", null);
			wv.refreshDrawableState();
			
		} catch (Exception e) {
			e.printStackTrace();
			func.alert("Hubo un error al mostrar los datos");
		}
	}
	
	private void mostrarFiltroFecha(boolean st){
		int i=View.VISIBLE; 
		// GONE also removes the date row from the layout, not just hides it.
		if (!st) i = View.GONE;
		
		View v = findViewById(R.id.divFechas);
		v.setVisibility(i);
		
		if (st){
			// Both pickers are preset to the limits the helper returns for "min" and "max", so the
			// first Generar covers the whole stored range.
			DateDisplayPicker dd = (DateDisplayPicker)findViewById(R.id.txtInicio);
			dd.setText(dbH.getDateLimit("min"));
			DateDisplayPicker dd1 = (DateDisplayPicker)findViewById(R.id.txtFin);
			dd1.setText(dbH.getDateLimit("max"));
		}
	}
	
	public void fnGenerar(View v){
		TextView tv = (TextView) findViewById(R.id.txtInicio);
		String ini = tv.getText().toString();
		TextView tv1 = (TextView) findViewById(R.id.txtFin);
		String fin = tv1.getText().toString();
		
		// The query runs only when validaFecha accepts both dates; otherwise the shown table stays
		// as it is.
		if(func.validaFecha(ini, fin)){
			// Escape single quotes so the dates can't break out of the SQL literals
			String qry = getRegistrosQuery(" AND fecha BETWEEN '" + ini.replace("'", "''") + "' AND '" + fin.replace("'", "''") + "'");
			Cursor c1 = dbH.getCursorFromQuery(qry);
			String _html = func.getHTMLTableFromCursor(c1, style, "Status");
			setHTMLVal(wv, _html);
		}
	}
	
	private String getRegistrosQuery(String filter){
		String tbl = Constants.tableRegistros;
		String ubic = Constants.cat_ubicaciones_name;
		
		// Status codes 0 to 3 become Eliminado, Enviado, Por enviar and Pendiente, and other
		// values pass through. WHERE 1 = 1 lets callers append a filter starting with AND, or pass
		// "" for all rows. The LEFT JOIN keeps records with no matching location and shows '(id) '
		// plus campo_id instead, e.g. '(id) 7'.
		return "SELECT t.id, t.longitud as Lon, t.latitud as Lat, CASE"
				+ "    WHEN u.name IS NOT NULL THEN u.name"
				+ "    ELSE '(id) ' || t.campo_id END as Ubic, t.fechaHora as Fecha,"
				+ " t.tot_frutos_inf 'Total Brocados', t.infestacion_frutos '% Inf. Frutos',"
				+ " t.infestacion_plantas '% Inf. Plantas', CASE "
				+ "   WHEN t.status = 0 THEN 'Eliminado'"
				+ "   WHEN t.status = 1 THEN 'Enviado'"
				+ "   WHEN t.status = 2 THEN 'Por enviar'"
				+ "   WHEN t.status = 3 THEN 'Pendiente'"
				+ "   ELSE t.status END as Status "
				+ " FROM  " + tbl + " t "
				+ "LEFT JOIN " + ubic + " u ON t.campo_id = u.id "
				+ "WHERE 1 = 1 " + filter;
	}
	
	private String getTableInfo(String val){
		String ret = "";
		try{
			String[] opt = getResources().getStringArray(R.array.mostrar_array);
			dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
			String qry = "", ubic = Constants.cat_ubicaciones_name;
			Cursor c;
			// The selected text is mapped back to its index in mostrar_array, so cases 0 and 1
			// depend on that order; any other index reads a catalogue named "cat" plus the entry
			// text.
			switch (Arrays.asList(opt).indexOf(val)){
				case 0:
					qry = getRegistrosQuery("");
					c = dbH.getCursorFromQuery(qry);
					ret = func.getHTMLTableFromCursor(c, style, "Status");
					mostrarFiltroFecha(true);
					break;
				case 1:
					qry = "SELECT t.id, t.name as Nombre, t.x as 'Lon', t.y as 'Lat.',  t.superf as Superf"
							+ " FROM " + ubic + " t ";
					c = dbH.getCursorFromQuery(qry);
					ret = func.getHTMLTableFromCursor(c, style);
					mostrarFiltroFecha(false);
					break;
				default:
					mostrarFiltroFecha(false);
					c = dbH.getCursorCatalogo("cat" + val);
					ret = func.getHTMLTableFromCursor(c, style);
					break;
			}
		} catch (Exception e){
			e.printStackTrace();
			func.alert("Hubo un error al mostrar los datos");
		}
		
		return ret;
	}
	
	public class WebAppInterface {
		WebAppInterface() {}
		@JavascriptInterface
		public void andrDelete(int rec_id) {
			// Bridge calls from JavaScript arrive off the UI thread, so work is posted back to it
			// with runOnUiThread.
			mostrar.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
				}
			});
		}
	}

}
