package com.alibaba.schedulerx.worker.exception;

/**
 * The console refused a calendar offset query; the message is the console's.
 */
public class TimeOffsetException extends Exception {

    /**
     * message is the console's text, passed on unchanged.
     */
    public TimeOffsetException(String message) {
        super(message);
    }
}
