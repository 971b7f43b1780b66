/*
 * Holds the app's settings and its process-wide mutable state as static fields: the database name,
 * version and main-table schema, server URLs built from one host, GPS and QR parameters, and
 * values shared between screens. DBHelper reads this class to build and upgrade the database. It
 * runs CreateQry in both onCreate and onUpgrade, uses cat_ubicaciones and its name to decide on
 * the locations catalog, and turns distLat/distLon into degrees for nearby-point searches.
 * Non-final fields are plain shared statics with no locking.
 */
package ixvilor.movil.simbrocam;

import java.util.Vector;

/**
 * Class that holds all the constants of the application, global variables such as debug mode.
 */
public final class Constants {

    // system
    public final static String SYS_APP_NAME =       "SIMBROCA Muestreo";
    public final static String SYS_CONTROLLER_NAME =       "simbrocam";
    /**
     * Derived by concatenation, so with the app name above the database name is "db_SIMBROCA
     * Muestreo", space included.
     */
    public final static String SQLITE_DB_NAME =     "db_"+SYS_APP_NAME;
    /**
     * DBHelper.onUpgrade drops and recreates registros and the catalogs, so moving to a higher
     * version discards stored rows.
     */
    public final static int SQLITE_DB_VERSION =    1;
    // the system property simbrocam.host points the app at another field server
    public final static String HOST =               System.getProperty("simbrocam.host", "fieldserver.example");
    public final static String SYS_URL =            "https://"+HOST+"/android.php/"+SYS_CONTROLLER_NAME+"/guardaRegistro";
    public final static String SYS_URL_UPDTABLE =            "https://"+HOST+"/android.php/"+SYS_CONTROLLER_NAME+"/updateTable";
    public final static String SYS_URL_UPDTABLEUBIC =            "https://"+HOST+"/android.php/"+SYS_CONTROLLER_NAME+"/updateTableUbic";
    public final static String SYS_URL_UF =            "https://"+HOST+"/android.php/"+SYS_CONTROLLER_NAME+"/uploadFile";
    public final static String GPSProv = "gps"; // LocationManager.GPS_PROVIDER
    // GPS Acquisition Accuracy
    public static final Float MIN_ACCURACY = (float) 16;
    
    // Main table
    public final static String CreateQry =        "CREATE TABLE IF NOT EXISTS registros"
            +"("
            +"id integer primary key autoincrement,"		
            +"imei text,"
            +"fecha text,"
            +"fechaHora text,"
            +"longitud real,"
            +"latitud real,"
            +"accuracy real,"
            +"distancia_qr real," 	
            +"updated text,"
            +"status int,"
            +"campo_id int,"
            +"fenologia_id int,"
            +"pt_ind text,"
            +"pt_lon text,"
            +"pt_lat text,"
            +"pt_dist text,"
            +"pt_acc text,"
            +"pt_fecha_hora text,"
            +"pt_plantas_inf text,"
            +"pt_frutos_inf text,"
            +"tot_frutos int,"
            +"tot_frutos_inf int,"
            +"tot_plantas int,"
            +"tot_plantas_inf int,"
            +"infestacion_frutos real,"
            +"infestacion_plantas real"
            +")";

    // table names
    public final static String      tableRegistros =            "registros";
    public static int numeroDeRegistros = 0;
    public static boolean registrosObligados = false;
    public final static Vector<String> vLat = new Vector<String>();
    public final static Vector<String> vLon = new Vector<String>();
    public final static Vector<String> vAcc = new Vector<String>();
    public final static Vector<String> vInd = new Vector<String>();
    public final static Vector<String> vDist = new Vector<String>();
    public final static Vector<String> vFechaHora = new Vector<String>();
    public final static Vector<String> vFrutosBroc = new Vector<String>();
    public final static Vector<String> vPlantasInf = new Vector<String>();

    /**
     * In meters. 0.0003 * 1000000 gives 300, which getNearlyPoints divides by 111000 meters per
     * degree, about 0.0027 degrees. The search box therefore spans roughly 600 m on each axis
     * around the point.
     */
    public static double distLat = 0.0003 * 1000000;
    public static double distLon = 0.0003 * 1000000;

    public static final double minSuperficie = 0.0001; 
    public static final double maxSuperficie = 800; 

    public final static int qrIDPosition = 0; 
    public final static int qrLatPosition = 2; 
    public final static int qrLonPosition = 3;
    public final static int qrNamePosition = 4; 
    public final static int qrSuperfPosition = 5; 
    public static long mTimeInterval = 10 * 1000;

    public static double lastLatitud = -9999.0;
    public static double lastLongitud = -9999.0;
    public static double lastAccuracy = -9999.0;

    public static float QR_Lat = 0;
    public static float QR_Lon = 0;
    public static float QR_Superf = 0;
    public static String QR_Name = "";
    
	// parameters
    public static int valMaxInput = 10000;
    
	/**
	 * The three arrays below hold SYS_PARAM_NUMBER (26) slots each. Every slot is null until
	 * something fills it; final fixes the array reference, not its contents.
	 */
	public final static int SYS_PARAM_DEFAULT_NUMBER =		10;
	public final static int SYS_PARAM_NUMBER =		26;
	public final static String[] SYS_FIELDS = new String[SYS_PARAM_NUMBER];	
	public final static String[] SYS_VALUES = new String[SYS_PARAM_NUMBER];
	public final static String[] SYS_TYPES =  new String[SYS_PARAM_NUMBER];
	public static int numeroDeLineas = 20;
    public static float valorReferencia = 23;
    public static int wbFontSize = 12;
    public static int num_organos = 5;
    
    // Catalogos
    public final static int numeroDeCatalogos=1;
    public final static String[] DB_CATALOGOS = new String[numeroDeCatalogos];
    
    // System switches
    public static boolean isDebuggable = false;
    /**
     * When false, DBHelper neither creates nor drops the locations catalog, and getNearlyPoints
     * then queries a table that may not exist.
     */
    public static boolean cat_ubicaciones = true;
    /**
     * Concatenated straight into DBHelper's SQL as a table name, so it must be a valid SQLite
     * identifier.
     */
    public static String cat_ubicaciones_name = "catCampos";
    
    /**
     * Private, so the class cannot be instantiated and every member is reached statically.
     */
    private Constants() {
    }

	
}
