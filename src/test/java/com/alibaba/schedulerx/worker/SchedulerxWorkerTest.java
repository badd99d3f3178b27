/*
 * End-to-end tests of the worker against SchedulerServerStub. startServerAndWorker starts the
 * stub, points the worker config at its console and boots the worker through
 * SchedulerxWorker.main; each test then sends start or kill requests to the worker's actor address
 * and waits on the reports the stub collects per job instance id. The server, the worker and
 * FAILING_RUNS are shared by all tests, so each test uses its own instance id, from 101 to 108.
 */
package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import akka.actor.Address;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.stub.SchedulerServerStub;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.JavaProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.alibaba.schedulerx.worker.util.SpringContext;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The worker as SchedulerxWorker starts it, driven by the scheduler stand-in's task master.
 */
public class SchedulerxWorkerTest {
    private static SchedulerServerStub server;
    /**
     * Host and port of the worker's actor system, set once at startup; every send targets it.
     */
    private static String workerAddr;
    /**
     * Kept static so the retry test can read the number of runs without holding the processor
     * instance.
     */
    private static final AtomicInteger FAILING_RUNS = new AtomicInteger();

    public static class GreetingProcessor extends JavaProcessor {
        private final String greeting;

        /**
         * The java job content names only the class, and the test at 389 expects "hello world", so
         * this default greeting is the one used there.
         */
        public GreetingProcessor() {
            this("hello");
        }

        public GreetingProcessor(String greeting) {
            this.greeting = greeting;
        }

        @Override
        public ProcessResult process(JobContext context) {
            // The result text is the greeting followed by the job parameters; start sets the
            // parameters to "world".
            return new ProcessResult(InstanceStatus.SUCCESS, greeting + " " + context.getJobParameters());
        }
    }

    public static class FailingProcessor extends JavaProcessor {
        @Override
        public ProcessResult process(JobContext context) {
            FAILING_RUNS.incrementAndGet();
            // Each attempt counts itself before reporting failure, so the retry test can count
            // attempts.
            return new ProcessResult(false);
        }
    }

    @BeforeClass
    public static void startServerAndWorker() throws Exception {
        server = new SchedulerServerStub(0, 18082, Collections.emptyMap(), Collections.emptyList());
        // domainName names port 18082, the port passed to the stub above, so the worker's console
        // calls reach the stub.
        ConfigUtil.getWorkerConfig().setProperty("domainName", "127.0.0.1:18082");
        ConfigUtil.getWorkerConfig().setProperty("groupId", "test-group");
        // Both properties are set before main is called, so the worker it starts already has them.
        SchedulerxWorker.main(new String[0]);
        Address address = SchedulerxWorker.actorSystem.provider().getDefaultAddress();
        // The address of the actor system that main created gives the host:port every request is
        // sent to.
        workerAddr = address.host().get() + ":" + address.port().get();
    }

    @AfterClass
    public static void stopServerAndWorker() {
        SchedulerxWorker.actorSystem.terminate();
        server.stop();
    }

    /**
     * Fills every field a start request needs: parameters "world", standalone mode, and the
     * current time as both schedule and data time. Callers add attempt settings where needed
     * before build.
     */
    private static Worker.MasterStartContainerRequest.Builder start(long jobInstanceId, String jobType, String content) {
        return Worker.MasterStartContainerRequest.newBuilder()
                .setJobId(1).setJobInstanceId(jobInstanceId).setTaskId(1)
                .setJobType(jobType).setContent(content).setParameters("world").setExecuteMode("standalone")
                .setScheduleTime(System.currentTimeMillis()).setDataTime(System.currentTimeMillis())
                .setInstanceMasterAkkaPath(server.masterPath());
    }

    private static String java(String className, String jarUrl) {
        // Gives {"className":"x"}, with ,"jarUrl":"u" appended when a URL is given. Values are not
        // escaped, so they must not contain quotes.
        return "{\"className\":\"" + className + "\"" + (jarUrl == null ? "" : ",\"jarUrl\":\"" + jarUrl + "\"") + "}";
    }

    @Test
    public void javaProcessorReportsRunningThenSuccessInBatches() throws Exception {
        server.send(workerAddr, start(101, "java", java(GreetingProcessor.class.getName(), null)).build());

        // RUNNING has to be reported, as part of a batch, before SUCCESS arrives.
        assertTrue(server.await(101, InstanceStatus.RUNNING, null).batch);
        SchedulerServerStub.Report success = server.await(101, InstanceStatus.SUCCESS, null);
        assertEquals("hello world", success.result);
        assertTrue(success.batch);
    }

