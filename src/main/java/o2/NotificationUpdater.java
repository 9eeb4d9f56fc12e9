package o2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the count on the app's launcher icon, for launchers that take it by broadcast.
 */
public final class NotificationUpdater {

    private NotificationUpdater() {
    }

    /**
     * Sends the app's package, its launcher activity and the count; launchers that do not listen
     * ignore the broadcast.
     */
    public static void update(final Context context, final int count) {
        final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final ComponentName launcher = launchIntent == null ? null : launchIntent.getComponent();
        if (launcher == null) {
            return;
        }
        context.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", count)
                .putExtra("badge_count_package_name", launcher.getPackageName())
                .putExtra("badge_count_class_name", launcher.getClassName()));
    }
}
