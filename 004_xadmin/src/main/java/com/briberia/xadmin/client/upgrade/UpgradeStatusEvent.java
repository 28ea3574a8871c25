/*
 * Event carrying one UpgradeStatus value, which UpgradePageHandler.onEvent passes to showStatus.
 * The no-argument constructor leaves the status null, and showStatus then changes nothing.
 */
package com.briberia.xadmin.client.upgrade;

import de.novanic.eventservice.client.event.Event;

/**
 * The new upgrade status, sent on UpgradeMessageEvent.UPGRADE_DOMAIN.
 */
public class UpgradeStatusEvent implements Event
{
	private static final long serialVersionUID = 1L;

	private UpgradeMessageService.UpgradeStatus upgradeStatus;

	public UpgradeStatusEvent()
	{
	}

	public UpgradeStatusEvent(UpgradeMessageService.UpgradeStatus upgradeStatus)
	{
		this.upgradeStatus = upgradeStatus;
	}

	public UpgradeMessageService.UpgradeStatus getUpgradeStatus()
	{
		return upgradeStatus;
	}
}
