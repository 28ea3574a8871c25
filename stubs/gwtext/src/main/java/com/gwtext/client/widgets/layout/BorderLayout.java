// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets.layout;

/**
 * Children added with a BorderLayoutData go to the north, west, center or east region.
 */
public class BorderLayout extends ContainerLayout {
}
