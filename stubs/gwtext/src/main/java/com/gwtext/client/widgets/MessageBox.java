// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

/**
 * Alert, confirm, prompt and progress boxes, all shown in one shared modal dialog. Messages are
 * HTML. A button closes the dialog, then calls the callback with its id ("ok", "yes", "no", "cancel").
 */
public class MessageBox {
    public interface AlertCallback {
        void execute();
    }

    public interface ConfirmCallback {
        void execute(String btnID);
    }

    public interface PromptCallback {
        void execute(String btnID, String text);
    }

    /**
     * A dialog button, known by its id.
     */
    public static class Button {
        private final String id;

        Button(String id) {
            this.id = id;
        }

        public String getID() {
            return id;
        }
    }

    /**
     * Only OK is defined in this stub, unlike GWT-Ext, which also offers button sets such as
     * CANCEL, OKCANCEL, YESNO and YESNOCANCEL.
     */
    public static final Button OK = new Button("ok");

    private static Window dialog;
    private static HTML text;

    public static Window getDialog() {
        if (dialog == null) {
            dialog = new Window();
        }
        return dialog;
    }

    public static void alert(String msg) {
        alert(null, msg, null);
    }

    public static void alert(String title, String msg) {
        alert(title, msg, null);
    }

    public static void alert(String title, String msg, final AlertCallback callback) {
        open(title, msg, null, false, 0, null, button("OK", () -> {
            if (callback != null) {
                callback.execute();
            }
        }));
    }

    public static void confirm(String title, String msg, final ConfirmCallback callback) {
        open(title, msg, null, false, 0, null,
                button("Yes", () -> callback.execute("yes")), button("No", () -> callback.execute("no")));
    }

    public static void prompt(String title, String msg, final PromptCallback callback) {
        final TextBox box = new TextBox();
        open(title, msg, null, false, 0, box, button("OK", () -> callback.execute(OK.getID(), box.getText())),
                button("Cancel", () -> callback.execute("cancel", box.getText())));
        Scheduler.get().scheduleDeferred(() -> box.setFocus(true));
    }

    /**
     * Shows a box without buttons, e.g. a wait message; it stays until closed (by the user if closable).
     */
    public static void show(MessageBoxConfig config) {
        // Boxes opened here never get buttons, a progress bar or a wait animation, unlike GWT-Ext,
        // whose MessageBoxConfig can ask for any of these.
        open(config.title, config.msg, config.iconCls, config.closable, config.width, null);
    }

    /**
     * Replaces the message of the box on show.
     */
    public static void updateText(String msg) {
        if (text != null) {
            text.setHTML(msg);
        }
    }

    private static Widget button(String label, final Command action) {
        com.google.gwt.user.client.ui.Button b = new com.google.gwt.user.client.ui.Button(label);
        b.addClickHandler(e -> {
            getDialog().close();
            action.execute();
        });
        return b;
    }

    private static void open(String title, String msg, String iconCls, boolean closable, int width, Widget input,
            Widget... buttons) {
        FlowPanel content = new FlowPanel();
        content.setStyleName("gx-msg");
        if (width > 0) {
            content.setWidth(width + "px");
        }
        if (closable) {
            Label close = new Label("\u2715");
            close.setStyleName("gx-msg-close");
            close.addClickHandler(e -> getDialog().close());
            content.add(close);
        }
        FlowPanel row = new FlowPanel();
        row.setStyleName("gx-msg-body");
        if (iconCls != null) {
            Label icon = new Label();
            icon.setStyleName("gx-msg-icon " + iconCls);
            row.add(icon);
        }
        text = new HTML(msg == null ? "" : msg);
        row.add(text);
        content.add(row);
        if (input != null) {
            content.add(input);
        }
        if (buttons.length > 0) {
            FlowPanel bar = new FlowPanel();
            bar.setStyleName("gx-msg-buttons");
            for (Widget b : buttons) {
                bar.add(b);
            }
            content.add(bar);
        }
        Window w = getDialog();
        w.setHTML(title == null || title.isEmpty() ? "&nbsp;" : title);
        w.setWidget(content);
        w.center();
    }
}
