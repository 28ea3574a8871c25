/*
 * Builds the status and option page as a FlexTable. One RPC fetches an equipment snapshot, and
 * each frame in it becomes a FramePanel holding one SlotPanel per slot. Several frames are grouped
 * in a ClusterPanel in the first cell, while a single frame gets a table row of its own. Every
 * SlotPanel is also kept in slots so that updateMasterSlot, through a second RPC, can flag the
 * master slot. initData clears both the table and that list before reloading.
 */
package com.briberia.xadmin.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Widget;
import com.gwtext.client.widgets.Container;
import com.gwtext.client.widgets.MessageBox;
import com.briberia.monako.sam.snapshot.SnapEquipment;
import com.briberia.monako.sam.snapshot.SnapFrame;
import com.briberia.monako.sam.snapshot.SnapSlot;
import com.briberia.xadmin.client.statusoption.ClusterPanel;
import com.briberia.xadmin.client.statusoption.FramePanel;
import com.briberia.xadmin.client.statusoption.SlotPanel;
import com.briberia.xadmin.client.statusoption.StatusService;
import com.briberia.xadmin.client.statusoption.StatusServiceAsync;

import java.util.ArrayList;
import java.util.List;

public class StatusAndOptionPageHandler extends FlexTable implements PageHandler {
	public static final int WIDTH = 700;

	public static final String SHOW_ALL_STATUSES_KEY = "showAll";

	private final StatusServiceAsync service = GWT.create(StatusService.class);

	private final ServiceDefTarget endpoint;

	private final List<SlotPanel> slots = new ArrayList<SlotPanel>();

	public StatusAndOptionPageHandler() {
		this.endpoint = (ServiceDefTarget) this.service;
		// Points the RPC proxy at the module base URL plus "StatusService".
		this.endpoint.setServiceEntryPoint(GWT.getModuleBaseURL() + "StatusService");
	}

	@Override
	public String getPageName() {
		return "Status";
	}

	@Override
	public Widget getMainPanel() {
		return this;
	}

	@Override
	public void clear() {
		super.clear();
		// Emptying slots with the table keeps master-slot updates limited to panels currently
		// shown.
		this.slots.clear();
	}

	@Override
	public void initData(final PageLoadingCallback loadingCallback) {
		clear();

		boolean showAllStatuses = false;

		final String showAllStatusesString = Window.Location.getParameter(SHOW_ALL_STATUSES_KEY);

		// Show all statuses only if the parameter is set to true
		if (showAllStatusesString != null) {
			// Boolean.valueOf gives true only for "true" in any case, so "?showAll=1" still means
			// false.
			showAllStatuses = Boolean.valueOf(showAllStatusesString).booleanValue();
		}

		this.service.getSnapEquipment(showAllStatuses, new AsyncCallback<SnapEquipment>() {
			public void onSuccess(SnapEquipment equipment) {
				final List<SnapFrame> frames = equipment.getFrames();

				// More than one frame goes into a cluster panel; zero or one frame is placed
				// directly in table rows.
				if (frames.size() > 1) {
					ClusterPanel clusterPanel = new ClusterPanel(equipment.getFriendlyName());
					setWidget(0, 0, clusterPanel);
					getCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);
					addFramesToContainer(loadingCallback, clusterPanel, frames);
					clusterPanel.expand();
					clusterPanel.doLayout();
				} else {
					addFramesToContainer(loadingCallback, null, frames);
				}

				// Reports completion only after all panels are built; the failure path also
				// reports it so the loading state always ends.
				loadingCallback.pageLoadingCompleted();
			}

			public void onFailure(Throwable e) {
				loadingCallback.pageLoadingCompleted();
				final String msg = "Could not load status and option page";
				GWT.log(msg, e);
				MessageBox.alert(msg);
			}
		});

		// Sent right after the snapshot request, without waiting for its reply.
		updateMasterSlot();
	}

	private void addFramesToContainer(final PageLoadingCallback loadingCallback, Container container, List<SnapFrame> frames) {
		// frameNo advances only when frames go straight into the table, so the n-th frame lands in
		// row n-1.
		int frameNo = 0;
		for (SnapFrame frame : frames) {
			final FramePanel framePanel = new FramePanel(this, frame);
			if (container == null) {
				setWidget(frameNo, 0, framePanel);
				getCellFormatter().setVerticalAlignment(frameNo, 0, HasVerticalAlignment.ALIGN_TOP);
				frameNo++;
			} else {
				container.add(framePanel);
			}

			final FlexTable innerPanel = new FlexTable();
			innerPanel.setWidth(WIDTH + "px");
			innerPanel.setCellPadding(0);
			innerPanel.setCellSpacing(0);
			framePanel.add(innerPanel);

			int slotNo = 0;
			final List<SnapSlot> slots = frame.getSlots();
			for (SnapSlot slot : slots) {
				// Reports progress once per slot, naming it.
				loadingCallback.pageLoadingStatusChanged("Loading " + slot.getFriendlyName() + "...");

				final SlotPanel slotPanel = new SlotPanel(this, framePanel, slot);
				this.slots.add(slotPanel);
				innerPanel.setWidget(slotNo, 0, slotPanel);
				innerPanel.getCellFormatter().setVerticalAlignment(slotNo, 0, HasVerticalAlignment.ALIGN_TOP);
				slotNo++;
			}

			framePanel.expand();
			framePanel.doLayout();
		}
	}

	/**
	 * Sets master on each SlotPanel present in slots when the reply arrives, by comparing its
	 * logical slot ID with the returned ID. For example, a reply of 3 marks only the slot with ID
	 * 3 and clears the rest. A failure only logs, leaving all flags unchanged.
	 */
	public void updateMasterSlot() {
		this.service.getMasterSlot(new AsyncCallback<Integer>() {
			public void onSuccess(Integer masterSlotID) {
				for (SlotPanel slot : StatusAndOptionPageHandler.this.slots) {
					slot.setMaster(slot.getLogicalSlotID() == masterSlotID.intValue());
				}
			}

			public void onFailure(Throwable e) {
				GWT.log("Could not get master slot.", e);
			}
		});
	}
}
