/*
 * Holds the stylesheet name and the image file names a client screen uses, so they can travel as
 * one value over GWT RPC or Java serialization. Each name has two constant versions, a default set
 * and an EV set. The frame-model constructor copies one whole set into the instance fields,
 * picking it by whether the frame model reports itself as STBP. The no-arg constructor always
 * takes the default set. After construction, every name can be replaced on its own through its
 * setter, so the chosen set is only a starting point.
 */
package com.briberia.xadmin.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Implements both Serializable and GWT's IsSerializable, so any field added later must also be a
 * type GWT RPC can serialize.
 */
public class LookAndFeelTransferObject implements Serializable, IsSerializable
{
	/**
	 * Fixed version id for Java serialization; changing it makes instances serialized under the
	 * old id fail to deserialize with an InvalidClassException.
	 */
	private static final long		serialVersionUID			= -2441964626792390576L;

	// Default Look And Feel. Use Xadmin brand element
	public final static String		STYLESHEET_NAME				= "stylesheet.css";
	/**
	 * Image names are relative paths under "images/", while the stylesheet name carries no folder.
	 */
	public final static String		CALENDAR_IMAGE_NAME			= "images/calendar.png";
	public final static String		APP_IMAGE_NAME				= "images/Xadmin.gif";
	public final static String		LED_BLACK_IMAGE_NAME		= "images/led_black.png";
	public final static String		LED_BLUE_IMAGE_NAME			= "images/led_blue.png";
	public final static String		LED_GRAY_IMAGE_NAME			= "images/led_gray.png";
	public final static String		LED_GREEN_IMAGE_NAME		= "images/led_green.png";
	public final static String		LED_RED_IMAGE_NAME			= "images/led_red.png";
	public final static String		LED_WHITE_IMAGE_NAME		= "images/led_white.png";
	public final static String		LED_YELLOW_IMAGE_NAME		= "images/led_yellow.png";
	public final static String		LI_IMAGE_NAME				= "images/li.gif";
	public final static String		LI16PX_IMAGE_NAME			= "images/li_16px_purple.gif";
	public final static String		LOGO_IMAGE_NAME				= "images/logo.gif";
	public final static String		LOG_OUT_IMAGE_NAME			= "images/logout.gif";
	public final static String		RESET_CARD_OVER_IMAGE_NAME	= "images/resetCard-over.gif";
	public final static String		RESET_CARD_IMAGE_NAME		= "images/resetCard.gif";
	public final static String		SPACER_IMAGE_NAME			= "images/spacer.gif";
	public final static String		TOP_IMAGE_NAME				= "images/top.gif";
	public final static String		UNKNOWN_IMAGE_NAME			= "images/unknown.gif";

	// EV Look And Feel
	public final static String		EV_STYLESHEET_NAME			= "EVStylesheet.css";
	/**
	 * Of the nineteen EV names, only the stylesheet, calendar, app, li16px, logo, logout and top
	 * entries differ from the defaults. The LED, li, reset card, spacer and unknown entries name
	 * the same files as the default set, so replacing one of those files changes both looks.
	 */
	public final static String		EV_CALENDAR_IMAGE_NAME		= "images/EVCalendar.png";
	public final static String		EV_APP_IMAGE_NAME			= "images/EVadmin.gif";
	public final static String		EV_LED_BLACK_IMAGE_NAME		= "images/led_black.png";
	public final static String		EV_LED_BLUE_IMAGE_NAME		= "images/led_blue.png";
	public final static String		EV_LED_GRAY_IMAGE_NAME		= "images/led_gray.png";
	public final static String		EV_LED_GREEN_IMAGE_NAME		= "images/led_green.png";
	public final static String		EV_LED_RED_IMAGE_NAME		= "images/led_red.png";
	public final static String		EV_LED_WHITE_IMAGE_NAME		= "images/led_white.png";
	public final static String		EV_LED_YELLOW_IMAGE_NAME	= "images/led_yellow.png";
	public final static String		EV_LI_IMAGE_NAME			= "images/li.gif";
	public final static String		EV_LI16PX_IMAGE_NAME		= "images/li_16px_blue.gif";
	public final static String		EV_LOGO_IMAGE_NAME			= "images/EVLogo.gif";
	public final static String		EV_LOG_OUT_IMAGE_NAME		= "images/EVLogout.gif";
	public final static String		EV_RESET_CARD_OVER_IMAGE_NAME	= "images/resetCard-over.gif";
	public final static String		EV_RESET_CARD_IMAGE_NAME	= "images/resetCard.gif";
	public final static String		EV_SPACER_IMAGE_NAME		= "images/spacer.gif";
	public final static String		EV_TOP_IMAGE_NAME			= "images/EVTop.gif";
	public final static String		EV_UNKNOWN_IMAGE_NAME		= "images/unknown.gif";

