package com.alibaba.schedulerx.worker.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Declared as a bean in the user's Spring application, it is handed that application's context, so
 * java processors are taken from it as beans.
 */
public class SpringContext implements ApplicationContextAware {
    /**
     * Null until Spring calls setApplicationContext; getBean before then throws
     * NullPointerException.
     */
    public static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static Object getBean(String className, ClassLoader classLoader) throws ClassNotFoundException {
        // Looks up the bean by its class, loaded through classLoader; Spring throws when no bean
        // or more than one matches.
        return context.getBean(Class.forName(className, true, classLoader));
    }
}
