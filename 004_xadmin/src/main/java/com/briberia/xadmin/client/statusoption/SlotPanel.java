/*
 * Shows one frame slot as a collapsible panel whose HTML title summarises the slot and card, and
 * whose body is a CardStatusTable. The constructor adds tool buttons and starts a deferred load.
 * reloadSlot asks the status service for a fresh SnapSlot and passes the reply to onSuccess, which
 * either shows the empty state or rebuilds the table and title. The slot and currentCardTable
 * fields are replaced on each load, and isMaster changes only the title and what happens after a
 * reset. CardStatusTable sorts the card's entries by description, groups "Video…" entries into one
 * VideoInfo per input, and records the package numbers and overall status used by the title.
 */
package com.briberia.xadmin.client.statusoption;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.DeferredCommand;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.gwtext.client.core.Function;
import com.gwtext.client.widgets.MessageBox;
import com.gwtext.client.widgets.Panel;
import com.gwtext.client.widgets.Tool;
import com.gwtext.client.widgets.layout.FitLayout;
import com.briberia.monako.sam.snapshot.Snap;
import com.briberia.monako.sam.snapshot.SnapCard;
import com.briberia.monako.sam.snapshot.SnapOption;
import com.briberia.monako.sam.snapshot.SnapProperty;
import com.briberia.monako.sam.snapshot.SnapSlot;
import com.briberia.monako.sam.snapshot.SnapStatus;
import com.briberia.xadmin.client.StatusAndOptionPageHandler;
import com.briberia.xadmin.client.XAdminMediator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Panel containing a slot title, status led, options list, status list, etc.
 */
public class SlotPanel extends Panel {
	private final StatusAndOptionPageHandler statusAndOption;
	private SnapSlot slot;
	private final FramePanel framePanel;
	/**
	 * This field is null until a card is loaded. Each loadCard removes the previous table before
	 * adding a new one.
	 */
	private CardStatusTable currentCardTable = null;
	private boolean isMaster;
	/**
	 * This flag is read once in the constructor and only decides whether virtual input slots get a
	 * Reset tool.
	 */
	private boolean systemFrameModelSTBP = false;
	
	
	public SlotPanel(final StatusAndOptionPageHandler statusAndOption, FramePanel framePanel, SnapSlot slot) {
		this.statusAndOption = statusAndOption;
		this.framePanel = framePanel;
		this.slot = slot;
		
		setWidth(688);
		setPaddings(0);
		setMargins(0);
		setLayout(new FitLayout());
		setAutoDestroy(true);
		setStyleName("slot-header");

		systemFrameModelSTBP = XAdminMediator.isFrameModelSTBP();
		// Physical slots always get the Reset tool. Virtual slots get it only on that frame model
		// and only when the friendly name contains "Input", e.g. a virtual "Input 2" slot.
		boolean showResetCardButton = !slot.isVirtual() || (systemFrameModelSTBP && slot.getFriendlyName().contains("Input"));

		if (showResetCardButton) {
			addTool(new Tool(new Tool.ToolType("resetCard"), new Function() { 
				public void execute() {
					resetCard();
				}	
			}, "Reset card"));
		}
		addTool(new Tool(Tool.REFRESH, new Function() { 
			public void execute() {
				// A manual refresh reports errors but does not retry.
				reloadSlot(true, false);
			}	
		}, "Refresh"));
		addTool(new Tool(Tool.TOGGLE, new Function() { 
			public void execute() {
				setCollapsed(!isCollapsed());
			}	
		}, "Toggle"));
		
		// The panel starts collapsed with a "Loading..." title until the first reply arrives.
		collapse();
		setTitle(escapeHtml(slot.getFriendlyName()) + ": Loading...");
		
		// The initial load shows no error box, but on failure it keeps retrying every 10 seconds.
		reloadSlot(false, true);
	}
	
	public int getLogicalSlotID() {
		return slot.getLogicalSlotID();
	}
	
	public void setMaster(boolean master) {
		// The redraw runs only when the value changes. It reuses the current snapshot and makes no
		// server request.
		if (isMaster != master) {
			isMaster = master;
			
			// Redraw the card with the new master state
			onSuccess(slot);
		}
	}
	
