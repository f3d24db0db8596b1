/*
 * Implements the Octopus API over gRPC. A blocking stub serves the synchronous get and call
 * requests. The constructor also opens one listen stream, whose incoming objects are dispatched to
 * the registered listeners. Listeners sit in a copy-on-write list kept sorted by descending
 * priority, so dispatch can iterate it while other threads register or unregister. get fetches
 * every entry and filters on the client by key pattern, expiry and creation window, where '*' in a
 * pattern matches any run of characters across the whole key.
 */
package studio.o7.octopus.plugin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import com.google.protobuf.Empty;

import io.grpc.Channel;
import io.grpc.stub.StreamObserver;
import studio.o7.octopus.plugin.api.Octopus;
import studio.o7.octopus.plugin.api.listener.Listener;
import studio.o7.octopus.sdk.gen.api.v1.Entry;
import studio.o7.octopus.sdk.gen.api.v1.Object;
import studio.o7.octopus.sdk.gen.api.v1.OctopusServiceGrpc;

/**
 * The plug-in's {@link Octopus}, over the Octopus SDK's gRPC service.
 */
public final class OctopusClient implements Octopus {
    private final OctopusServiceGrpc.OctopusServiceBlockingStub blockingStub;
    /**
     * Copy-on-write lets the stream callback iterate while registerListener and unregisterListener
     * change the list; registerListener re-sorts after every add so the highest priority comes
     * first.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Creates the client and opens its stream of calls.
     *
     * @param channel The channel to the Octopus system.
     */
    public OctopusClient(Channel channel) {
        blockingStub = OctopusServiceGrpc.newBlockingStub(channel);
        OctopusServiceGrpc.newStub(channel).listen(Empty.getDefaultInstance(), new StreamObserver<>() {
            @Override
            public void onNext(Object call) {
                // Matching listeners are called one after another in list order, highest priority
                // first, on the thread delivering the stream message.
                listeners.stream().filter(listener -> matches(listener.getKeyPattern(), call.getKey()))
                        .forEach(listener -> listener.onCall(call));
            }

            @Override
            public void onError(Throwable error) {
            }

            @Override
            public void onCompleted() {
            }
        });
    }

    @Override
    public Collection<Entry> get(String keyPattern, boolean includeExpired, @Nullable Instant from, @Nullable Instant to) {
        long now = System.currentTimeMillis();
        List<Entry> entries = new ArrayList<>();
        blockingStub.get(Empty.getDefaultInstance()).forEachRemaining(entry -> {
            long expiresAt = entry.getObject().getExpiresAt();
            // An expiresAt of 0 means the entry never expires; otherwise it is kept only while
            // expiresAt is later than the current epoch milliseconds, unless includeExpired is
            // set. The from and to bounds are inclusive on createdAt, so from = to = createdAt
            // keeps the entry, and one millisecond either way drops it.
            if (matches(keyPattern, entry.getObject().getKey()) && (includeExpired || expiresAt == 0 || expiresAt > now)
                    && (from == null || entry.getCreatedAt() >= from.toEpochMilli())
                    && (to == null || entry.getCreatedAt() <= to.toEpochMilli())) {
                entries.add(entry);
            }
        });
        return entries;
    }

    @Override
    public void registerListener(Listener listener) {
        listeners.add(listener);
        // The reversed comparator puts larger priorities first, and the stable sort keeps equal
        // priorities in registration order.
        listeners.sort(Comparator.comparingInt(Listener::getPriority).reversed());
    }

    @Override
    public void unregisterListener(UUID listenerUniqueId) {
        // Removes every listener carrying that id; an unknown id changes nothing.
        listeners.removeIf(listener -> listener.getListenerUniqueId().equals(listenerUniqueId));
    }

    @Override
    public Entry call(Object object) {
        return blockingStub.call(object);
    }

    @Override
    public void callAndForget(Object object) {
        // Sends through a future stub on the same channel and drops the returned future, so
        // neither the resulting entry nor any error is observed.
        OctopusServiceGrpc.newFutureStub(blockingStub.getChannel()).call(object);
    }

    // '*' stands for any run of characters; the rest is literal.
    private static boolean matches(String keyPattern, String key) {
        // Pattern.quote wraps the pattern as \Q...\E, and each '*' closes the quote, inserts .*
        // and reopens it. String.matches needs the whole key to match, so "a.*" matches "a.b" but
        // not "x.a.b" or "ab", and a pattern without '*' must equal the key.
        return key.matches(Pattern.quote(keyPattern).replace("*", "\\E.*\\Q"));
    }
}
