/*
 * Consul event service whose parent initialization is postponed: the constructor queues the
 * parent's init with ConsulManager, and the overridden init does nothing.
 */
package su.obvaza.discovery;

import com.ecwid.consul.v1.ConsulClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.cloud.consul.binder.EventService;
import org.springframework.cloud.consul.binder.config.ConsulBinderProperties;

public class LateInitEventService extends EventService {
    public LateInitEventService(
            ConsulBinderProperties properties,
            ConsulClient consul,
            ObjectMapper objectMapper,
            ConsulManager consulManager
    ) {
        super(properties, consul, objectMapper);
        // super::init binds to the parent implementation, so the queued action bypasses the empty
        // override below.
        consulManager.addAfterConnectionEstablishedAction(super::init);
    }

    /**
     * Left empty so that direct calls to init do not touch Consul early.
     */
    @Override
    public void init() {
        // не вызываем инициализацию
    }
}
