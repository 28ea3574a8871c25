package com.briberia.xadmin.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.core.RegionPosition;
import com.gwtext.client.widgets.HTMLPanel;
import com.gwtext.client.widgets.MessageBox;
import com.gwtext.client.widgets.Panel;
import com.gwtext.client.widgets.Viewport;
import com.gwtext.client.widgets.layout.BorderLayout;
import com.gwtext.client.widgets.layout.BorderLayoutData;
import com.briberia.xadmin.client.dns.DnsConfigurationService;
import com.briberia.xadmin.client.dns.DnsConfigurationServiceAsync;
import com.briberia.xadmin.client.model.FrameModelTransferObject;
import com.briberia.xadmin.client.model.LookAndFeelTransferObject;
import com.briberia.xadmin.client.reboot.RebootService;
import com.briberia.xadmin.client.reboot.RebootServiceAsync;
import com.briberia.xadmin.client.statusoption.StatusService;
import com.briberia.xadmin.client.statusoption.StatusServiceAsync;
import com.briberia.xadmin.client.upgrade.UpgradeMessageService;
import com.briberia.xadmin.client.upgrade.UpgradeMessageServiceAsync;

/**
 * A mediator allows centralized management of reference to services and
 * visualisation elements to avoid messy dependencies between those. It also
 * facilitate harmonisation between modules. This entire object is a singleton.
 * 
 */
public class XAdminMediator implements PageHandler.PageLoadingCallback
{
	/**
	 * Created once when the class loads, so every proxy is bound to its URL before the first
	 * getInstance call.
	 */
	private static final XAdminMediator fINSTANCE = new XAdminMediator();

	/**
	 * Each proxy is bound in the constructor to the module base URL plus its service name, e.g.
	 * base URL + "PageContentService".
	 */
	private final PageContentServiceAsync pageContentService = GWT.create(PageContentService.class);
	private final StatusServiceAsync      statusService = GWT.create(StatusService.class);
	private final LookAndFeelServiceAsync  lookAndFeelService = GWT.create(LookAndFeelService.class);	
	private final UpgradeMessageServiceAsync upgradeService = GWT.create(UpgradeMessageService.class);
	private final RebootServiceAsync rebootService = GWT.create(RebootService.class);
	private final VlanConfigurationServiceAsync vlanConfigurationService = GWT.create(VlanConfigurationService.class);
	private final StreamConfigurationServiceAsync streamConfigurationService = GWT.create(StreamConfigurationService.class);
	private final DnsConfigurationServiceAsync dnsConfigurationService = GWT.create(DnsConfigurationService.class);	

	private SideMenu sideMenu;
	private Panel mainPanel;
	private Panel helpPanel;
	private HTMLPanel helpPanelContent;
	
	private LookAndFeelTransferObject lookAndFeel;
	/**
	 * Static so the static frame-model queries can read it; it is null until setLookAndFeel runs,
	 * and those queries must not be called before then.
	 */
	private static FrameModelTransferObject frameModel;

	/**
	 * Key used to access KX properties bundle.
	 */
	public static final String KXSYSTEM_PROPERTIES_BUNDLE = "com.briberia.executive.KXSYSTEM_PROPERTIES_BUNDLE";
 

	/**
	 * Get the one and only instance of this object.
	 * 
	 * @return the unique instance of this object.
	 */
	public static XAdminMediator getInstance()
	{
		return fINSTANCE;
	}

	/**
	 * Binds the RPC services to their entry points.
	 */
	public XAdminMediator()
	{
		((ServiceDefTarget) pageContentService).setServiceEntryPoint(GWT.getModuleBaseURL() + "PageContentService");
		((ServiceDefTarget) statusService).setServiceEntryPoint(GWT.getModuleBaseURL() + "StatusService");
		((ServiceDefTarget) lookAndFeelService).setServiceEntryPoint(GWT.getModuleBaseURL() + "LookAndFeelService");
		((ServiceDefTarget) upgradeService).setServiceEntryPoint(GWT.getModuleBaseURL() + "UpgradeMessageService");
		((ServiceDefTarget) rebootService).setServiceEntryPoint(GWT.getModuleBaseURL() + "RebootService");
		((ServiceDefTarget) vlanConfigurationService).setServiceEntryPoint(GWT.getModuleBaseURL() + "VlanConfigurationService");
		((ServiceDefTarget) streamConfigurationService).setServiceEntryPoint(GWT.getModuleBaseURL() + "StreamConfigurationService");
		((ServiceDefTarget) dnsConfigurationService).setServiceEntryPoint(GWT.getModuleBaseURL() + "DnsConfigurationService");
	}

