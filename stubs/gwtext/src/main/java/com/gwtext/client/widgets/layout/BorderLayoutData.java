// Stand-in for GWT-Ext, written for this project.
package com.gwtext.client.widgets.layout;

import com.gwtext.client.core.RegionPosition;

/**
 * Where a child of a border layout goes and, for a split side region, the width range the user may
 * drag it to.
 */
public class BorderLayoutData {
    private final RegionPosition position;
    private boolean split;
    private int minSize = 50;
    private int maxSize = Integer.MAX_VALUE;

    public BorderLayoutData(RegionPosition position) {
        this.position = position;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public RegionPosition getPosition() {
        return position;
    }

    public boolean isSplit() {
        return split;
    }

    public int getMinSize() {
        return minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }
}
