/*
 * Pages through the user feedback messages for the Apk passed in the intent, 50 at a time, in a
 * list with pull-to-refresh. onStart asks the server for the message count, turns it into
 * pageLimit and loads the first page only when no adapter exists yet. Further pages are requested
 * when the adapter's last row is fetched, on refresh and on retry. Every such request goes through
 * loadFeedback, which turns a "from" value into an offset by subtracting 50 and refuses anything
 * past pageLimit. Results create the adapter, append to it or show an inflated empty prompt;
 * errors show text from UpdateHelper.
 */
package hu.pj.updater;

import android.content.Context;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.arrays.ViewHolderAdapter;
import feedback.FeedbackDialog;
import app.install.AppUtils;
import app.install.ServerReporter;
import app.install.UpdateHelper;
import app.messages.MessageRequest;
import app.net.JsonClientUtils;
import app.net.JsonException;
import app.report.Apk;
import app.ui.RefreshActivity;

import hu.pj.updater.models.message.Message;

public class FeedbackListActivity extends RefreshActivity<FeedbackListActivity.FeedbackAdapter>
{
    /**
     * Upper bound for the "from" value passed to loadFeedback. It is 250 until the count arrives,
     * then the rounded message count or 0.
     */
    private int pageLimit = 250;

    @Override
    protected void onStart()
    {
        super.onStart();

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(getAppTitle());

        JsonClientUtils.asyncCall("php/get_message_count", new MessageRequest(getIntent(), 100000000),
                new JsonClientUtils.JsonCallback<Integer>() {
                    @Override
                    public void onResult(Integer messageCount)
                    {
                        // A null count gives 0, which shows the empty view. Otherwise the count is
                        // rounded with AppUtils.roundUp using a step of 50. Coming back to a list
                        // already shown keeps its pages; only a new one loads its first page.
                        pageLimit = messageCount == null ? 0 : AppUtils.roundUp(messageCount, 50);

                        if (pageLimit > 0)
                        {
                            if (getListAdapter() == null)
                                loadFeedback(null, 50);
                        }
                        else
                            inflateEmptyView(null);
                    }
                });
    }

    @Override
    protected void stopRefreshing(SwipeRefreshLayout swipeRefreshLayout)
    {
        // A refresh with no adapter or no page left just stops the spinner. Otherwise it loads the
        // next page as scrolling does, so with 50 items from is 100 and the offset is 50.
        if (getListAdapter() == null || getListAdapter().getCount() + 50 > pageLimit)
            swipeRefreshLayout.setRefreshing(false);
        else
            loadFeedback(swipeRefreshLayout, getListAdapter().getCount() + 50);
    }

    /**
     * "from" is the item count the page would reach: from 50 gives offset 0, from 100 gives offset
     * 50, and values below 50 are used unchanged as the offset. With pageLimit 100, from 150
     * returns without a network call.
     */
    private void loadFeedback(SwipeRefreshLayout swipeRefreshLayout, int from)
    {
        if (from > pageLimit)
            return;

        // Only a refresh-driven load sets view state 2 here. Scroll and retry loads pass null, and
        // retry sets the state itself.
        if (swipeRefreshLayout != null)
            setViewState(2);

        ServerReporter.fetchUserMessages(new MessageRequest(getIntent(), 50, from >= 50 ? from - 50 : from),
                (messages) -> onMessagesLoaded(swipeRefreshLayout, messages),
                (error) -> onLoadError(swipeRefreshLayout, error));
    }

    private void inflateEmptyView(SwipeRefreshLayout swipeRefreshLayout)
    {
        // If already inflated, do nothing
        if (findViewById(R.id.send_feedback_button) != null)
            return;

        // Hide views
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setVisibility(View.GONE);
        
        // Both the list and its own empty view are hidden so only the inflated prompt shows.
        getListView().setVisibility(View.GONE);
        findViewById(android.R.id.empty).setVisibility(View.GONE);

        // Inflate into the list view's grandparent
        View.inflate(this, R.layout.item_empty_messages, (ViewGroup) getListView().getParent().getParent());

        // Initialize button
        View createButton = findViewById(R.id.send_feedback_button);
        createButton.setOnClickListener(this::onSendFeedbackClicked);
    }

