/*
 * Holds one layout id, set at class load and not inlined as a compile-time constant.
 */
package app.ids.layout;

public final class LayoutIds {

    public static final int layoutId;

    static {
        layoutId = 2130968703;
    }
}
