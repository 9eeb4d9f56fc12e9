package app.ui2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import app.func.ValueSupplier;
import app.log.AppLog;
import app.report.Apk;

abstract public class BaseActivity extends AppCompatActivity {
	/**
	 * Holds the most recently created activity weakly, so it is never kept alive by this. May
	 * return null.
	 */
	public static final ValueSupplier<Context> contextProvider = ()-> getAppContext();
	private static WeakReference<Context> contextRef;
	private static Context getAppContext() {WeakReference<Context> ref = BaseActivity.contextRef; return ref == null ? null : ref.get() ;}


	private DialogFactory dialogs;

	/**
	 * An empty result array counts as all granted.
	 */
	private boolean allGranted(int[] results){
		for( int result : results )
			if(result == PackageManager.PERMISSION_DENIED) return false;
		return true;
	}
	/**
	 * Returns null until onCreate has run.
	 */
	protected DialogFactory getDialogs() {return dialogs;}

	/**
	 * The Apk passed in the starting intent's "apk" extra; null when there is none.
	 */
	protected Apk getApk() {return (Apk) getIntent().getSerializableExtra("apk");}

	protected void setActionBarSubtitle(String subtitle) {
		if (getSupportActionBar() != null) getSupportActionBar().setSubtitle(subtitle);
	}

	@Override  protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		dialogs = new DialogFactory( this);
		contextRef = new WeakReference<>(this);
	}

	@Override public void onRequestPermissionsResult( int requestCode,  String[] permissions,  int[] results) {
		super.onRequestPermissionsResult( requestCode,  permissions, results);
		if (allGranted(results)) {AppLog.debug("is all permission granted");}
		else {Toast.makeText(this, "not granted permission", Toast.LENGTH_LONG).show();}
	}


}
