package app.arrays;

import hu.pj.updater.R;

/**
 * Assigned in a static block, so these are not compile-time constants.
 */
public final class ResourceIds {

    public static final int positiveButtonTextId, appNameId, aboutFormatId, licencesTitleId, versionsTitleId;

    static {
        positiveButtonTextId = R.string.ok;
        appNameId = R.string.app_name;
        aboutFormatId = R.string.about_text;
        licencesTitleId = R.string.licences;
        versionsTitleId = R.string.versions;
    }
}
