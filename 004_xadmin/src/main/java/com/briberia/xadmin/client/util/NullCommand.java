/*
 * Implements GWT's Command with an execute method that does nothing.
 */
package com.briberia.xadmin.client.util;

import com.google.gwt.user.client.Command;

public class NullCommand implements Command {

    public void execute() {
    }

}
