package com.alibaba.schedulerx.common.domain;

/**
 * Status of a job instance or task as the worker reports it to the master.
 */
public enum InstanceStatus {
    /**
     * Numbers start at 3; getValue returns them, not the ordinal.
     */
    RUNNING(3),
    SUCCESS(4),
    FAILED(5);

    private final int value;

    InstanceStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
