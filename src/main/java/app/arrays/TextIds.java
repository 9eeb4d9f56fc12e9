/*
 * Exposes two view ids; AboutActivity finds its about text view by the first.
 */
package app.arrays;

import hu.pj.updater.R;

public final class TextIds {

    public static final int aboutTextId, messageTextId;

    static {
    	aboutTextId = R.id.about_text;
    	messageTextId = R.id.feedback_message;
    }
}
