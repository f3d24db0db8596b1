package studio.o7.octopus.plugin;

import io.grpc.Grpc;
import io.grpc.InsecureChannelCredentials;
import io.grpc.ManagedChannel;

/**
 * The plug-in's start: the game server calls {@link #enable()} and {@link #disable()}.
 */
public final class OctopusPlugin {
    private ManagedChannel channel;

    /**
     * Connects to the Octopus system named by the system property {@code octopus.target}
     * (default {@code localhost:50051}) and sets the client into {@link Unsafe}.
     */
    public void enable() {
        channel = Grpc.newChannelBuilder(System.getProperty("octopus.target", "localhost:50051"),
                InsecureChannelCredentials.create()).build();
        Unsafe.getInstance().set(new OctopusClient(channel));
    }

    /**
     * Clears the holder and shuts the channel down.
     */
    public void disable() {
        Unsafe.getInstance().set(null);
        if (channel != null) {
            channel.shutdownNow();
        }
    }
}
