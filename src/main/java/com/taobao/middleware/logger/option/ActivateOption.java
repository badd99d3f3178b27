package com.taobao.middleware.logger.option;

import com.taobao.middleware.logger.Level;
import com.taobao.middleware.logger.Logger;

/**
 * 场景化日志控制接口 对外开放
 **/
public interface ActivateOption {

    /**
     * 添加一个新的Console Appender，只打印LOG内容，并将日志Appender追加到Root下
     */
    public void activateConsoleAppender(String appenderName, String layoutPattern);

    /**
     * 添加一个新的Default File Appender，并将日志文件追加到Root下
     */
    public void activateAppender(String appenderName, String file, String layoutPattern);

    /**
     * 添加一个新的异步FileAppender，并将日志文件追加到Root下
     */
    public void activateAsyncAppender(String appenderName, String file, String layoutPattern);

    /**
     * 添加一个新的异步FileAppender，并将日志文件追加到Root下
     */
    public void activateAsyncAppender(String appenderName, String file, String layoutPattern, int queueSize, int flushInterval);

    /**
     * 添加一个新的TimeRollingAppender，并将日志文件追加到Root下
     */
    public void activateAppenderWithTimeAndSizeRolling(String appenderName, String file, String layoutPattern, String dateRollingPattern);

    /**
     * @param maxFileSize 支持单位k,m,kb,mb,gb
     */
    public void activateAppenderWithTimeAndSizeRolling(String appenderName, String file, String layoutPattern, String dateRollingPattern,
                                                       String maxFileSize);

    /**
     * 添加一个新的RollingFileAppender，并将日志文件追加到Root下
     * 相比activateAppenderWithTimeAndSizeRolling，有了多出了一个maxBackupIndex的参数，限制日志输出的文件个数最多有多少个
     * @param maxFileSize 支持单位k,m,kb,mb,gb
     * @param maxBackupIndex Maximum number of backup files
     */
    public void activateAppenderWithTimeAndSizeRolling(String appenderName, String file, String layoutPattern, String dateRollingPattern,
                                                       String maxFileSize, int maxBackupIndex);
    /**
     * 添加一个新的SizeRollingFileAppender，并将日志文件追加到Root下
     * 在activateAppenderWithTimeAndSizeRolling的基础上去掉了时间的限制
     * @param maxFileSize 支持单位k,m,kb,mb,gb
     * @param maxBackupIndex Maximum number of backup files
     */
    public void activateAppenderWithSizeRolling(String appenderName, String file, String layoutPattern, String maxFileSize,
                                                final int maxBackupIndex);

    /**
     * 追加到Logger
     */
    public void activateAppender(Logger logger);

    /**
     * 调整Logger Level
     */
    void setLevel(Level level);

    /**
     * 获取Logger Level
     */
    public Level getLevel();

    /**
     * 设置不在继承Root的Appender
     */
    public void setAdditivity(boolean flag);

    /**
     * 获取产品名称（middleware*.log中的*）
     */
    public String getProductName();
}
