package app.ui2;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.b_2;

import app.arrays.AppUtils;
import app.arrays.ButtonIds;
import app.arrays.ResourceIds;

public class DialogFactory {

    private final Context context;

    DialogFactory( Context context) { this.context = context;}

    /**
     * Shared base for every builder. The icon variants add their own settings on top of it.
     */
    private b_2.a_2 newBuilder() {
        final b_2.a_2 builder = new b_2.a_2( context);
        builder.m( ResourceIds.positiveButtonTextId, null);
        builder.d(false);
        return builder;
    }

    private b_2.a_2 newDefaultBuilder() {
        final b_2.a_2 builder = newBuilder();
        builder.f( ButtonIds.primaryButtonId);
        builder.r( ResourceIds.defaultIconId);
        return builder;
    }

    private b_2.a_2 newBuilderWithIcon(int iconResId) {
        final b_2.a_2 builder = newBuilder();
        builder.f(ButtonIds.secondaryButtonId);
        builder.r(iconResId);
        return builder;
    }

    /**
     * Calls builder.u directly when on the main thread. From any other thread the call is posted
     * to the main handler.
     */
    private void showOnUiThread(b_2.a_2 builder) { // To ensure that it is called on the UI thread
        if ( Looper.myLooper() == Looper.getMainLooper()) {
            builder.u();
        } else {
            AppUtils.mainHandler.post( builder :: u);
        }
    }

    /**
     * The create methods return builders without showing them. The show methods display the dialog
     * and may be called from any thread.
     */
    public b_2.a_2 createWithTitle( int messageResId) { return newDefaultBuilder().h(messageResId); }

    public b_2.a_2 createWithMessage( int iconResId, CharSequence message) { return newBuilderWithIcon( iconResId).i( message); }

    public void show(int messageResId){ showOnUiThread( createWithTitle( messageResId)); }

    public void showWithMessage( int iconResId, int messageResId) { showOnUiThread( newBuilderWithIcon( iconResId).h(messageResId)); }



}
