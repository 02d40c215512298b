/*
 * Registers three beans once Consul's auto-configuration has run, so a ConsulClient bean exists to
 * inject. ConsulManager wraps that client. LateInitEventService takes the binder properties, the
 * client, an ObjectMapper and the manager. LateInitConsulBinder takes the event service and the
 * same manager. Spring makes one ConsulManager here, so both later beans share it.
 */
package su.obvaza.discovery;

import com.ecwid.consul.v1.ConsulClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.consul.ConsulAutoConfiguration;
import org.springframework.cloud.consul.binder.config.ConsulBinderProperties;
import org.springframework.context.annotation.Bean;

/**
 * Joins the three classes; the binder is the one Spring Cloud Stream uses.
 */
@AutoConfiguration(after = ConsulAutoConfiguration.class)
@EnableConfigurationProperties(ConsulBinderProperties.class)
public class LateInitConsulBinderConfiguration {
    @Bean
    public ConsulManager consulManager(ConsulClient consulClient) {
        return new ConsulManager(consulClient);
    }

    @Bean
    public LateInitEventService lateInitEventService(
            ConsulBinderProperties properties,
            ConsulClient consulClient,
            ObjectMapper objectMapper,
            ConsulManager consulManager
    ) {
        return new LateInitEventService(properties, consulClient, objectMapper, consulManager);
    }

    @Bean
    public LateInitConsulBinder lateInitConsulBinder(LateInitEventService eventService, ConsulManager consulManager) {
        return new LateInitConsulBinder(eventService, consulManager);
    }
}
