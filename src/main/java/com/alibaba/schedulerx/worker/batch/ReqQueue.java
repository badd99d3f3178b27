/*
 * Bounded FIFO of pending requests: producers block while it is full, and the consumer takes
 * whatever is there, up to a batch size, without waiting.
 */
package com.alibaba.schedulerx.worker.batch;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bounded queue of requests waiting to be sent in batches.
 */
public class ReqQueue<T> {
    private final LinkedBlockingQueue<T> queue;

    public ReqQueue(int capacity) {
        queue = new LinkedBlockingQueue<T>(capacity);
    }

    public void submitRequest(T request) throws InterruptedException {
        // Blocks while the queue is full (10000 in ContainerStatusReqHandlerPool) until the
        // retrieve thread drains some room.
        queue.put(request);
    }

    public List<T> retrieveRequests(int batchSize) {
        List<T> requests = new ArrayList<T>(batchSize);
        // When nothing is queued the list comes back empty, never null.
        queue.drainTo(requests, batchSize);
        return requests;
    }
}
