package com.alibaba.schedulerx.worker.container;

import com.alibaba.schedulerx.worker.domain.JobContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs containers on its threads and finds the running ones by their task's uniqueId.
 */
public class ContainerPool {
    private final Map<String, Container> containers = new ConcurrentHashMap<String, Container>();
    /**
     * Cached pool: each running container gets its own thread, with no upper bound.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Per thread, so each pool thread sees only its own task; pool threads are reused, so callers
     * clear it with removeContext.
     */
    private final ThreadLocal<JobContext> contexts = new ThreadLocal<JobContext>();

    public void submit(String uniqueId, ThreadContainer container) {
        // Put before submit so a kill arriving right away finds it; a repeated uniqueId replaces
        // the earlier entry.
        containers.put(uniqueId, container);
        executor.submit(container);
    }

    public Container get(String uniqueId) {
        return containers.get(uniqueId);
    }

    public void remove(String uniqueId) {
        containers.remove(uniqueId);
    }

    /**
     * The context of the task that the calling thread runs.
     */
    public void setContext(JobContext context) {
        contexts.set(context);
    }

    public void removeContext() {
        contexts.remove();
    }
}
