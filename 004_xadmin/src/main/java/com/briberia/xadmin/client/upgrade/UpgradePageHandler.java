/*
 * After a successful upload the start button is enabled; a click clears the output and asks the
 * service to start, and from then on progress reaches the page only as remote events. A single
 * static listener, added on the first initData, forwards every event to shownPage, the instance
 * whose initData ran last, where onEvent appends output lines or passes a status to showStatus.
 * initData also fetches the current status, so a page opened during or after an upgrade shows
 * where it stands.
 */
package com.briberia.xadmin.client.upgrade;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.widgets.MessageBox;
import com.briberia.xadmin.client.PageHandler;
import com.briberia.xadmin.client.XAdminMediator;

import de.novanic.eventservice.client.event.Event;
import de.novanic.eventservice.client.event.RemoteEventServiceFactory;
import de.novanic.eventservice.client.event.listener.RemoteEventListener;

import gwtupload.client.IUploadStatus;
import gwtupload.client.IUploader;
import gwtupload.client.SingleUploader;

/**
 * Upgrade page (Rainbow frames): uploads an upgrade package to the UpgradeUploadService servlet,
 * starts its installation and shows the output and status events of UpgradeMessageEvent.UPGRADE_DOMAIN.
 */
public class UpgradePageHandler extends VerticalPanel implements PageHandler {

    /** The page the events go to; one listener serves every instance. */
    private static UpgradePageHandler shownPage;
    /**
     * Set on the first initData so the remote listener is added only once per client, however many
     * pages are built.
     */
    private static boolean listening = false;

    private final Button startButton;
    private final Label statusLabel = new Label();
    private final HTML messages = new HTML();

    public UpgradePageHandler() {
        Label title = new Label("Software upgrade");
        title.setStylePrimaryName("subtitle");
        title.setHeight("30px");
        add(title);

        SingleUploader uploader = new SingleUploader();
        uploader.setServletPath("UpgradeUploadService");
        uploader.setAutoSubmit(true);
        // The handler runs only after an upload finishes, by which point the constructor has
        // assigned startButton; a failed upload leaves the button as it was.
        uploader.addOnFinishUploadHandler(new IUploader.OnFinishUploaderHandler() {
            public void onFinish(IUploader uploader) {
                if (uploader.getStatus() == IUploadStatus.Status.SUCCESS) {
                    statusLabel.setText("Package " + uploader.getServerInfo().name + " uploaded.");
                    startButton.setEnabled(true);
                }
            }
        });
        add(uploader);

        startButton = new Button("Start upgrade", new ClickHandler() {
            public void onClick(ClickEvent event) {
                // Disabled before the call so a second click cannot start a second upgrade while
                // the first request is pending; it is re-enabled only on failure.
                startButton.setEnabled(false);
                // Clears the output of an earlier run, since onEvent appends to what is already
                // shown.
                messages.setHTML("");
                XAdminMediator.getInstance().getUpgradeService().startUpgrade(new AsyncCallback<Void>() {
                    // Nothing to do here: progress and the end state arrive as events on the
                    // upgrade domain.
                    public void onSuccess(Void result) {
                    }

                    public void onFailure(Throwable caught) {
                        startButton.setEnabled(true);
                        MessageBox.alert("Upgrade", "The upgrade could not be started.<br>" + caught.getMessage());
                    }
                });
            }
        });
        // Enabled only by a successful upload or by a failed start call.
        startButton.setEnabled(false);
        add(startButton);
        add(statusLabel);
        add(messages);
    }

    public String getPageName() {
        return "Upgrade";
    }

    public Widget getMainPanel() {
        return this;
    }

    /**
     * Starts listening to the upgrade events (once) and shows the current status.
     */
    public void initData(final PageLoadingCallback loadingCallback) {
        // Taken on every initData so events go to the page shown last, even when an earlier
        // instance added the listener.
        shownPage = this;
        if (!listening) {
            listening = true;
            RemoteEventServiceFactory.getInstance().getRemoteEventService().addListener(UpgradeMessageEvent.UPGRADE_DOMAIN,
                    new RemoteEventListener() {
                        public void apply(Event event) {
                            shownPage.onEvent(event);
                        }
                    });
        }
        // Page loading is reported complete on both success and failure, so the caller is never
        // left waiting.
        XAdminMediator.getInstance().getUpgradeService().getUpgradeStatus(new AsyncCallback<UpgradeMessageService.UpgradeStatus>() {
            public void onSuccess(UpgradeMessageService.UpgradeStatus status) {
                showStatus(status);
                loadingCallback.pageLoadingCompleted();
            }

            public void onFailure(Throwable caught) {
                statusLabel.setText("Could not get the upgrade status: " + caught.getMessage());
                loadingCallback.pageLoadingCompleted();
            }
        });
    }

    private void onEvent(Event event) {
        if (event instanceof UpgradeMessageEvent) {
            // Appends each message followed by a line break; the message is inserted as HTML, so
            // its own markup is kept.
            messages.setHTML(messages.getHTML() + ((UpgradeMessageEvent) event).getMessage() + "<br/>");
        } else if (event instanceof UpgradeStatusEvent) {
            showStatus(((UpgradeStatusEvent) event).getUpgradeStatus());
        }
    }

    /**
     * NONE, and any unmatched value, changes nothing; only UPGRADING disables the button and the
     * end states change just the label.
     */
    private void showStatus(UpgradeMessageService.UpgradeStatus status) {
        if (status == UpgradeMessageService.UpgradeStatus.UPGRADING) {
            startButton.setEnabled(false);
            statusLabel.setText("Upgrading...");
        } else if (status == UpgradeMessageService.UpgradeStatus.SUCCESS) {
            statusLabel.setText("The upgrade succeeded.");
        } else if (status == UpgradeMessageService.UpgradeStatus.FAILURE) {
            statusLabel.setText("The upgrade failed.");
        }
    }
}
