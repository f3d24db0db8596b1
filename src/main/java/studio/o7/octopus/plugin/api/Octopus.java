package studio.o7.octopus.plugin.api;

import java.time.Instant;
import java.util.Collection;
import java.util.UUID;

import javax.annotation.Nullable;

import org.jspecify.annotations.NullMarked;

import studio.o7.octopus.plugin.Unsafe;
import studio.o7.octopus.plugin.api.listener.Listener;
import studio.o7.octopus.sdk.gen.api.v1.Entry;

/**
 * Represents the main Octopus service interface, providing access to nodes, listeners, and calls.
 * <p>
 * The {@code Octopus} interface serves as the central entry point for interacting with the Octopus SDK.
 * It allows you to:
 * <ul>
 *     <li>Retrieve nodes or storable entries by key pattern.</li>
 *     <li>Register and unregister listeners.</li>
 *     <li>Send calls to the Octopus system.</li>
 * </ul>
 * <p>
 * The interface is {@link NullMarked}, meaning all nullable fields or parameters are explicitly annotated with
 * {@link javax.annotation.Nullable}.
 *
 * <p>
 * The singleton instance of {@code Octopus} can be obtained using {@link #get()}.
 * </p>
 *
 * @see Listener
 */
@NullMarked
public interface Octopus {
    /**
     * Returns the singleton instance of the {@link Octopus} service.
     *
     * @return The singleton Octopus instance.
     */
    static Octopus get() {
        // Nothing is cached here; each call goes back to Unsafe's holder and returns whatever
        // instance it currently gives.
        return Unsafe.getInstance().get();
    }

    /**
     * Returns all nodes or storable entries matching the given key pattern.
     * <p>
     * By default, this does not include nodes with existing but expired storable entries.
     * </p>
     *
     * @param keyPattern The pattern to match nodes against.
     * @return A collection of matching {@link Entry}.
     */
    default Collection<Entry> get(String keyPattern) {
        // Expired storable entries are left out by default; use the two-argument overload to
        // include them.
        return get(keyPattern, false);
    }

    /**
     * Returns all nodes or storable entries matching the given key pattern.
     * <p>
     * Allows including nodes whose storable entries have expired.
     * </p>
     *
     * @param keyPattern     The pattern to match nodes against.
     * @param includeExpired If {@code true}, expired storable entries will be included.
     * @return A collection of matching {@link Entry}.
     */
    default Collection<Entry> get(String keyPattern, boolean includeExpired) {
        // Null bounds mean no time window, so implementations of the four-argument overload must
        // accept null for either bound.
        return get(keyPattern, includeExpired, null, null);
    }

    /**
     * Returns all nodes or storable entries matching the given key pattern within an optional time range.
     * <p>
     * Nodes outside the specified time window will not be returned.
     * </p>
     *
     * @param keyPattern     The pattern to match nodes against.
     * @param includeExpired If {@code true}, expired storable entries will be included.
     * @param from           The start time filter (optional; may be {@code null} for no lower bound).
     * @param to             The end time filter (optional; may be {@code null} for no upper bound).
     * @return A collection of matching {@link Entry}.
     */
    Collection<Entry> get(String keyPattern, boolean includeExpired, @Nullable Instant from, @Nullable Instant to);

    /**
     * Registers a new listener to receive calls.
     *
     * @param listener The listener to register.
     */
    void registerListener(Listener listener);

    /**
     * Unregisters a listener, preventing it from receiving further calls.
     *
     * @param listener The listener to remove.
     */
    default void unregisterListener(Listener listener) {
        // Each Listener instance gets its own random UUID at construction. Two instances with the
        // same key pattern are therefore separate registrations, and only this exact instance's ID
        // is removed. A null listener throws NullPointerException here, before the UUID overload
        // runs.
        unregisterListener(listener.getListenerUniqueId());
    }

    /**
     * Unregisters a listener by its unique ID.
     *
     * @param listenerUniqueId The UUID of the listener to remove.
     */
    void unregisterListener(UUID listenerUniqueId);

    /**
     * Sends a call to the Octopus system.
     *
     * @param object The object representing the call.
     * @return The resulting {@link Entry}.
     */
    Entry call(studio.o7.octopus.sdk.gen.api.v1.Object object);

    /**
     * Sends a call to the Octopus system without expecting a return value.
     *
     * @param object The object representing the call.
     */
    void callAndForget(studio.o7.octopus.sdk.gen.api.v1.Object object);
}
