package com.alibaba.schedulerx.worker.domain;

import java.io.Serializable;

/**
 * One shard of a sharding job, sent Hessian-serialized as the task of a start request.
 */
public class ShardingTask implements Serializable {
    /**
     * Both fields are set only by the constructor; Serializable lets Hessian write it.
     */
    private long id;
    private String parameter;

    public ShardingTask(long id, String parameter) {
        this.id = id;
        this.parameter = parameter;
    }

    public long getId() {
        return id;
    }

    public String getParameter() {
        return parameter;
    }
}
