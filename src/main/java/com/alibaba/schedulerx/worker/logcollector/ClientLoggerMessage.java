/*
 * Joins a message and its detail with one space; a null part prints as "null".
 */
package com.alibaba.schedulerx.worker.logcollector;

public class ClientLoggerMessage {

    public static String appendMessage(String message, String detail) {
        return message + " " + detail;
    }
}
