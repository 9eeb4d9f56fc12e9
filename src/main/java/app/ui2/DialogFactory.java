/*
 * Builds AlertDialog builders bound to one context, each with a positive button that has no
 * listener and with cancelling turned off. Two variants add an icon and a title: the default one
 * uses the app name, the other a title given by the caller. The show methods display the dialog on
 * the main thread, posting to the shared main handler when called from any other thread.
 */
package app.ui2;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.arrays.AppUtils;
import app.arrays.IconIds;
import app.arrays.ResourceIds;

public class DialogFactory {

    private final Context context;

    /**
     * Package-private, so only classes in this package, such as BaseActivity in its onCreate, can
     * create one.
     */
    DialogFactory( Context context) { this.context = context;}

    private AlertDialog.Builder newBuilder() {
        final AlertDialog.Builder builder = new AlertDialog.Builder( context);
        builder.setPositiveButton( ResourceIds.positiveButtonTextId, null);
        // With cancelling off, back presses and outside taps leave the dialog open; the positive
        // button is the way to close it.
        builder.setCancelable(false);
        return builder;
    }

    private AlertDialog.Builder newDefaultBuilder() {
        final AlertDialog.Builder builder = newBuilder();
        builder.setIcon( IconIds.defaultIconId);
        builder.setTitle( ResourceIds.appNameId);
        return builder;
    }

    private AlertDialog.Builder newBuilderWithIcon(int titleResId) {
        final AlertDialog.Builder builder = newBuilder();
        builder.setIcon(IconIds.aboutIconId);
        builder.setTitle(titleResId);
        return builder;
    }

    /**
     * Calls builder.show directly when on the main thread. From any other thread the call is posted
     * to the main handler.
     */
    private void showOnUiThread(AlertDialog.Builder builder) { // To ensure that it is called on the UI thread
        if ( Looper.myLooper() == Looper.getMainLooper()) {
            builder.show();
        } else {
            AppUtils.mainHandler.post( builder :: show);
        }
    }

    public AlertDialog.Builder createWithTitle( int messageResId) { return newDefaultBuilder().setMessage(messageResId); }

    public AlertDialog.Builder createWithMessage( int titleResId, CharSequence message) { return newBuilderWithIcon( titleResId).setMessage( message); }

    public void show(int messageResId){ showOnUiThread( createWithTitle( messageResId)); }

    public void showWithMessage( int titleResId, int messageResId) { showOnUiThread( newBuilderWithIcon( titleResId).setMessage(messageResId)); }



}
