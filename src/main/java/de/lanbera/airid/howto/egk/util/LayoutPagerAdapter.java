/*
 * Base for view pagers whose pages are inflated fresh from a layout resource that the subclass
 * picks for each position, with the inflated view itself serving as the page key.
 */
package de.lanbera.airid.howto.egk.util;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager whose pages are inflated from layout resources.
 */
abstract class LayoutPagerAdapter extends PagerAdapter {

    private final Context context;

    LayoutPagerAdapter(Context context) {
        this.context = context;
    }

    /**
     * @return the layout resource of the page at that position
     */
    abstract int getLayoutResId(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflating with attachToRoot false applies the container's layout params without
        // attaching, so the single explicit addView below is the only attach.
        View page = LayoutInflater.from(context).inflate(getLayoutResId(position), container, false);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object page) {
        container.removeView((View) page);
    }

    @Override
    public boolean isViewFromObject(View view, Object page) {
        // This matches only because instantiateItem returns the page view itself as its key.
        return view == page;
    }
}
