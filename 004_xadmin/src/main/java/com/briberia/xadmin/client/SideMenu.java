/*
 * Builds the vertical side menu of the admin UI and drives the apply-settings and logout flows
 * against the page content service. When built for a logged-in user, it adds navigation links,
 * some of them only for particular frame models. These are followed by an Apply button that starts
 * disabled and a Log out button whose state the server sets. Applying shows a non-closable
 * progress box, asks the server whether a reboot is needed, confirms with the user if so, then
 * applies through ApplyAsyncCallback, which may offer one forced retry. All these steps open,
 * close and clear the same static MessageBox dialog in turn.
 */
package com.briberia.xadmin.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Hyperlink;
import com.google.gwt.user.client.ui.Image;
import com.gwtext.client.core.EventObject;
import com.gwtext.client.widgets.Button;
import com.gwtext.client.widgets.MessageBox;
import com.gwtext.client.widgets.MessageBoxConfig;
import com.gwtext.client.widgets.Panel;
import com.gwtext.client.widgets.event.ButtonListenerAdapter;
import com.gwtext.client.widgets.layout.VerticalLayout;
import com.briberia.xadmin.client.reboot.RebootPageHandler;
import com.briberia.xadmin.client.upgrade.UpgradePageHandler;

public class SideMenu extends Panel {
	/**
	 * Icon CSS class of the progress box shown while settings are being applied.
	 */
	private static final String SPINNING_WHEEL_CSS = "ApplicationRestart";
	private static final String SAVING_SETTINGS_MESSAGE = "<br>Saving settings...";
	/**
	 * Both buttons are assigned only in the logged-in branch of the constructor, so
	 * setApplyEnabled, setLogOutEnabled and confirmLogout rely on the menu having been built with
	 * isLoggedIn true.
	 */
	private Button apply;
	private Button logout;

	/*
	 * Constructor and related methods.
	 */
	public SideMenu(Boolean isLoggedIn) {
		setLayout(new VerticalLayout());
		setBorder(false);

		// When false, no links or buttons are added and the panel stays empty.
		if (isLoggedIn) {
			this.add(genLink("System configuration", true, new SystemConfigPageHandler()));

			this.add(genLink("Status and options", true, new StatusAndOptionPageHandler()));

			this.add(genLink("Access control", true, new PasswordPageHandler()));

      // Each frame-model flag is tested on its own, so the extra links are chosen per model
      // independently of the others.
      if (XAdminMediator.isFrameModelAXO2())
        this.add(genLink("Physical connections", true, new DiscoveryPageHandler()));

			if (XAdminMediator.isFrameModelRainbow()){
				this.add(genLink("Upgrade", true, new UpgradePageHandler()));
				this.add(genLink("Restart / Shut down", true, new RebootPageHandler(true, true)));
				this.add(genLink("Head streaming", true, new StreamConfigurationPageHandler()));
			}

			if (XAdminMediator.isFrameModelSTBP()) {
				this.add(genLink("Documentation", true, new HTMLPageHandler("EVDocs")));
			}
			this.add(genLink("Help & support", true, new HTMLPageHandler("Support")));

			final HorizontalPanel applyPanel = new HorizontalPanel();
			applyPanel.setSpacing(5);
			apply = new Button("Apply settings...");
			// Apply starts disabled until setApplyEnabled turns it on; confirmLogout reads this
			// state as the sign that changes are pending.
			apply.setDisabled(true);
			apply.setMinWidth(125);
			apply.addListener(new ButtonListenerAdapter() {
				public void onClick(Button button, EventObject e) {
					confirmAndApply();
				}
			});
			applyPanel.add(apply);
			this.add(applyPanel);

			final HorizontalPanel logoutPanel = new HorizontalPanel();
			logoutPanel.setSpacing(5);
			logout = new Button("Log out");
			logout.setMinWidth(125);
			logout.addListener(new ButtonListenerAdapter() {
				public void onClick(Button button, EventObject e) {
					confirmLogout();
				}
			});

			/* Check if logout shall be disabled */
			XAdminMediator.getInstance().getPageContentService().passwordDisabled(new AsyncCallback<Boolean>() {

				@Override
				public void onSuccess(Boolean result) {
					logout.setDisabled(result.booleanValue());
				}

				@Override
				public void onFailure(final Throwable caught) {
					MessageBox.alert("The password could not be loaded.");
				}
			});

			logoutPanel.add(logout);
			this.add(logoutPanel);
		}
	}

