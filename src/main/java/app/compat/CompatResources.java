package app.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.w2;
import androidx.core.content.ContextCompat;

@SuppressLint("RestrictedAPI")
public final class CompatResources {

    /**
     * resId must name a color resource; ContextCompat resolves it against the context's theme
     * where supported.
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        w2 manager = w2.h();
        Drawable drawable = manager.j(context, resId);
        return drawable;
    }
}
