/*
 * Displays and toggles one card option's enabled state inside a horizontal row. showEnabledOption
 * and showDisabledOption clear the row and then build one of two forms, chosen by
 * option.isKeyRequired(). A key option gets an LED and a button, and a keyless option gets a
 * checkbox. User actions call enableOption or disableOption on the status service, and their
 * success callbacks redraw the row in the new state through the same show methods. Enabling a key
 * option first prompts for the key, and disabling it first asks for confirmation, while a keyless
 * checkbox acts at once.
 */
package com.briberia.xadmin.client.statusoption;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.gwtext.client.core.EventObject;
import com.gwtext.client.widgets.Button;
import com.gwtext.client.widgets.MessageBox;
import com.gwtext.client.widgets.event.ButtonListenerAdapter;
import com.gwtext.client.widgets.form.Checkbox;
import com.gwtext.client.widgets.form.event.CheckboxListenerAdapter;
import com.briberia.monako.sam.snapshot.SnapCard;
import com.briberia.monako.sam.snapshot.SnapOption;
import com.briberia.xadmin.client.XAdminMediator;

/**
 * A panel containing a button (with a status led) or a checkbox
 * to control a product option enabled/disabled status.
 */
class OptionPanel extends HorizontalPanel {
	private final SnapCard card;
	private final SnapOption option;

	/**
	 * The constructor adds no children, so one of the show methods must be called before the row
	 * displays anything.
	 */
	public OptionPanel(SnapCard card, SnapOption option) {
		this.card = card;
		this.option = option;
		addStyleName("option-table");
	}
	
	/**
	 * clear() comes first so that repeated redraws replace the row's widgets instead of appending
	 * to them.
	 */
	void showEnabledOption() {
		clear();
		if (option.isKeyRequired()) {
			showEanbledKeyOption();
		} else {
			showEanbledNoKeyOption();
		}
	}
	
	/**
	 * The LED appears at once, but the Disable button and key label are added only when the key
	 * lookup replies.
	 */
	private void showEanbledKeyOption() {
		Image led = new Image("images/led_green.png");
		add(led);
		
		XAdminMediator.getInstance().getStatusService()
				.getOptionKey(card.getSerialNumber().getURI(), option.getURI(), new AsyncCallback<String>() {

					public void onSuccess(String key) {
						// The null check keeps toUpperCase from being called on a missing key.
						if (key != null) {
							key = key.toUpperCase();
						}

						Button disable = new Button("Disable...", new ButtonListenerAdapter() {
							public void onClick(Button button, EventObject e) {
								disableOptionConfirmation();
							}
						});
						add(new HTML("&nbsp;"));
						add(disable);

						add(new HTML("&nbsp;"));
						add(new Label("(Key: " + key + ")"));						
					}

					// On failure only a placeholder label is added, so the row has no Disable
					// button until it is redrawn.
					public void onFailure(Throwable caught) {
						add(new Label("(Key: ???????)"));
					}
				});
	}
	
	private void showEanbledNoKeyOption() {
		Checkbox checkbox = new Checkbox("", new CheckboxListenerAdapter() {
			public void onCheck(Checkbox field, boolean checked) {
				if (!checked) {
					disableOption();
				}
			}
		});
		// The listener ignores checked == true, so setting the initial state here cannot send a
		// disable request.
		checkbox.setChecked(true);
		add(checkbox);
	}
	
	void showDisabledOption() {
		clear();
		if (option.isKeyRequired()) {
			showDisabledKeyOption();	
		} else {
			showDisabledNoKeyOption();
		}
	}
	
	private void showDisabledKeyOption() {
		Button enable = new Button("Enable...", new ButtonListenerAdapter() {
			public void onClick(Button button, EventObject e) {				
				MessageBox.prompt("Serial Number", "Please type the option key:", new MessageBox.PromptCallback() {
					public void execute(String btnID, String text) {
						// Only the OK button, compared case-insensitively, sends the typed text as
						// the key. Cancelling leaves the row unchanged.
						if (MessageBox.OK.getID().equalsIgnoreCase(btnID)) {
							enableOption(text);
						}						
					}
				});
			}
		});
		add(new Image("images/led_red.png"));		
		add(new HTML("&nbsp;"));
		add(enable);
	}
	
	private void showDisabledNoKeyOption() {
		Checkbox checkbox = new Checkbox("", new CheckboxListenerAdapter() {
			public void onCheck(Checkbox field, boolean checked) {
				if (checked) {
					// Keyless options are enabled with the fixed key "0".
					enableOption("0");
				}
			}
		});
		checkbox.setChecked(false);
		add(checkbox);
	}

	/**
	 * Sends an enable-option request to the server
	 * @param key           key associated with the option
	 */
	private void enableOption(String key) {
		// The service returns the key, or null when it rejects the key. A non-null reply redraws
		// the row as enabled, which for a key option starts a fresh getOptionKey lookup.
		XAdminMediator.getInstance().getStatusService()
				.enableOption(card.getURI(), card.getSerialNumber().getURI(), option.getURI(), key, 
				new AsyncCallback<String>() {

					public void onSuccess(String key) {
						if (key != null) {
							showEnabledOption();
						} else {
							MessageBox.alert("Invalid","Invalid option key.");
						}
					}

					public void onFailure(Throwable e) {
						MessageBox.alert("Error","An error occured while enabling option: " + e.getMessage());
					}					
		});
	}

	private void disableOptionConfirmation() {
		MessageBox.confirm("Disable?", "Are you sure you want to disable the option? You will need to reenter the option key to enable it again.", new MessageBox.ConfirmCallback() {
			public void execute(String btnID) {
				// Only the "yes" button id continues. Any other button closes the dialog without a
				// request.
				if ("yes".equalsIgnoreCase(btnID)) {
					disableOption();
				}
			}
		});
	}
	
	private void disableOption() {
		// Disabling sends only the card and option URIs, with no key. On success the row is
		// redrawn as disabled.
		XAdminMediator.getInstance().getStatusService()
				.disableOption(card.getURI(), option.getURI(), 
					new AsyncCallback<Void>() {

				public void onSuccess(Void result) {
					showDisabledOption();
				}

				public void onFailure(Throwable e) {
					MessageBox.alert("Error","Could not disable option: " + e.getMessage());
				}					
			});

	}

}
