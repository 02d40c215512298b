/*
 * Checks how ConsulManager treats work queued before Consul answers, using a mocked ConsulClient
 * whose leader status first comes back without an index and then with one.
 */
package su.obvaza.discovery;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.Response;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ConsulManagerTest {
    @Test
    void queuedWorkRunsOnceOnTheFirstAnswerWithAnIndex() {
        ConsulClient consulClient = mock(ConsulClient.class);
        ConsulManager consulManager = new ConsulManager(consulClient);
        AtomicInteger runs = new AtomicInteger();
        Runnable action = runs::incrementAndGet;
        consulManager.addAfterConnectionEstablishedAction(action);
        consulManager.addAfterConnectionEstablishedAction(action);
        // This throws after counting, so it shows whether a failing action stops the rest or is
        // retried.
        Runnable failing = () -> {
            action.run();
            throw new IllegalStateException();
        };
        consulManager.addAfterConnectionEstablishedAction(failing);
        // A method reference makes a distinct Runnable object with the same body as failing.
        consulManager.addAfterConnectionEstablishedAction(failing::run);
        // Mockito returns these in order and then repeats the last, so the first run sees a null
        // index and every later run sees index 1.
        when(consulClient.getStatusLeader()).thenReturn(new Response<>("leader", null, true, 0L), new Response<>("leader", 1L, true, 0L));
        consulManager.run(null);
        assertEquals(0, runs.get());
        consulManager.run(null);
        consulManager.run(null);
        // Four actions are queued and each adds one when run, yet after two indexed answers the
        // count is exactly 3, not 4 or more.
        assertEquals(3, runs.get());
    }
}
