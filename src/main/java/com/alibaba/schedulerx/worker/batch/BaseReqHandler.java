/*
 * Batches one job instance's requests. Producers call submitRequest to put into the bounded
 * ReqQueue, and a daemon retrieve thread drains up to batchSize at a time. Each non-empty batch
 * goes to the subclass's process together with this worker's host:port. start must be called once,
 * after SchedulerxWorker.actorSystem exists, because retrieve reads the worker's address from it
 * when the thread begins.
 */
package com.alibaba.schedulerx.worker.batch;

import akka.actor.Address;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Takes the requests of one job instance off its queue, up to batchSize at a time, on a retrieve
 * thread, and hands each batch to process, which runs it on batchProcessSvc.
 */
public abstract class BaseReqHandler<T> {
    private static final Logger LOGGER = LogFactory.getLogger(BaseReqHandler.class);

    protected final long jobInstanceId;
    protected final ThreadPoolExecutor batchProcessSvc;
    /**
     * Counts the batches handed to process; this class only ever increments it.
     */
    protected final AtomicInteger activeRunnableNum = new AtomicInteger(0);
    /**
     * The pause taken when the queue is empty, so the thread polls instead of spinning; subclasses
     * may change it.
     */
    protected long defaultSleepMs = 100L;
    private final int batchSize;
    private final ReqQueue<T> queue;
    private final Thread retrieveThread;

    public BaseReqHandler(long jobInstanceId, int coreBatchThreadNum, int maxBatchThreadNum, int batchSize,
                          ReqQueue<T> queue, String batchProcessThreadName, String batchRetrieveThreadName) {
        this.jobInstanceId = jobInstanceId;
        this.batchSize = batchSize;
        this.queue = queue;
        // Tasks queue without bound, so the pool runs at most coreBatchThreadNum threads;
        // ThreadPoolExecutor only adds threads past core when its queue refuses a task.
        this.batchProcessSvc = new ThreadPoolExecutor(coreBatchThreadNum, maxBatchThreadNum, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactoryBuilder().setNameFormat(batchProcessThreadName + jobInstanceId + "-%d").build());
        this.retrieveThread = new Thread(this::retrieve, batchRetrieveThreadName + jobInstanceId);
        // A daemon thread does not keep the JVM alive.
        this.retrieveThread.setDaemon(true);
    }

    public abstract void process(long jobInstanceId, List<T> reqs, String workerAddr);

    public void start() {
        retrieveThread.start();
    }

    public void submitRequest(T request) throws InterruptedException {
        queue.submitRequest(request);
    }

    private void retrieve() {
        Address address = SchedulerxWorker.actorSystem.provider().getDefaultAddress();
        // Option.get throws if the default address has no host or port, which ends the thread
        // before the loop starts.
        String workerAddr = address.host().get() + ":" + address.port().get();
        // The loop ends only through interruption: either the flag is found set between
        // iterations, or sleep throws InterruptedException.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                List<T> reqs = queue.retrieveRequests(batchSize);
                if (reqs.isEmpty()) {
                    Thread.sleep(defaultSleepMs);
                } else {
                    activeRunnableNum.incrementAndGet();
                    process(jobInstanceId, reqs, workerAddr);
                }
            } catch (InterruptedException e) {
                // Returns without restoring the interrupt flag; the thread simply ends here.
                return;
            } catch (Throwable e) {
                // Any other failure, including one thrown from process, is logged, and the loop
                // moves on to the next batch.
                LOGGER.error("jobInstanceId={} retrieve requests error", jobInstanceId, e);
            }
        }
    }
}
