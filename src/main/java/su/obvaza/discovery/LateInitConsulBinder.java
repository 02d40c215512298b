/*
 * Binds Spring Cloud Stream consumers and producers to Consul events as the parent binder does. It
 * builds and configures each endpoint but does not start it; instead it hands the endpoint's start
 * method to ConsulManager. As a result, message flow begins only after Consul has answered, or at
 * once if it already has. Inbound producers read through LateInitEventService, and outbound
 * handlers send with that service's Consul client. Bindings are returned immediately, so callers
 * get a binding whose endpoint may not be running yet.
 */
package su.obvaza.discovery;

import org.springframework.cloud.consul.binder.ConsulBinder;
import org.springframework.cloud.consul.binder.ConsulInboundMessageProducer;
import org.springframework.cloud.consul.binder.ConsulSendingHandler;
import org.springframework.cloud.stream.binder.Binding;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.DefaultBinding;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.integration.endpoint.EventDrivenConsumer;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.util.Assert;

public class LateInitConsulBinder extends ConsulBinder {
    /**
     * Bean name of a producer endpoint; for example, binding name "orders" gives
     * "outbound.orders".
     */
    private final static String BEAN_NAME_TEMPLATE = "outbound.%s";
    private final LateInitEventService lateInitEventService;
    private final ConsulManager consulManager;

    public LateInitConsulBinder(LateInitEventService eventService, ConsulManager consulManager) {
        super(eventService);

        this.lateInitEventService = eventService;
        this.consulManager = consulManager;
    }

    @Override
    protected Binding<MessageChannel> doBindConsumer(String name, String group, MessageChannel inputChannel, ConsumerProperties properties) {
        // Reads events through the late-init service, whose own init is also postponed until
        // Consul is reachable.
        ConsulInboundMessageProducer messageProducer = new ConsulInboundMessageProducer(lateInitEventService);
        messageProducer.setOutputChannel(inputChannel);
        messageProducer.setBeanFactory(this.getBeanFactory());
        // Configuration happens at bind time, so the deferred action only has to call start.
        messageProducer.afterPropertiesSet();

        // start is deferred until Consul is reachable
        consulManager.addAfterConnectionEstablishedAction(messageProducer::start);

        return new DefaultBinding<>(name, group, inputChannel, messageProducer);
    }

    @Override
    protected Binding<MessageChannel> doBindProducer(String name, MessageChannel channel, ProducerProperties properties) {
        // Fails with an exception if the channel cannot be subscribed to, before the cast below.
        Assert.isInstanceOf(SubscribableChannel.class, channel);
        logger.debug("Binding Consul client to eventName " + name);
        // Each message sent on the channel becomes a Consul event named after the binding.
        ConsulSendingHandler sendingHandler = new ConsulSendingHandler(this.lateInitEventService.getConsulClient(), name);
        EventDrivenConsumer consumer = new EventDrivenConsumer((SubscribableChannel) channel, sendingHandler);
        consumer.setBeanFactory(this.getBeanFactory());
        consumer.setBeanName(String.format(BEAN_NAME_TEMPLATE, name));
        consumer.afterPropertiesSet();

        // start is deferred until Consul is reachable
        consulManager.addAfterConnectionEstablishedAction(consumer::start);

        // Producer bindings have no group, hence null.
        return new DefaultBinding<>(name, null, channel, consumer);
    }
}
