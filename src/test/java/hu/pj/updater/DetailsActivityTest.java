/*
 * Robolectric tests of DetailsActivity, with static helpers shared by other test classes.
 * parcelled copies an intent through a Parcel, open starts DetailsActivity on such a copy and
 * waits for its feedback load to end, offline removes the active network, and post stores numbered
 * feedback messages on the test server. Tests reach the activity either by tapping a MainActivity
 * row or through a hand-made intent carrying an Apk under "apk". They then check the views shown,
 * the intents started, the dialogs and the stats the server stored.
 */
package hu.pj.updater;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import app.diagnostics.OperationResult;
import app.net.JsonClientUtils;
import app.report.Apk;
import app.report.FeedbackReport;

public class DetailsActivityTest extends ServerTestBase {

    /** As Android hands it on: the extras marshalled and unmarshalled, so the Apk is a copy. */
    static Intent parcelled(final Intent intent) {
        final Parcel parcel = Parcel.obtain();
        // After writing, the parcel's position is at the end, so it has to be rewound to 0 before
        // createFromParcel can read the intent back.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The copy is complete once created, so the parcel can go back to the pool.
        parcel.recycle();
        return copy;
    }

    static DetailsActivity open(final Intent intent) {
        // setup runs the activity through create, start and resume; the wait on feedback_loading
        // becoming GONE means the feedback load has ended, whether it succeeded or, as in
        // loadErrorShowsErrorDialog, failed.
        final DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, parcelled(intent)).setup().get();
        waitFor(() -> details.findViewById(R.id.feedback_loading).getVisibility() == View.GONE);
        return details;
    }

    static String text(final TextView view) {
        return view.getText().toString();
    }

    static void offline() {
        // With no active network info, the app's network loads fail, and the error paths here and
        // in FeedbackListActivityTest rely on that.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static void post(final String app, final int count) throws Exception {
        // Messages are sent in order through the app's own JSON client, so for count 6 the server
        // holds "m1" to "m6" with "m6" the newest.
        for (int i = 1; i <= count; i++) {
            JsonClientUtils.getClientInstance().call("php/save_feedback",
                    new FeedbackReport(app, "hu.pj.updater", "m" + i, ""), OperationResult.class);
        }
    }

    @Test // a row tap shows the app and its images; a thumbnail opens IconActivity there and sends ShowImage
    public void rowTapShowsTheAppAndItsImages() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The default test catalogue gives three rows, and row 1 is the gallery app.
        waitFor(() -> main.getListAdapter() != null && main.getListAdapter().getCount() == 3);
        final Apk gallery = (Apk) main.getListAdapter().getItem(1);
        main.getListView().performItemClick(null, 1, 1);
        final DetailsActivity details = open(shadowOf(main).getNextStartedActivity());
        assertEquals(gallery.getName(), text(details.findViewById(R.id.titleTextView)));
        assertEquals(gallery.getVersion(), text(details.findViewById(R.id.descTextView)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.installButton).getVisibility());
        final ViewGroup images = details.findViewById(R.id.imagesContainer);
        // The gallery has three thumbnails; clicking the second, at index 1, must open the pager
        // on item 1.
        assertEquals(3, images.getChildCount());
        images.getChildAt(1).performClick();
        final IconActivity icons = Robolectric.buildActivity(IconActivity.class,
                parcelled(shadowOf(details).getNextStartedActivity())).setup().get();
        // The pager has no id, so it is taken as the first child of the content view.
        final ViewPager2 pager = (ViewPager2) ((ViewGroup) icons.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(icons.getString(R.string.icon_activity_title, gallery.getName()), icons.getSupportActionBar().getSubtitle());
        // The second thumbnail is reported as "com.example.gallery/shot2" in the stat the server
        // stores.
        waitFor(() -> server.stored("php/save_stat").toString().contains("\"com.example.gallery/shot2\""));
    }

    @Test // an installed older app's row opens details with Start, Update and Remove
    public void installedRowShowsItsStateInTheDetails() {
        // Notes 1.0 is put on the fake device before MainActivity loads, so its row sees it as
        // installed.
        MainActivityTest.installOnDevice("com.example.notes", "1.0");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.getListAdapter() != null && main.getListAdapter().getCount() == 3);
        main.getListView().performItemClick(null, 0, 0);
        final DetailsActivity details = open(shadowOf(main).getNextStartedActivity());
        assertEquals(View.VISIBLE, details.findViewById(R.id.start_delete_container).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.updateButton).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.installButton).getVisibility());
        // Notes has no launcher activity here: Start opens nothing, in the row and in the details
        main.getListAdapter().getView(0, null, main.getListView()).findViewById(R.id.startButton).performClick();
        details.findViewById(R.id.startButton).performClick();
        // Neither the details nor the main activity may have started anything, because nothing
        // answers Notes' launch.
        assertNull(shadowOf(details).getNextStartedActivity());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test // the preview holds the newest five; the menu opens the dialog and the list
    public void previewShowsNewestFiveAndMenuJoins() throws Exception {
        // Six messages are posted, one more than the preview holds.
        post("com.example.preview", 6);
        final Apk apk = new Apk.ApkBuilder("com.example.preview").build("Preview");
        final DetailsActivity details = open(new Intent().putExtra("apk", apk));
        final ViewGroup preview = details.findViewById(R.id.feedback_preview);
        assertEquals(5, preview.getChildCount());
        // The preview lists newest first, so its first row is "m6".
        assertEquals("m6", text(preview.getChildAt(0).findViewById(android.R.id.message)));
        shadowOf(details).clickMenuItem(R.id.menu_send_feedback);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The menu is built into a RoboMenu so the read-feedback item's intent can be inspected
        // instead of clicked.
        final Menu menu = new RoboMenu(details);
        details.onCreateOptionsMenu(menu);
        final Intent list = menu.findItem(R.id.menu_read_feedback).getIntent();
        assertEquals(FeedbackListActivity.class.getName(), list.getComponent().getClassName());
        // The list intent must carry an Apk equal to the one the details were opened with.
        assertEquals(apk, list.getSerializableExtra("apk"));
    }

    @Test
    public void loadErrorShowsErrorDialog() {
        // The network is removed before opening, so the first feedback load fails.
        offline();
        final DetailsActivity details = open(new Intent().putExtra("apk", new Apk.ApkBuilder("com.example.notes").build("Notes")));
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(details.getString(R.string.error_title), shadowOf(dialog).getTitle().toString());
        // Formatting error_msg_f with an empty argument gives the message's fixed text, so
        // startsWith checks it without pinning the error detail after it.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(details.getString(R.string.error_msg_f, "")));
    }
}
