package app.arrays;

import hu.pj.updater.R;

/**
 * Assigned in a static block, so these are not compile-time constants.
 */
public final class IconIds {

    public static final int defaultIconId, aboutIconId;

    static {
        defaultIconId = R.drawable.ic_dialog_default;
        aboutIconId = R.drawable.ic_dialog_about;
    }
}
