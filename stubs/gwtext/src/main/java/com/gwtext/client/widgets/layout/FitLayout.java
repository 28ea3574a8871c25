// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets.layout;

/**
 * Children fill the width of the panel body.
 */
public class FitLayout extends ContainerLayout {
}
