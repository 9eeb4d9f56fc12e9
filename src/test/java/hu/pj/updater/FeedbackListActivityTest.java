/*
 * Tests paging in FeedbackListActivity, which shows an app's feedback newest first in pages of 50.
 * Messages are posted with DetailsActivityTest.post, so with n messages the row at position p
 * holds "m" followed by n minus p, e.g. position 50 of 120 is "m70". Tests trigger loading by
 * refresh, by selecting the last row, by leaving and coming back, and by the retry button after a
 * failed load, and read the private pageLimit field by reflection.
 */
package hu.pj.updater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.install.UpdateHelper;
import app.net.JsonException;
import app.report.Apk;
import hu.pj.updater.models.message.Message;

public class FeedbackListActivityTest extends ServerTestBase {

    private static FeedbackListActivity open(final String app) {
        // A null app gives an intent without "apk", which opens the updater's own list, titled
        // app_name.
        final Intent intent = app == null ? new Intent() : new Intent().putExtra("apk", new Apk.ApkBuilder(app).build(app));
        return Robolectric.buildActivity(FeedbackListActivity.class, intent).setup().get();
    }

    private static String message(final FeedbackListActivity list, final int position) {
        return ((Message) list.getListAdapter().getItem(position)).getMessage();
    }

    @Test // 120 messages come in pages of 50 on refresh and scroll, and stop at the count
    public void pagesInUpToTheCount() throws Exception {
        DetailsActivityTest.post("com.example.paging", 120);
        final FeedbackListActivity list = open("com.example.paging");
        assertEquals("com.example.paging", list.getSupportActionBar().getTitle());
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 50);
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getListView().getParent();
        // Calling stopRefreshing on the list's own SwipeRefreshLayout loads another page, taking
        // the count from 50 to 100.
        list.stopRefreshing(swipe);
        waitFor(() -> list.getListAdapter().getCount() == 100);
        // 120 minus position 50 gives "m70", so rows 50 to 99 hold the next older page.
        assertEquals("m70", message(list, 50));
        list.getListView().setSelection(99);
        message(list, 99); // the last row asked for twice before its next page comes
        // Only 20 messages are left, so the third page brings the count to exactly 120, and the
        // row asked for twice has not loaded that page twice.
        waitFor(() -> list.getListAdapter().getCount() == 120);
        list.getListView().setSelection(119);
        // A refresh with everything loaded must leave the count at 120, keep "m1" last and turn
        // the spinner off.
        swipe.setRefreshing(true);
        list.stopRefreshing(swipe);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120, list.getListAdapter().getCount());
        assertEquals("m1", message(list, 119));
        assertFalse(swipe.isRefreshing());
    }

    @Test // leaving an open list with two pages and coming back keeps each message once
    public void comingBackDoesNotRepeatTheFirstPage() throws Exception {
        DetailsActivityTest.post("com.example.return", 64);
        final ActivityController<FeedbackListActivity> controller = Robolectric.buildActivity(FeedbackListActivity.class,
                new Intent().putExtra("apk", new Apk.ApkBuilder("com.example.return").build("Return"))).setup();
        final FeedbackListActivity list = controller.get();
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 50);
        list.getListView().setSelection(49);
        waitFor(() -> list.getListAdapter().getCount() == 64);
        // pageLimit is set to -1 before the restart, so the wait below can only pass once coming
        // back has set it again.
        ReflectionHelpers.setField(list, "pageLimit", -1);
        controller.pause().stop().restart().start().resume();
        // After coming back, pageLimit is 100, two pages of 50, yet the count must stay 64 with no
        // repeated messages.
        waitFor(() -> ReflectionHelpers.<Integer>getField(list, "pageLimit") == 100);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(64, list.getListAdapter().getCount());
        assertEquals("m64", message(list, 0));
        assertEquals("m1", message(list, 63));
    }

    @Test // a retry after a failed second page loads that page, not the first again
    public void retryLoadsThePageThatFailed() throws Exception {
        DetailsActivityTest.post("com.example.retry", 64);
        final FeedbackListActivity list = open("com.example.retry");
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 50);
        final ConnectivityManager network = list.getSystemService(ConnectivityManager.class);
        // The working network info is saved so it can be put back after the failed load.
        final NetworkInfo online = network.getActiveNetworkInfo();
        DetailsActivityTest.offline();
        // Selecting the last row while offline makes the second page's load fail.
        list.getListView().setSelection(49);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(network).setActiveNetworkInfo(online);
        list.findViewById(R.id.retryButton).performClick();
        waitFor(() -> list.getListAdapter().getCount() == 64);
        // Position 50 holds "m14", 64 minus 50, which shows that the retry loaded the second page
        // rather than the first again.
        assertEquals("m14", message(list, 50));
    }

    @Test
    public void noMessagesShowsTheSendPrompt() {
        final FeedbackListActivity list = open("com.example.none");
        // The send prompt's button exists only once the empty result has been shown.
        waitFor(() -> list.findViewById(R.id.send_feedback_button) != null);
        assertEquals(View.GONE, list.getListView().getVisibility());
    }

    @Test // offline, retry on the updater's list shows the error text
    public void errorShowsTextAndRetry() {
        DetailsActivityTest.offline();
        final FeedbackListActivity list = open(null);
        assertEquals(list.getString(R.string.app_name), list.getSupportActionBar().getTitle());
        final View retry = list.findViewById(R.id.retryButton);
        retry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shown text must equal UpdateHelper's text for a JsonException with code -3 and
        // message "no network".
        assertEquals(UpdateHelper.getErrorText(list, new JsonException(-3, "no network", null)),
                DetailsActivityTest.text(list.findViewById(R.id.errorText)));
        assertEquals(View.VISIBLE, retry.getVisibility());
    }
}
