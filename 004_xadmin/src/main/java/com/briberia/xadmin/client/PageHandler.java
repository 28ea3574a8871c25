package com.briberia.xadmin.client;

import com.google.gwt.user.client.ui.Widget;

/**
 * A PageHandler handles the content of every page
 */
public interface PageHandler {
    public String getPageName();
    /**
     * Widget used as the page content; both shown handlers return themselves.
     */
    public Widget getMainPanel();

    /**
     * Given a callback, asynchronously load up the data on this page.
     * @param loadingCallback a callback to notify the main mediator of the loading's progress during
     *   this process.
     */
    public void initData(PageLoadingCallback loadingCallback);

    /**
     * Implementations must call pageLoadingCompleted once done, even when there is nothing to
     * load.
     */
    public static interface PageLoadingCallback {
        void pageLoadingStatusChanged(String message);
        void pageLoadingCompleted();
    }
}