	/**
	 * Current choices. All nineteen name fields are non-null after either constructor, and only a
	 * setter can change them or set them to null.
	 */
	private String					stylesheetName;

	private String					calendarImageName;
	private String					appImageName;
	private String					ledBlackImageName;
	private String					ledBlueImageName;
	private String					ledGrayImageName;
	private String					ledGreenImageName;
	private String 					ledRedImageName;
	private String					ledWhiteImageName;
	private String					ledYellowImageName;
	private String					liImageName;
	private String					li16pxImageName;
	private String					logoImageName;
	private String					logoutImageName;
	private String					resetCardOverImageName;
	private String					resetCardImageName;
	private String					spacerImageName;
	private String					topImageName;
	private String					unknownImageName;
	
	// The Frame Model
	private FrameModelTransferObject 	frameModel;
	
	/**
	 * Precondition: frameModel must not be null, because isFrameModelSTBP is called on it straight
	 * away and a null would throw NullPointerException before any name is set. The model is stored
	 * first so that getFrameModel returns it.
	 */
	public LookAndFeelTransferObject(FrameModelTransferObject frameModel)
	{
		this.frameModel = frameModel;
		
		// A model that answers true gets every EV_ constant; for example, topImageName becomes
		// "images/EVTop.gif" instead of "images/top.gif". Both branches assign the same nineteen
		// fields, so a new name must be added to both branches and to the no-arg constructor.
		if (frameModel.isFrameModelSTBP())
		{
			stylesheetName 			= EV_STYLESHEET_NAME;
			calendarImageName		= EV_CALENDAR_IMAGE_NAME;
			appImageName			= EV_APP_IMAGE_NAME;
			ledBlackImageName		= EV_LED_BLACK_IMAGE_NAME;
			ledBlueImageName		= EV_LED_BLUE_IMAGE_NAME;
			ledGrayImageName		= EV_LED_GRAY_IMAGE_NAME;
			ledGreenImageName		= EV_LED_GREEN_IMAGE_NAME;
			ledRedImageName			= EV_LED_RED_IMAGE_NAME;
			ledWhiteImageName		= EV_LED_WHITE_IMAGE_NAME;
			ledYellowImageName		= EV_LED_YELLOW_IMAGE_NAME;
			liImageName				= EV_LI_IMAGE_NAME;
			li16pxImageName			= EV_LI16PX_IMAGE_NAME;
			logoImageName			= EV_LOGO_IMAGE_NAME;
			logoutImageName			= EV_LOG_OUT_IMAGE_NAME;
			resetCardOverImageName	= EV_RESET_CARD_OVER_IMAGE_NAME;
			resetCardImageName		= EV_RESET_CARD_IMAGE_NAME;
			spacerImageName			= EV_SPACER_IMAGE_NAME;
			topImageName			= EV_TOP_IMAGE_NAME;
			unknownImageName		= EV_UNKNOWN_IMAGE_NAME;
		}
		else
		{
			// Any other answer falls back to the default set, the same values the no-arg
			// constructor loads.
			stylesheetName 			= STYLESHEET_NAME;
			calendarImageName		= CALENDAR_IMAGE_NAME;
			appImageName			= APP_IMAGE_NAME;
			ledBlackImageName		= LED_BLACK_IMAGE_NAME;
			ledBlueImageName		= LED_BLUE_IMAGE_NAME;
			ledGrayImageName		= LED_GRAY_IMAGE_NAME;
			ledGreenImageName		= LED_GREEN_IMAGE_NAME;
			ledRedImageName			= LED_RED_IMAGE_NAME;
			ledWhiteImageName		= LED_WHITE_IMAGE_NAME;
			ledYellowImageName		= LED_YELLOW_IMAGE_NAME;
			liImageName				= LI_IMAGE_NAME;
			li16pxImageName			= LI16PX_IMAGE_NAME;
			logoImageName			= LOGO_IMAGE_NAME;
			logoutImageName			= LOG_OUT_IMAGE_NAME;
			resetCardOverImageName	= RESET_CARD_OVER_IMAGE_NAME;
			resetCardImageName		= RESET_CARD_IMAGE_NAME;
			spacerImageName			= SPACER_IMAGE_NAME;
			topImageName			= TOP_IMAGE_NAME;
			unknownImageName		= UNKNOWN_IMAGE_NAME;
		}
	}

