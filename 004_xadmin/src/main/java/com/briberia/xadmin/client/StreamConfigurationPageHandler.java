/*
 * Builds a GWT admin page that edits the streaming settings of up to NUMBER_OF_HEAD heads and
 * sends them back to the server as one semicolon-separated string. initData rebuilds one
 * HeadOptions per head, then asks the server how many heads are active and whether a license is
 * present. Each HeadOptions fetches the network configuration, then the stream configuration,
 * fills its form from its own slots in that string, and starts polling the head's stream state
 * every three seconds. The apply listener validates active heads, writes every head's six base
 * fields followed by every head's three advanced fields, sends the string, and reloads the page.
 */
package com.briberia.xadmin.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.core.EventObject;
import com.gwtext.client.widgets.Button;
import com.gwtext.client.widgets.MessageBox;
import com.gwtext.client.widgets.event.ButtonListenerAdapter;
import com.briberia.xadmin.client.model.CardNetworkConfigurationTransferObject;
import com.briberia.xadmin.client.model.NetworkConfigTransferObject;
import com.briberia.xadmin.client.statusoption.ClusterPanel;
import com.briberia.xadmin.client.util.ui.DualPanel;
import com.briberia.xadmin.client.util.ui.IntTextBox;
import com.briberia.xadmin.client.util.ui.InvalidValue;
import com.briberia.xadmin.client.util.ui.UIIPAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StreamConfigurationPageHandler extends VerticalPanel implements PageHandler {

	private static final String PAGE_NAME = "StreamConfiguration";
	
	/**
	 * Fixes how many HeadOptions initData creates, and so the position where the advanced fields
	 * start in the configuration string; the active head count the server returns is expected not
	 * to exceed it, because that callback indexes headOptionsList directly.
	 */
	private static final int NUMBER_OF_HEAD = 2;

	private static final int BITRATE_VALUE_MIN = 500;
	private static final int BITRATE_VALUE_MAX = 15000;
	private static final int PORT_VALUE_MIN = 1024;
	private static final int PORT_VALUE_MAX = 65535;
	private static final int RTSP_BEGIN_PORT = 7001;
	/**
	 * Base fields per head in the configuration string; with two heads the base block covers
	 * indexes 0 to 11, and head 1 reads indexes 6 to 11.
	 */
	private static final int NB_OPTIONS_CONFIGURATION_FILE = 6;
	/**
	 * Advanced fields per head, stored after all base blocks; with two heads head 0 uses indexes
	 * 12 to 14 and head 1 uses 15 to 17.
	 */
	private static final int NB__ADVANCED_OPTIONS_CONFIGURATION_FILE = 3;
	/**
	 * Ports that PortBox rejects even inside the 1024-65535 range; the apply listener also uses
	 * the list to turn a generic port error into a reserved-port message.
	 */
	private static final List<Integer> INVALID_PORT = Arrays.asList(22, 80, 123, 161, 162, 2000, 4160, 4381, 5120, 5121, 5122, 5432, 7001, 7002, 7571, 7572, 7707, 7708, 8080, 8082, 8083, 8084, 8085, 8086, 8087, 8089,8090, 10000, 10001, 13000, 13100, 14000, 17171, 32769, 50100, 50102, 50200, 50202);

	private static final Label label = new Label("Head Streaming Configuration");

	/**
	 * Shared width of the left label column, so that every option row of every head lines up.
	 */
	private final String labelWidth = "150" ;
	private VerticalPanel pageContentVP = new VerticalPanel();
	private List<HeadOptions> headOptionsList = new ArrayList<HeadOptions>();
	private final Button button = new Button("Apply configuration");
	private final Label applyLabel = new Label("");
	
	/**
	 * Lays out the title, the per-head content panel, a spacer and the apply row; pageContentVP
	 * stays empty until initData's active head callback fills it.
	 */
	public StreamConfigurationPageHandler()
	{
		label.setStylePrimaryName("subtitle");
		label.setHeight("30px");
		add(label);
		add(pageContentVP);
		add(new Spacer());

		button.addListener(new ApplyConfigurationButtonListener());
		DualPanel applyButtonAndLabel = new DualPanel(button, new DualPanel(new Spacer(), applyLabel, "15px"), "115px");
		add(applyButtonAndLabel);
	}

	//--- PageHandler Implementation ---

	@Override
	public String getPageName() {
		return PAGE_NAME;
	}

	@Override
	public Widget getMainPanel() {
		return this; // Inherits from VerticalPanel
	}

	/**
	 * Rebuilds all heads on each page load; each new HeadOptions starts its own RPCs from its
	 * constructor. loadingCallback is signalled at once, without waiting for any of the
	 * asynchronous answers, so heads appear when the count arrives.
	 */
	@Override
	public void initData(final PageLoadingCallback loadingCallback)
	{
		pageContentVP.clear();
		// Clearing the list also stops polling by the previous heads, because checkStreaming only
		// reschedules a head that is still in headOptionsList.
		headOptionsList.clear();

		// Create all the necessary head elements
		for(int i = 0; i < NUMBER_OF_HEAD; ++i) {
			HeadOptions headOptions = new HeadOptions("Head " + (i+1) + " streaming options", i);
			headOptionsList.add(headOptions);
		}

		// Obtain the number of active head
		XAdminMediator.getInstance().getStreamConfigService().getNbOfActiveHeadStreaming(new AsyncCallback<Integer>() {
			@Override
			public void onFailure(Throwable e) {
				MessageBox.alert("Error", "Unable to obtain the number of active head streaming<br>" + e.getMessage());
			}
			public void onSuccess(Integer nbOfActiveHead) {
				// Only the first nbOfActiveHead heads are shown and activated; the others stay
				// inactive but still take part in applying the configuration.
				for(int i = 0; i < nbOfActiveHead; ++i) {
					headOptionsList.get(i).activate();// Activate the available head streaming panels according to the server answer 
					pageContentVP.add(headOptionsList.get(i).clusterPanel);
				}
			}});
		XAdminMediator.getInstance().getStreamConfigService().isLicenseEnabled(new AsyncCallback<Boolean>() {

			@Override
			public void onFailure(Throwable e) {

				MessageBox.alert("Error", "Unable to determine if the license was enabled<br>" + e.getMessage());
			}

			@Override
			public void onSuccess(Boolean isLicenseEnabled) {

				// Gray out the apply button if no license are installed 
				if (!isLicenseEnabled.booleanValue()) {

					button.setDisabled(true);
					applyLabel.setText("You do not have a license to use this feature.");
				}
			}
		});
		loadingCallback.pageLoadingCompleted();
	}

	/**
	 * Fixed 15 x 25 pixel filler used to space rows and radio buttons.
	 */
	private class Spacer extends SimplePanel
	{
		public Spacer()
		{
			setHeight("25px");
			setWidth("15px");
		}
	}
	private class PortBox extends IntTextBox
	{
		public PortBox()
		{
			setMaxLength(5);
			setVisibleLength(5);
		}
		/**
		 * The range test runs first, so 80 fails as "Invalid port." although it is in
		 * INVALID_PORT, while 8080 passes the range and fails as "Port reserved.".
		 */
		protected void validate(int value) throws InvalidValue
		{
			if(value < PORT_VALUE_MIN || value > PORT_VALUE_MAX) {
				throw new InvalidValue("Invalid port.");
			}
			else {
				if(INVALID_PORT.contains(value)){throw new InvalidValue("Port reserved."); }
			}
		}
	}
	private class BitrateBox extends IntTextBox
	{
		public BitrateBox()
		{
			setMaxLength(5);
			setVisibleLength(5);
		}
		/**
		 * Accepts only 500 to 15000 inclusive; 499 and 15001 both give "Invalid bit rate.".
		 */
		protected void validate(int value) throws InvalidValue
		{
			if(value < BITRATE_VALUE_MIN || value > BITRATE_VALUE_MAX) {
				throw new InvalidValue("Invalid bit rate.");
			}
		}
	}
	/**
	 * One form row: a fixed-width leading label, the given number box, then a trailing unit or
	 * range label.
	 */
	private class LabelIntBox extends HorizontalPanel
	{
		Label labelA = new Label("");
		Label labelB = new Label("");
		
		public LabelIntBox(String a, String b, String labelWidth, IntTextBox intText)
		{
			labelA.setWidth(labelWidth);
			labelA.setText(a);
			add(labelA);
			add(intText);
			labelB.setText(b);
			add(labelB);
		}
	}
	private class ApplyConfigurationButtonListener extends ButtonListenerAdapter {
		@Override
		public void onClick(Button button, EventObject e) {
			// Options are concatenated in head order so each head's fields land at the index that
			// setOptions computes from its id.
			String options = "";

			for(HeadOptions headOption : headOptionsList) {
				// Verify the validity of the head streaming options, if active
				if(headOption.isActivated()) {
					String validation = headOption.validate();
					
					// A port that failed validation as a number is checked again against the reserved
					// list to give a more specific message.
					if(!(validation.equals("OK"))) {
						// HeadOptions.validate reports any port failure as "Invalid port.", so the
						// numeric text is checked against the reserved list here; the 1-5 digit
						// pattern guarantees parseInt succeeds, e.g. "7001" becomes "Port reserved
						// by the system.".
						if(validation.equals("Invalid port.") && headOption.portIntBox.getValue().matches("[0-9]{1,5}")) {
							int port = Integer.parseInt(headOption.portIntBox.getValue());
							if(INVALID_PORT.contains(port)){ validation="Port reserved by the system.";}
						}
						Window.alert(validation);
						return;
					}
				}
				// Inactive heads skip validation but still write their six fields, which keeps the
				// field positions of later heads fixed.
				options += headOption.getOptions();// Even if deactivated
			}
			// Advanced fields go after every base block, matching the id*3+12 indexing in
			// setOptions.
			for(HeadOptions headOption : headOptionsList) {
				options += headOption.getAdvancedOptions();
			}
			
			XAdminMediator.getInstance().getStreamConfigService().setStreamConfiguration(options, new AsyncCallback<Void>() {
				@Override
				public void onFailure(Throwable error) {
					MessageBox.alert("Error", "Unable to apply configuration changes.<br>" + error.getMessage());
				}
				@Override
				public void onSuccess(Void result) {
					MessageBox.alert("Stream Configuration", "Configuration applied");
					// The page is loaded again so that every head reloads its values from the
					// server and the heads it replaces stop polling.
					XAdminMediator.getInstance().loadPage(StreamConfigurationPageHandler.this);// Refresh the page
				}
			});
		}
	}

	/**
	 * Form and status state for one head; id selects its slots in the configuration string, its
	 * radio group names, its RTSP port and its default multicast port.
	 */
	private class HeadOptions {

		private int id;

		/**
		 * Collapsible container added to the page when the head is active; its icon shows the
		 * result of the stream state polling.
		 */
		private ClusterPanel clusterPanel;

		// Panels definition
		private VerticalPanel headVP = new VerticalPanel();

		private HorizontalPanel headHPResolution = new HorizontalPanel();
		private HorizontalPanel headHPEncodingModes = new HorizontalPanel();
		private HorizontalPanel headHPTransfertModes = new HorizontalPanel();
		private HorizontalPanel headHPRateEncodingModes = new HorizontalPanel();

		private HorizontalPanel multicastHP = new HorizontalPanel();
		private HorizontalPanel rtspHP = new HorizontalPanel();

		private VerticalPanel headVPResolution = new VerticalPanel();
		private VerticalPanel headVPValues = new VerticalPanel();
		private VerticalPanel headVPEncoding = new VerticalPanel();
		private VerticalPanel headVPTransfert = new VerticalPanel();
		private VerticalPanel headVPRateEncoding = new VerticalPanel();
		
		// Options radio buttons definition
		private RadioButton streamFullHD;
		private RadioButton streamHD;
		private RadioButton streamDemiHD;
		private RadioButton streamQuarterHD;
		
		private RadioButton streamNTSC;
		private RadioButton streamPAL;
		
		private RadioButton streamH264;
		private RadioButton streamMpeg2;
		
		private RadioButton streamRtp;
		private RadioButton streamUdp;
		
		private RadioButton streamVbr;
		private RadioButton streamCbr;
		
		private CheckBox headEnabled = new CheckBox("Enable streaming");
		private CheckBox multicastEnabled = new CheckBox("Enable multicast");

		// Other options definitions
		private IntTextBox bitrateIntBox = new BitrateBox();
		private LabelIntBox bitrate = new LabelIntBox("Bit rate: ", "kbps (range: 500-15000)", labelWidth, bitrateIntBox);
		private IntTextBox portIntBox = new PortBox();
		private LabelIntBox port = new LabelIntBox("Port: ", "(range: 1024-65535)", labelWidth, portIntBox);
				
		private UIIPAddress destIp = new UIIPAddress("Destination IP address:", labelWidth, "127.0.0.1");
		private ListBox headNetworkInterface = new ListBox();
		private Label rtspAdress = new Label("");
		private Label rtspAdressInfo = new Label("");
		/**
		 * Management address from the network configuration; it stays unset until that RPC returns
		 * and is then used for the RTSP link and for the stream state query.
		 */
		private String frameIP;

		// Multicast back up
		private String multicastIPBackup;
		private String multicastPortBackup;
		private String multicastInterfaceBackup;
		
		/**
		 * Set only from the server configuration in setOptions, not by the checkbox, so the status
		 * icon reflects the applied state rather than unsaved edits.
		 */
		private boolean streamEnabled = false;

		private HorizontalPanel dataInterface = new HorizontalPanel();

		/**
		 * Set by initData for heads within the server's active count; the apply listener validates
		 * only activated heads.
		 */
		private boolean activated = false;

		HeadOptions(String label, final int id)
		{
			this.id = id;
			clusterPanel = new ClusterPanel(label);
			clusterPanel.setCollapsed(true);
			// stream options deck panel 	
			streamFullHD = new RadioButton("qualityGroup"+ id, "1920 × 1080");
			streamHD = new RadioButton("qualityGroup"+ id, "1280 × 720");
			streamDemiHD = new RadioButton("qualityGroup"+ id, "960 × 540");
			streamQuarterHD = new RadioButton("qualityGroup"+ id, "480 × 270");

			streamNTSC = new RadioButton("qualityGroup"+ id, "720 × 480 NTSC");
			streamPAL = new RadioButton("qualityGroup"+ id, "720 × 576 PAL");
			
			streamFullHD.setStyleName("gwt-Label");
			streamHD.setStyleName("gwt-Label");
			streamDemiHD.setStyleName("gwt-Label");
			streamQuarterHD.setStyleName("gwt-Label");
			
			streamNTSC.setStyleName("gwt-Label");
			streamPAL.setStyleName("gwt-Label");
			
			streamH264 = new RadioButton("streamGroup"+ id, "H.264");
			streamMpeg2 = new RadioButton("streamGroup"+ id, "MPEG2");
			
			streamH264.setStyleName("gwt-Label");
			streamMpeg2.setStyleName("gwt-Label");
			
			streamRtp = new RadioButton("streamGroupTransfert"+ id, "RTP");
			// RTP lets the user choose multicast and shows the RTSP link.
			streamRtp.addClickHandler(new ClickHandler()
			{
				@Override
				public void onClick(ClickEvent event)
				{
					multicastEnabled.setEnabled(true);
					rtspAdressInfo.setText("");
					rtspAdress.setVisible(true);
				}
			});
			streamUdp = new RadioButton("streamGroupTransfert" + id, "UDP");
			// UDP forces multicast on and locks the checkbox, restores the backed-up multicast
			// address and hides the RTSP link.
			streamUdp.addClickHandler(new ClickHandler()
			{
				@Override
				public void onClick(ClickEvent event)
				{
					multicastEnabled.setEnabled(false);
					multicastEnabled.setValue(true);
					setMulticast();
					rtspAdress.setVisible(false);
					rtspAdressInfo.setText("Not available in UDP mode");
				}
			});
			streamRtp.setStyleName("gwt-Label");
			streamUdp.setStyleName("gwt-Label");
			
			streamVbr = new RadioButton("streamGroupEncodingMode" + id, "VBR");
			streamCbr = new RadioButton("streamGroupEncodingMode" + id, "CBR");
			
			streamVbr.setStyleName("gwt-Label");
			streamCbr.setStyleName("gwt-Label");
			
			// Multicast default specify values
			multicastIPBackup = "127.0.0.1";
			// Default multicast port is 5000 + 2 * id, so head 0 uses 5000 and head 1 uses 5002;
			// the loopback address with this port is how setOptions recognises multicast as off.
			multicastPortBackup = "" + (5000 + (id * 2));

			// Get the necessary information to build the object form the host and the server
			// IP address of the host, port and RTSP link
			XAdminMediator.getInstance().getPageContentService().getNetworkConfigTransferObject(new AsyncCallback<NetworkConfigTransferObject>() {

				@Override
				public void onSuccess(NetworkConfigTransferObject networkConfig) {
					headNetworkInterface.clear();

					// Management port first, then one entry per card
					frameIP = networkConfig.getFrameIP();
					headNetworkInterface.addItem("Management port: " + (frameIP), frameIP);

					for(CardNetworkConfigurationTransferObject card : networkConfig.getCardNetworkConfigurations()) {
						headNetworkInterface.addItem(card.getName()+": "+card.getIpAddress(), card.getIpAddress());
					}
					rtspAdress.setText("rtsp://" + frameIP + ":" + (RTSP_BEGIN_PORT + id) + "/head" + (id + 1));
				
					XAdminMediator.getInstance().getStreamConfigService().getStreamConfiguration(new AsyncCallback<String>() {
						@Override
						public void onSuccess(String configuration) {
							setOptions(configuration);
							checkStreaming();
						}
						
						@Override
						public void onFailure(Throwable error) {
							MessageBox.alert("Error", "Unable to obtain the stream configuration<br>" + error.getMessage());
						}
					});
				}

				@Override
				public void onFailure(Throwable error) {
					MessageBox.alert("Error", "Unable to obtain the network configuration<br>" + error.getMessage());
				}
			});
			
			// The widgets are laid out synchronously, before any RPC answer has filled them.
			buildOptionsDeckPanel();
			
			if(streamUdp.getValue()) {
				multicastEnabled.setEnabled(false);
				multicastEnabled.setValue(true);
				setMulticast();
				rtspAdress.setVisible(false);
				rtspAdressInfo.setText("Not available in UDP mode");
			}
		}
		private void activate() {
			activated = true;
		}
		private boolean isActivated() {
			return activated;
		}

		/**
		 * Returns the first problem found, bit rate before port, or "OK"; the destination IP is
		 * not checked here.
		 */
		private String validate()
		{
			// Test bit rate and port
			if(!bitrateIntBox.isValid()) {
				return "Invalid bit rate.";
			}
			else if(!portIntBox.isValid()) {
				return "Invalid port.";
			}
			// TODO Verify the IP address
			return "OK";
		}
		/**
		 * Maps 0, 1 and 2 to the normal, empty and error icons; any other value leaves the icon
		 * unchanged.
		 */
		private void setStatus(int status) // 0 = Valid ; 1 = Off ; 2 = Error
		{
			if(status == 0) {
				clusterPanel.setIconCls("card-normal-icon");
			} else if(status == 1) {
				clusterPanel.setIconCls("card-empty-icon");
			} else if(status == 2) {
				clusterPanel.setIconCls("card-error-icon");
			}
		}
		/**
		 * Set all the options of the current head	
		 * @param configuration
		 */
		private void setOptions(String configuration)
		{
			// Field i of head id is at options[id * 6 + i]; for head 1 the bit rate is options[8].
			// The string needs at least 18 fields, or an index fails.
			int off = NB_OPTIONS_CONFIGURATION_FILE;// Offset in regard to the head number and the total number of options per head
			int off2 = NB__ADVANCED_OPTIONS_CONFIGURATION_FILE;// Offset for the advanced options
			// Split server answer to fill the form
			// chain values scheme:
			// enable_value;resolution_value;bitrate_value;destIp_value;port_value;interface_value
			String[] options = configuration.split("[;]");
			// Set values of current head
			
			if(options[id*off +0].equals("stream")) {	
				// Only a "stream" value changes the checkbox; any other value leaves it as
				// constructed.
				headEnabled.setValue(true);
				streamEnabled = true;
			}	
			// Unrecognised resolutions fall back to full HD, so one resolution button is always
			// selected after loading.
			if(options[id*off +1].equals("1920 1080")) {
				streamFullHD.setValue(true);
			} else if(options[id*off +1].equals("1280 720")) {
				streamHD.setValue(true);
			} else if(options[id*off +1].equals("960 540")) {
				streamDemiHD.setValue(true);
			} else if(options[id*off +1].equals("480 270")) {
				streamQuarterHD.setValue(true);
			} else if(options[id*off +1].equals("720 480")) {
				streamNTSC.setValue(true);
			} else if(options[id*off +1].equals("720 576")) {
				streamPAL.setValue(true);	
			} else {
				streamFullHD.setValue(true);	
			}

			bitrateIntBox.setValue(options[id*off +2]);
			destIp.setFromString(options[id*off+3]);
			portIntBox.setValue(options[id*off+4]);
			
			// Set the multicast according to the last IP address and port used (put false if the values are default once the multicast is enable) 
			if(destIp.toString().equals("127.0.0.1") && portIntBox.getValue().equals("" + (5000 + id*2))) {
				multicastEnabled.setValue(false);
				destIp.setEnabled(false);
				portIntBox.setEnabled(false);
			} else {
				multicastIPBackup = options[id*off+3];
				multicastPortBackup = options[id*off+4];
				multicastInterfaceBackup = options[id*off+5];
				multicastEnabled.setValue(true);
				destIp.setEnabled(true);
				portIntBox.setEnabled(true);
			}
			// Apply multicast value back up
			setMulticast();

			// Select the configured interface
			for(int i=0; i<headNetworkInterface.getItemCount(); i++) {
				if(headNetworkInterface.getValue(i).equals(options[id*off+5])) {
					headNetworkInterface.setSelectedIndex(i);
					break;
				}
			}
			// Set RTSP address 
			rtspAdress.setText("rtsp://" + frameIP + ":" + (RTSP_BEGIN_PORT + id) + "/head" + (id + 1));
			
			// Advanced field k of head id is at options[id * 3 + 12 + k]; "0" selects H.264, VBR
			// and RTP, any other value selects the alternative.
			if(options[id*off2+12].equals("0")) {
				streamH264.setValue(true);
			} else {
				streamMpeg2.setValue(true);
			}
			if(options[id*off2+13].equals("0")) {
				streamVbr.setValue(true);
			} else {
				streamCbr.setValue(true);
			}
			if(options[id*off2+14].equals("0")) {
				streamRtp.setValue(true);
			} else {
				// UDP gets the same forced-multicast handling as a click on the UDP button.
				streamUdp.setValue(true);
				multicastEnabled.setEnabled(false);
				multicastEnabled.setValue(true);
				setMulticast();
				rtspAdress.setVisible(false);
				rtspAdressInfo.setText("Not available in UDP mode");
			}
		}
		/**
		 * Put the options into a string readable by the server
		 * @return string of options
		 */
		private String getOptions()
		{
			// chain values scheme:
			// enable_value;resolution_value;bitrate_value;destIp_value;port_value;interface_value
			String options = "";
			// Get value of current head
			if(headEnabled.getValue()) {
				options += "stream;";
			} else {
				options += "nostream;";
			}
			if(streamFullHD.getValue()) {
				options += "1920 1080;";
			} else if(streamHD.getValue()) {
				options += "1280 720;";
			} else if(streamDemiHD.getValue()) {
				options += "960 540;";
			} else if(streamQuarterHD.getValue()) {
				options += "480 270;";
			} else if(streamNTSC.getValue()) {
				options += "720 480;";
			} else if(streamPAL.getValue()) {
				options += "720 576;";
			}
			// Out-of-range values are clamped and written back into the box before being sent;
			// e.g. a bit rate of 20000 is sent as 15000 and 300 as 500.
			if(Integer.parseInt(bitrateIntBox.getValue()) > BITRATE_VALUE_MAX) {
				bitrateIntBox.setValue("" + BITRATE_VALUE_MAX);
			}
			if(Integer.parseInt(bitrateIntBox.getValue()) < BITRATE_VALUE_MIN) {
				bitrateIntBox.setValue("" + BITRATE_VALUE_MIN);
			}
			options += bitrateIntBox.getValue() + ";";
			// destIp.validate signals a bad address by throwing InvalidValue, and the loopback
			// address is sent instead.
			try {
				destIp.validate();
				options += destIp.toString() + ";";
			} catch (InvalidValue e) {
				// An empty or invalid IP address is replaced by localhost
				options += "127.0.0.1;";
			}
			// Port clamping only enforces the range; reserved ports are caught only by validation
			// of active heads.
			if(Integer.parseInt(portIntBox.getValue()) > PORT_VALUE_MAX) {
				portIntBox.setValue("" + PORT_VALUE_MAX);
			}
			if(Integer.parseInt(portIntBox.getValue()) < PORT_VALUE_MIN) {
				portIntBox.setValue("" + PORT_VALUE_MIN);
			}
			options += portIntBox.getValue() + ";";
			// Sends the value of the selected interface entry, which is its IP address rather than
			// its display text.
			options += headNetworkInterface.getValue(headNetworkInterface.getSelectedIndex()) + ";";
			
			return options;
		}
		/**
		 * Writes codec, rate mode and transport as "0" or "1", the inverse of the mapping in
		 * setOptions; e.g. H.264, CBR and UDP give "0;1;1;".
		 */
		private String getAdvancedOptions()
		{
			String options = "";
			
			if(streamH264.getValue()) {
				options += "0;";
			} else {
				options += "1;";
			}
			if(streamVbr.getValue()) {
				options += "0;";
			} else {
				options += "1;";
			}
			if(streamRtp.getValue()) {
				options += "0;";
			} else {
				options += "1;";
			}
			
			return options;
		}
		/**
		 * Build the options panel of current head
		 */
		private void buildOptionsDeckPanel()
		{
			headVP.add(headEnabled);
			headVP.add(new Spacer());

			headVPResolution.setWidth(labelWidth);
			headVPResolution.add(new Label("Output resolution:"));

			headVPValues.add(streamFullHD);
			headVPValues.add(streamHD);
			headVPValues.add(streamDemiHD);
			headVPValues.add(streamQuarterHD);
			headVPValues.add(streamNTSC);
			headVPValues.add(streamPAL);
			
			headHPResolution.add(headVPResolution);
			headHPResolution.add(headVPValues);
			headVP.add(headHPResolution);

			headVP.add(new Spacer());
			
			headVPEncoding.setWidth(labelWidth);
			headVPEncoding.add(new Label("Encoding format:"));
			headHPEncodingModes.add(headVPEncoding);
			headHPEncodingModes.add(streamH264);
			headHPEncodingModes.add(new Spacer());
			headHPEncodingModes.add(streamMpeg2);
			headVP.add(headHPEncodingModes);
			
			headVPRateEncoding.setWidth(labelWidth);
			headVPRateEncoding.add(new Label("Encoding mode:"));
			headHPRateEncodingModes.add(headVPRateEncoding);
			headHPRateEncodingModes.add(streamVbr);
			headHPRateEncodingModes.add(new Spacer());
			headHPRateEncodingModes.add(streamCbr);
			headVP.add(headHPRateEncodingModes);
			
			headVPTransfert.setWidth(labelWidth);
			headVPTransfert.add(new Label("Streaming mode:"));
			headHPTransfertModes.add(headVPTransfert);		
			headHPTransfertModes.add(streamRtp);
			headHPTransfertModes.add(new Spacer());
			headHPTransfertModes.add(streamUdp);
			headVP.add(headHPTransfertModes);

			headVP.add(new Spacer());

			headVP.add(bitrate); 

			headVP.add(new Spacer());
			Label multicast = new Label("Multicast:");
			multicast.setWidth(labelWidth);
			multicastHP.add(multicast);
			multicastHP.add(multicastEnabled);
			multicastEnabled.setStyleName("gwt-Label");

			// Each click on the multicast checkbox saves or restores the multicast values through
			// setMulticast.
			ClickHandler multicastEnabledHandler = new ClickHandler()
			{
				@Override
				public void onClick(ClickEvent event)
				{
					setMulticast();
				}
			};

			multicastEnabled.addClickHandler(multicastEnabledHandler);
			headVP.add(multicastHP);

			headVP.add(destIp);
			headVP.add(port);
			
			Label dataInterfaceLabel = new Label("Data interface:");
			dataInterfaceLabel.setWidth(labelWidth);
			dataInterface.add(dataInterfaceLabel);
			dataInterface.add(headNetworkInterface);
			headNetworkInterface.addClickHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {

					// The link depends only on frameIP and id, so choosing an interface rewrites
					// the same text.
					rtspAdress.setText("rtsp://" + frameIP + ":" + (RTSP_BEGIN_PORT + id) + "/head" + (id + 1));
				}
			});
			headVP.add(dataInterface);

			headVP.add(new Spacer());
			Label rtspLink = new Label("RTSP link:");
			rtspLink.setWidth(labelWidth);
			rtspHP.add(rtspLink);
			rtspHP.add(rtspAdress);
			rtspHP.add(rtspAdressInfo);
			headVP.add(rtspHP);
			// Build panels
			clusterPanel.add(headVP);

			// Decorate panels
			headVP.setWidth("675px");
			headVP.getElement().getStyle().setProperty("margin-left", "15px");
			headVP.getElement().getStyle().setProperty("border", "1px solid lightgrey");
			headVP.getElement().getStyle().setProperty("padding", "10px");
		}
		/**
		 * Switching multicast on re-enables the fields and restores the backups; switching it off
		 * saves the current address and port, then shows the loopback address with the default
		 * port. multicastInterfaceBackup is written only by setOptions, so re-enabling reselects
		 * the interface the server last reported.
		 */
		void setMulticast()
		{
			if(multicastEnabled.getValue()) {
				destIp.setEnabled(true);
				portIntBox.setEnabled(true);
				headNetworkInterface.setEnabled(true);
				destIp.setFromString(multicastIPBackup);
				portIntBox.setValue(multicastPortBackup);
				// Select the backed-up interface
				for(int i=0; i<headNetworkInterface.getItemCount(); i++) {
					if(headNetworkInterface.getValue(i).equals(multicastInterfaceBackup)) {
						headNetworkInterface.setSelectedIndex(i);
						break;
					}
				}
			}
			else {
				multicastIPBackup = destIp.toString();
				multicastPortBackup = portIntBox.getValue();
				destIp.setFromString("127.0.0.1");
				portIntBox.setValue(""+(5000+(id * 2)));
				destIp.setEnabled(false);
				portIntBox.setEnabled(false);
				headNetworkInterface.setEnabled(false);
			}
		}


		/**
		 * Queries the streaming state of the head and updates its status icon
		 */
		private void checkStreaming()
		{
			try {		
				XAdminMediator.getInstance().getStreamConfigService().getStreamState(frameIP, (RTSP_BEGIN_PORT + id), new AsyncCallback<Boolean>() {
					@Override
					public void onSuccess(Boolean streaming) {
						
						if(streaming == true && streamEnabled == true){
							setStatus(0);
						}
						else if((streaming == false && streamEnabled == true)){
							setStatus(2);
						}
						else if(streamEnabled == false){
							setStatus(1);
						}
						// Re-run the method every three seconds while this head is still on the page
						if(headOptionsList.contains(HeadOptions.this)) {
							timer.schedule(3000);
						}
					}

					@Override
					public void onFailure(Throwable error) {
						// On failure the timer is not started again
						setStatus(1);
					}
				});


			} catch (IOException e) {
				setStatus(1);
			}
		}
		/**
		 * Created with the head; schedule replaces any pending run, so each head has at most one
		 * queued query.
		 */
		Timer timer = new Timer() {

			@Override
			public void run() {
				checkStreaming();
			}
		};
	}
}
