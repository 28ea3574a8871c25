// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.util;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;

/**
 * Text formatting helpers.
 */
public class Format {
    /**
     * Escapes the HTML special characters so the text shows as typed.
     */
    public static String htmlEncode(String value) {
        return SafeHtmlUtils.htmlEscape(value);
    }
}
