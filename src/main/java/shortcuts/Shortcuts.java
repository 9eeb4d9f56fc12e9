package shortcuts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import app.report.Apk;

import hu.pj.updater.MainActivity;
import hu.pj.updater.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's dynamic shortcuts (API 25 and later): one per app with an update, named after
 * the app and opening the updater.
 */
public final class Shortcuts {

	private Shortcuts() {
	}

	/**
	 * Replaces the previous set. Apps beyond the launcher's limit get no shortcut.
	 */
	public static void update(final Context context, final List<Apk> apks) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}
		final ShortcutManager manager = context.getSystemService(ShortcutManager.class);
		if (manager == null) {
			return;
		}
		final List<ShortcutInfo> shortcuts = new ArrayList<>();
		for (final Apk apk : apks) {
			if (shortcuts.size() >= manager.getMaxShortcutCountPerActivity()) {
				break;
			}
			shortcuts.add(new ShortcutInfo.Builder(context, apk.getPackageName())
					.setShortLabel(apk.getName().isEmpty() ? apk.getPackageName() : apk.getName())
					.setIcon(Icon.createWithResource(context, R.drawable.logo))
					.setIntent(new Intent(Intent.ACTION_VIEW, null, context, MainActivity.class))
					.build());
		}
		manager.setDynamicShortcuts(shortcuts);
	}
}
