package de.lanbera.airid.howto.egk.util;

import android.content.Context;

/**
 * The pages of the AirID button's help, one per connection state.
 */
public class AirIDPagesAdapter extends LayoutPagerAdapter {

    public AirIDPagesAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return AirIDButtonPagesEnum.values().length;
    }

    @Override
    int getLayoutResId(int position) {
        return AirIDButtonPagesEnum.values()[position].getLayoutResId();
    }
}
