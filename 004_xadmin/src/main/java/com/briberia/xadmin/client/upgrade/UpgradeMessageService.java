package com.briberia.xadmin.client.upgrade;

import com.google.gwt.user.client.rpc.RemoteService;
import com.briberia.xadmin.client.XAdminException;

/**
 * Runs an uploaded upgrade package on the unit. Its output and status changes are sent as
 * events on UpgradeMessageEvent.UPGRADE_DOMAIN. The client binds it to the module base URL +
 * "UpgradeMessageService".
 */
public interface UpgradeMessageService extends RemoteService
{
	/**
	 * State of the upgrade; SUCCESS and FAILURE end it.
	 */
	public enum UpgradeStatus
	{
		NONE, UPGRADING, SUCCESS, FAILURE;

		public boolean isEnded()
		{
			return this == SUCCESS || this == FAILURE;
		}
	}

	/**
	 * Starts installing the package the session uploaded last (session attribute UpgradeFile).
	 */
	void startUpgrade() throws XAdminException;

	UpgradeStatus getUpgradeStatus();
}
