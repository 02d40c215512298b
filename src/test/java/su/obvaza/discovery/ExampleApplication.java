/*
 * A small Spring Boot host for the binder: one stream function consumes strings, and after startup
 * the program arguments are published through StreamBridge.
 */
package su.obvaza.discovery;

import java.util.function.Consumer;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;

/** Example host: prints what it receives and, once ready, sends each argument to "greetings". */
@SpringBootApplication
public class ExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Spring Cloud Stream binds this function under the name receive, which gives the input
     * binding receive-in-0 that the test looks up.
     */
    @Bean
    public Consumer<String> receive() {
        return payload -> System.out.println("Received: " + payload);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void send(ApplicationReadyEvent event) {
        var context = event.getApplicationContext();
        // Only non-option arguments are sent, so options such as --spring.cloud.consul.port are
        // not published.
        context.getBean(ApplicationArguments.class).getNonOptionArgs()
                .forEach(arg -> context.getBean(StreamBridge.class).send("greetings", arg));
    }
}
