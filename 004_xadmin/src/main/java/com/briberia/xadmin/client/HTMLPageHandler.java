/*
 * Displays server-provided HTML for a named page. getMainPanel blanks the panel, then initData
 * fetches the markup by page name through the mediator's page content service and inserts it. Both
 * outcomes report loading completion; a failure is also logged and shown in an alert.
 */
package com.briberia.xadmin.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.widgets.HTMLPanel;
import com.gwtext.client.widgets.MessageBox;

/**
 * Page handler displaying the server-side page requested as is,
 * with HTML content
 */
public class HTMLPageHandler extends HTMLPanel implements PageHandler {

    private final String pageName;

    public HTMLPageHandler(String pageName) {
        this.pageName = pageName;
    }

    public Widget getMainPanel() {
        // Clears earlier content each time the widget is requested, before initData refills it.
        setHtml("");
        return this;
    }

    public void initData(final PageLoadingCallback loadingCallback) {

        XAdminMediator.getInstance().getPageContentService().getHTML(pageName, new AsyncCallback<String>() {

            public void onSuccess(String htmlContent) {
                setHtml(htmlContent);
                setVisible(true);

                loadingCallback.pageLoadingCompleted();
            }

            public void onFailure(Throwable e) {
                // Completion is reported before logging and alerting, so the loading state ends
                // even on failure.
                loadingCallback.pageLoadingCompleted();
                String msg = "Could not load page: " + e.getMessage();
                GWT.log(msg, e);
                MessageBox.alert(msg);
            }
        });
    }

    public String getPageName() {
        return pageName;
    }
}
