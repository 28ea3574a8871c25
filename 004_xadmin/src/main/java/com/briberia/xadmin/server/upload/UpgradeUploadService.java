package com.briberia.xadmin.server.upload;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import gwtupload.server.UploadAction;
import gwtupload.server.exceptions.UploadActionException;

/**
 * Receives the upgrade package of the upgrade page into the upgrade folder (context-param
 * UPGRADE_FOLDER, /tmp/upgrade when unset) and sets the session attribute UpgradeFile to its
 * absolute path, which UpgradeMessageServiceImpl.startUpgrade runs.
 */
public class UpgradeUploadService extends UploadAction {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(UpgradeUploadService.class);

    @Override
    public String executeAction(HttpServletRequest request, List<FileItem> sessionFiles) throws UploadActionException {
        File folder = new File(FontUploadService.getFolder(request, "UPGRADE_FOLDER", "/tmp/upgrade"));
        for (File file : FontUploadService.saveFiles(request, sessionFiles, folder)) {
            log.info("executeAction - Upgrade package uploaded to " + file.getAbsolutePath());
            request.getSession().setAttribute("UpgradeFile", file.getAbsolutePath());
        }
        return null;
    }
}
