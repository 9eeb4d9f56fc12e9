/*
 * Keeps a weakly held context handed over through init and exposes it via contextProvider, which
 * yields null before init is called or after the context is collected.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

import app.func.ValueSupplier;

abstract public class ContextActivity extends Activity {
	public static final ValueSupplier<Context> contextProvider = ()-> getAppContext();
	private static WeakReference<Context> contextRef;
	/**
	 * Held weakly; the application hands itself over at start.
	 */
	public static void init(Context context) {contextRef = new WeakReference<>(context);}
	private static Context getAppContext() {WeakReference<Context> ref = ContextActivity.contextRef; return ref == null ? null : ref.get() ;}
}
