/*
 * Checked exception whose message tells the user why an input value was rejected.
 */
package com.briberia.xadmin.client.util.ui;

public class InvalidValue extends Exception {

    public InvalidValue(String reason) {
        super(reason);
    }

}
