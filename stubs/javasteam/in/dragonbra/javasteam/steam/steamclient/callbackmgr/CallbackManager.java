/*
 * Stand-in for JavaSteam's CallbackManager (see README): hands the callbacks that the client
 * queued to their subscribers, on the thread that calls runWaitCallbacks.
 */
package in.dragonbra.javasteam.steam.steamclient.callbackmgr;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class CallbackManager {
    final SteamClient client;
    final Map<Class<?>, CopyOnWriteArrayList<Consumer<Object>>> subscribers = new ConcurrentHashMap<>();

    public CallbackManager(SteamClient client) {
        this.client = client;
    }

    public <T> void subscribe(Class<T> type, Consumer<T> handler) {
        subscribers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>())
                .add(callback -> handler.accept(type.cast(callback)));
    }

    /** Waits up to timeout milliseconds for a callback, then hands on all that are queued. */
    public void runWaitCallbacks(long timeout) {
        try {
            Object callback = client.callbacks.poll(timeout, TimeUnit.MILLISECONDS);
            for (; callback != null; callback = client.callbacks.poll()) {
                for (Map.Entry<Class<?>, CopyOnWriteArrayList<Consumer<Object>>> entry : subscribers.entrySet())
                    if (entry.getKey().isInstance(callback))
                        for (Consumer<Object> handler : entry.getValue()) handler.accept(callback);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
