package ixvilor.movil.simbrocam;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Helpers for files in the shared Downloads folder; failures are reported by return value,
 * never thrown.
 */
public class AndroidFileFunctions {

	/**
	 * Reads the file that writeToFile writes, in the public Downloads directory. Every line gets a
	 * trailing newline, so "a" read back is "a\n"; a missing file gives null.
	 */
	public static String getFileValue(String fileName, Context context) {
		String result = null;

		try {
			StringBuffer outStringBuf = new StringBuffer();
			FileInputStream fIn = new FileInputStream(archivoEnDescargas(fileName));
			InputStreamReader isr = new InputStreamReader(fIn);
			BufferedReader inBuff = new BufferedReader(isr);

			String inputLine = null;
			while ((inputLine = inBuff.readLine()) != null) {
				outStringBuf.append(inputLine + "\n");
			}
			inBuff.close();

			result = outStringBuf.toString();
		} catch (IOException ie) {
			result = null; // return null
		}
		return result;
	}

	public static boolean appendFileValue(String fileName, String value, Context context) {
		return writeToFile(fileName, value, context, Context.MODE_APPEND);
	}

	public static boolean setFileValue(String fileName, String value, Context context) {
		return writeToFile(fileName, value, context, Context.MODE_WORLD_READABLE);
	}

	/**
	 * Writes into the public Downloads directory. Only MODE_APPEND appends; the other accepted
	 * modes truncate, and any other mode returns false.
	 */
	public static boolean writeToFile(String fileName, String value, Context context, int writeOrAppendMode) {
	    /* Checks if external storage is available for read and write */
	    String state = Environment.getExternalStorageState();
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }

	     // Without writable storage nothing is written, and the call reports failure
	     if (mExternalStorageAvailable == false || mExternalStorageWriteable == false) {
	      return false;
	     }

	    /* create a File object for the output file */
	    File file = archivoEnDescargas(fileName);

		try {
			if (writeOrAppendMode != Context.MODE_WORLD_READABLE
					&& writeOrAppendMode != Context.MODE_WORLD_WRITEABLE
					&& writeOrAppendMode != Context.MODE_APPEND) {
				return false;
			}
			// The append flag is derived from the mode; the mode itself is not passed to the
			// stream.
			FileOutputStream fos = new FileOutputStream(file, writeOrAppendMode == Context.MODE_APPEND);
			// Uses the platform default charset. A null value throws NullPointerException, which
			// is not caught here.
			try {
				fos.write(value.getBytes());
			} finally {
				fos.close();
			}
		} catch (IOException ie) {
			return false;
		}

		return true;
	}

	/**
	 * Deletes the Downloads file that writeToFile creates.
	 */
	public static void deleteFile(String fileName, Context context) {
		archivoEnDescargas(fileName).delete();
	}

	/**
	 * The file of that name in the public Downloads directory, where every helper here works.
	 */
	private static File archivoEnDescargas(String fileName) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
	}

}
