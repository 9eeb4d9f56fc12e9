/*
 * Exposes three view ids as statics assigned at class load, not compile-time constants.
 */
package app.ids.style;

public final class ViewIds {

    public static final int dialogTitleId, dialogMessageId, dialogButtonId;

    static {
        dialogTitleId = 2131296379;
        dialogMessageId = 2131296497;
        dialogButtonId = 2131296559;
    }
}
