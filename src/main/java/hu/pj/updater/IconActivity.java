/*
 * Shows an Apk's split images full screen in a ViewPager2, one page per split, starting at the
 * index passed as the "icon" extra (0 if absent). Each page is an ImageView filled by
 * UpdateHelper.loadIcon with the split path for its position. The subtitle names the Apk through
 * the icon_activity_title string.
 */
package hu.pj.updater;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.install.UpdateHelper;
import app.ui2.BaseActivity;

public class IconActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ViewPager2 viewPager = new ViewPager2(this);
        viewPager.setAdapter(new RecyclerView.Adapter<IconPageHolder>()
        {
            @Override
            public void onBindViewHolder(IconPageHolder holder, int position)
            {
                UpdateHelper.getInstance().loadIcon(getApk().getSplitPath(position), false, (ImageView) holder.itemView);
            }

            @Override
            public int getItemCount()
            {
                return getApk().getSplitCount();
            }

            @Override
            public IconPageHolder onCreateViewHolder(ViewGroup parent, int viewType)
            {
                return new IconPageHolder(parent);
            }
        });

        setContentView(viewPager);
        // The start page is set after the adapter and content view are in place, so the index
        // refers to pages that exist.
        viewPager.setCurrentItem(getIntent().getIntExtra("icon", 0));

        setActionBarSubtitle(getString(R.string.icon_activity_title, getApk().getName()));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Asks the VM to collect garbage when the screen is destroyed; onLowMemory does the same.
        System.gc();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        System.gc();
    }

    private static class IconPageHolder extends RecyclerView.ViewHolder
    {
        public IconPageHolder(ViewGroup parent)
        {
            super(new ImageView(parent.getContext()));
            itemView.setPaddingRelative(20, 20, 20, 20);
            // -1 is MATCH_PARENT for both dimensions, so each image fills its page inside a 20 px
            // padding on every side.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        }
    }
}
