/*
 * Builds a JobProcessor from a JSON profile holding a class name and an optional jar URL. Without
 * a jar, the class comes from the worker's customer class loader. With a jar, the file is resolved
 * locally and added to a fresh MyClassLoader. When a Spring context exists, the bean is fetched
 * through SpringContext with the chosen loader; otherwise it is created by reflection.
 */
package com.alibaba.schedulerx.worker.util;

import com.alibaba.schedulerx.common.MyClassLoader;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.common.util.ReflectionUtil;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.domain.JavaProcessorProfile;
import com.alibaba.schedulerx.worker.processor.JobProcessor;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class JavaProcessorProfileUtil {

    public static JobProcessor getJavaProcessor(String content) throws Exception {
        JavaProcessorProfile profile = JsonUtil.fromJson(content, JavaProcessorProfile.class);
        JobProcessor jobProcessor;
        // A null or empty jarUrl selects the customer class loader path and returns early.
        if (profile.getJarUrl() == null || profile.getJarUrl().isEmpty()) {
            if (SpringContext.context != null){
                jobProcessor = (JobProcessor) SpringContext.getBean(profile.getClassName(), SchedulerxWorker.CUSTOMER_CLASS_LOADER);
            }else {
                jobProcessor = (JobProcessor) ReflectionUtil.getInstanceByClassName(profile.getClassName(),
                    SchedulerxWorker.CUSTOMER_CLASS_LOADER);
            }
            return jobProcessor;

        }
        String jarUrl = profile.getJarUrl();
        String jarFilePath = jarUrl;
        // A new loader is created on each call, with the thread's context class loader as parent.
        MyClassLoader classLoader = new MyClassLoader(new URL[0], Thread.currentThread().getContextClassLoader());

        // A "file:" prefix is stripped to a local path, and an "http:" URL is downloaded first.
        // Any other string is used as the path unchanged.
        if (jarUrl.startsWith("file:")) {
            jarFilePath = jarUrl.substring("file:".length());
        } else if (jarUrl.startsWith("http:")) {
            jarFilePath = FileDownloader.httpDownload(jarUrl);
        } else if (jarUrl.startsWith("hdfs:")) {
        }

        File jarFile = new File(jarFilePath);
        // Checked before adding the jar, so a bad path fails with IOException instead of a
        // class-not-found later.
        if (!jarFile.exists()) {
            throw new IOException(jarFilePath + "is not existed!");
        }
        classLoader.addJar(jarFile.toURI().toURL());

        if(SpringContext.context != null){
            jobProcessor = (JobProcessor) SpringContext.getBean(profile.getClassName(), classLoader);
        }else{
            Class<?> clazz = classLoader.loadClass(profile.getClassName());
            // Reflection uses the uncached instantiation, giving a new instance loaded from this
            // call's loader.
            jobProcessor = (JobProcessor)ReflectionUtil.newInstanceWithoutCache(clazz);
        }
        return jobProcessor;
    }

}
