package app.ui2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import app.func.ValueSupplier;
import app.install.ApkManager;
import app.log.AppLog;
import app.report.Apk;
import app.util.ArrayMapper;

import kotlin.jvm.functions.Function1;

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
	 * The Apk of ApkManager's list that equals the one in the starting intent's "apk" extra: the
	 * extra is a parcelled copy, whose transient installed and compatible flags read false. The
	 * extra itself when the list has none; null when there is none.
	 */
	protected Apk getApk() {
		final Apk apk = (Apk) getIntent().getSerializableExtra("apk");
		final Apk[] apks = ApkManager.getInstance().getCachedApks();
		final Apk live = apks == null ? null : ArrayMapper.find(apks, (Function1<Apk, Boolean>) item -> item.equals(apk));
		return live == null ? apk : live;
	}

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
