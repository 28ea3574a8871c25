package com.briberia.xadmin.client.upgrade;

import de.novanic.eventservice.client.event.Event;
import de.novanic.eventservice.client.event.domain.Domain;
import de.novanic.eventservice.client.event.domain.DomainFactory;

/**
 * Lines of the upgrade output, joined with "&lt;br/&gt;".
 */
public class UpgradeMessageEvent implements Event
{
	private static final long serialVersionUID = 1L;

	/** The domain both upgrade events are sent on. */
	public static final Domain UPGRADE_DOMAIN = DomainFactory.getDomain("upgrade");

	private String message;

	public UpgradeMessageEvent()
	{
	}

	public UpgradeMessageEvent(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}
