/*
 * Shows the VLAN adapter configuration as editable text. initData loads it from the VLAN config
 * service into a text area, and the button sends the whole text back. A successful save asks
 * whether to restart, handing the answer to RestartApplicationConfirmCallback.
 */
package com.briberia.xadmin.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.core.EventObject;
import com.gwtext.client.widgets.Button;
import com.gwtext.client.widgets.MessageBox;
import com.gwtext.client.widgets.event.ButtonListenerAdapter;
import com.briberia.xadmin.client.reboot.RestartApplicationConfirmCallback;

public class VlanConfigurationPageHandler extends VerticalPanel implements PageHandler {
	private static final String PAGE_NAME = "VlanConfiguration";

	/**
	 * Static, so every instance shares one text area and one label; each constructor restyles
	 * these and adds them to its own panel.
	 */
	private static final TextArea textArea = new TextArea();

	private static final Label label = new Label("Virtual LAN adapters configuration");

	private final Button button;

	public VlanConfigurationPageHandler() {
		button = new Button("Apply configuration");

		label.setStylePrimaryName("subtitle");
		label.setHeight("30px");

		textArea.setVisibleLines(20);
		textArea.setWidth("550px");

		button.addListener(new ApplyConfigurationButtonListener());

		this.add(label);
		this.add(textArea);
		this.add(button);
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
		// Both paths end the loading state through pageLoadingCompleted, success only after the
		// text is in place.
		XAdminMediator.getInstance().getVlanConfigService().getVlanConfiguration(new AsyncCallback<String>() {
			@Override
			public void onSuccess(String configuration) {
				textArea.setText(configuration);
				loadingCallback.pageLoadingCompleted();
			}

			@Override
			public void onFailure(Throwable caught) {
				// On failure the text is emptied so no stale configuration remains, and the error
				// is shown.
				textArea.setText("");
				MessageBox.alert("Error", "Unable to obtain the VLAN configuration.<br>" + caught.getMessage());
				loadingCallback.pageLoadingCompleted();
			}
		});
	}

	private class ApplyConfigurationButtonListener extends ButtonListenerAdapter {
		public void onClick(Button button, EventObject e) {
			// Sends the text as typed, with no client-side checks; on failure the server message
			// is shown and the edited text stays for another attempt.
			XAdminMediator.getInstance().getVlanConfigService().setVlanConfiguration(textArea.getText(), new AsyncCallback<Void>() {
				@Override
				public void onFailure(final Throwable caught) {
          MessageBox.alert("Error", "Unable to apply configuration changes.<br>" + caught.getMessage());
				}

				@Override
				public void onSuccess(final Void result) {
					MessageBox.confirm("VLAN configuration", "The configuration has been applied.<br>The application must be restarted to take effect.  Restart now?", new RestartApplicationConfirmCallback());
				}
			});
		}
	}
}
