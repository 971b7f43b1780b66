package ixvilor.movil.simbrocam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Class for database management.
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Helper over the app's SQLite database. Methods log errors and return null, false, -1 or "-1"
	 * instead of throwing.
	 */
	Context context;
	/**
	 * Static and refilled by each constructor. Its length must match the catalogs created, dropped
	 * and filled below.
	 */
	static String[] DB_CATALOGOS = new String[1];
	int i = 0;
	String qry = "";
	String fldId = "campo_id"; 
	/**
	 * Instantiates a new db helper.
	 *
	 * @param context the context
	 * @param nombre the nombre
	 * @param factory the factory
	 * @param version the version
	 */
	public DBHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, nombre, factory, version);
		this.context = context;
		i = 0;
		// Add catalog names here only after growing the array; a second entry would throw
		// ArrayIndexOutOfBoundsException.
		DB_CATALOGOS[i++] = "catFenologias";
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		qry = Constants.CreateQry;
		db.execSQL(qry);

		i = 0;
		while(i < DB_CATALOGOS.length)
		{
			qry = "CREATE TABLE IF NOT EXISTS "+DB_CATALOGOS[i]+"  (";
			qry += "id integer primary key,";
			qry += "name text)";
			db.execSQL(qry);	
			i++;
		}
		// The locations table has extra columns (status, coordinates, area), so it is created
		// apart from the generic id/name catalogs.
		if(Constants.cat_ubicaciones) // Predios
		{
			qry = "CREATE TABLE IF NOT EXISTS "+Constants.cat_ubicaciones_name+" (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, superf REAL);";
			db.execSQL(qry);	
		}
		// Seeds only this catalog. The locations table is left empty.
		fillTable(db, "catFenologias");
	}
	
	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase dbFrom, int versionAnte,
			int versionNue) {

		// Upgrade throws away all local data regardless of the from or to version.
		dbFrom.execSQL("drop table if exists registros;");

		i = 0;
		while(i < DB_CATALOGOS.length)
		{
			qry = "DROP TABLE IF EXISTS "+DB_CATALOGOS[i]+";";
			dbFrom.execSQL(qry);	
			i++;
		}

		qry = Constants.CreateQry;
		dbFrom.execSQL(qry);	
		i = 0;
		while(i < DB_CATALOGOS.length)
		{
			qry = "CREATE TABLE IF NOT EXISTS "+DB_CATALOGOS[i]+"  (";
			qry += "id integer primary key,";
			qry += "name text)";
			dbFrom.execSQL(qry);	
			i++;
		}
		if(Constants.cat_ubicaciones)
		{
			qry = "DROP TABLE IF EXISTS "+Constants.cat_ubicaciones_name+";";
			dbFrom.execSQL(qry);	

			qry = "CREATE TABLE IF NOT EXISTS "+Constants.cat_ubicaciones_name+" (id INTEGER PRIMARY KEY, name TEXT, status INT, y REAL, x REAL, superf REAL);";
			dbFrom.execSQL(qry);	
		}
		// Runs after the catalog was dropped and recreated, so the fixed ids do not collide with
		// old rows.
		fillTable(dbFrom, "catFenologias");
	}

	/**
	 * Method that inserts a new item in the main table.
	 *
	 * @param campos List of key-value pairs to store in the record
	 * @return the ID of the new record, -1 on error
	 */
	public long insertar(List<NameValuePair> campos) {
		long nuevoID = -1;

		try {
			SQLiteDatabase bd = this.getWritableDatabase();
			ContentValues rec = new ContentValues();
			for (int i = 0; i < campos.size(); i++) {
				// Every value is stored as text, and each name must match a column of registros or
				// the insert fails and -1 is returned.
				rec.put(campos.get(i).getName().toString(),
						campos.get(i).getValue().toString());
			}

			/* Inserta el registro que está en "rec" a la tabla "registros" */
			nuevoID = bd.insert(Constants.tableRegistros, null, rec);

			bd.close();

		} catch (Exception e) {
			e.printStackTrace();
			nuevoID = -1;
		}

		return nuevoID;
	}

	/**
	 * Modifies the record of the main table
	 *
	 * @param ID ID of the record to modify
	 * @param campos List of key-value pairs to store in the record
	 * @return true if modified successfully, false if otherwise
	 */
	public boolean modificar(int ID, List<NameValuePair> campos) {
		boolean editado = false;

		try {

			SQLiteDatabase bd = this.getWritableDatabase();

			ContentValues rec = new ContentValues();

			/* Rellena el registro con los campos recibidos */

			for (int i = 0; i < campos.size(); i++) {
				rec.put(campos.get(i).getName().toString(),
						campos.get(i).getValue().toString());
			}

			int resultado;

			/*
			 * Actualiza el registro "rec" a la tabla
			 * "registros" en donde el "id" es igual al seleccionado
			 */
			resultado = bd.update(Constants.tableRegistros, rec, " id=" + ID,
					null);
			// Success means exactly one row changed; an id with no row gives false.
			if (resultado == 1) {
				editado = true;
			}

			/* Cierra la base de datos */
			bd.close();

		} catch (Exception e) {
			e.printStackTrace();
			editado = false;
		}

		return editado;

	}

    /**
     * Pone el status de todos los registros en 2.
     *
     * @return true, if successful
     */
    public boolean regresarTodos() {
        boolean eliminado = false;

        try {
        	SQLiteDatabase bd = this.getWritableDatabase();
        	// Affects every row with no WHERE clause, and does not close the database as the other
        	// writers do.
        	bd.execSQL("UPDATE registros SET status = 2 ");
        	eliminado = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return eliminado;
    }

	/**
	 * Fills a catalog table with its default rows.
	 *
	 * @param db the database
	 * @param t the catalog table name
	 * @return true if the insert succeeded
	 */
	public boolean fillTable(SQLiteDatabase db, String t) {
		boolean ret = false;
		try {
			// For a table name it does not recognize, this bare statement is not valid SQL; the
			// SQLiteException is caught and false is returned.
			String insQry = "INSERT INTO "+t+" (id, name) VALUES ";
			// Compared case-insensitively, so "catfenologias" also matches.
			if(t.toUpperCase().compareTo("CATFENOLOGIAS") == 0)
			{ 
				insQry = "INSERT INTO "+t+" (id, name) VALUES ";
				// Calling this twice on the same table violates the primary key, and false is
				// returned.
				insQry += "(1, 'Desarrollo'),(2, 'Floracion'),(3, 'Formacion de Fruto'),(4, 'Madurez Fisiologica'),(5, 'Inicio de Cosecha'),(6, 'Floracion Principal'),(7, 'Fruto Acuoso'),(8, 'Hojas Nuevas de 15.1% A 30%'),(9, 'Hojas Nuevas Mayor al 30%'),(10, 'Fruto Consistente'),(11, 'Fin de Cosecha'),(12, 'Floracion Loca'),(13, 'Hojas Nuevas 0%'),(14, 'Hojas Nuevas de 0.1% A 15%');";
			}
			db.execSQL(insQry);
			ret = true;
		} catch (SQLiteException e) {
			e.printStackTrace();
			ret = false;
		}
		return ret ;
	}

	/**
	 * Removes the item from the main table
	 *
	 * @param id ID of the record to remove from the table
	 * @return true if removed successfully, false if otherwise
	 */
	public boolean eliminar(int id)
	{
		boolean eliminado = false;

		try {
			
			SQLiteDatabase bd = this.getWritableDatabase();

			int resultado;

			resultado = bd.delete(Constants.tableRegistros, " id=" + id,
					null);

			if (resultado == 1) {
				eliminado = true;
			}

			/* Cierra la base de datos */
			bd.close();

		} catch (Exception e) {
			e.printStackTrace();
			eliminado = false;
		}

		return eliminado;
	}

	/**
	 * Returns cursors from selected table
	 *
	 * @param t Table to query
	 * @return Cursor with the selected table records
	 */
	public Cursor selectFromTabla(String t)
	{
		Cursor crs = null;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();

			/* Query que se va ejecutar a la base de datos */
			String qry = "SELECT id, name from "+t+" order by 2";
			// Both overloads share the same query; the caller must close the returned cursor.
			crs = bd.rawQuery(qry, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return crs;

	}
	
	/**
	 * Select record from ubicaciones catalog
	 *
	 * @param id the ID
	 * @return the cursor
	 */
	@SuppressWarnings("unused")
	public Cursor selectRecordFromUbicaciones(String id)
	{
		String t = Constants.cat_ubicaciones_name;
		Cursor crs = null;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();

			/* Query que se va ejecutar a la base de datos */
			String qry = "SELECT * FROM "+t+" WHERE id = ?";
			crs = bd.rawQuery(qry, new String[] { String.valueOf(id) });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return crs;

	}
	

	/**
	 * Select record from char key field
	 *
	 * @param key the key
	 * @return the cursor
	 */
	@SuppressWarnings("unused")
	public Cursor selectRecordFromClave(String key)
	{
		String t = Constants.tableRegistros;
		Cursor crs = null;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();

			/* Query que se va ejecutar a la base de datos */
			String qry = "SELECT * FROM "+t+" WHERE clave = ?";
			// registros has no clave column, so this query raises an error, which is caught, and
			// null is returned.
			crs = bd.rawQuery(qry, new String[] { String.valueOf(key) });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return crs;

	}

	/**
	 * Select record from integer key field
	 *
	 * @param key the key
	 * @return the cursor
	 */
	public Cursor selectRecordFromID(String key)
	{
		String t = Constants.tableRegistros;
		Cursor crs = null;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();

			/* Query que se va ejecutar a la base de datos */
			String qry = "SELECT * FROM "+t+" WHERE id = ?";
			crs = bd.rawQuery(qry, new String[] { String.valueOf(key) });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return crs;

	}

	/**
	 * Select record from integer ID field, from a specific table
	 *
	 * @param table the table
	 * @param key the key
	 * @return the cursor
	 */
	public Cursor selectRecordFromID(String table, String key)
	{
		Cursor crs = null;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();

			/* Query que se va ejecutar a la base de datos */
			String qry = "SELECT * FROM "+table+" WHERE id = ?";
			crs = bd.rawQuery(qry, new String[] { String.valueOf(key) });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return crs;

	}

	/**
	 * The status is an int concatenated straight into the SQL.
	 */
	public Cursor selectClavesPorStatus(int status)
	{
		String t = Constants.tableRegistros;
		Cursor crs = null;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();

			/* Query que se va ejecutar a la base de datos */
			String qry = "SELECT * FROM "+t+" WHERE status = "+status;
			crs = bd.rawQuery(qry, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return crs;

	}    
	public Cursor getIDFechaCampo(String Fecha, String IDCampo)
	{
		String t = Constants.tableRegistros;
		Cursor crs = null;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();

			/* Query que se va ejecutar a la base de datos */
			String qry = "SELECT id from "+t+" WHERE fecha = ? AND "+fldId+" = ?";
			crs = bd.rawQuery(qry, new String[] { String.valueOf(Fecha), String.valueOf(IDCampo) });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return crs;

	}


	public Cursor getIDFechaCampo(String Fecha, String IDCampo, String Status)
	{
		String t = Constants.tableRegistros;
		Cursor crs = null;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();

			/* Query que se va ejecutar a la base de datos */
			String qry = "SELECT id from "+t+" WHERE fecha = ? AND "+fldId+" = ? AND status = ? ORDER BY 1 DESC LIMIT 1 " ;
			crs = bd.rawQuery(qry, new String[] { String.valueOf(Fecha), String.valueOf(IDCampo), String.valueOf(Status) });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return crs;

	}

	public String getIDPorValor(String Tabla, String Valor)
	{
		// "" means no match and "-1" means a query error.
		String ret = "";
		Cursor crs = null;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();

			/* Query que se va ejecutar a la base de datos */
			String qry = "SELECT id from "+Tabla+" WHERE name = ? LIMIT 1 " ;
			crs = bd.rawQuery(qry, new String[] { String.valueOf(Valor) });
			if(crs.moveToFirst()) {
				do {
					ret = crs.getString(0);
				} while (crs.moveToNext());
			}			
			crs.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			ret = "-1";
		}

		return ret;

	}

	public String getValorPorID(String Tabla, String Valor)
	{
		String ret = "";
		Cursor crs = null;
		try {
			SQLiteDatabase bd = this.getWritableDatabase();

			/* Query que se va ejecutar a la base de datos */
			String qry = "SELECT name from "+Tabla+" WHERE id = ? LIMIT 1 " ;
			crs = bd.rawQuery(qry, new String[] { String.valueOf(Valor) });
			if(crs.moveToFirst()) {
				do {
					ret = crs.getString(0);
				} while (crs.moveToNext());
			}			
			crs.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			ret = "-1";
		}

		return ret;

	}
	
    /**
     * Execute query.
     *
     * @param t Query to execute
     * @return true, if successful
     */
    public boolean execute(String t)  {
		boolean res = false;
    	try {
            SQLiteDatabase bd = this.getWritableDatabase();
            bd.execSQL(t);
            res = true;
        } catch (SQLiteException e) {
			e.printStackTrace();
    	}
        return res;
    }

    /**
     * Select from table.
     *
     * @param t Table to query
     * @return the cursor
     */
    public Cursor selectFromTable(String t) {
        Cursor crs = null;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();

            /* Query que se va ejecutar a la base de datos */
            String qry = "SELECT id, name from "+t+" order by 2";
            crs = bd.rawQuery(qry, null);
        } catch (SQLiteException e) {
			e.printStackTrace();
		}

        return crs;
    }

	/**
	 * Select from table.
	 *
	 * @param tabla Table to query
	 * @param campos the fields to return in the cursor
	 * @param filtro cadena conteniendo el rango a filtrar
	 * @return the cursor
	 */
	public Cursor SelectFromTabla(String tabla, String campos, String filtro) {
    	Cursor c = null;
    	// filtro must begin with an operator such as " AND ...", since it is appended after "WHERE
    	// 1 = 1". An empty or null campos selects *.
    	String qry = "SELECT "+((campos == null || campos.compareTo("") == 0 ? "*" : campos) )+" FROM "+tabla+" WHERE 1 = 1 "+filtro;
    	try
    	{
    		c =  this.getWritableDatabase().rawQuery(qry, null);
    	} catch (SQLiteException e) {
			e.printStackTrace();
		}
    	
    	return c;
    }
	
	/**
	 * Gets the column info of the main table.
	 *
	 * @return the cursor
	 */
	public Cursor getColumns() {
    	Cursor c = null;
    	String qry = " PRAGMA table_info('registros')";
    	try
    	{
    		c =  this.getWritableDatabase().rawQuery(qry, null);
    	} catch (SQLiteException e) {
			e.printStackTrace();
		}
    	return c;
    }

	/**
	 * Runs a query.
	 *
	 * @param qry Query string
	 * @return the cursor
	 */
	public Cursor getCursorFromQuery(String qry) {
		Cursor c = null;
		try
		{
			c =  this.getWritableDatabase().rawQuery(qry, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Gets the cursor catalogo.
	 *
	 * @param tbl the tbl
	 * @return the cursor catalogo
	 */
	public Cursor getCursorCatalogo(String tbl) {
    	Cursor c = null;
    	String qry = "SELECT id, name as Nombre FROM "+tbl;
    	try
    	{
    		c =  this.getWritableDatabase().rawQuery(qry, null);
    	} catch (SQLiteException e) {
			e.printStackTrace();
		}
    	return c;
    }

	/**
	 * Gets the date limit.
	 *
	 * @param maxmin MAX or MIN
	 * @return the date limit
	 */
	public String getDateLimit(String maxmin) {
    	String s = null;
    	// Pass "MAX" or "MIN"; the text is placed directly into the SQL. An empty table still
    	// returns one row with a null value, so the else branch is rarely reached.
    	String qry = "SELECT "+maxmin+"(fecha) as Fecha FROM registros";
    	try
    	{
    		Cursor c =  this.getWritableDatabase().rawQuery(qry, null);
    		if(c.moveToFirst()){
    			s = c.getString(0);
    		} else {
    	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	        String mydate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                // Formatting a String with SimpleDateFormat throws IllegalArgumentException, which
                // this catch does not handle.
                s = sdf.format(mydate).toString();   			
    		}
    		c.close();
    	} catch (SQLiteException e) {
			e.printStackTrace();
		}
    	return s;
    }
    
	/**
	 * Counts the rows of a table.
	 *
	 * @param t the table name
	 * @param filtrarPorStatus if true, only rows with status 1 are counted
	 * @return the cursor object with the count
	 */
	public Cursor getCountFromTable(String t, boolean filtrarPorStatus) {
        Cursor crs = null;
        String qry = "";
        String filtro = "";
        if(filtrarPorStatus)
        	filtro = " AND status = 1 ";
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            qry = "SELECT COUNT(1) FROM "+t+" WHERE 1 = 1 "+filtro;
            crs = bd.rawQuery(qry, null);
        } catch (SQLiteException e) {
			e.printStackTrace();
		}

        return crs;
    }

    /**
     * Gets the locations inside a box of distLat/distLon meters around a point.
     *
     * @param Lat the latitude
     * @param Lon the longitude
     * @return the cursor with id, name, x and y of the nearby locations
     */
    public Cursor getNearlyPoints(Double Lat, Double Lon)  {
    	// meters per degree
    	Double grado = 111000.0;
    	Double distLat = Constants.distLat / grado;
    	Double distLon = Constants.distLon / grado;

    	String table_ubic = Constants.cat_ubicaciones_name;
        Cursor crs = null;
        try {
            SQLiteDatabase bd = this.getWritableDatabase();
            // x is longitude and y is latitude. The box is ±distLon / ±distLat around the point,
            // for example ±0.0027 degrees with the defaults.
            String qry = "SELECT id, name, x, y FROM "+table_ubic+" WHERE x BETWEEN ("+Lon+" - "+distLon+" ) AND ("+Lon+" + "+distLon+" )  AND y BETWEEN ("+Lat+" - "+distLat+" ) AND ("+Lat+" + "+distLat+" ) ";
	           	crs = bd.rawQuery(qry, null);
        } catch (SQLiteException e) {
			e.printStackTrace();
		}

        return crs;
    }

}
