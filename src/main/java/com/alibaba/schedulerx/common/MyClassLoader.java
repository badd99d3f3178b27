package com.alibaba.schedulerx.common;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads user processors from jars added after it is created.
 */
public class MyClassLoader extends URLClassLoader {

    public MyClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * Jars added here are searched after those given at creation.
     */
    public void addJar(URL url) {
        addURL(url);
    }
}
