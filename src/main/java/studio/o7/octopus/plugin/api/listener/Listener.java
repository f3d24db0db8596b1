package studio.o7.octopus.plugin.api.listener;

import java.util.UUID;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Represents a listener that can respond to Octopus calls.
 * <p>
 * Each listener has a unique identifier and can define a key pattern and priority
 * to control which calls it handles and in what order.
 * <p>
 * To implement a listener, extend this class and override
 * {@link #onCall(studio.o7.octopus.sdk.gen.api.v1.Object)}.
 * <p>
 * Example usage:
 * <pre>{@code
 * public class MyListener extends Listener {
 *
 *     public MyListener() {
 *         super("plugin.key.*", 5); // key pattern and priority
 *     }
 *
 *     @Override
 *     public void onCall(@NonNull studio.o7.octopus.sdk.gen.api.v1.Object call) {
 *         // Handle the call
 *     }
 * }
 * }</pre>
 *
 * @see studio.o7.octopus.plugin.api.Octopus
 */
@RequiredArgsConstructor
public abstract class Listener {
    /**
     * Unique identifier of the listener.
     */
    @Getter
    private final UUID listenerUniqueId = UUID.randomUUID();

    /**
     * The key pattern this listener is interested in.
     */
    @Getter
    protected final String keyPattern;

    /**
     * The priority of this listener.
     */
    @Getter
    protected final int priority;

    /**
     * Handles a call received by the listener.
     * <p>
     * Implement this method to define the listener's behavior for incoming calls.
     *
     * @param call The call object representing the request.
     */
    public abstract void onCall(@NonNull studio.o7.octopus.sdk.gen.api.v1.Object call);
}
