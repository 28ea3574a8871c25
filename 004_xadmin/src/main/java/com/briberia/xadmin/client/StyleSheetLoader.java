package com.briberia.xadmin.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.LinkElement;

/**
 * Loads a stylesheet of the module's public folder into the page, as a link element in the
 * document head. Loading again replaces the previous one, so a new look and feel does not pile up.
 */
public class StyleSheetLoader
{
	private static final String LINK_ID = "xadmin-stylesheet";

	/**
	 * @param name the stylesheet file name, relative to the module base URL (e.g. "stylesheet.css").
	 */
	public static void loadStyleSheet(String name)
	{
		Document doc = Document.get();
		Element old = doc.getElementById(LINK_ID);
		if (old != null)
			old.removeFromParent();
		LinkElement link = doc.createLinkElement();
		link.setId(LINK_ID);
		link.setRel("stylesheet");
		link.setType("text/css");
		link.setHref(GWT.getModuleBaseURL() + name);
		doc.getElementsByTagName("head").getItem(0).appendChild(link);
	}
}