	/**
	 * Called when the SnapSlot is retrieved successfully from the server.
	 */
	public void onSuccess(SnapSlot newSnapSlot) {
		slot = newSnapSlot;
		// A slot without a card shows the empty state. For a virtual slot, the frame title is also
		// refreshed from the new table.
		if (slot.getCard() == null) {
			loadEmptySlot();
		} else {
			loadCard(slot.getCard());
			if (slot.isVirtual()) {
				framePanel.updateFramePanelTitle(currentCardTable);
			}
		}
	}

	/**
	 * Reloads data for this slot only (and updates the master slot).
	 * Other slots' data is not reloaded. 
	 */
	private void reloadSlot(final boolean errorMessageOnFail, final boolean retryOnfail) {
		// The "showAll" page URL parameter is parsed case-insensitively: "true" or "TRUE" gives
		// true, and a missing value gives false.
		final boolean showAllStatuses = Boolean.parseBoolean(Window.Location.getParameter("showAll"));
		DeferredCommand.addCommand(new Command() {
			public void execute() {
				// The card is cleared before the request, so the slot goes to the server without
				// its previous card data.
				slot.setCard(null);
				XAdminMediator.getInstance().getStatusService()
						.updateSnapSlot(slot, showAllStatuses, new AsyncCallback<SnapSlot>() {
							public void onSuccess(SnapSlot newSnapSlot) {
								SlotPanel.this.onSuccess(newSnapSlot);		
							}
							
							public void onFailure(Throwable e) {
								if (errorMessageOnFail) {
									String msg = "Could not reload slot status: " + e.getMessage();
									GWT.log(msg, e);
									MessageBox.alert(msg);
								}
								if (retryOnfail) {		
									scheduleReloadSlot(errorMessageOnFail, retryOnfail);
								}
							}
						});	

				// updateMasterSlot runs right after the request is sent, not after the reply
				// arrives.
				statusAndOption.updateMasterSlot();
			}
		});	
	}
	
	private void scheduleReloadSlot(final boolean errorMessageOnFail, final boolean retryOnfail) {
		new Timer() {
			@Override
			public void run() {
				reloadSlot(errorMessageOnFail, retryOnfail);
			}
		}.schedule(10 * 1000);
	}
	
	/**
	 * Sends a request to reset a slot.
	 */
	private void resetCard() {
		MessageBox.confirm("Reset?", "Are you sure you want to reset the card?", new MessageBox.ConfirmCallback() {
			public void execute(String btnID) {
				if ("yes".equalsIgnoreCase(btnID)) {
					DeferredCommand.addCommand(new Command() {
						public void execute() {
							XAdminMediator.getInstance().getStatusService()
									.resetCard(slot.getHardSlotID(), new AsyncCallback<Void>() {

										public void onSuccess(Void result) {
											// After a master reset, the whole page is cleared and
											// reloaded 15 seconds later. Any other card shows as
											// empty and is reloaded every 10 seconds, without
											// error boxes, until a reply succeeds.
											if (isMaster) {
												// Master card: reload the whole page data
												statusAndOption.clear();
												MessageBox.alert("Card " + escapeHtml(slot.getFriendlyName()) + " has been reset successfully.<br>" 
														+ "Statuses will be reloaded in 15 seconds...");
												Timer t = new Timer() {
													@Override
													public void run() {
														statusAndOption.initData(XAdminMediator.getInstance());
													}
												};
												t.schedule(15 * 1000);
											} else {
												// Non-master card
												loadEmptySlot();
												MessageBox.alert("Card " + escapeHtml(slot.getFriendlyName()) + " has been reset successfully.");
												scheduleReloadSlot(false, true);
											}
										}

										public void onFailure(Throwable e) {
											String msg = "Could not reset card " + escapeHtml(slot.getFriendlyName()) +": " + e.getMessage();
											GWT.log(msg, e);
											MessageBox.alert(msg);
										}
									});
						}
					});	
				}
			}
		});
	}

	/**
	 * Loads info for an empty slot into this page block.
	 */
	private void loadEmptySlot() {
		if (currentCardTable != null) {
			remove(currentCardTable);
		}
		setTitle(escapeHtml(slot.getFriendlyName()) + ": Empty");
		if (!slot.isVirtual()) {
			// Only physical slots get the empty-card icon.
			setIconCls("card-empty-icon");
		}
		doLayout();
	}
	
