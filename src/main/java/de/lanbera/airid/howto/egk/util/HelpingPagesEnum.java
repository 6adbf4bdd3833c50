package de.lanbera.airid.howto.egk.util;

import de.lanbera.airid.howto.egk.R;

/**
 * A class for housing the layout resources of the helping pages.
 */
enum HelpingPagesEnum {
    /**
     * One constant per help page in declaration order, which is the order values() returns them
     * in.
     */
    PAGE_1(R.layout.helping_page_1),
    PAGE_2(R.layout.helping_page_2),
    PAGE_3(R.layout.helping_page_3),
    PAGE_4(R.layout.helping_page_4);

    private int layoutResId;

    HelpingPagesEnum(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    /**
     * Returns the layout resource id of each help page.
     *
     * @return the layout res id of the page
     */
    public int getLayoutResId() {
        return layoutResId;
    }
}
