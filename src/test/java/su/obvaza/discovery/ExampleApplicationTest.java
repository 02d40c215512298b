/*
 * Starts the example application against a port where nothing listens, checks that it comes up
 * with its consumer stopped, then launches the stub agent on that port. It drives
 * ConsulManager.run by hand and expects the event service to have an index, the consumer to be
 * running, and messages to flow both ways.
 */
package su.obvaza.discovery;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.stream.binding.BindingService;
import org.springframework.cloud.stream.function.StreamBridge;

@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {
    @Test
    void startsWithoutConsulThenSendsAndReceivesOnceItAnswers(CapturedOutput output) throws Exception {
        int port;
        // Binding port 0 gets a free port, and the socket closes before the application starts, so
        // the first connection attempts to Consul fail.
        try (var socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process agent = null;
        try (var context = SpringApplication.run(ExampleApplication.class, "--spring.cloud.consul.port=" + port)) {
            var consumer = context.getBean(BindingService.class).getConsumerBindings("receive-in-0").get(0);
            var eventService = context.getBean(LateInitEventService.class);
            assertTrue(output.getOut().contains("Не удалось подключиться к consul"));
            // With no Consul, the input binding must not have started.
            assertFalse(consumer.isRunning());

            String java = System.getProperty("java.home") + "/bin/java";
            agent = new ProcessBuilder(java, "stubs/ConsulAgent.java", "" + port).start();
            // Blocks until the agent prints its startup line, which it writes only after
            // server.start().
            agent.getInputStream().read();
            // Fired before the binder catches up, so the last assertion can show that old events
            // are not delivered.
            eventService.fire("seen", "before start");
            eventService.init();
            // init alone does not set an index, so the manual run below is the step that brings
            // the binding up.
            assertNull(eventService.getLastIndex());
            context.getBean(ConsulManager.class).run(null);
            assertNotNull(eventService.getLastIndex());
            assertTrue(consumer.isRunning());

            assertTrue(context.getBean(StreamBridge.class).send("greetings", "hello"));
            // The output binding for greetings is created on the first send, and its startup is
            // logged.
            assertTrue(output.getOut().contains("started bean 'outbound.greetings'"));
            var events = eventService.getEvents();
            // Index 1 because the seen event fired earlier is at index 0; the stub stores the
            // payload in its Base64 form.
            assertEquals("greetings", events.get(1).getName());
            assertEquals("aGVsbG8=", events.get(1).getPayload());

            eventService.fire("other", "ping");
            // Delivery is asynchronous, so the test waits for the consumer's output.
            await().until(() -> output.getOut().contains("Received: ping"));
            assertTrue(output.getOut().contains("Received: hello"));
            assertFalse(output.getOut().contains("Received: before start"));
        } finally {
            if (agent != null) {
                agent.destroy();
            }
        }
    }
}
