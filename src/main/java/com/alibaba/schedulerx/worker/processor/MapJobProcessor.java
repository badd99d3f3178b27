package com.alibaba.schedulerx.worker.processor;

/**
 * A java processor of a map job: the container runs only its process step.
 */
public abstract class MapJobProcessor extends JavaProcessor {
}
