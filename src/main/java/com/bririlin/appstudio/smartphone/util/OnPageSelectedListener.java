package com.bririlin.appstudio.smartphone.util;

/**
 * Listener to implement when an instance will listen to pageSelected Events.
 */
public interface OnPageSelectedListener {

    /**
     * This event will fire when a page is selected.
     *
     * @param pageId   ID of the selected page.
     * @param pageName Name of the selected page.
     */
    void onPageSelected(String pageId, String pageName);

}
