// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets;

/**
 * What MessageBox.show displays: a box with a title, an HTML message, an icon and no buttons.
 */
public class MessageBoxConfig {
    String title;
    String msg;
    boolean closable = true;
    String iconCls;
    int width;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * A closable box has a close mark; the others stay until closed by code.
     */
    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    public void setIconCls(String iconCls) {
        this.iconCls = iconCls;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
