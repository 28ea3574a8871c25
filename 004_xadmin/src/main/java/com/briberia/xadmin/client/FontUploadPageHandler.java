/*
 * Shows a font upload page with a title, an uploader and a status panel. The uploader takes only
 * .ttf and .otf files, posts to FontUploadService and submits as soon as a file is chosen. When an
 * upload succeeds and the server reports a non-zero size and a non-empty name, the finish handler
 * replaces the status panel content with a confirmation and a button that restarts the unit.
 * initData has nothing to fetch and reports completion at once.
 */
package com.briberia.xadmin.client;

import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.util.Format;
import com.briberia.xadmin.client.reboot.RebootPageHandler;

import gwtupload.client.IFileInput;
import gwtupload.client.IUploadStatus;
import gwtupload.client.IUploader;
import gwtupload.client.SingleUploader;

/**
 * Uploads a font
 */
public class FontUploadPageHandler extends VerticalPanel implements PageHandler {

    /**
     * Assigned in the constructor; the finish handler reads it only after an upload ends, by which
     * time it is set.
     */
    private final HorizontalPanel uploadStatusPanel;

    private final IUploader.OnFinishUploaderHandler onFinishUploadHandler = new IUploader.OnFinishUploaderHandler() {

        public void onFinish(IUploader uploader) {

            // Any other status leaves the panel unchanged.
            if (uploader.getStatus() == IUploadStatus.Status.SUCCESS) {

                IUploader.UploadedInfo serverInfo = uploader.getServerInfo();
                int uploadedSize = serverInfo.size;
                String name = serverInfo.name;
                // A success with zero size or no name shows nothing.
                if (uploadedSize != 0 && name != null && name.length() > 0) {

                    // Cleared first, so a later upload replaces the previous message instead of
                    // adding to it.
                    uploadStatusPanel.clear();
                    uploadStatusPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
                    // The server-supplied name is HTML-encoded before it is put into the HTML
                    // widget.
                    HTML html = new HTML(Format.htmlEncode("Font " + name + " has been uploaded successfully"));
                    uploadStatusPanel.add(html);

                    // Successful font upload widget
                    HorizontalPanel uploadSuccessfulWidget = new HorizontalPanel();

                    uploadSuccessfulWidget.setHorizontalAlignment(HorizontalPanel.ALIGN_LEFT);
                    uploadSuccessfulWidget.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
                    uploadSuccessfulWidget.setSpacing(5);
                    Image okIcon = new Image("images/Ok.png");
                    uploadSuccessfulWidget.add(okIcon);
                    uploadSuccessfulWidget.add(new HTML("Font uploaded correctly"));
                    // HorizontalPanel alignment applies to widgets added after it is set, so only
                    // the restart button is right-aligned.
                    uploadSuccessfulWidget.setHorizontalAlignment(HorizontalPanel.ALIGN_RIGHT);
                    uploadSuccessfulWidget.add(new Button("Restart unit", new RebootPageHandler.RebootClickHandler()));

                    uploadStatusPanel.add(uploadSuccessfulWidget);
                }
            }
        }
    };

    public FontUploadPageHandler() {

        Label generalTitle = new Label("Font configuration");
        generalTitle.setStylePrimaryName("subtitle");
        generalTitle.setHeight("30px");
        add(generalTitle);

        SingleUploader uploader = new SingleUploader();
        // This configures the CUSTOM input type with the button; getInstance on the next line
        // builds the input from it, so these two calls must stay in this order.
        IFileInput.FileInputType.CUSTOM.with(new com.google.gwt.user.client.ui.Button("Choose a font to upload..."));
        IFileInput button = IFileInput.FileInputType.CUSTOM.getInstance();
        uploader.setValidExtensions("ttf", "otf");
        uploader.setFileInput(button);
        uploader.setServletPath("FontUploadService");
        uploader.setAutoSubmit(true);
        uploader.addOnFinishUploadHandler(onFinishUploadHandler);
        add(uploader);

        uploadStatusPanel = new HorizontalPanel();
        uploadStatusPanel.setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);
        uploadStatusPanel.setWidth("600px");
        add(uploadStatusPanel);
    }

    public String getPageName() {
        return "FontUpload";
    }

    public Widget getMainPanel() {
        return this;
    }

    public void initData(PageLoadingCallback loadingCallback) {
        loadingCallback.pageLoadingCompleted();
    }
}
