package de.lanbera.airid.howto.egk.util;

import de.lanbera.airid.howto.egk.R;

/**
 * A class for layout resources of the several pages of air-id button's help.
 */
enum AirIDButtonPagesEnum {
    /**
     * Constants are declared in page order, and values() and ordinal() follow this order, so
     * reordering them reorders the pages.
     */
    PAGE_1(R.layout.airid_button_page_1),
    PAGE_2(R.layout.airid_button_page_2),
    PAGE_3(R.layout.airid_button_page_3),
    PAGE_4(R.layout.airid_button_page_4);

    private int layoutResId;

    AirIDButtonPagesEnum(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public int getLayoutResId() {
        return layoutResId;
    }
}
