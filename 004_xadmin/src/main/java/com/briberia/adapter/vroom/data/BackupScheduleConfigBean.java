package com.briberia.adapter.vroom.data;

import java.io.Serializable;

/**
 * Backup schedule of a unit. The web administration only carries it back to the unit and has no
 * setter for it, so it never holds a change.
 */
public class BackupScheduleConfigBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean isChanged() {
        return false;
    }
}
