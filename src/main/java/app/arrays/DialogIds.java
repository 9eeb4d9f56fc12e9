package app.arrays;

/**
 * Assigned in a static block, so these are not compile-time constants.
 */
public final class DialogIds {

    public static final int dialogLayoutId, dialogContentLayoutId;

    static {
        dialogLayoutId = 2131492892;
	    dialogContentLayoutId = 2131492907;
    }
}
