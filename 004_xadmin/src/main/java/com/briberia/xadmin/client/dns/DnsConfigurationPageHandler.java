/*
 * Builds a GWT page that shows and edits the resolver settings (domain, search and two
 * nameservers) and a proxy PAC URL, and sends them back through the DNS configuration service.
 * initData reads the DNS text and fills the widgets in a fixed field order. Only after that does
 * it ask for the proxy setting. The apply button writes the same four fields back as text lines in
 * that order, so what it sends parses back into the same boxes. Saving DNS and saving the proxy
 * are two separate asynchronous requests, and they share the proxyApplyFailed flag to decide which
 * alert is shown.
 */
package com.briberia.xadmin.client.dns;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.core.EventObject;
import com.gwtext.client.widgets.Button;
import com.gwtext.client.widgets.MessageBox;
import com.gwtext.client.widgets.event.ButtonListenerAdapter;
import com.briberia.xadmin.client.PageHandler;
import com.briberia.xadmin.client.XAdminMediator;
import com.briberia.xadmin.client.util.ui.DualPanel;
import com.briberia.xadmin.client.util.ui.UIIPAddress;

public class DnsConfigurationPageHandler extends VerticalPanel implements PageHandler {
	private static final String PAGE_NAME = "DnsConfiguration";
	private static final String PANEL_WIDTH = "100px";
	private static final String PROXY_TEXTBOX_WIDTH = "350px";
	/**
	 * These widgets are static, so every instance of this class shares them and the values they
	 * hold.
	 */
	private static final Label dnsLabel = new Label("DNS configuration");
	private static final Label proxyLabel = new Label("Proxy configuration");

	private static final Label domainLabel = new Label("domain: ");
	private static final TextBox domainTextBox = new TextBox();

	private static final Label searchLabel = new Label("search: ");
	private static final TextBox searchTextBox = new TextBox();

	private static final UIIPAddress primaryAdress = new UIIPAddress("primary: ", PANEL_WIDTH, "127.0.0.1");
	private static final UIIPAddress secondaryAdress = new UIIPAddress("secondary: ", PANEL_WIDTH, "127.0.0.1");

	private static final Label proxyDescLabel = new Label("proxy (URL to PAC file): ");
	private static final TextBox proxyTextBox = new TextBox();

	private CheckBox proxyEnabled = new CheckBox("Enable proxy");
	/**
	 * Holds the proxy text while the checkbox is cleared, so ticking it again puts the same URL
	 * back. It is written only when a click unchecks the box.
	 */
	private String proxyStringBackup;
	/**
	 * Set when the proxy request of the last apply failed, so the DNS success alert does not
	 * replace its error.
	 */
	private boolean proxyApplyFailed;

	private final Button button = new Button("Apply configuration");

