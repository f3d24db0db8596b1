// Stand-in for the Octopus system.
package studio.o7.octopus.stub;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.protobuf.Empty;

import io.grpc.Grpc;
import io.grpc.InsecureServerCredentials;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;
import studio.o7.octopus.sdk.gen.api.v1.Entry;
import studio.o7.octopus.sdk.gen.api.v1.Object;
import studio.o7.octopus.sdk.gen.api.v1.OctopusServiceGrpc;

/**
 * Keeps each key's last entry in memory and sends every call to every listener.
 */
public final class OctopusServer extends OctopusServiceGrpc.OctopusServiceImplBase {
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private final Set<StreamObserver<Object>> listeners = ConcurrentHashMap.newKeySet();

    // Synchronized: streams are not thread-safe.
    @Override
    public synchronized void call(Object object, StreamObserver<Entry> response) {
        Entry entry = Entry.newBuilder().setObject(object).setCreatedAt(System.currentTimeMillis()).build();
        entries.put(object.getKey(), entry);
        listeners.forEach(listener -> listener.onNext(object));
        response.onNext(entry);
        response.onCompleted();
    }

    @Override
    public void get(Empty request, StreamObserver<Entry> response) {
        entries.values().forEach(response::onNext);
        response.onCompleted();
    }

    @Override
    public void listen(Empty request, StreamObserver<Object> response) {
        listeners.add(response);
        ((ServerCallStreamObserver<Object>) response).setOnCancelHandler(() -> listeners.remove(response));
    }

    /**
     * Serves the stand-in on the port given (50051 by default) until it is stopped.
     */
    public static void main(String[] args) throws Exception {
        Grpc.newServerBuilderForPort(args.length > 0 ? Integer.parseInt(args[0]) : 50051, InsecureServerCredentials.create())
                .addService(new OctopusServer()).build().start().awaitTermination();
    }
}