	public void setApplyEnabled(boolean enabled) {
		apply.setDisabled(!enabled);
	}

	public void setLogOutEnabled(boolean enabled) {
		logout.setDisabled(!enabled);
	}

	private native void closeWindow() /*-{
		if ($wnd.console) {
			$wnd.console.log("closeWindow");
		}
	}-*/;

	/*
	 * Handlers.
	 */
	private void confirmAndApply() {
		// The progress box opens before the reboot check so the round trip shows activity; later
		// steps close it through closeAndClearDialog.
		showApplySettingsSpinnigWheel();

		XAdminMediator.getInstance().getPageContentService().changesNeedReboot(new AsyncCallback<Boolean>() {
			public void onSuccess(Boolean needReboot) {
				// Only a button ID equal to "yes" in any case proceeds to apply(true); any other
				// answer ends the flow here.
				if (needReboot.booleanValue()) {
					final MessageBox.ConfirmCallback callback = new MessageBox.ConfirmCallback() {
						@Override
						public void execute(final String btnID) {
							if (btnID.equalsIgnoreCase("yes")) {
								apply(true);
							}
						}
					};

					MessageBox.confirm("Apply changes?", "Applying changes will reboot the system. Are you sure you want to apply them now?",
							callback);
				}
				else {
					// No reboot needed: the progress box stays open until ApplyAsyncCallback
					// closes it.
					apply(false);
				}
			}

			@Override
			public void onFailure(final Throwable e) {
				GWT.log("Could not check if changes require reboot.", e);
				MessageBox.alert("A problem occurred while applying the changes. Please try again.");
			}
		});
	}

	/**
	 * Builds one menu row: a bullet icon, or a 30px spacer when hasImage is false, followed by a
	 * Hyperlink whose history token is the handler's page name. Clicking starts a session check
	 * and loads the page in the same step; if the check finds the session gone, a forced logout
	 * then replaces the page with the login page.
	 */
	private HorizontalPanel genLink(String linkText, boolean hasImage, PageHandler pageHandler) {
		final ClickHandler linkHandler = new ClickHandler() {

			public void onClick(ClickEvent clickEvent) {
				XAdminMediator.getInstance().getPageContentService().isLoggedIn(new AsyncCallback<Boolean>() {

					@Override
					public void onSuccess(Boolean result) {
						/* Check if the user is still logged in */
						if (!result.booleanValue()) {
							/* User is not logged in anymore */
							logout(true, null);
							MessageBox.alert("Authentication failed! The password may have been changed.");
						}
					}

					@Override
					public void onFailure(final Throwable caught) {
						MessageBox.alert("XAdmin UI could not be loaded");
					}
				});

				// Runs right after the isLoggedIn request is sent, not in its callback, so
				// navigation is immediate and the session check only acts afterwards.
				XAdminMediator.getInstance().loadPage(pageHandler);
			}
		};

		HorizontalPanel linkPanel = new HorizontalPanel();
		linkPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);

		final Hyperlink link = new Hyperlink(linkText, pageHandler.getPageName());
		link.setTitle(linkText);
		link.setWidth("160");

		if (hasImage) {
			final Image icon = new Image(XAdminMediator.getInstance().getLookAndFeel().getLi16pxImageName());
			linkPanel.add(icon);
			link.setStylePrimaryName("menu-link");
		} else {
			Image spacer = new Image(XAdminMediator.getInstance().getLookAndFeel().getSpacerImageName());
			spacer.setWidth("30px");
			linkPanel.add(spacer);
			link.setStylePrimaryName("paragraph");
		}

