package hu.pj.updater;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.report.Apk;

public class MainActivityTest extends ServerTestBase {

    @Test
    public void showsTheServersApps() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.getListAdapter() != null && activity.getListAdapter().getCount() == 3);
        final ListAdapter adapter = activity.getListAdapter();
        assertEquals("Jegyzetek", ((Apk) adapter.getItem(0)).getName());
    }
}
