/*
 * Base for integration tests: when the class loads it launches two stub HTTP servers as child Java
 * processes and waits until each reports that it is listening. It then points the application's
 * SMS URL and the kernel-service discovery entry at them before the context starts. Lines printed
 * by the SMS stub are collected in a queue, so tests can read what was sent.
 */
package authservice.sample;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Starts the program's context on a random port against PostgreSQL and RabbitMQ, with the two
 * stand-ins from stubs/ running as their own processes on free ports.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServiceTestBase {

    /** What the SMS gateway stand-in prints, one line an accepted message. */
    protected static final BlockingQueue<String> smsLines = new LinkedBlockingQueue<>();
    private static final int smsPort = startStub("SmsGatewayStub", smsLines);
    /**
     * The kernel stub's output is still pumped into a queue, so its output pipe never fills up and
     * stalls the process.
     */
    private static final int kernelPort = startStub("KernelServiceStub", new LinkedBlockingQueue<>());

    @DynamicPropertySource
    static void stubUrls(DynamicPropertyRegistry registry) {
        // Overrides the SMS gateway URL and the first kernel-service instance of the simple
        // discovery client, so calls resolved for kernel-service reach the kernel stub.
        registry.add("sms-bulk.url", () -> "http://localhost:" + smsPort + "/sms");
        registry.add("spring.cloud.discovery.client.simple.instances.kernel-service[0].uri",
                () -> "http://localhost:" + kernelPort);
    }

    protected static String unique(String prefix) {
        // nanoTime keeps names distinct across tests that share one database, for example "user"
        // followed by a nanosecond count.
        return prefix + System.nanoTime();
    }

    private static int startStub(String name, BlockingQueue<String> lines) {
        try {
            int port;
            // Binding port 0 lets the OS pick a free port; the socket is closed at once so the
            // stub can bind that port itself.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Runs the stub's single source file with the same Java installation as the tests and
            // passes the port as its only argument; stderr is merged, so the first line read also
            // shows startup errors.
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "stubs/" + name + ".java", String.valueOf(port)).redirectErrorStream(true).start();
            // Kills the stub when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Blocks until the stub writes its first line; a line without "listening", or the end
            // of the output, means the stub failed to start.
            String started = reader.readLine();
            if (started == null || !started.contains("listening")) {
                throw new IllegalStateException(name + " did not start: " + started);
            }
            // A daemon thread moves every later line into the queue and does not keep the JVM
            // alive when the tests finish.
            Thread pump = new Thread(() -> reader.lines().forEach(lines::add));
            pump.setDaemon(true);
            pump.start();
            return port;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String nextSms() throws InterruptedException {
        // Returns null if no line arrives within ten seconds, which then fails the caller's
        // assertions.
        return smsLines.poll(10, TimeUnit.SECONDS);
    }
}
