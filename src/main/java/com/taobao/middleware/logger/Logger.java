package com.taobao.middleware.logger;

/**
 * A logger of the logging backend that a user plugs in; ActivateOption attaches appenders to it.
 */
public interface Logger {
}
