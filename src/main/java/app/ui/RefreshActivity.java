package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.install.AppSettings;
import app.ui2.SimpleListActivity;
import core.LocaleWrapper;

import hu.pj.updater.R;

/**
 * A list screen whose ListView sits in a SwipeRefreshLayout. The empty view (@android:id/empty)
 * shows a progress bar while loading, or the error text with a retry button. The theme and the
 * language come from the settings.
 */
public abstract class RefreshActivity<T extends ListAdapter> extends SimpleListActivity<T> {

	@Override
	protected void attachBaseContext(final Context newBase) {
		super.attachBaseContext(LocaleWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		final int theme = AppSettings.getTheme(this);
		if (theme != 0) {
			this.setTheme(theme);
		}
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_refresh);
		this.setupSwipeRefresh();
	}

	/**
	 * A swipe hands its layout to stopRefreshing.
	 */
	protected void setupSwipeRefresh() {
		final SwipeRefreshLayout layout = (SwipeRefreshLayout) this.getListView().getParent();
		layout.setOnRefreshListener(() -> this.stopRefreshing(layout));
	}

	/**
	 * Called on a swipe; subclasses load again and stop the spinner when done.
	 */
	protected void stopRefreshing(final SwipeRefreshLayout layout) {
		layout.setRefreshing(false);
	}

	/**
	 * 0 shows the list; 1 hides it and shows the error text with the retry button; 2 shows the
	 * progress bar. A later change of the list's data shows the list again when it has items.
	 */
	protected void setViewState(final int state) {
		final View emptyView = this.findViewById(android.R.id.empty);
		this.findViewById(R.id.progressBar).setVisibility(state == 2 ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.errorText).setVisibility(state == 1 ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.retryButton).setVisibility(state == 1 ? View.VISIBLE : View.GONE);
		emptyView.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
		if (state != 2) {
			this.getListView().setVisibility(state == 0 ? View.VISIBLE : View.GONE);
		}
	}
}
