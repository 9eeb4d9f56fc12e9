/*
 * Shows an array of Apk items as list rows, each with a title, version, icon and action buttons,
 * and sends button clicks to an ApkActionListener. The adapter takes the listener from its Context
 * when the Context implements the interface, and hands it to every row holder; when it is null the
 * four action buttons do nothing but the popup still works. On each bind, a row switches between
 * the install button and the start/update/remove container based on the item's selection. The
 * click listener for a row is replaced only when the row starts showing an item with a different
 * name.
 */
package hu.pj.updater;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.arrays.ViewHolderAdapter;

import app.install.UpdateHelper;

import feedback.FeedbackDialog;

import app.report.Apk;

import java.util.Objects;

class ApkListAdapter extends ViewHolderAdapter<Apk> {

	/**
	 * Row callbacks; each call receives the Apk the row was bound to when its click listener was
	 * created.
	 */
	interface ApkActionListener {
		void removeApk(Apk apk);

		void updateApk(Apk apk);

		void installApk(Apk apk);

		void launchApk(Apk apk);
	}

	private static class ApkViewHolder extends ViewHolder<Apk> {

		/**
		 * One instance serves all five buttons of a row and tells them apart by view id, so every
		 * action works on the apk captured here.
		 */
		private static class ApkClickListener implements View.OnClickListener {
			private final Apk apk;
			private final ApkActionListener listener;

			/**
			 * Built on the first popup click and then kept, so later clicks reuse the same menu,
			 * anchored to the view passed that first time.
			 */
			private PopupMenu popupMenu;

			private PopupMenu getPopupMenu(final View v) {
				if (popupMenu != null) {
					return popupMenu;
				}
				popupMenu = new PopupMenu(v.getContext(), v);
				popupMenu.inflate(R.menu.details);
				final View finalView = v;
				// The send item opens a feedback dialog for this apk. The read item only carries
				// an intent, so selecting it starts FeedbackListActivity with the apk under the
				// extra "apk" and needs no click handler.
				popupMenu.getMenu()
						.findItem(R.id.menu_send_feedback)
						.setOnMenuItemClickListener(item -> ApkClickListener.this
								.onSendFeedbackClicked(finalView, item));
				popupMenu.getMenu()
						.findItem(R.id.menu_read_feedback)
						.setIntent(
								this.buildFeedbackIntent(v.getContext()));

				return popupMenu;
			}

			private boolean onSendFeedbackClicked(final View v,
			                                      final MenuItem item) {
				new FeedbackDialog(v.getContext(), apk).show();
				// Returning true marks the menu click as consumed.
				return true;
			}

			private Intent buildFeedbackIntent(final Context context) {
				return new Intent(context, FeedbackListActivity.class)
						.putExtra("apk", apk);
			}

			private ApkClickListener(final Apk apk, final ApkActionListener listener) {
				this.apk = apk;
				this.listener = listener;
			}

			@Override
			public void onClick(final View v) {
				// Ids other than the five buttons reach default and are ignored. The four action
				// cases check for a null listener because the adapter passes null when its context
				// is not an ApkActionListener.
				switch (v.getId()) {
					default:
						break;
					case R.id.startButton:
						if (this.listener != null) {
							this.listener.launchApk(this.apk);
						}
						break;
					case R.id.removeButton:
						if (this.listener != null) {
							this.listener.removeApk(this.apk);
						}
						break;
					case R.id.updateButton:
						if (this.listener != null) {
							this.listener.updateApk(this.apk);
						}
						break;
					case R.id.installButton:
						if (this.listener != null) {
							this.listener.installApk(this.apk);
						}
						break;
					// The popup needs no listener, so it works even when the actions are disabled.
					case R.id.popupButton:
						this.getPopupMenu(v).show();
						break;
				}
			}
		}

		private final TextView titleView;
		private final TextView descView;
		private final ImageView iconView;
		private final LinearLayout container;
		private final Button installButton;
		private final View popupButton;
		private final ApkActionListener listener;

		private ApkViewHolder(final View view, final ApkActionListener listener) {
			titleView = view.findViewById(R.id.titleTextView);
			descView = view.findViewById(R.id.descTextView);
			iconView = view.findViewById(R.id.iconImageView);
			container = view.findViewById(R.id.start_delete_container);
			installButton = view.findViewById(R.id.installButton);
			popupButton = view.findViewById(R.id.popupButton);
			this.listener = listener;
		}

		private void bindClickListeners(final Apk apk) {
			// A new listener on each rebind means a recycled row no longer acts on the item it
			// showed before.
			final ApkClickListener clickListener = new ApkClickListener(apk, listener);

			container.findViewById(R.id.startButton).setOnClickListener(clickListener);
			container.findViewById(R.id.updateButton).setOnClickListener(clickListener);
			container.findViewById(R.id.removeButton).setOnClickListener(clickListener);
			installButton.setOnClickListener(clickListener);
			popupButton.setOnClickListener(clickListener);
		}

		@Override
		protected void bind(final Apk item) {
			// the icon view's tag remembers which item the row was last bound to
			final Object tag = iconView.getTag(67108864);
			// The title, tag and listeners are reset only when the name differs from the tagged
			// one. Two items with the same name shown in turn by one recycled row therefore keep
			// the first item's listeners.
			if (!Objects.equals(item.getName(), tag)) {
				titleView.setText(item.getName());
				iconView.setContentDescription(item.getName());
				iconView.setTag(67108864, item.getName());

				this.bindClickListeners(item);
			}

			// Version, visibility and icon are set on every bind, because selection and update
			// availability can change while the name stays the same.
			descView.setText(item.getVersion());
			// Selected items show the start/remove container, and the update button only when
			// checkAvailable reports an update. Unselected items show only the install button.
			if (item.isSelected()) {
				installButton.setVisibility(View.GONE);
				container.setVisibility(View.VISIBLE);
				container.findViewById(R.id.updateButton).setVisibility(
						item.checkAvailable(container.getContext()) ?
								View.VISIBLE :
								View.GONE);
			} else {
				installButton.setVisibility(View.VISIBLE);
				container.setVisibility(View.GONE);
			}

			UpdateHelper.getInstance().loadIcon(item.getIconUrl(), true, iconView);
		}
	}

	private final ApkActionListener listener;

	ApkListAdapter(final Context context, final Apk[] packages) {
		super(context, R.layout.item_mainadapter, packages);
		// MainActivity implements the interface, so it receives the row actions. Any other context
		// gets null, which turns the four action buttons into no-ops.
		this.listener =
				context instanceof ApkActionListener ?
						(ApkActionListener) context :
						null;
	}

	@Override
	protected ViewHolder<Apk> createViewHolder(final View view) {
		return new ApkViewHolder(view, listener);
	}
}
