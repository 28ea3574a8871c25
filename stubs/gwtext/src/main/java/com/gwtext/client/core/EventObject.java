// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.core;

/**
 * The event handed to button listeners along with the button clicked.
 */
public class EventObject {
}
