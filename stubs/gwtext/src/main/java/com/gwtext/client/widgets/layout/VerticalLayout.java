// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets.layout;

/**
 * Children are stacked one under the other.
 */
public class VerticalLayout extends ContainerLayout {
}