	public FrameModelTransferObject getFrameModel() {
		return frameModel;
	}

	/**
	 * Only replaces the stored frame model. The names picked by the constructor are not
	 * recomputed, so moving between an STBP and a non-STBP model here keeps the old look.
	 */
	public void setFrameModel(FrameModelTransferObject frameModel) {
		this.frameModel = frameModel;
	}

	/**
	 * GWT RPC needs a no-arg constructor to rebuild instances. This one leaves frameModel null and
	 * always loads the default set, whatever frame the object is later used with.
	 */
	public LookAndFeelTransferObject()
	{
		stylesheetName 			= STYLESHEET_NAME;
		calendarImageName		= CALENDAR_IMAGE_NAME;
		appImageName			= APP_IMAGE_NAME;
		ledBlackImageName		= LED_BLACK_IMAGE_NAME;
		ledBlueImageName		= LED_BLUE_IMAGE_NAME;
		ledGrayImageName		= LED_GRAY_IMAGE_NAME;
		ledGreenImageName		= LED_GREEN_IMAGE_NAME;
		ledRedImageName			= LED_RED_IMAGE_NAME;
		ledWhiteImageName		= LED_WHITE_IMAGE_NAME;
		ledYellowImageName		= LED_YELLOW_IMAGE_NAME;
		liImageName				= LI_IMAGE_NAME;
		li16pxImageName			= LI16PX_IMAGE_NAME;
		logoImageName			= LOGO_IMAGE_NAME;
		logoutImageName			= LOG_OUT_IMAGE_NAME;
		resetCardOverImageName	= RESET_CARD_OVER_IMAGE_NAME;
		resetCardImageName		= RESET_CARD_IMAGE_NAME;
		spacerImageName			= SPACER_IMAGE_NAME;
		topImageName			= TOP_IMAGE_NAME;
		unknownImageName		= UNKNOWN_IMAGE_NAME;
	}

	public String getStylesheetName()
	{
		return stylesheetName;
	}

	/**
	 * Setters accept any string, null included, without checks; a null name comes back as null
	 * from its getter and prints as "null" in toString.
	 */
	public void setStylesheetName(String stylesheetName)
	{
		this.stylesheetName = stylesheetName;
	}

	public String getCalendarImageName()
	{
		return calendarImageName;
	}

	public void setCalendarImageName(String calendarImageName)
	{
		this.calendarImageName = calendarImageName;
	}

	public String getAppImageName()
	{
		return appImageName;
	}

	public void setAppImageName(String appImageName)
	{
		this.appImageName = appImageName;
	}

	public String getLedBlackImageName()
	{
		return ledBlackImageName;
	}

	public void setLedBlackImageName(String ledBlackImageName)
	{
		this.ledBlackImageName = ledBlackImageName;
	}

	public String getLedBlueImageName()
	{
		return ledBlueImageName;
	}

