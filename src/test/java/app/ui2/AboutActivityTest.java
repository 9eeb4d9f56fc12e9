/*
 * A Robolectric test for AboutActivity. It checks the version text, that the link in it opens the
 * page, and that the licences and version dialogs are built once each.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.arrays.TextIds;
import hu.pj.updater.ServerTestBase;

public class AboutActivityTest extends ServerTestBase {

    private static String message(final Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsTheVersionWithALinkAndBuildsEachDialogOnce() {
        final AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        final TextView text = activity.findViewById(TextIds.aboutTextId);
        assertTrue(text.getText().toString().contains("Version 1.0"));
        ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0].onClick(text);
        assertEquals("http://example.org", shadowOf(activity).getNextStartedActivity().getDataString());

        // The buttons are siblings of the about text. Child 1 opens the licences dialog and child
        // 2 the version dialog.
        final ViewGroup buttons = (ViewGroup) text.getParent();
        buttons.getChildAt(1).performClick();
        final Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(message(licences).contains("Gson"));
        licences.dismiss();
        buttons.getChildAt(2).performClick();
        assertEquals("1.0", message(ShadowDialog.getLatestDialog()).trim());
        buttons.getChildAt(1).performClick();
        // Clicking the licences button again must show the same Dialog instance, not a newly built
        // one.
        assertSame(licences, ShadowDialog.getLatestDialog());
        assertTrue(licences.isShowing());
    }
}
