/*
 * Thin static wrappers for loading resources: color state lists come through ContextCompat, and
 * drawables come through AppCompat's restricted ResourceManagerInternal singleton, which is why
 * the class suppresses the RestrictedAPI lint.
 */
package app.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

@SuppressLint("RestrictedAPI")
public final class CompatResources {

    public static ColorStateList getColorStateList(Context context, int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        ResourceManagerInternal manager = ResourceManagerInternal.get();
        return manager.getDrawable(context, resId);
    }
}
