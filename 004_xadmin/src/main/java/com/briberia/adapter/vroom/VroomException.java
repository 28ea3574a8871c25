package com.briberia.adapter.vroom;

/**
 * Error of the Vroom process, with an error code (2: must force the cluster, 3: must force the system).
 */
public class VroomException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public VroomException(String message) {
        this(message, -1);
    }

    public VroomException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
