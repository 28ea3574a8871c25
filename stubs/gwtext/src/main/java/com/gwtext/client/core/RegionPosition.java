// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.core;

/**
 * The regions of a border layout; compared by identity.
 */
public class RegionPosition {
    public static final RegionPosition NORTH = new RegionPosition();
    public static final RegionPosition EAST = new RegionPosition();
    public static final RegionPosition WEST = new RegionPosition();
    public static final RegionPosition CENTER = new RegionPosition();

    private RegionPosition() {
    }
}
