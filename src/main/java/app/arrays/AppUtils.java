package app.arrays;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.func.ValueConsumer;
import app.log.AppLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class AppUtils {

	/**
	 * Handler bound to the main looper, for posting work onto the UI thread.
	 */
	public static final Handler mainHandler = new Handler( Looper.getMainLooper());

	public static final Gson defaultOptions = new GsonBuilder().setVersion( 0.0).enableComplexMapKeySerialization().create();
	/**
	 * <b>closeQuietly</b>
	 * <p></p>
	 * @param closeable
	 */
	public static void closeQuietly( Closeable closeable) {
		// A null argument is ignored. An IOException is logged, and other exceptions still
		// propagate.
		if ( closeable != null) {
			try { closeable.close(); }catch ( IOException ex) {
				AppLog.logWithPriority( Log.WARN, "pj_sdk.Utils.closeQuietly --> " + ex);
			}
		}
	}

	/**
	 * <b>isValidIndex</b>
	 * <p>Checks the given array for the given index to figure it out fall in the
	 * range of the array length </p>
	 * @param items
	 * @param index
	 */
	public static <T>boolean  isValidIndex(T[] items, int index){
		// items must not be null. For example, length 3 accepts indexes 0 to 2.
		return (index >= 0 && index < items.length);
	}

	/**
	 * The consumer runs only for non-null input, and the input is returned either way.
	 */
	public static <T> T applyIfNotNull( T object, ValueConsumer<T> consumer){
		if( object != null) consumer.accept( object);
		return object;
	}

	/**
	 * <b>readInstanceIdFromManifest</b>
	 * <p>Reads the hu.pj.sdk.PACKAGE_ID meta-data value, or "" if it is missing.</p>
	 * @param pm
	 * @param packageName
	 * @return
	 */
	public static String readInstanceIdFromManifest( PackageManager pm,  String packageName) {
		// Returns an empty string when the package is unknown, has no meta-data, or lacks the key.
		try {
			final ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if( bundle != null) {
				return bundle.getString( "hu.pj.sdk.PACKAGE_ID", "");
			}
		} catch( PackageManager.NameNotFoundException ex) {
			AppLog.debug( "Utils#readInstanceIdFromManifest --> " + ex);
		}
		return "";
	}

	/**
	 *
	 * @param context
	 * @return
	 */
	public static String readInstanceId( Context context) { return readInstanceIdFromManifest( context.getPackageManager(), context.getPackageName()); }

	/**
	 * Nested bundles render recursively, in keySet order. A null bundle gives "null" and an empty
	 * one "". For example, a=1 and b=x give "a = 1; b = x".
	 */
	public static String bundleToString( Bundle bundle) {
		if( bundle == null) return "null";
		StringBuilder sb = new StringBuilder( bundle.size() * 5);
		for( String key : bundle.keySet()) {
			Object obj = bundle.get( key);
			sb
					.append( key)
					.append( " = ")
					.append( obj instanceof Bundle ? bundleToString( (Bundle)obj) : obj)
					.append( "; ");
		}
		// Drops the trailing "; " separator.
		if( sb.length() > 0) sb.setLength( sb.length() - 2);
		return sb.toString();
	}

	/** Copy a whole InputStream to a File using ByteArrayOutputStream.
	 * @param toFile
	 * @param readFrom
	 * @throws IOException
	 */
	public static synchronized void copyToFile( File toFile, InputStream readFrom) throws IOException {
		if ( readFrom == null) return;
		FileOutputStream writeTo = null;
		try {
			// The whole stream is buffered in memory before the file is opened, so a failed read
			// leaves the file untouched.
			ByteArrayOutputStream out = new ByteArrayOutputStream( 100 * 1024);
			byte[] buffer = new byte[ 1024]; // buffer size
			// Stops at end of stream. A zero-length read also ends the copy.
			for ( int len; ( len = readFrom.read( buffer)) > 0;) out.write( buffer, 0, len);
			writeTo = new FileOutputStream( toFile);
			out.writeTo( writeTo);
		} finally {
			// readFrom is closed in every case, so the caller hands over ownership of it.
			closeQuietly( readFrom);
			closeQuietly( writeTo);
		}
	}


}
