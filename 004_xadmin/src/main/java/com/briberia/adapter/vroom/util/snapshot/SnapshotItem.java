package com.briberia.adapter.vroom.util.snapshot;

import java.io.Serializable;

/**
 * One thing a system snapshot collects from each unit: a file or directory ("file"), the output of
 * a command ("command") or both ("fileandcommand"); timeout in milliseconds, negative for none.
 */
public class SnapshotItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String path;
    private boolean directory;
    private String name;
    private String command;
    private int order;
    private int timeout;
    private boolean masterOnly;

    public SnapshotItem(String type, String path, boolean directory, String name, String command, int order,
            int timeout, boolean masterOnly) {
        this.type = type;
        this.path = path;
        this.directory = directory;
        this.name = name;
        this.command = command;
        this.order = order;
        this.timeout = timeout;
        this.masterOnly = masterOnly;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getName() {
        return name;
    }

    public String getCommand() {
        return command;
    }

    public int getOrder() {
        return order;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isMasterOnly() {
        return masterOnly;
    }
}