	public void setLedBlueImageName(String ledBlueImageName)
	{
		this.ledBlueImageName = ledBlueImageName;
	}

	public String getLedGrayImageName()
	{
		return ledGrayImageName;
	}

	public void setLedGrayImageName(String ledGrayImageName)
	{
		this.ledGrayImageName = ledGrayImageName;
	}

	public String getLedGreenImageName()
	{
		return ledGreenImageName;
	}

	public void setLedGreenImageName(String ledGreenImageName)
	{
		this.ledGreenImageName = ledGreenImageName;
	}

	public String getLedRedImageName()
	{
		return ledRedImageName;
	}

	public void setLedRedImageName(String ledRedImageName)
	{
		this.ledRedImageName = ledRedImageName;
	}

	public String getLedWhiteImageName()
	{
		return ledWhiteImageName;
	}

	public void setLedWhiteImageName(String ledWhiteImageName)
	{
		this.ledWhiteImageName = ledWhiteImageName;
	}

	public String getLedYellowImageName()
	{
		return ledYellowImageName;
	}

	public void setLedYellowImageName(String ledYellowImageName)
	{
		this.ledYellowImageName = ledYellowImageName;
	}

	public String getLiImageName()
	{
		return liImageName;
	}

	public void setLiImageName(String liImageName)
	{
		this.liImageName = liImageName;
	}

	public String getLi16pxImageName()
	{
		return li16pxImageName;
	}

	public void setLi16pxImageName(String li16pxImageName)
	{
		this.li16pxImageName = li16pxImageName;
	}

	public String getLogoImageName()
	{
		return logoImageName;
	}

	public void setLogoImageName(String logoImageName)
	{
		this.logoImageName = logoImageName;
	}

	public String getLogoutImageName()
	{
		return logoutImageName;
	}

	public void setLogoutImageName(String logoutImageName)
	{
		this.logoutImageName = logoutImageName;
	}

	public String getResetCardOverImageName()
	{
		return resetCardOverImageName;
	}

	public void setResetCardOverImageName(String resetCardOverImageName)
	{
		this.resetCardOverImageName = resetCardOverImageName;
	}

	public String getResetCardImageName()
	{
		return resetCardImageName;
	}

	public void setResetCardImageName(String resetCardImageName)
	{
		this.resetCardImageName = resetCardImageName;
	}

	public String getSpacerImageName()
	{
		return spacerImageName;
	}

	public void setSpacerImageName(String spacerImageName)
	{
		this.spacerImageName = spacerImageName;
	}

	public String getTopImageName()
	{
		return topImageName;
	}

	public void setTopImageName(String topImageName)
	{
		this.topImageName = topImageName;
	}

	public String getUnknownImageName()
	{
		return unknownImageName;
	}

	public void setUnknownImageName(String unknownImageName)
	{
		this.unknownImageName = unknownImageName;
	}

	@Override
	public String toString() {
		// Lists the nineteen names in alphabetical field order but leaves out frameModel, so two
		// objects that differ only in frame model print the same.
		return "LookAndFeelTransferObject [appImageName=" + appImageName + ", calendarImageName=" + calendarImageName
				+ ", ledBlackImageName=" + ledBlackImageName + ", ledBlueImageName=" + ledBlueImageName
				+ ", ledGrayImageName=" + ledGrayImageName + ", ledGreenImageName=" + ledGreenImageName
				+ ", ledRedImageName=" + ledRedImageName + ", ledWhiteImageName=" + ledWhiteImageName
				+ ", ledYellowImageName=" + ledYellowImageName + ", li16pxImageName=" + li16pxImageName
				+ ", liImageName=" + liImageName + ", logoImageName=" + logoImageName + ", logoutImageName="
				+ logoutImageName + ", resetCardImageName=" + resetCardImageName + ", resetCardOverImageName="
				+ resetCardOverImageName + ", spacerImageName=" + spacerImageName + ", stylesheetName=" + stylesheetName
				+ ", topImageName=" + topImageName + ", unknownImageName=" + unknownImageName + "]";
	}
}