	/**
	 * Loads the info about the specified card into this page block.
	 */
	private void loadCard(SnapCard card) {
		if (currentCardTable != null) {
			remove(currentCardTable);
			currentCardTable = null;
		}
		currentCardTable = new CardStatusTable(slot, card);
		
		// The title is an HTML table, so every server-supplied string passes through escapeHtml.
		StringBuffer slotLabel = new StringBuffer();
		slotLabel.append("<table class=\"slot-header\"><tr><td>");
		slotLabel.append(escapeHtml(slot.getFriendlyName()));
		if (!slot.isVirtual()) {
			slotLabel.append(isMaster ? " (master)" : "");
			slotLabel.append(":</td><td>");
			slotLabel.append(escapeHtml(card.getFriendlyName()));
			slotLabel.append(" (s/n ");
			slotLabel.append(escapeHtml(currentCardTable.getSerialNumber()));
			slotLabel.append(")</td></tr>");
			
			// The firmware row is shown only when both package numbers were found. Otherwise
			// CardStatusTable leaves them as "?".
			if (!"?".equals(currentCardTable.getPackageNumber()) && !"?".equals(currentCardTable.getSafeModepackageNumber())) {
				slotLabel.append("<tr><td>&nbsp;</td><td>Firmware ");
				slotLabel.append(escapeHtml(currentCardTable.getPackageNumber()));
				slotLabel.append(" / Safemode ");
				slotLabel.append(escapeHtml(currentCardTable.getSafeModepackageNumber()));
				slotLabel.append("</td></tr>");				
			}
		}
		
		List<VideoInfo> videoInputs = new ArrayList<VideoInfo>();
		videoInputs.addAll(currentCardTable.getVideoInputs().values());		
		if (videoInputs.size() > 0) {
			Collections.sort(videoInputs);
			String videoStatusString = "";
			for (VideoInfo videoInput : videoInputs) {
				// Each input adds one LED. For example, a "normal" input "Video 1" with format
				// 1080i and no EAV/SAV error gets a green LED and the tooltip "Video 1: 1080i".
				// With an EAV/SAV error it gets a yellow LED and "Video 1, EAV/SAV error". A
				// missing input gets the LED for its state and just its id as the tooltip.
				boolean inputPresent = videoInput.status.getStateName().equals("normal");
				String statusImageURL = getStatusImageURL(videoInput.status.getStateName());
				String tooltip = videoInput.id;
				if (inputPresent == true) {
					boolean eavSavError = false;
					if (videoInput.eavSavError != null) {
						eavSavError = videoInput.eavSavError.getStateName().equals("error");
					}
					if (eavSavError) {
						statusImageURL = getStatusImageURL("warning");
						tooltip += ", EAV/SAV error";
					} else {
						String videoFormat = videoInput.format != null ? videoInput.format.getValue() : "";
						tooltip += ": " + videoFormat;						
					}
				}
				
				videoStatusString += "<img src=\"" + statusImageURL + "\" title=\"" + escapeHtml(tooltip) + "\">";
			}
			if (videoInputs.size() == 1) {
				// A virtual slot's only row is still open after the name cell, so the LED cell and
				// the closing tag are appended.
				if (slot.isVirtual()) {
					slotLabel.append("<td>" + videoStatusString + "</td></tr>");	
				} else {
					// A physical slot's header row is already closed, so the cell goes before its end.
					slotLabel.insert(slotLabel.indexOf("</tr>"), "<td>" + videoStatusString + "</td>");
				}
			} else {
				// Two or more inputs get a separate row spanning three columns.
				slotLabel.append("<tr><td colspan=\"3\" align=\"left\">Inputs: " + videoStatusString + "</td></tr>");
			}
		}
		
		slotLabel.append("</table>");
		
		setTitle(slotLabel.toString());
		if (!slot.isVirtual()) {
			// The icon class follows the overall status, e.g. "normal" gives "card-normal-icon".
			setIconCls("card-" + currentCardTable.getOverallStatus() + "-icon");
		}
		add(currentCardTable);
		doLayout();
	}
	
	/**
	 * Struct class used to group video input info in CardStatusTable
	 */
	private static class VideoInfo implements Comparable<VideoInfo> {		
		/**
		 * The id is the prefix of a "Video…" description. The status, eavSavError and format
		 * fields stay null when the card reports no matching entry.
		 */
		public String id;
		public SnapStatus status;
		public SnapStatus eavSavError;
		public SnapProperty format;

