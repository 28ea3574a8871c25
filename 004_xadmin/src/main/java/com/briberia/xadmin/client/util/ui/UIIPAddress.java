/*
 * Row for editing an IPv4 address, made of a label, four number boxes separated by dots, and
 * buttons. Each box checks its own 0–255 range as the user types, validate adds rules for the
 * whole address, and toString and equals work on the dotted text. When blank addresses are
 * accepted, Add and Remove buttons show or hide the boxes, and hiding them clears them. When a
 * parent address is given, a Next IP button copies the parent with its last part raised by one.
 * setFromString both fills the boxes and resets which controls are visible.
 */
package com.briberia.xadmin.client.util.ui;

import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.gwtext.client.core.EventObject;
import com.gwtext.client.widgets.Button;
import com.gwtext.client.widgets.event.ButtonListener;
import com.gwtext.client.widgets.event.ButtonListenerAdapter;

public class UIIPAddress extends HorizontalPanel {

    /**
     * The false argument turns off word wrap for the label.
     */
    private Label label = new Label("", false);

    private Label dotLabel1 = new Label(".");

    private Label dotLabel2 = new Label(".");

    private Label dotLabel3 = new Label(".");

    private IPPart tb1 = new IPPart();

    private IPPart tb2 = new IPPart();

    private IPPart tb3 = new IPPart();

    private IPPart tb4 = new IPPart();

    /**
     * Source for Next IP; when null, the Next IP button stays hidden.
     */
    private UIIPAddress parentIp   = null;

    /**
     * When true, an all-blank address is valid and prints as "", and Add/Remove manage visibility;
     * when false, addIpAddress and removeIpAddress do nothing.
     */
    private boolean    acceptBlankAddress = false;

    private Button assignNextIpButton;

    private Button addIpButton;

    private Button removeIpButton;

    public UIIPAddress() {
        this("", "");
    }

    public UIIPAddress(String label, String address) {
        this(label, address, false);
    }

    public UIIPAddress(String label, String address, boolean acceptBlank) {
        this(label, null, address, acceptBlank);
    }

    public UIIPAddress(String label, String label_width, String address) {
        this(label, label_width, address, false);
    }

    public UIIPAddress(String label, String label_width, String address,
            boolean acceptBlank) {
        this(label, label_width, address, null, acceptBlank);
    }

    /**
     * Passes acceptBlank false, so with this form the Add/Remove buttons stay hidden and a blank
     * address is invalid.
     */
    public UIIPAddress(String label, String address, UIIPAddress parentIp) {
        this(label, null, address, parentIp, false);
    }

    /**
     * The fields must be set before init and setFromString: init reads parentIp to show Next IP,
     * and setFromString reads acceptBlankAddress.
     */
    public UIIPAddress(String label, String label_width, String address,
            UIIPAddress parentIp, boolean acceptBlank) {
        super();
        this.parentIp = parentIp;
        acceptBlankAddress = acceptBlank;
        init(label_width, label);
        setFromString(address);
    }

    private void init(String label_width, String label) {
        // A null width falls back to "200".
        if (label_width == null) label_width = "200";
        this.label.setWidth(label_width);
        this.label.setText(label);
        add(this.label);
        add(tb1);
        add(dotLabel1);
        add(tb2);
        add(dotLabel2);
        add(tb3);
        add(dotLabel3);
        add(tb4);
        setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
        setVerticalAlignment(HasVerticalAlignment.ALIGN_BOTTOM);
        
        assignNextIpButton = new Button("Next IP");
        ButtonListener nextIpListener = new ButtonListenerAdapter() {
        	
        	public void onClick(com.gwtext.client.widgets.Button button, EventObject e) {
        		incrementFromParent();
        	}
        	
        };
        assignNextIpButton.addListener(nextIpListener);
        add(assignNextIpButton);
        assignNextIpButton.setVisible(parentIp != null);
        
        addIpButton = new Button("Add");
        addIpButton.addListener(new ButtonListenerAdapter() {
        
        	public void onClick(com.gwtext.client.widgets.Button button, EventObject e) {
        		addIpAddress();
        	}
        
        });
        // Add and Remove start hidden; the later setFromString call shows the right one through
        // updateVisibility when blanks are accepted.
        addIpButton.hide();
        add(addIpButton);

        removeIpButton = new Button("Remove");
        removeIpButton.addListener(new ButtonListenerAdapter() {
        
        	public void onClick(com.gwtext.client.widgets.Button button, EventObject e) {
        		removeIpAddress();
        	}
        
        });
        removeIpButton.hide();
        add(removeIpButton);
    }

    /**
     * Toggles only the boxes and dots; the label and buttons are handled by the callers.
     */
    private void setIpAddressVisible(boolean visible) {
        tb1.setVisible(visible);
        tb2.setVisible(visible);
        tb3.setVisible(visible);
        tb4.setVisible(visible);
        dotLabel1.setVisible(visible);
        dotLabel2.setVisible(visible);
        dotLabel3.setVisible(visible);
    }

    /**
     * Set the IPPart fields from a String.
     */
    public void setFromString(String address) {
        // Outside the blank case, each field takes one dot-separated part, and fields without a
        // part are left blank. Trailing empty parts are dropped by split, so "1.2.3." fills three.
        if (acceptBlankAddress && address.trim().length() == 0) {
            // blank address
            tb1.setText("");
            tb2.setText("");
            tb3.setText("");
            tb4.setText("");
        }
        else {
            // The address must not be null, since both branches call a method on it. Parts beyond
            // the fourth are ignored, so "1.2.3.4.5" fills the boxes with 1.2.3.4.
            String[] ipParts = address.split("\\.", 0);
            tb1.setText(ipParts.length > 0 ? ipParts[0] : "");
            tb2.setText(ipParts.length > 1 ? ipParts[1] : "");
            tb3.setText(ipParts.length > 2 ? ipParts[2] : "");
            tb4.setText(ipParts.length > 3 ? ipParts[3] : "");
        }
        updateVisibility();
    }

