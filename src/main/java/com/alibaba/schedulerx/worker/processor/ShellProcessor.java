/*
 * Runs a shell job's content as a child shell process, collects its combined output, and turns the
 * exit code into SUCCESS or FAILED; kill forcibly destroys the running process.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.worker.domain.JobContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a shell job's content with /bin/sh -c: SUCCESS with its output when it exits 0, else FAILED.
 */
public class ShellProcessor extends JavaProcessor {
    /**
     * volatile, so a kill issued from another thread sees the process that process stored.
     */
    private volatile Process process;

    @Override
    public ProcessResult process(JobContext context) throws Exception {
        // Merging stderr into stdout leaves a single stream to read, so the child cannot block on
        // a full error pipe while its output is being read.
        process = new ProcessBuilder("/bin/sh", "-c", context.getContent()).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            // Reads until the child closes its output, so waitFor is reached only after that.
            in.transferTo(output);
        }
        InstanceStatus status = process.waitFor() == 0 ? InstanceStatus.SUCCESS : InstanceStatus.FAILED;
        // The collected output is decoded as UTF-8.
        return new ProcessResult(status, output.toString(StandardCharsets.UTF_8.name()));
    }

    @Override
    public void kill(JobContext context) {
        // Before process has started a child, the field is null and kill does nothing.
        if (process != null) {
            process.destroyForcibly();
        }
    }
}
