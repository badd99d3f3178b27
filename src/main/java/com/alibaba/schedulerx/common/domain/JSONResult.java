package com.alibaba.schedulerx.common.domain;

/**
 * The console's JSON reply; data is the reply's data node: text, array or object.
 */
public class JSONResult {
    /**
     * Callers check its runtime type: text, array or object.
     */
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