    private void updateVisibility() {
        if (isBlankAddress() || isZeroAddress())
            removeIpAddress();
        else
            addIpAddress();
    }

    // set this address to the parent address with the last
    // part incremented by one

    private void incrementFromParent() {
        // A blank or non-numeric parent field is shown in red (by isValid) and nothing is assigned.
        if (!parentIp.tb4.isValid()) return;
        // isValid above ensures the text parses to a value from 0 to 255.
        final int base = Integer.parseInt(parentIp.tb4.getText());
        if (base < 254) {
            tb4.setText(Integer.toString(base + 1));
            tb3.setText(parentIp.tb3.getText());
            tb2.setText(parentIp.tb2.getText());
            tb1.setText(parentIp.tb1.getText());
        }
    }

    /**
     * Show the IP address fields (only when blank addresses are accepted).
     */
    private void addIpAddress() {
        if (acceptBlankAddress) {
            setIpAddressVisible(true);
            // Next IP shows only when there is a parent, as in init.
            if (parentIp != null) assignNextIpButton.show();
            addIpButton.hide();
            removeIpButton.show();
        }
    }

    /**
     * Set all IPPart fields to blank and hide the IP address fields
     * (only when blank addresses are accepted).
     */
    private void removeIpAddress() {
        if (acceptBlankAddress) {
            // setFromString("") comes back here through updateVisibility, and the isBlankAddress
            // guard ends that recursion on the second pass; both passes hide the same controls.
            if (!isBlankAddress()) setFromString("");
            setIpAddressVisible(false);
            if (parentIp != null) assignNextIpButton.hide();
            addIpButton.show();
            removeIpButton.hide();
        }
    }

    /**
     * Only the four boxes change; the buttons stay as they are.
     */
    public void setEnabled(boolean setval) {
        tb1.setEnabled(setval);
        tb2.setEnabled(setval);
        tb3.setEnabled(setval);
        tb4.setEnabled(setval);
    }

    public boolean isValid() {
        try {
            validate();
            return true;
        } catch (InvalidValue e) {
            return false;
        }
    }

    public void validate() throws InvalidValue {
        // A blank address passes only when blanks are accepted; otherwise its empty boxes fail the
        // per-part check below.
        if (acceptBlankAddress && isBlankAddress()) return;
        if (!(tb1.isValid() && tb2.isValid() && tb3.isValid() && tb4.isValid())) { throw new InvalidValue(
                        "Invalid IP address."
                        + "<br>An IP address consists of four groups of digits separated by periods."
                        + "<br>Each group must represent a number in the interval [0-255]."); }
        final String ip = toString();
        if (ip.equals("127.0.0.1")) { throw new InvalidValue(
                "127.0.0.1 cannot be used."); }
        if (ip.startsWith("0.")) { throw new InvalidValue(
                "An IP address cannot start with 0."); }
    }

    public boolean startsWith(String s) {
        final String ip = toString();
        return (ip.startsWith(s));
    }

    /**
     * Returns the address in dotted form.
     */
    @Override
    public String toString() {
        // An accepted blank prints as "", not as "...".
        if (acceptBlankAddress && isBlankAddress()) return "";
        return tb1.getText() + '.' + tb2.getText() + '.' + tb3.getText() + '.'
        + tb4.getText();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UIIPAddress)) return false;
        final UIIPAddress ip = (UIIPAddress) o;
        return ip.toString().equals(toString());
    }

    public String getNetworkAddress(UIIPAddress mask) throws InvalidValue {
        String networkAddress = "";
        try {
            String tb1NetworkAddress = Integer.toString(tb1.getIntValue()
                    & mask.tb1.getIntValue());
            String tb2NetworkAddress = Integer.toString(tb2.getIntValue()
                    & mask.tb2.getIntValue());
            String tb3NetworkAddress = Integer.toString(tb3.getIntValue()
                    & mask.tb3.getIntValue());
            String tb4NetworkAddress = Integer.toString(tb4.getIntValue()
                    & mask.tb4.getIntValue());
            networkAddress = tb1NetworkAddress + '.' + tb2NetworkAddress + '.'
            + tb3NetworkAddress + '.' + tb4NetworkAddress;
        } catch (InvalidValue e) {
            // When this address is an accepted blank, any failure, including one from the mask,
            // yields "" instead of an exception.
            if (!acceptBlankAddress || !isBlankAddress())
                throw new InvalidValue("Invalid IP address.");
        }
        return networkAddress;
    }

    public boolean isBlankAddress() {
        // Boxes that hold only whitespace count as blank.
        return (tb1.getText().trim().length() == 0
                && tb2.getText().trim().length() == 0
                && tb3.getText().trim().length() == 0 && tb4.getText().trim()
                .length() == 0);
    }

    public boolean isZeroAddress() {
        return (tb1.getText().trim().equals("0")
                && tb2.getText().trim().equals("0")
                && tb3.getText().trim().equals("0") && tb4.getText().trim()
                .equals("0"));
    }

    /**
     * Inner box for one address part, limited to three characters and values from 0 to 255.
     */
    private class IPPart extends IntTextBox {

        public IPPart() {
            super();
            setMaxLength(3);
            setVisibleLength(3);
        }

        @Override
        protected void validate(int value) throws InvalidValue {
            // parseInt accepts a sign, so "-1" parses and is rejected here.
            if (value < 0)
                throw new InvalidValue("Invalid IP address.");
            if (value > 255) throw new InvalidValue("Invalid IP address.");
        }

    }

}
