// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.core;

/**
 * A piece of work run on demand, e.g. when a panel tool is clicked.
 */
public interface Function {
    void execute();
}
