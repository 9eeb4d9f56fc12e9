/*
 * Holds one int constant, dialogLayout.
 */
package layoutids;

public final class LayoutIds {
    public static final int dialogLayout = 2130968903;
}