	public DnsConfigurationPageHandler() {
		dnsLabel.setStylePrimaryName("subtitle");
		dnsLabel.setHeight("30px");
		add(dnsLabel);

		add(new DualPanel(domainLabel, domainTextBox, PANEL_WIDTH));

		add(new DualPanel(searchLabel, searchTextBox, PANEL_WIDTH));

		add(primaryAdress);
		add(secondaryAdress);

		add(new Spacer());

		proxyLabel.setStylePrimaryName("subtitle");
		proxyLabel.setHeight("30px");
		add(proxyLabel);

		proxyTextBox.setWidth(PROXY_TEXTBOX_WIDTH);
		add(proxyEnabled);
		add(new DualPanel(proxyDescLabel, proxyTextBox, PANEL_WIDTH));

		add(new Spacer());

		button.addListener(new ApplyConfigurationButtonListener());
		add(button);

		// Clearing the checkbox also empties the proxy box, and apply sends that box's text, so a
		// disabled proxy is saved as an empty string.
		proxyEnabled.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				if (proxyEnabled.getValue() == true) {
					proxyTextBox.setEnabled(true);
					proxyTextBox.setValue(proxyStringBackup);
				}
				else {
					proxyStringBackup = proxyTextBox.getValue();
					proxyTextBox.setEnabled(false);
					proxyTextBox.setText("");
				}
			}
		});
	}

	@Override
	public String getPageName() {
		return PAGE_NAME;
	}

	@Override
	public Widget getMainPanel() {
		return this;
	}

	@Override
	public void initData(final PageLoadingCallback loadingCallback) {
		// Non-comment lines are read in a fixed order: domain, search, first nameserver, second
		// nameserver. Only the token after the first space is kept, and the keyword itself is not
		// checked. For example, "domain lab.local" sets the domain box to "lab.local". Blank lines
		// are skipped, and a line with no token after a space, such as "domain ", gives an empty
		// value. Lines after the fourth are ignored.
		XAdminMediator.getInstance().getDnsConfigService().getDnsConfiguration(new AsyncCallback<String>() {
			@Override
			public void onSuccess(String dnsConfig) {
				String[] lines = dnsConfig.split("\n");
				int fieldNumber = 0;
				for (String line : lines) {
					String[] tokens = line.split(" ");
					String value = tokens.length > 1 ? tokens[1] : "";
					// Only a "#" in the first column marks a comment; a line like "  # note"
					// counts as a field and takes the next slot.
					if (!line.startsWith("#") && line.trim().length() > 0) {
						switch (fieldNumber) {
							case 0:
								domainTextBox.setText(value);
								fieldNumber += 1;
								break;
							case 1:
								searchTextBox.setText(value);
								fieldNumber += 1;
								break;
							case 2 :
								primaryAdress.setFromString(value);
								fieldNumber += 1;
								break;
							case 3 :
								secondaryAdress.setFromString(value);
								fieldNumber += 1;
								break;
						}
					}
				}
				// The proxy request starts only after the DNS text is parsed. The next line
				// reports loading complete without waiting for it, so the proxy widgets may be
				// filled after the page shows.
				XAdminMediator.getInstance().getDnsConfigService().getProxyConfiguration(new AsyncCallback<String>() {
					@Override
					public void onSuccess(String proxyConfig) {
						// Only the exact string "disabled" turns the proxy off; any other reply,
						// including an empty one, is shown as the URL with the box enabled.
						if (proxyConfig.equals("disabled")) {
							proxyEnabled.setValue(false);
							proxyTextBox.setText("");
							proxyTextBox.setEnabled(false);
						} else {
							proxyEnabled.setValue(true);
							proxyTextBox.setEnabled(true);
							proxyTextBox.setText(proxyConfig);
						}
					}

					@Override
			        public void onFailure(Throwable caught) {
			        	MessageBox.alert("Error", "Unable to obtain the proxy configuration.<br>" + caught.getMessage());
			        	loadingCallback.pageLoadingCompleted();
					}
				});
		        loadingCallback.pageLoadingCompleted();
			}

			@Override
	        public void onFailure(Throwable caught) {
	        	MessageBox.alert("Error", "Unable to obtain the DNS configuration.<br>" + caught.getMessage());
	        	loadingCallback.pageLoadingCompleted();
			}
		});
	}

	/**
	 * Sends the form as two requests, one with the four resolver lines and one with the raw proxy
	 * text.
	 */
	private class ApplyConfigurationButtonListener extends ButtonListenerAdapter {
		public void onClick(Button button, EventObject e) {
			// Reset on every click so a proxy failure from an earlier apply does not hide this
			// apply's success alert.
			proxyApplyFailed = false;

			// Example: domain "lab.local" with an empty search box gives "domain lab.local\nsearch
			// \n" followed by the two nameserver lines. The line "search " reads back in initData
			// as an empty value.
			StringBuilder sb = new StringBuilder();
	        sb.append("domain ");
	        sb.append(domainTextBox.getText()+"\n");

	        sb.append("search ");
	        sb.append(searchTextBox.getText()+"\n");

	        sb.append("nameserver ");
	        sb.append(primaryAdress.toString()+"\n");

	        sb.append("nameserver ");
	        sb.append(secondaryAdress.toString()+"\n");

	        XAdminMediator.getInstance().getDnsConfigService().setDnsConfiguration(sb.toString(), new AsyncCallback<Void>() {
				@Override
				public void onFailure(Throwable caught) {
					MessageBox.alert("Error", "Unable to apply configuration changes.<br>"+caught.getMessage());
				}

				@Override
				public void onSuccess(Void result) {
					// The flag hides this alert only if the proxy failure has already arrived; if
					// this reply comes first, the success alert shows and the proxy error follows
					// it.
					if (!proxyApplyFailed) {
						MessageBox.alert("DNS and proxy configuration", "The configuration has been applied.");
					}
				}
			});

	        // This request is sent without waiting for the DNS request, and the two may finish in
	        // either order. Its failure is shown and keeps the DNS success alert above from showing.
	        XAdminMediator.getInstance().getDnsConfigService().setProxyConfiguration(proxyTextBox.getText(), new AsyncCallback<Void>() {

				@Override
		        public void onFailure(Throwable caught) {
		        	// Set before the alert so a DNS reply that arrives later sees it.
		        	proxyApplyFailed = true;
		        	MessageBox.alert("Error", "Unable to apply proxy configuration changes.<br>"+caught.getMessage());
				}

				// Nothing to do here; the success alert comes only from the DNS callback.
				@Override
				public void onSuccess(Void result) {
				}
			});
		}
	}

	/**
	 * Empty fixed-size panel used as a vertical gap between the DNS, proxy and button sections.
	 */
	private class Spacer extends SimplePanel {
		public Spacer() {
			setHeight("25px");
			setWidth("15px");
		}
	}
}