		public int compareTo(VideoInfo o) {
			// Plain string order is used, so "Video 10" sorts before "Video 2".
			return this.id.compareTo(o.id);
		}
	}

	/**
	 * A Table containing all statuses for a card.
	 */
	public static class CardStatusTable extends FlexTable {
		private final SnapCard card;
		private final SnapSlot slot;
		/**
		 * These defaults remain when the card reports no matching status or property. The "?"
		 * values hide the firmware row in the title.
		 */
		private String overallStatus = "normal";
		private String packageNumber = "?";
		private String safeModepackageNumber = "?";
		private Map<String, VideoInfo> videoInputs = new HashMap<String, VideoInfo>(16);
		
		public CardStatusTable(SnapSlot slot, SnapCard card) {
			this.slot = slot;
			this.card = card;			
			setStyleName("card-info-table");
			setBorderWidth(0);
			FlexTable.FlexCellFormatter format = getFlexCellFormatter();
			int row = 0;
			
			// Card Options
			List<SnapOption> options = card.getOptions();
			// Option rows come first, ordered by description with the numeric-aware comparator.
			// Column 1 of each holds an OptionPanel.
			Collections.sort(options, new SnapPropertyComparator());
			for (SnapOption option : options) {
				String description = cleanDescription(slot, option.getDescription());
				format.addStyleName(row, 0, "card-info-desc");
				setText(row, 0, description);
				format.addStyleName(row, 1, "option-value");
				updateOptionStatus(row, option, option.isEnabled());
				row ++;
			}
			
			// Card Properties & Statuses
			List<SnapProperty> properties = card.getProperties();
			List<SnapStatus> statuses = card.getStatuses();
			// Properties and statuses are merged before sorting so that they interleave by
			// description.
			List<Snap> cardInfos = new ArrayList<Snap>(properties.size() + statuses.size());
			cardInfos.addAll(properties);
			cardInfos.addAll(statuses);
			Collections.sort(cardInfos, new SnapPropertyComparator());
			
			for (Snap cardInfo : cardInfos) {
				String value;
				
				VideoInfo videoInput = null;
				if (cardInfo.getDescription().startsWith("Video")) {
					// The id is the text up to two characters before the first '-'. For example,
					// in "Video 1 - Video loss" the dash is at index 8, which gives "Video 1".
					String videoID = cardInfo.getDescription().substring(0, cardInfo.getDescription().indexOf('-') - 1);
					videoInput = videoInputs.get(videoID);
					if (videoInput == null) {
						videoInput = new VideoInfo();
						videoInput.id = videoID;
						videoInputs.put(videoID, videoInput);
					}
				}
				
				String description = cardInfo.getDescription();
				
				if (cardInfo instanceof SnapProperty) {
					SnapProperty property = (SnapProperty) cardInfo;
					
					// firmware & safe mode package numbers
					if (property.getURI() != null && property.getURI().endsWith("#packageNumber")) {
						// Package-number properties set the title values and still get their own
						// row below.
						packageNumber = property.getValue();
					} else if (property.getURI() != null && property.getURI().endsWith("#safeModepackageNumber")) {
						safeModepackageNumber = property.getValue();
					}
					
					// Video properties get no row of their own. Only the "Video format" one is
					// kept, for the summary rows.
					if (videoInput != null) {
						if (property.getDescription().endsWith("Video format")) {
							videoInput.format = property;
						}
						continue;
					}
					
					// Other Properties
					value = escapeHtml(property.getValue());					
				} else {
					SnapStatus status = (SnapStatus) cardInfo;
					
					// card overall status & video input statuses
					if (status.getURI() != null && status.getURI().endsWith("#normalSafeMode")) {
						// The overall status is recorded for the panel icon and is still listed as
						// a row.
						overallStatus = status.getStateName();
						
					} else if (status.getDescription().endsWith("Video loss")) {
						// Video loss and EAV/SAV statuses are stored on their input and skip the
						// generic row.
						videoInput.status = status;
						continue;
						
					} else if (status.getDescription().endsWith("EAV/SAV detection error")) {
						videoInput.eavSavError = status;
						continue;							
					} 
					
					// Other Statuses
					format.setHorizontalAlignment(row, 1, HasHorizontalAlignment.ALIGN_LEFT);
					
					String imageStateURL = getStatusImageURL(status.getStateName());
					if (imageStateURL == null) {
						// A state with no LED image is shown as italic text instead.
						value = "<I>" + escapeHtml(status.getStateName()) + "</I>";
					} else {
						value = "<img src=\"" + imageStateURL + "\">";
					}
				}
				
				description = cleanDescription(slot, description);
				format.addStyleName(row, 0, "card-info-desc");
				setHTML(row, 0, escapeHtml(description));
				
				format.addStyleName(row, 1, "property-value");
				setHTML(row, 1, value);
				row ++;
			}

			// One summary row per input follows all other rows, sorted by id. It shows the LED,
			// the format and "(EAV/SAV OK)" or "(EAV/SAV error)" when known.
			List<VideoInfo> videos = new ArrayList<VideoInfo>();
			videos.addAll(getVideoInputs().values());
			Collections.sort(videos);
			for (VideoInfo videoInfo : videos) {
				String statusImageURL = getStatusImageURL(videoInfo.status.getStateName());
				if (videoInfo.eavSavError != null
						&& videoInfo.eavSavError.getStateName().equals("error")) {
					statusImageURL = getStatusImageURL("warning");
				}
				String value = "<img src=\"" + statusImageURL + "\">&nbsp;";
				if (videoInfo.format != null) {
					value += escapeHtml(videoInfo.format.getValue()) + "&nbsp;";
				}
				if (videoInfo.eavSavError != null) {
					if (videoInfo.eavSavError.getStateName().equals("error")) {
						value += "(EAV/SAV error)";
					} else {
						value += "(EAV/SAV OK)";
					}
				}
				
				format.addStyleName(row, 0, "card-info-desc");
				setHTML(row, 0, escapeHtml(videoInfo.id));
				
				format.addStyleName(row, 1, "property-value");
				setHTML(row, 1, value);
				row ++;
			}
		}
		
