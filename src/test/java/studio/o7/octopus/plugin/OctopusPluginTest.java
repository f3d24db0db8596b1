/*
 * Tests the plugin end to end against the in-process OctopusServer. Before each test, a server is
 * started on a free port, octopus.target is pointed at it and the plugin is enabled; both are torn
 * down afterwards. One test checks get's pattern, expiry and creation-time filters on stored
 * calls. The other checks that listeners receive matching calls in descending priority and stop
 * receiving after being unregistered. Listener calls are recorded as "priority key" strings in a
 * blocking queue, so the asserts can wait for asynchronous delivery.
 */
package studio.o7.octopus.plugin;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import io.grpc.Grpc;
import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import studio.o7.octopus.plugin.api.Octopus;
import studio.o7.octopus.plugin.api.listener.Listener;
import studio.o7.octopus.sdk.gen.api.v1.Entry;
import studio.o7.octopus.sdk.gen.api.v1.Object;
import studio.o7.octopus.stub.OctopusServer;

class OctopusPluginTest {
    private final OctopusPlugin plugin = new OctopusPlugin();
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    private Server server;

    @BeforeEach
    void enable() throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort for the property that
        // enable reads.
        server = Grpc.newServerBuilderForPort(0, InsecureServerCredentials.create())
                .addService(new OctopusServer()).build().start();
        System.setProperty("octopus.target", "localhost:" + server.getPort());
        plugin.enable();
        Octopus.get().get("*"); // a round trip, so that the Listen stream is open
    }

    @AfterEach
    void disable() {
        plugin.disable();
        server.shutdownNow();
    }

    @Test
    void getKeepsMatchingUnexpiredCallsWithinTheWindow() {
        // Neither key matches "a.*": the dot is literal and the whole key must match.
        call("ab", 0);
        call("x.a.b", 0);
        // An expiry of 1 ms after the epoch has already passed, so "a.b.c" appears only when
        // expired entries are included.
        call("a.b.c", 1);
        call("a.c", 0);
        // A Long.MAX_VALUE expiry never passes, and this entry's createdAt serves as the exact
        // bound for the window queries below.
        Instant created = Instant.ofEpochMilli(call("a.b", Long.MAX_VALUE).getCreatedAt());
        assertEquals(List.of("a.b", "a.c"), keys(Octopus.get().get("a.*")));
        assertEquals(List.of("a.b", "a.b.c", "a.c"), keys(Octopus.get().get("a.*", true)));
        // Bounds are inclusive: a window of exactly createdAt keeps the entry, while starting 1 ms
        // later or ending 1 ms earlier excludes it.
        assertEquals(List.of("a.b"), keys(Octopus.get().get("a.b", false, created, created)));
        assertEquals(List.of(), keys(Octopus.get().get("a.b", false, created.plusMillis(1), null)));
        assertEquals(List.of(), keys(Octopus.get().get("a.b", false, null, created.minusMillis(1))));
    }

    @Test
    void listenersGetMatchingCallsInPriorityOrder() throws InterruptedException {
        Listener high = listener("a.*", 5);
        Octopus.get().registerListener(listener("a.*", 1));
        // Registered after the priority 1 listener but sorted ahead of it; the priority 9 listener
        // never matches "a.b".
        Octopus.get().registerListener(high);
        Octopus.get().registerListener(listener("x.*", 9));
        call("a.b", 0);
        // Listener calls arrive asynchronously over the listen stream, so poll waits up to five
        // seconds, and a timeout yields null and fails the assert.
        assertEquals("5 a.b", calls.poll(5, SECONDS));
        assertEquals("1 a.b", calls.poll(5, SECONDS));
        Octopus.get().unregisterListener(high);
        Octopus.get().callAndForget(Object.newBuilder().setKey("a.c").build());
        // Only the priority 1 listener is left, and the fire-and-forget call still reaches it
        // through the server's broadcast.
        assertEquals("1 a.c", calls.poll(5, SECONDS));
    }

    private static Entry call(String key, long expiresAt) {
        return Octopus.get().call(Object.newBuilder().setKey(key).setExpiresAt(expiresAt).build());
    }

    private static List<String> keys(Collection<Entry> entries) {
        // Sorted so the asserts do not depend on the order in which the server returns entries.
        return entries.stream().map(entry -> entry.getObject().getKey()).sorted().toList();
    }

    private Listener listener(String keyPattern, int priority) {
        return new Listener(keyPattern, priority) {
            @Override
            public void onCall(Object call) {
                calls.add(priority + " " + call.getKey());
            }
        };
    }
}
