/*
 * Defers work until Consul is reachable. At application startup, run asks Consul for its status
 * leader. On the first response that carries a Consul index, it marks Consul as available and runs
 * each queued action once. Actions added before that point are queued, and actions added after it
 * run immediately. Both methods are synchronized, so an action cannot slip in between the flag
 * change and the draining of the queue.
 */
package su.obvaza.discovery;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.Response;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

public class ConsulManager implements ApplicationRunner {
    private final Log log = LogFactory.getLog(ConsulManager.class);

    private final ConsulClient consulClient;
    /**
     * Becomes true only in run, after a leader response; from then on new actions run immediately
     * instead of being queued.
     */
    private final AtomicBoolean isConsulAvailable;
    private final Set<Runnable> actions;

    public ConsulManager(ConsulClient consulClient) {
        this.consulClient = consulClient;
        isConsulAvailable = new AtomicBoolean(false);
        actions = ConcurrentHashMap.newKeySet();
    }

    @Override
    public synchronized void run(ApplicationArguments args) {
        try {
            Response<String> response = consulClient.getStatusLeader();
            // compareAndSet lets only the first successful probe drain the queue; later calls with
            // the flag already true do nothing.
            if (response.getConsulIndex() != null && isConsulAvailable.compareAndSet(false, true)) {
                // Copying and then clearing hands each queued action off exactly once, even if an
                // action re-registers itself.
                var actionsToRun = new HashSet<>(actions);
                actions.clear();
                actionsToRun.forEach(action -> {
                    try {
                        action.run();
                    } catch (RuntimeException ex) {
                        log.warn("Не удалось выполнить действие", ex);
                    }
                });
            }
        } catch (Throwable ex) {
            // Any failure while probing is only logged, so the flag stays false and queued actions
            // stay waiting.
            log.warn("Не удалось подключиться к consul", ex);
        }
    }

    public synchronized void addAfterConnectionEstablishedAction(Runnable action) {
        if (isConsulAvailable.get()) {
            // Runs on the caller's thread while the manager lock is held.
            action.run();
        } else {
            actions.add(action);
        }
    }
}