		public String getOverallStatus() {
			return overallStatus;
		}
		
		public String getPackageNumber() {
			return packageNumber;
		}
		
		public String getSafeModepackageNumber() {
			return safeModepackageNumber;
		}
		
		public Map<String, VideoInfo> getVideoInputs() {
			return videoInputs;
		}
		
		public SnapCard getCard() {
			return card;
		}
		
		public SnapSlot getSlot() {
			return slot;
		}
		
		public String getSerialNumber() {
			if (card != null && card.getSerialNumber() != null) {
				return card.getSerialNumber().getValue();
			} else {
				// "?" is returned when there is no card or no serial number, and that text then
				// appears in the title.
				return "?";
			}
		}
		
		private void updateOptionStatus(int row, final SnapOption option, boolean enabled) {
			// An OptionPanel already in the cell is reused, so a repeated call redraws it instead
			// of replacing it.
			OptionPanel optionPanel = (OptionPanel) getWidget(row, 1);
			if (optionPanel == null) {
				optionPanel = new OptionPanel(card, option);
				setWidget(row, 1, optionPanel);
			}

			if (enabled) {
				optionPanel.showEnabledOption();
			} else {
				optionPanel.showDisabledOption();
			}
		}
	}
	
	/**
	 * Returns the led image URL for the specified status,
	 * or null if no status can be found.
	 */
	private static String getStatusImageURL(String status) {
		// This maps five state names to LED images. Any other name gives null, which the table
		// shows as italic text.
		if (status.equals("normal")) {
			return "images/led_green.png";
		} else if (status.equals("error")) {
			return "images/led_red.png";
		} else if (status.equals("warning")) {
			return "images/led_yellow.png";
		} else if (status.equals("disabled")) {
			return "images/led_gray.png";
		} else if (status.equals("pending")) {
			return "images/led_white.png";
		} else {
			return null;
		}
	}	
	
	private static String cleanDescription(SnapSlot slot, String description) {
		// Remove card info from Virtual sub-frame descriptions
		if (slot.isVirtual() && description.startsWith("KX")) {
			int lastDash = description.lastIndexOf('-');
			if (lastDash != -1 && lastDash < description.length()) {
				description = description.substring(lastDash + 1);
			}
		}
		return description.trim();
	}
	
	private static String escapeHtml(String text) {
		// Null passes through unchanged. Otherwise the five HTML-special characters are replaced,
		// e.g. "a<b" becomes "a&lt;b".
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