    private String getAppTitle()
    {
        // Without an Apk extra the title falls back to the app's name.
        Apk apk = (Apk) getIntent().getSerializableExtra("apk");
        return apk == null ? getString(R.string.app_name) : apk.getName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.feedbacklist, menu);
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

    private void onSendFeedbackClicked(View view)
    {
        new FeedbackDialog(this, (Apk) getIntent().getSerializableExtra("apk")).show();
    }

    private void onMessagesLoaded(SwipeRefreshLayout swipeRefreshLayout, Message[] messages)
    {
        // A first page with messages creates the adapter, and an empty first page shows the
        // prompt. A later empty page shows the prompt only if the list is still empty; otherwise
        // it only hides the list's empty view. A later non-empty page is appended.
        if (getListAdapter() == null)
        {
            if (messages.length == 0)
                inflateEmptyView(swipeRefreshLayout);

            else
                setListAdapter(new FeedbackAdapter(this, messages));
        }
        else if (messages.length == 0)
        {
            if (getListAdapter().isEmpty())
                inflateEmptyView(swipeRefreshLayout);
            else
                getListView().getEmptyView().setVisibility(View.GONE);
        }
        else
            FeedbackAdapter.addMessages(getListAdapter(), messages);

        // The spinner stops only after the result has been applied.
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    private void onLoadError(SwipeRefreshLayout swipeRefreshLayout, JsonException error)
    {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);

        ((TextView) findViewById(R.id.errorText)).setText(UpdateHelper.getErrorText(this, error));
        setViewState(1);
    }

    @Override
    public boolean onNavigateUp()
    {
        // Up navigation just closes this screen.
        finish();
        return true;
    }

    public void onUpdateClicked(View view)
    {
        setViewState(2);
        // Retry loads the page that failed: from 50, which is offset 0, while there is no list,
        // otherwise the page after the loaded items, as a refresh does.
        loadFeedback(null, getListAdapter() == null ? 50 : getListAdapter().getCount() + 50);
    }

    static class FeedbackAdapter extends ViewHolderAdapter<Message>
    {
        /**
         * Item count at which the last next-page request was made; starts at 0.
         */
        private int requestedAtCount;

        /**
         * Static entry point the activity uses to append a fetched page to the adapter.
         */
        static void addMessages(FeedbackAdapter adapter, Message[] messages)
        {
            adapter.appendMessages(messages);
        }

        @Override
        protected ViewHolder<Message> createViewHolder(View view)
        {
            return new FeedbackViewHolder(view);
        }

        private FeedbackAdapter(Context context, Message[] messages)
        {
            super(context, R.layout.item_messageadapter, messages);
        }

        private static class FeedbackViewHolder extends ViewHolder<Message>
        {
            private final TextView messageView;
            
            private final TextView emailView;
            
            private final TextView timeView;

            private FeedbackViewHolder(View view)
            {
                messageView = view.findViewById(android.R.id.message);
                emailView = view.findViewById(R.id.email_textView);
                timeView = view.findViewById(R.id.time_textView);
            }

            @Override
            @SuppressWarnings("deprecation")
            protected void bind(Message message)
            {
                // The message text is rendered as HTML here, whereas the details screen preview
                // sets it as plain text.
                messageView.setText(Html.fromHtml(message.getMessage()));
                emailView.setText(message.getEmail());
                timeView.setText(message.getTime());
            }
        }

        private void appendMessages(Message[] messages)
        {
            for (Message message : messages)
                getItems().add(message);

            // Notifying redraws the list, which then asks for the new last row; that can trigger
            // the next page in getItem.
            notifyDataSetChanged();
        }

        @Override
        public Message getItem(int position)
        {
            // Load the next page once the last item is requested, only once for each count: the
            // last row is asked for again before the page arrives
            if (position == getCount() - 1 && requestedAtCount != getCount())
            {
                requestedAtCount = getCount();
                ((FeedbackListActivity) getContext()).loadFeedback(null, getCount() + 50);
            }

            return super.getItem(position);
        }
    }
}
