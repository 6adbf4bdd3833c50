/*
 * Supplies one help page per HelpingPagesEnum constant, in declaration order, to the
 * layout-inflating pager base.
 */
package de.lanbera.airid.howto.egk.util;

import android.content.Context;

/**
 * The pages of the app's help.
 */
public class HelpingPagesAdapter extends LayoutPagerAdapter {

    public HelpingPagesAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return HelpingPagesEnum.values().length;
    }

    @Override
    int getLayoutResId(int position) {
        // The position must be below getCount(), or the values() lookup throws.
        return HelpingPagesEnum.values()[position].getLayoutResId();
    }
}