	/**
	 * Initialize and load the main UI panels, the side menu and its sub panels.
	 */
	public void loadUI(Boolean isLoggedIn)
	{
		// Prepare style sheet
		StyleSheetLoader.loadStyleSheet(lookAndFeel.getStylesheetName() );
		

		// The 20-pixel padding is kept around the whole layout. Requires setLookAndFeel to have
		// run first, since the stylesheet name is read from lookAndFeel above.
		Panel borderPanel = new Panel();
		borderPanel.setBorder(false);
		borderPanel.setPaddings(20);
		borderPanel.setLayout(new BorderLayout());

		// The top bar
		borderPanel.add(new TopBar(), new BorderLayoutData(RegionPosition.NORTH));

		// The help panel
		helpPanel = new Panel();
		helpPanel.setAutoScroll(true);
		helpPanel.setTitle("Help");
		helpPanel.setCollapsible(true);
		helpPanelContent = new HTMLPanel();
		helpPanel.add(helpPanelContent);
		helpPanel.setWidth(470);
		// The help panel starts 470 wide; the split lets the user drag it between 200 and 600.
		BorderLayoutData eastData = new BorderLayoutData(RegionPosition.EAST);
		eastData.setSplit(true);
		eastData.setMinSize(200);
		eastData.setMaxSize(600);
		borderPanel.add(helpPanel, eastData);

		// The side menu
		sideMenu = new SideMenu(isLoggedIn);
		sideMenu.setWidth(175);
		sideMenu.setCollapsible(false);
		BorderLayoutData westData = new BorderLayoutData(RegionPosition.WEST);
		// The side menu stays at a fixed 175 width with no drag split.
		westData.setSplit(false);
		borderPanel.add(sideMenu, westData);

		// The main panel
		mainPanel = new Panel();
		mainPanel.setAutoScroll(true);
		mainPanel.setBorder(false);
		mainPanel.setMaskDisabled(true);
		BorderLayoutData centerData = new BorderLayoutData(RegionPosition.CENTER);
		borderPanel.add(mainPanel, centerData);

		// The viewport
		new Viewport(borderPanel);

		// Set the window title with the version.
		getPageContentService().getVersion(new AsyncCallback<String>()
			{

				public void onSuccess(String version)
				{
					Window.setTitle(version);
				}

				// A failed version lookup still leaves a readable title.
				public void onFailure(Throwable e)
				{
					Window.setTitle("XAdmin - Unknown version");					
				}

			});

	}

	/**
	 * Access RPC page content service.
	 * 
	 * @return the service.
	 */
	public PageContentServiceAsync getPageContentService()
	{
		return pageContentService;
	}

	/**
	 * Update the pending changes state attribute on the side menu.
	 */
	public void updatePendingChanges()
	{
		// sideMenu is created by loadUI, so this and enableLogOutButton must only be called after
		// it.
		getPageContentService().hasPendingChanges(new AsyncCallback<Boolean>()
		{

			public void onSuccess(Boolean pendingChanges)
			{
				sideMenu.setApplyEnabled(pendingChanges);
			}

			public void onFailure(Throwable e)
			{
				GWT.log("Could not update pending changes.", e);
			}

		});
	}

	/**
	 * Enable or disable the log out button.
	 * 
	 * @param enable
	 *            true to enable, false to disable.
	 */
	public void enableLogOutButton(boolean enable)
	{
		sideMenu.setLogOutEnabled(enable);
	}

	public StatusServiceAsync getStatusService()
	{
		return statusService;
	}

	public LookAndFeelServiceAsync getLookAndFeelService() {
		return lookAndFeelService;
	}
	
	public UpgradeMessageServiceAsync getUpgradeService() {
		return upgradeService;
	}
	public RebootServiceAsync getRebootService() {
		return rebootService;
	}
	
