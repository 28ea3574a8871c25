package com.briberia.xadmin.server.upload;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.briberia.xadmin.server.WebAdminVisit;

import gwtupload.server.UploadAction;
import gwtupload.server.exceptions.UploadActionException;

/**
 * Receives the fonts of the font upload page and keeps them in the fonts folder: context-param
 * FONT_FOLDER, /tmp/fonts when unset.
 */
public class FontUploadService extends UploadAction {

    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(FontUploadService.class);

    @Override
    public String executeAction(HttpServletRequest request, List<FileItem> sessionFiles) throws UploadActionException {
        File folder = new File(getFolder(request, "FONT_FOLDER", "/tmp/fonts"));
        for (File file : saveFiles(request, sessionFiles, folder)) {
            log.info("executeAction - Font uploaded to " + file.getAbsolutePath());
        }
        return null;
    }

    /**
     * The folder named by a context-param, or the default.
     */
    static String getFolder(HttpServletRequest request, String param, String defaultFolder) {
        String folder = request.getServletContext().getInitParameter(param);
        return folder == null || folder.length() == 0 ? defaultFolder : folder;
    }

    /**
     * Writes the uploaded files of a logged-in session into the folder under their own names and
     * drops them from the session. Returns the written files.
     */
    static File[] saveFiles(HttpServletRequest request, List<FileItem> sessionFiles, File folder) throws UploadActionException {
        WebAdminVisit visit = (WebAdminVisit) request.getSession().getAttribute("visit");
        if (visit == null || !visit.isLoggedIn()) {
            throw new UploadActionException("Authentication failed! The password may have been changed.");
        }
        List<File> files = new ArrayList<File>();
        try {
            folder.mkdirs();
            for (FileItem item : sessionFiles) {
                if (!item.isFormField()) {
                    File file = new File(folder, FilenameUtils.getName(item.getName()));
                    item.write(file);
                    files.add(file);
                }
            }
        } catch (Exception e) {
            log.error("saveFiles - Could not write the file to " + folder, e);
            throw new UploadActionException("Could not save the file: " + e.getMessage());
        } finally {
            removeSessionFileItems(request);
        }
        return files.toArray(new File[files.size()]);
    }
}
