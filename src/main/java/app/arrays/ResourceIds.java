package app.arrays;

import hu.pj.updater.R;

/**
 * Assigned in a static block, so these are not compile-time constants.
 */
public final class ResourceIds {

    public static final int positiveButtonTextId, defaultIconId, aboutFormatId, licenceIconId, versionsIconId;

    static {
        positiveButtonTextId = R.string.ok;
        defaultIconId = R.string.app_name;
        aboutFormatId = R.string.about_text;
        licenceIconId = R.string.licences;
        versionsIconId = R.string.versions;
    }
}