		link.addClickHandler(linkHandler);

		link.setHeight("30px");

		linkPanel.add(link);

		return linkPanel;
	}

	/**
	 * With willReboot true, the dialog is closed before the server calls, so no progress box stays
	 * open during the apply. The passwordChanged answer becomes forceLogout, so a successful apply
	 * logs the user out when the password was changed. The first applyChanges call is always
	 * unforced.
	 */
	private void apply(final boolean willReboot) {
		if (willReboot) {
			closeAndClearDialog();
		}
		XAdminMediator.getInstance().getPageContentService().passwordChanged(new AsyncCallback<Boolean>() {

			@Override
			public void onSuccess(Boolean passwdChanged) {
				XAdminMediator.getInstance().getPageContentService().applyChanges(false, new ApplyAsyncCallback(willReboot, false, passwdChanged));
			}

			@Override
			public void onFailure(Throwable caught) {
				MessageBox.alert("A problem occurred while applying the changes. Please try again.");
			}
		});
	}

	/**
	 * Handles the applyChanges result. force marks a forced retry, which is never offered again;
	 * forceLogout carries the password-changed answer; willReboot only changes the success text.
	 */
	class ApplyAsyncCallback implements AsyncCallback<Boolean> {
		private final boolean willReboot;
		private final boolean force;
		private final boolean forceLogout;

		public ApplyAsyncCallback(boolean willReboot, boolean force, boolean forceLogout) {
			this.willReboot = willReboot;
			this.force = force;
			this.forceLogout = forceLogout;
		}

		@Override
		public void onSuccess(Boolean result) {
			// Pending changes are refreshed and the dialog is closed before any alert, so the
			// result message opens in a cleared dialog.
			XAdminMediator.getInstance().updatePendingChanges();
			closeAndClearDialog();

			if (result.booleanValue()) {
				MessageBox.alert("The changes have been applied." + (willReboot ? " The system will now reboot." : ""));
				if (forceLogout) {
					logout(true, null);
				}
			} else {
				MessageBox.alert("A problem occurred while applying the changes. Please try again.");
			}
		}

		@Override
		public void onFailure(Throwable caught) {
			closeAndClearDialog();

			// Authentication failure forces a logout and returns early, skipping both the
			// forced-retry offer and the pending-changes refresh.
			if(caught instanceof XAdminAuthenticationException) {
				logout(true, null);
				MessageBox.alert("Your changes could not be applied. " + caught.getMessage());
				return;
			}

			boolean couldTryToForce = false;
			int errorCode = XAdminException.UNDEFINED;
			// Force is offered only after an unforced attempt whose XAdminException carries one of
			// the two MUST_FORCE codes. For example, MUST_FORCE_CLUSTER on the first attempt sets
			// couldTryToForce, while the same code on the forced retry falls through to the plain
			// error alert.
			if (!force && caught instanceof XAdminException) {
				XAdminException xAdminException = (XAdminException) caught;
				errorCode = xAdminException.getErrorCode();
				// 2: multiviewers in the cluster not responding, 3: cards in the system not responding
				if (errorCode == XAdminException.MUST_FORCE_CLUSTER || errorCode == XAdminException.MUST_FORCE_SYSTEM) {
					couldTryToForce = true;
				}
			}

			if (couldTryToForce) {
				final MessageBox.ConfirmCallback callback = new MessageBox.ConfirmCallback() {
					@Override
					public void execute(final String btnID) {
						if (btnID.equalsIgnoreCase("yes")) {
							// The retry passes force true and forceLogout false; declining only
							// refreshes the pending-changes state.
							XAdminMediator.getInstance().getPageContentService()
									.applyChanges(true, new ApplyAsyncCallback(willReboot, true, false));
						} else {
							XAdminMediator.getInstance().updatePendingChanges();
						}
					}
				};

				String message = null;
				if (errorCode == XAdminException.MUST_FORCE_CLUSTER) {
					message = "Some multiviewers in this cluster are not responding."
							+ "<br>Forcing this action will break the cluster configuration."
							+ "<br>If possible, make sure all multiviewers are online before proceeding."
							+ "<br>Are you sure you want to force these changes?"
							+ "<br><font color='red'>(If you click Yes, then you will need to rebuild the cluster configuration.)</font>";
				} else if (errorCode == XAdminException.MUST_FORCE_SYSTEM) {
					message = "Some cards in this system are not responding."
							+ "<br>Forcing this action will break the system configuration."
							+ "<br>If possible, make sure all cards are online before proceeding."
							+ "<br>Are you sure you want to force these changes?"
							+ "<br><font color='red'>(If you click Yes, then you will need to fix the system configuration later.)</font>";
				}
				MessageBox.confirm("Force Changes", message, callback);
			} else {
				// Refreshed here because a failed apply can leave changes still pending.
				XAdminMediator.getInstance().updatePendingChanges();
				// Drops every space-separated word containing "com.briberia". For example, "Error
				// com.briberia.X: timeout" becomes "Error timeout ".
				String[] errorMessageArray = caught.getMessage().split(" ");
				String errorMessage = "";
				for (String e : errorMessageArray) {
					if (!e.contains("com.briberia")) {
						errorMessage += e + " ";
					}
				}
				MessageBox.alert("Your changes could not be applied. " + errorMessage);
			}
		}
	}

	/**
	 * A disabled Apply button is taken to mean nothing is pending, so logout goes ahead at once;
	 * otherwise only a "yes" answer logs out. force is false, so a failed logout shows an alert
	 * and the user stays logged in.
	 */
	private void confirmLogout() {
		if (apply.isDisabled()) {
			logout(false, "Successfully logged out");
		} else {
			MessageBox.confirm("Pending Changes", "Some changes are still pending. Are you sure you want to log out without applying them?",
					new MessageBox.ConfirmCallback() {
						public void execute(String btnID) {
							if ("yes".equalsIgnoreCase(btnID)) {
								logout(false, "Successfully logged out");
							}
						}
					});
		}
	}

	/**
	 * Ends the session on the server, then reloads the UI in logged-out mode and shows the login
	 * page. With force true, the same switch also happens when the call fails, so callers that
	 * found the session invalid still land on the login page. A null or empty msgSuccess shows no
	 * alert; the internal logouts pass null.
	 */
	private void logout(final boolean force, final String msgSuccess) {
		XAdminMediator.getInstance().getPageContentService().logout(new AsyncCallback<Void>() {
			public void onSuccess(Void result) {
				XAdminMediator.getInstance().loadUI(false);
				XAdminMediator.getInstance().loadPage(new LoginPageHandler());
				if (msgSuccess != null && msgSuccess.length() > 0) {
					MessageBox.alert(msgSuccess);
				}
			}

			public void onFailure(Throwable caught) {
				GWT.log("Cannot logout the user.", caught);
				if (force) {
					XAdminMediator.getInstance().loadUI(false);
					XAdminMediator.getInstance().loadPage(new LoginPageHandler());
				} else {
					MessageBox.alert("failure - \n" + caught.getMessage());
				}
			}
		});
	}

	/**
	 * Close hides the shared dialog and clear empties it, so the next MessageBox call starts from
	 * a blank dialog.
	 */
	private static void closeAndClearDialog() {
		MessageBox.getDialog().close();
		MessageBox.getDialog().clear();
	}

	/**
	 * Not closable, so the user cannot dismiss it while the apply runs; only closeAndClearDialog
	 * removes it.
	 */
	private static void showApplySettingsSpinnigWheel() {
		final MessageBoxConfig msgBoxConfig = new MessageBoxConfig();
		msgBoxConfig.setMsg(SAVING_SETTINGS_MESSAGE);
		msgBoxConfig.setClosable(false);
		msgBoxConfig.setIconCls(SPINNING_WHEEL_CSS);

		MessageBox.show(msgBoxConfig);
	}

}
