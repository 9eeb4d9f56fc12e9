/*
 * Shows one Apk's details screen: its name and version, install, update or start/delete controls
 * chosen by whether the Apk is selected, a row of split image thumbnails, its icon and a short
 * preview of user feedback messages. onCreate builds the fixed parts and registers the activity
 * with the ApkManager singleton, and onDestroy unregisters it. In between, onApkSelected swaps the
 * button visibility whenever ApkManager reports an action. onStart fetches the feedback preview
 * asynchronously only while the preview layout is empty, and its callbacks either fill that layout
 * or show an error dialog. The button and menu handlers pass the same Apk on to ApkManager,
 * UpdateHelper, ServerReporter, FeedbackDialog or FeedbackListActivity.
 */
package hu.pj.updater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import feedback.FeedbackDialog;
import app.install.ApkManager;
import app.install.AppUtils;
import app.install.ServerReporter;
import app.install.UpdateHelper;
import app.messages.MessageRequest;
import app.net.JsonException;
import app.report.Apk;
import app.ui2.BaseActivity;

import hu.pj.updater.models.message.Message;

public class DetailsActivity extends BaseActivity implements ApkManager.ApkListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_details);

        Apk apk = getApk();
        ((TextView) findViewById(R.id.titleTextView)).setText(apk.getName());
        ((TextView) findViewById(R.id.descTextView)).setText(apk.getVersion());

        // An unselected Apk shows only the install button. A selected one shows the update button
        // only when checkAvailable passes; without an update it keeps the layout's own visibility.
        if (!apk.isSelected())
        {
            findViewById(R.id.start_delete_container).setVisibility(View.GONE);
            findViewById(R.id.installButton).setVisibility(View.VISIBLE);
        }
        else if (apk.checkAvailable(this))
            findViewById(R.id.updateButton).setVisibility(View.VISIBLE);
        
        if (apk.getSplitCount() > 0)
        {
            ViewGroup imagesContainer = findViewById(R.id.imagesContainer);

            // Thumbnails are 1.7 icon widths wide and twice that tall, with 1.8 title paddings on
            // each side; e.g. an icon width of 48 px gives Math.round(81.6) = 82 px wide and 164
            // px tall.
            int iconWidth = Math.round(getResources().getDimensionPixelSize(R.dimen.icon_size_width) * 1.7f);
            int padding = Math.round(getResources().getDimensionPixelSize(R.dimen.title_padding) * 1.8f);
            
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconWidth, iconWidth * 2);
            iconParams.setMargins(padding, 0, padding, 0);

            // One thumbnail per split, indexed 0 to getSplitCount() - 1, all sharing the same
            // layout params object.
            for (int i = 0; i < apk.getSplitCount(); i++)
                imagesContainer.addView(new IconThumbnailView(this, i, apk, iconParams));
        }
        
        // Registered last, after the views that onApkSelected touches exist. It is removed again
        // in onDestroy so the singleton no longer calls back into this activity.
        ApkManager.getInstance().addListener(this);

        setTitle(R.string.details);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        LinearLayout previewLayout = findViewById(R.id.feedback_preview);
        // An empty preview means no answer has been shown yet. Returning to the activity after
        // messages or the empty prompt were shown therefore fetches neither them nor the icon
        // again.
        if (previewLayout.getChildCount() == 0)
        {
            final ProgressBar progressBar = findViewById(R.id.feedback_loading);
            ServerReporter.fetchUserMessages(new MessageRequest(getApk(), 5),
                (messages) -> onMessagesLoaded(progressBar, messages),
                (error) -> onLoadError(progressBar, error));

            UpdateHelper.getInstance().loadIcon(getApk().getIconUrl(), true, findViewById(R.id.iconImageView));
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ApkManager.getInstance().removeListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to ApkManager together with this activity.
        ApkManager.getInstance().onActivityResult(requestCode, resultCode, this);
    }

    private void showEmptyMessages(LinearLayout previewLayout)
    {
        // Inflating with a root attaches the empty layout to the preview, so the activity-wide
        // lookup below finds its send button.
        getLayoutInflater().inflate(R.layout.item_empty_messages, previewLayout);

        View createButton = findViewById(R.id.send_feedback_button);
        createButton.setOnClickListener(this::onSendFeedbackClicked);
    }

    private void showMessages(LinearLayout previewLayout, Message[] messages)
    {
        for (Message message : messages)
        {
            // Inflated without attaching so each row is filled before it is added; the message is
            // cut to three lines with a trailing ellipsis.
            View messageView = getLayoutInflater().inflate(R.layout.item_messageadapter, previewLayout, false);
            TextView messageLabel = messageView.findViewById(android.R.id.message);
            messageLabel.setText(message.getMessage());
            messageLabel.setMaxLines(3);
            messageLabel.setEllipsize(TextUtils.TruncateAt.END);
            
            ((TextView) messageView.findViewById(R.id.email_textView)).setText(message.getEmail());
            ((TextView) messageView.findViewById(R.id.time_textView)).setText(message.getTime());
            
            previewLayout.addView(messageView);
        }
    }

    private void onSendFeedbackClicked(View view)
    {
        new FeedbackDialog(this, getApk()).show();
    }

    private void onMessagesLoaded(ProgressBar progressBar, Message[] messages)
    {
        progressBar.setVisibility(View.GONE);
        // A return before the first answer asked again; the later answer finds the preview filled.
        if (((LinearLayout) findViewById(R.id.feedback_preview)).getChildCount() > 0)
            return;

        // An empty answer shows the send-feedback prompt instead of message rows.
        if (messages.length == 0)
            showEmptyMessages(findViewById(R.id.feedback_preview));
        else
            showMessages(findViewById(R.id.feedback_preview), messages);
    }

    private void onLoadError(ProgressBar progressBar, JsonException error)
    {
        progressBar.setVisibility(View.GONE);

        // The error object itself is formatted into the error_msg_f string.
        new AlertDialog.Builder(this)
                .setTitle(R.string.error_title)
                .setMessage(getString(R.string.error_msg_f, error))
                .show();
    }

    /**
     * Records the Apk with the Install action in ApkManager first, then starts the update through
     * UpdateHelper; onRemoveClicked follows the same order with Remove.
     */
    public void onInstallClicked(View view)
    {
        ApkManager.getInstance().setSelectedApk(getApk(), ApkManager.ApkAction.Install);
        UpdateHelper.getInstance().update(this, getApk());
    }

    public void onFeedbackPreviewClicked(View view)
    {
        startActivity(new Intent(this, FeedbackListActivity.class).putExtra("apk", getApk()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.details, menu);
        // The item gets an intent instead of a handler. When onOptionsItemSelected passes it on
        // unhandled, the system starts FeedbackListActivity with the Apk.
        menu.findItem(R.id.menu_read_feedback).setIntent(new Intent(this, FeedbackListActivity.class).putExtra("apk", getApk()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_send_feedback)
        {
            new FeedbackDialog(this, (Apk) getIntent().getSerializableExtra("apk")).show();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    public void onStartClicked(View view)
    {
        // The launch intent comes from the package manager for the Apk's package name, and the
        // Start stat is saved after the launch attempt.
        AppUtils.startActivityIfResolvable(this, getPackageManager().getLaunchIntentForPackage(getApk().getPackageName()));
        ServerReporter.saveStat(ServerReporter.StatAction.Start, getApk().getPackageName(), this);
    }

    public void onRemoveClicked(View view)
    {
        ApkManager.getInstance().setSelectedApk(getApk(), ApkManager.ApkAction.Remove);
        ApkManager.getInstance().remove(this, getApk().getPackageName());
    }

    @Override
    public void onApkSelected(Apk apk, ApkManager.ApkAction action)
    {
        // The two branches mirror onCreate. Selected shows start/delete and hides both install and
        // update; unselected hides start/delete and shows install. A dialog then shows the
        // action's string resource.
        if (apk.isSelected())
        {
            findViewById(R.id.start_delete_container).setVisibility(View.VISIBLE);
            findViewById(R.id.installButton).setVisibility(View.GONE);
            findViewById(R.id.updateButton).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.start_delete_container).setVisibility(View.GONE);
            findViewById(R.id.installButton).setVisibility(View.VISIBLE);
        }

        new AlertDialog.Builder(this).setMessage(action.getStringResId()).show();
    }

    /**
     * Thumbnail for one split image at a fixed index; with a null Apk it loads nothing and ignores
     * clicks.
     */
    private static class IconThumbnailView extends AppCompatImageView implements View.OnClickListener
    {
        private final int position;
        
        private final Apk app;
        
        public IconThumbnailView(Context context, int position, Apk app, LinearLayout.LayoutParams iconParams)
        {
            super(context);

            this.position = position;
            this.app = app;
            
            if (app != null)
                UpdateHelper.getInstance().loadIcon(app.getSplitPath(position), true, this);

            setLayoutParams(iconParams);
            setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (app == null)
                return;

            // Opens IconActivity on this index and records a ShowImage stat keyed by the split
            // path.
            getContext().startActivity(new Intent(getContext(), IconActivity.class).putExtra("icon", position).putExtra("apk", app));
            ServerReporter.saveStat(ServerReporter.StatAction.ShowImage, app.getSplitPath(position), getContext());
        }
    }
}
