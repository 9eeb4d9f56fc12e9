/*
 * Settings host that MainActivity opens below LOLLIPOP_MR1; it applies the same locale wrap and
 * stored theme as SettingsActivity but shows the fragment layout on a plain AppCompatActivity.
 */
package hu.pj.updater;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.install.AppSettings;
import core.LocaleWrapper;

public class SettingsActivityCompat extends AppCompatActivity {

	@Override
	protected void attachBaseContext(final Context newBase) {
		super.attachBaseContext(LocaleWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		this.setTheme(AppSettings.getTheme(this));
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_fragment);
	}
}
