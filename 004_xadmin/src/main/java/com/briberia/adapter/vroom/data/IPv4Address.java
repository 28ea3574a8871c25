/*
 * Holds the dotted text of an IPv4 address as given and compares addresses by that text.
 */
package com.briberia.adapter.vroom.data;

import java.io.Serializable;

/**
 * An IPv4 address in dotted form.
 */
public class IPv4Address implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String ip;

    public IPv4Address(String ip) {
        this.ip = ip;
    }

    public String getIPString() {
        return ip;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf makes two addresses with null text equal, and hashCode follows the same
        // rule.
        return o instanceof IPv4Address && String.valueOf(ip).equals(String.valueOf(((IPv4Address) o).ip));
    }

    @Override
    public int hashCode() {
        return String.valueOf(ip).hashCode();
    }

    @Override
    public String toString() {
        return ip;
    }
}