    @Test
    public void failingProcessorIsRetriedThenReportedFailed() throws Exception {
        // With a max attempt of 2, the processor runs three times (the first try plus two
        // retries), one second apart in the stub's units, and each run reports RUNNING before the
        // final FAILED.
        server.send(workerAddr, start(102, "java", java(FailingProcessor.class.getName(), null))
                .setTaskMaxAttempt(2).setTaskAttemptInterval(1).build());

        server.await(102, InstanceStatus.FAILED, null);
        assertEquals(3, FAILING_RUNS.get());
        assertEquals(3, server.reports(102).stream().filter(r -> r.status == InstanceStatus.RUNNING).count());
    }

    @Test
    public void killOfARunningTaskReportsKilled() throws Exception {
        // The 30-second sleep keeps the shell task alive long enough for the kill to reach it.
        // Waiting for RUNNING first makes sure the kill targets a task that has started.
        server.send(workerAddr, start(103, "shell", "sleep 30").build());
        server.await(103, InstanceStatus.RUNNING, null);

        server.send(workerAddr, Worker.MasterKillContainerRequest.newBuilder().setJobId(1).setJobInstanceId(103).setTaskId(1).build());
        // The kill is expected to end as FAILED, with "killed" passed to await along with the
        // status.
        server.await(103, InstanceStatus.FAILED, "killed");
    }

    @Test
    public void processorsFromAFileJarAnHttpJarAndASpringBean() throws Exception {
        // Writes the source of a JarProcessor subclass into a temp directory; it is compiled and
        // packed into a jar below.
        Path dir = Files.createTempDirectory("jar-processor");
        Path source = Files.write(dir.resolve("JarProcessor.java"), ("package jarprocessor;\n"
                + "import com.alibaba.schedulerx.common.domain.InstanceStatus;\n"
                + "import com.alibaba.schedulerx.worker.processor.*;\n"
                + "public class JarProcessor extends JavaProcessor {\n"
                + "    public ProcessResult process(com.alibaba.schedulerx.worker.domain.JobContext context) {\n"
                + "        return new ProcessResult(InstanceStatus.SUCCESS, \"from jar\");\n"
                + "    }\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));
        // A return of 0 from the system compiler means success. target/classes must already hold
        // the compiled worker classes, so the test depends on a prior build.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-classpath", "target/classes", "-d", dir.toString(), source.toString()));
        Path jar = dir.resolve("processor.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("jarprocessor/JarProcessor.class"));
            out.write(Files.readAllBytes(dir.resolve("jarprocessor/JarProcessor.class")));
        }
        // "file:" plus the jar path makes a file URL that the job content points at.
        server.send(workerAddr, start(104, "java", java("jarprocessor.JarProcessor", "file:" + jar)).build());
        assertEquals("from jar", server.await(104, InstanceStatus.SUCCESS, null).result);

        // Port 0 lets the OS pick a free port, which is read back when the URL is built.
        HttpServer jarServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        jarServer.createContext("/processor.jar", exchange -> {
            byte[] bytes = Files.readAllBytes(jar);
            // The whole jar is sent with its exact length as the content length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(bytes);
            }
        });
        jarServer.start();
        String jarUrl = "http://127.0.0.1:" + jarServer.getAddress().getPort() + "/processor.jar";
        server.send(workerAddr, start(105, "java", java("jarprocessor.JarProcessor", jarUrl)).build());
        assertEquals("from jar", server.await(105, InstanceStatus.SUCCESS, null).result);
        jarServer.stop(0);

        try (GenericApplicationContext spring = new GenericApplicationContext()) {
            // SpringContext is registered as a bean so the worker can reach this context; the
            // processor bean for the same class carries the greeting "spring bean".
            spring.registerBean(SpringContext.class);
            spring.registerBean(GreetingProcessor.class, () -> new GreetingProcessor("spring bean"));
            spring.refresh();
            server.send(workerAddr, start(106, "java", java(GreetingProcessor.class.getName(), null)).build());
            // The same class name now resolves to the bean, so the result is "spring bean world"
            // rather than "hello world".
            assertEquals("spring bean world", server.await(106, InstanceStatus.SUCCESS, null).result);
        } finally {
            // SpringContext.context is static; clearing it stops later tests from resolving
            // processors through this closed context.
            SpringContext.context = null;
        }
    }

    @Test
    public void shellJobAndUnknownJobType() throws Exception {
        server.send(workerAddr, start(107, "shell", "echo $((6 * 7))").build());
        // The shell expands $((6 * 7)) to 42, and the result keeps the trailing newline that echo
        // prints.
        assertEquals("42\n", server.await(107, InstanceStatus.SUCCESS, null).result);

        server.send(workerAddr, start(108, "python", "print(1)").build());
        // No processor handles the job type "python", so the instance fails with this message.
        server.await(108, InstanceStatus.FAILED, "jobProcessor is null!");
    }
}
