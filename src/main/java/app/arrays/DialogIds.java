/*
 * Exposes two layout resource ids; AboutActivity loads the first as its content view.
 */
package app.arrays;

import hu.pj.updater.R;

public final class DialogIds {

    public static final int dialogLayoutId, dialogContentLayoutId;

    static {
        dialogLayoutId = R.layout.activity_about;
	    dialogContentLayoutId = R.layout.dialog_feedback;
    }
}
