/*
 * Drives MainActivity under Robolectric against the StubServer catalogue and checks the app list,
 * the row buttons and icons, the dynamic shortcuts, the empty-answer error state, swipe refresh
 * and the menu and row navigation. Tests use either the server's default catalogue, which holds
 * three apps, or ONE_APP set through setCatalogue. restoreCatalogue puts the default back after
 * every test. loaded() returns only once the first catalogue answer has been applied, so
 * assertions never see a half-loaded screen. The small helpers read visibility and icon bitmap
 * width straight from the row views that the adapter builds.
 */
package hu.pj.updater;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.diagnostics.OperationResult;
import app.install.AppSettings;
import app.network.ClientHolder;
import app.report.Apk;
import app.report.FeedbackReport;

public class MainActivityTest extends ServerTestBase {

    /**
     * A single app, com.example.notes, named "Changed" at stable 2.0; the tests tell it apart from
     * the default catalogue by a count of 1 and by that name.
     */
    private static final String ONE_APP = "{\"stages\":[\"stable\"],\"apps\":[{\"id\":\"com.example.notes\","
            + "\"name\":\"Changed\",\"versions\":{\"stable\":\"2.0\"}}]}";

    @After
    public void restoreCatalogue() {
        // The server is static and shared by every test class, so without this reset a catalogue
        // set here would leak into later tests.
        server.setCatalogue(null);
    }

    /**
     * Makes the shadow package manager report the package as installed with that versionName;
     * SelfUpdateTest reuses it, which is why it is package-private and static.
     */
    static void installOnDevice(String packageName, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static MainActivity loaded() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The catalogue loads on network threads; waitFor keeps idling the main looper until the
        // swipe spinner turns off, which marks the end of the load.
        waitFor(() -> !layout(activity).isRefreshing());
        return activity;
    }

    private static SwipeRefreshLayout layout(MainActivity activity) {
        // Relies on the list view being a direct child of the SwipeRefreshLayout; the cast fails
        // if the layout nests it differently.
        return (SwipeRefreshLayout) activity.getListView().getParent();
    }

    private static int shown(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    private static int iconWidth(View row) {
        // The tests read a width of 1 as the placeholder and anything larger as a downloaded icon.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.iconImageView)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void showsTheServersApps() {
        // With notes at 1.0 on the device, the first row must offer an update rather than an
        // install.
        installOnDevice("com.example.notes", "1.0");
        final MainActivity activity = loaded();
        final ListAdapter adapter = activity.getListAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals("Jegyzetek", ((Apk) adapter.getItem(0)).getName());
        ListView list = activity.getListView();
        // Passing a null convertView makes the adapter build fresh rows; they sit in an array so
        // the waitFor lambda can capture them.
        View[] rows = {adapter.getView(0, null, list), adapter.getView(1, null, list), adapter.getView(2, null, list)};
        assertEquals(VISIBLE, shown(rows[0], R.id.updateButton));
        assertEquals(VISIBLE, shown(rows[1], R.id.installButton));
        // Icons arrive asynchronously, so the test polls until the first two rows have real
        // bitmaps before checking that the third kept its 1-pixel placeholder.
        waitFor(() -> iconWidth(rows[0]) > 1 && iconWidth(rows[1]) > 1);
        assertEquals(1, iconWidth(rows[2]));
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getDynamicShortcuts().size());
        assertEquals("Jegyzetek", shortcuts.getDynamicShortcuts().get(0).getShortLabel());
    }

    @Test // closing the main screen deletes the stored list
    public void closingDeletesTheStoredList() {
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting until AppSettings holds all three apps makes sure the load has finished before
        // the activity is torn down.
        waitFor(() -> AppSettings.getApks().length == 3);
        // The full lifecycle down to destroy is what the test expects to clear the stored list.
        main.pause().stop().destroy();
        assertEquals(0, AppSettings.getApks().length);
    }

    @Test // the catalogue's client form-encodes its JSON, so a plus sign arrives as sent
    public void catalogueClientKeepsAPlusSign() throws Exception {
        // Calls the shared client directly with no activity, so only the client's encoding is
        // tested.
        ClientHolder.INSTANCE.getClient().call("php/save_feedback",
                new FeedbackReport("com.example.plus", "hu.pj.updater", "1+1", ""), OperationResult.class);
        // server.stored returns the JSON objects saved for that endpoint; if the plus sign had
        // been decoded as a space, the quoted text "1+1" would be missing.
        assertTrue(server.stored("php/save_feedback").toString().contains("\"1+1\""));
    }

    @Test
    public void swipeShowsLoadingThenTheChangedCatalogue() {
        MainActivity activity = loaded();
        server.setCatalogue(ONE_APP);
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and called, just as a swipe would do; renaming that field in
        // the library breaks this line.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout(activity), "mListener").onRefresh();
        // Checked before any looper idling, so the progress bar must be shown synchronously inside
        // onRefresh.
        assertEquals(VISIBLE, shown(activity.getWindow().getDecorView(), R.id.progressBar));
        waitFor(() -> activity.getListAdapter().getCount() == 1);
        assertEquals("Changed", ((Apk) activity.getListAdapter().getItem(0)).getName());
    }

    @Test
    public void emptyAnswerShowsErrorStateAndRetryLoadsAgain() {
        // An answer with an empty apps array must lead to the error state, not to an empty list.
        server.setCatalogue("{\"apps\":[]}");
        MainActivity activity = loaded();
        View screen = activity.getWindow().getDecorView();
        assertEquals(GONE, activity.getListView().getVisibility());
        assertEquals(VISIBLE, shown(screen, R.id.errorText));
        assertEquals(GONE, shown(screen, R.id.progressBar));
        server.setCatalogue(ONE_APP);
        // The visibility asserts right after the click run before the looper idles, so retry must
        // switch to the loading state synchronously.
        screen.findViewById(R.id.retryButton).performClick();
        assertEquals(VISIBLE, shown(screen, R.id.progressBar));
        assertEquals(GONE, shown(screen, R.id.retryButton));
        waitFor(() -> activity.getListView().getVisibility() == VISIBLE);
        // Once the list is visible again, the platform empty view must stay hidden.
        assertEquals(GONE, shown(screen, android.R.id.empty));
    }

    @Test
    public void menusAndRowTapOpenTheirScreens() throws Exception {
        MainActivity activity = loaded();
        Menu menu = shadowOf(activity).getOptionsMenu();
        int[] ids = {R.id.menu_settings, R.id.menu_about, R.id.menu_read_feedback};
        Class<?>[] screens = {SettingsActivity.class, app.ui2.AboutActivity.class, FeedbackListActivity.class};
        for (int i = 0; i < ids.length; i++) {
            // getNextStartedActivity consumes the intent, so each loop step sees only the activity
            // started by its own menu item.
            menu.performIdentifierAction(ids[i], 0);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        ComponentName mail = new ComponentName("com.google.android.gm", "Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/html");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The offer item sends an ACTION_SEND of text/html; a matching activity is registered so
        // the intent has a handler, and only the action is checked.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        menu.performIdentifierAction(R.id.menu_offer, 0);
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        // The view argument is null, so the item click handler must work from the position alone.
        activity.getListView().performItemClick(null, 1, 1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The tapped Apk travels to DetailsActivity as a Serializable extra under the key "apk".
        assertEquals("Galéria", ((Apk) details.getSerializableExtra("apk")).getName());
    }
}