	public VlanConfigurationServiceAsync getVlanConfigService() {
		return vlanConfigurationService;
	}
	
	public StreamConfigurationServiceAsync getStreamConfigService() {
		return streamConfigurationService;
	}
	
	public DnsConfigurationServiceAsync getDnsConfigService() {
		return dnsConfigurationService;
	}

	/**
	 * Load a given page as the main page.
	 * 
	 * @param pageHandler
	 *            the page to be loaded.
	 * 
	 */
	public void loadPage(PageHandler pageHandler)
	{
		// Order: clear the old page, mask, add and lay out the new widget, then hand this mediator
		// to initData as its loading callback. The mask stays until pageLoadingCompleted is
		// called; nothing in this method removes it.
		mainPanel.removeAll();
		setLoading(true);
		Widget w = pageHandler.getMainPanel();
		mainPanel.add(w);
		w.setVisible(true);
		mainPanel.doLayout();
		pageHandler.initData(this);
		pageContentService.getHelp(pageHandler.getPageName(), new AsyncCallback<String>()
		{

			public void onSuccess(String helpHTML)
			{
				// A null help string means no help for the page: a placeholder is set and the
				// panel collapsed.
				if (helpHTML != null)
				{
					setHelp(helpHTML);
					setHelpVisible(true);
				}
				else
				{
					setHelp("<html><body>No help available.</body></html>");
					setHelpVisible(false);
				}
			}

			// On failure the previous page's help is left in place.
			public void onFailure(Throwable e)
			{
				String msg = "Could not get help for page '" + pageHandler.getPageName() + "'";
				GWT.log(msg, e);
				MessageBox.alert(msg);
			}

		});
	}

	/**
	 * Change the loading state of the main panel.
	 * 
	 * @param loading
	 *            true to change to loading state, false for the opposite.
	 */
	public void setLoading(boolean loading)
	{
		if (loading)
			mainPanel.getEl().mask("Loading...");
		else
			mainPanel.getEl().unmask();
	}

	/**
	 * Get the main panel.
	 * 
	 * @return the panel.
	 */
	public Panel getMainPanel()
	{
		return mainPanel;
	}

	/**
	 * Set the content of the help tab.
	 * 
	 * @param html
	 */
	public void setHelp(String html)
	{
		helpPanelContent.setHtml(html);
	}

	/**
	 * Clears the help.
	 */
	public void clearHelp()
	{
		// Only empties the content; the panel's collapsed state is unchanged.
		helpPanelContent.setHtml("");
	}

	/**
	 * Expand or collapse the help panel.
	 * 
	 * @param visible
	 *            true to expand the help, false for the opposite.
	 */
	public void setHelpVisible(boolean visible)
	{
		// Collapsed is the inverse of visible.
		helpPanel.setCollapsed(!visible);
	}

	public void pageLoadingCompleted()
	{
		setLoading(false);
	}

	public void pageLoadingStatusChanged(String status)
	{
		// Masking again only replaces the text; the mask is lifted solely by setLoading(false).
		mainPanel.getEl().mask(status);
	}

	public LookAndFeelTransferObject getLookAndFeel() {
		return lookAndFeel;
	}

	public void setLookAndFeel(LookAndFeelTransferObject lookAndFeel) {
		this.lookAndFeel = lookAndFeel;
		// The frame model is taken from the new object on every call; passing null throws here.
		frameModel = this.lookAndFeel.getFrameModel();
	}

	/**
	 * These static queries read whatever frame model setLookAndFeel last stored.
	 */
	public static boolean isFrameModelSTBP() {
		return frameModel.isFrameModelSTBP();
	}
	public static boolean isFrameModelRainbow() {
		return frameModel.isFrameModelRainbow();
	}
	public static boolean isKipVM() {
		return frameModel.isKipVM();
	}
	public static boolean isFrameModelAXO2() {
		return frameModel.isFrameModelAXO2();
	}
	public static boolean isFrameModelAXO() {
		return frameModel.isFrameModelAXO();
	}
	public static boolean isFrameModelPMV() {
		return frameModel.isFrameModelPMV();
	}
	
	
	

}
