/*
 * Uploads local records whose status is 2 to a remote endpoint one row at a time and shows how
 * many remain. onCreate counts the pending rows and shows the total in the legend. The button
 * handler fnCargarDatos opens a cursor over those rows and hands it to the CargarDatos task. The
 * task posts each row's fields as name/value pairs, marks rows the server accepts with status 1
 * and advances a progress dialog, then the count is taken again and the legend refreshed.
 * SYS_FIELDS and SYS_VALUES are shared scratch arrays that setDefaults must prepare before any row
 * is read.
 */
package ixvilor.movil.simbrocam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubirDatos extends Activity {
	enum types {_integer, _int, _text, _real}
	private DBHelper dbH;
	private JSONObject res;
	private FuncionesGenerales func;
	private String[] SYS_FIELDS, SYS_VALUES, SYS_TYPES;
	/**
	 * Count of status-2 rows, taken in onCreate and again after each upload run, and shown by
	 * updateLegend.
	 */
	private int NUM_REG;
	/**
	 * Rows accepted by the server in the current run; reset in onPreExecute and reported in
	 * onPostExecute.
	 */
	private int RegInsertados = 0;
	TextView lblConteo;
	int delay = 40;
	int maxBarValue = 200;
	int typeBar = 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	try{
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.main_sd);
	        // Must run before any upload, because the task writes into SYS_VALUES by index.
	        setDefaults();
			func = new FuncionesGenerales(getApplicationContext());
			dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
			// Status 2 marks rows not yet uploaded; the records query in mostrar labels that value
			// 'Por enviar'.
			NUM_REG = getNumRegistrosPorStatus(2);
			updateLegend();
    	} catch (Exception e) {
			e.printStackTrace();
			if(Constants.isDebuggable)
				func.alert(e.getMessage());
    	}
    }
    
    public void fnCargarDatos(View v){
		// Connectivity is checked here and again before each row is posted, so a run can start
		// online and skip rows after the connection drops.
		if(func.isOnline()){
			try{
				dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
				dbH.getReadableDatabase();
				// The task pairs cursor column i with SYS_FIELDS[i], so the column order must
				// match that array; the open cursor is handed to the task, which closes it after
				// the last row.
				Cursor c = dbH.selectClavesPorStatus(2);
				maxBarValue = NUM_REG;
				// Both empty branches close the cursor themselves because no task takes it.
				if (c.getCount()>0){
					if (c.moveToFirst()){
						CargarDatos cd = new CargarDatos();
						cd.execute(c);
					} else {
						c.close();
						func.alert(getString(R.string.msg_error_cero_registros));
					}
				} else {
					c.close();
					func.alert(getString(R.string.msg_error_cero_registros));
				}
			} catch (Exception e){
				e.printStackTrace();
				func.alert(getString(R.string.msg_error_insertar));
			}
		} else {
			func.alert(getString(R.string.msg_error_no_connection));
		}
	}
	
	private class CargarDatos extends AsyncTask<Cursor, Integer, String>{
		Cursor c;
		ProgressDialog dialog;
		/**
		 * Evaluated when the task object is built, so the dialog's maximum is the pending count at
		 * click time; with 5 pending rows and all accepted, the bar ends at 5 of 5.
		 */
		int MAX_VAL = getNumRegistrosPorStatus(2);
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(SubirDatos.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(MAX_VAL);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			RegInsertados = 0;
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			dialog.incrementProgressBy(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			func.alert(RegInsertados + " Registros insertados correctamente");
			NUM_REG = getNumRegistrosPorStatus(2);
			updateLegend();
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Cursor... arg0) {
			c = arg0[0];
			
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			// A do-while is needed because the caller already moved to the first row; that row is
			// processed before moveToNext is first called.
			do
			{
				params.clear();
				for (int i=0; i<SYS_FIELDS.length; i++){
					// Each column becomes text by its SQLite storage type: an INTEGER 42 becomes
					// "42", a REAL goes through getFloat, and BLOB bytes are decoded with the
					// platform default charset.
					switch(c.getType(i)){
					case Cursor.FIELD_TYPE_INTEGER:
						SYS_VALUES[i] = "" + c.getLong(i);
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						SYS_VALUES[i] = "" + c.getFloat(i);
						break;
					case Cursor.FIELD_TYPE_STRING:
						SYS_VALUES[i] = "" + c.getString(i);
						break;
					case Cursor.FIELD_TYPE_BLOB:
						SYS_VALUES[i] = new String(c.getBlob(i));
						break;
					default:
						SYS_VALUES[i] = "" + c.getString(i);
						break;
					}
				}
				
				// Only the first SYS_PARAM_NUMBER fields are sent.
				for(int i=0; i<Constants.SYS_PARAM_NUMBER; i++)
					params.add(new BasicNameValuePair(SYS_FIELDS[i], SYS_VALUES[i]));
				
				try{
					// The row's id is sent again as id_bd_cel, found by the position of "id" in
					// SYS_FIELDS; if no field has that name, indexOf gives -1, the access throws
					// and the outer catch sets status 2.
					params.add(new BasicNameValuePair("id_bd_cel", "" + SYS_VALUES[	Arrays.asList(SYS_FIELDS).indexOf("id")	]));
					
					// Reset per row, so when the device is offline res stays null instead of
					// holding the previous row's reply.
					res = null;
					
					
					if(func.isOnline()){
						try{
							res = func.getJSONFromUrl(Constants.SYS_URL, params);
							
							// A row counts as uploaded only when success is 1 and msg is exactly
							// "Insertado"; any other reply leaves it at status 2 for the next run.
							if(res != null && res.has("success") && !res.isNull("success") && res.getInt("success") == 1){
								if(res.has("msg") && !res.isNull("msg") && res.getString("msg").compareTo("Insertado") == 0){
									List<NameValuePair> kVal = new ArrayList<NameValuePair>();
									kVal.add(new BasicNameValuePair("status", "1"));
									// Column 0 is taken as the row id, narrowed to int; progress
									// and the counter advance only when the local update returns
									// true.
									if(dbH.modificar((int)c.getLong(0), kVal)){
										publishProgress(1);
										RegInsertados++;
										kVal.clear();
									}
								}
							}
						} catch (JSONException e){
							// A malformed reply writes status 2 back, keeping the row pending, and
							// the loop goes on with the next row.
							e.printStackTrace();
							List<NameValuePair> kVal = new ArrayList<NameValuePair>();
							kVal.add(new BasicNameValuePair("status", "2"));
							if(dbH.modificar((int)c.getLong(0), kVal)){
								func.alert(getString(R.string.msg_error_insertar));
								kVal.clear();
								dialog.dismiss();
							}
						}
					}
				} catch (Exception ex){
					ex.printStackTrace();
					List<NameValuePair> kVal = new ArrayList<NameValuePair>();
					kVal.add(new BasicNameValuePair("status", "2"));
					if(dbH.modificar((int)c.getLong(0), kVal)){
						func.alert(getString(R.string.msg_error_insertar));
						dialog.dismiss();
					}
				}
			} while(c.moveToNext());
			dialog.dismiss();
			// The task owns the cursor and closes it here once every row is processed.
			if (!c.isClosed()) c.close();
			return null;
		}
		
	}
    
    public int getNumRegistrosPorStatus(int status) {
		// Counts rows with the given status through raw SQL on a fresh helper; when no row comes
		// back, 0 is returned.
		String qry = "SELECT COUNT(id) from " + Constants.tableRegistros + " Where Status = " + status;
		dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
		SQLiteDatabase bd = dbH.getReadableDatabase();
		Cursor c = bd.rawQuery(qry, null);
		int num;
		
		if (c.moveToFirst()) {
			num = c.getInt(0);
		} else {
			num = 0;
		}
		c.close();
		return num;
	}

    // Inicialización de variables
    public void setDefaults() {
		try {
			SYS_VALUES = new String[Constants.SYS_PARAM_NUMBER];

			SYS_FIELDS = Constants.SYS_FIELDS;
			for (int i = 0; i < Constants.SYS_FIELDS.length; i++) {
				// Blank strings keep every slot non-null before the first row is read.
				SYS_VALUES[i] = "";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void updateLegend(){
    	lblConteo = (TextView) findViewById(R.id.lblConteo);
    	lblConteo.setText("Hay un total de " + NUM_REG + " registros sin subir");
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sd_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	Intent viewIntent;
        switch(item.getItemId()) {
            case R.id.optRevisar:
            	   // Opens the record viewer activity.
            	   viewIntent =  new Intent(getApplicationContext(), mostrar.class);
                   startActivityForResult(viewIntent, 3);
                return true;
            case R.id.optSubirArchivo:
            	try{
            		dbH = new DBHelper(getApplicationContext(), Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VERSION);
        		    SQLiteDatabase bd = dbH.getReadableDatabase();
        		    // The database file path and the device id are passed to subirArchivo, and the
        		    // alert reflects its boolean result.
        		    String dbPath = bd.getPath();
            		if(func.subirArchivo(dbPath, telephonyManager.getDeviceId().toString())){
            			func.alert(getString(R.string.msg_ok_file_upload));
            		} else {
            			func.alert(getString(R.string.msg_error_file_upload));
            		}
            	} catch (Exception e){
            		e.printStackTrace();
            		if(Constants.isDebuggable)
            			func.alert(e.getMessage());
            		else
            			func.alert(getString(R.string.msg_error_file_upload));
            		// After any failure the viewer activity is opened once the alert is shown.
            		viewIntent =  new Intent(getApplicationContext(), mostrar.class);
            		startActivityForResult(viewIntent, 3);
            	}
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
}
