/*
 * Shows the about screen: onCreate fills a text view with HTML built from a format string and the
 * installed version name, and makes its links tappable. The licence and versions buttons each
 * build a dialog from an asset file on the first click and keep it in a field, so later clicks
 * show the same dialog without reading the asset again. The mail button opens the feedback dialog.
 */
package app.ui2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.arrays.DialogIds;
import app.arrays.ResourceIds;
import app.arrays.TextIds;
import app.log.AppLog;
import app.prefs.AssetText;
import feedback.FeedbackDialog;

public class AboutActivity extends BaseActivity {
	private String getVersionName() {
		try { return getPackageManager().getPackageInfo( getPackageName(), 0).versionName;
		} catch ( PackageManager.NameNotFoundException ex) {
			AppLog.logWithPriority( Log.ERROR, "AboutActivity#getVersionName: " + ex);
			// A fixed placeholder keeps the about text formattable when the package lookup fails.
			return "11.11.11";
		}
	}

	/**
	 * getDialogs is only set once BaseActivity.onCreate has run, so this must not be called before
	 * that.
	 */
	protected AlertDialog createDialog( int titleId, CharSequence message) {
		return getDialogs().createWithMessage( titleId, message).create();
	}

	protected AlertDialog licenceDialog, versionsDialog;

	@Override  protected void onCreate( Bundle bundle) {
		super.onCreate( bundle);

		setContentView( DialogIds.dialogLayoutId);

		final TextView textView = findViewById( TextIds.aboutTextId);
		// Without this movement method, links in the HTML text would not respond to taps.
		textView.setMovementMethod( LinkMovementMethod.getInstance());

		textView.setText( Html.fromHtml( getString( ResourceIds.aboutFormatId, getVersionName())));
	}

	public void onLicenceClicked( View view) {
		if ( licenceDialog == null) {
			licenceDialog = createDialog( ResourceIds.licencesTitleId, Html.fromHtml( AssetText.readAsset( this, "licenses.html")));
		}
		licenceDialog.show();
	}

	public void onMailSendClicked( View view) { FeedbackDialog.showDialog(this); }

	public void onVersionsListClicked( View view) {
		if ( versionsDialog == null) {
			versionsDialog = createDialog( ResourceIds.versionsTitleId, AssetText.readAsset( this, "versions.txt"));
		}
		versionsDialog.show();
	}

}
