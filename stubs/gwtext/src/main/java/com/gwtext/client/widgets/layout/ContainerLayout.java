// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets.layout;

/**
 * How a panel arranges its children; the panel reads the kind of layout it is given.
 */
public abstract class ContainerLayout {
}
