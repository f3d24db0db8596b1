package studio.o7.octopus.plugin;

import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;

import studio.o7.octopus.plugin.api.Octopus;

/**
 * Holds the {@link Octopus} instance that {@link Octopus#get()} returns; the plug-in's start sets it.
 */
public final class Unsafe {
    /**
     * The current Octopus instance, empty while the plug-in is disabled.
     */
    @Getter
    private static final AtomicReference<Octopus> instance = new AtomicReference<>();

    private Unsafe() {
    }
}
