package com.alibaba.schedulerx.worker.domain;

/**
 * A java job's content: the processor's class name and, when it is not on the worker's class path,
 * the jar that holds it.
 */
public class JavaProcessorProfile {
    private String className;
    /**
     * May be null; then className is loaded without a jar.
     */
    private String jarUrl;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getJarUrl() {
        return jarUrl;
    }

    public void setJarUrl(String jarUrl) {
        this.jarUrl = jarUrl;
    }
}
