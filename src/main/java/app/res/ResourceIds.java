/*
 * Exposes four fixed integer resource IDs as constants assigned in a static initializer.
 */
package app.res;

public final class ResourceIds {
    public static final int resourceId1;
    public static final int resourceId2;
    public static final int resourceId3;
    public static final int resourceId4;

    static {
        resourceId1 = 2131689476;
        resourceId2 = 2131689785;
        resourceId3 = 2131689798;
        resourceId4 = 2131689799;
    }
}
