package com.callania.metronomewifi;

import com.callania.metronomewifi.log.ILogger;
import com.callania.metronomewifi.network.Client;
import com.callania.metronomewifi.network.Server;
import com.callania.metronomewifi.network.SynchronizationType;
import com.callania.metronomewifi.time.TimeKeeper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.Linker;

/**
 * Communicator, holding and managing network resources (server or client instances).
 *
 */
public class NetworkCommunicator {

    /**
     * Type of client preparation steps.
     *
     */
    public enum ClientPreparations {
        /**
         * Client isn't launched. No preparations.
         */
        NONE,

        /**
         * Ping server.
         */
        PING,

        /**
         * Synchronize with server.
         */
        SYNC,

        /**
         * Preparations over.
         */
        OVER
    }

    /**
     * Specifies what to do when result of launching the client instance is resolved.
     *
     */
    public interface OnClientLaunchedListener {
        /**
         * Specifies what to do when result of launching the client instance is resolved.
         *
         * @param result Result of launching the client instance.
         *               <code>true</code> if client instance has been launched.
         *               <code>false</code> otherwise.
         */
        public void onClientLaunched(boolean result);
    }

    /**
     * Specifies what to do when result of launching the server is resolved.
     *
     */
    public interface OnServerLaunchedListener {
        /**
         * Specifies what to do when result of launching the server is resolved.
         *
         * @param result Result of launching the server.
         *               <code>true</code> if server has been launched.
         *               <code>false</code> otherwise.
         * @param port   Port of launched server or 0, if server isn't created.
         */
        public void onServerLaunched(boolean result, int port);
    }

    /**
     * Specifies what to do when client stopping has finished.
     *
     */
    public interface OnClientStoppedListener {
        /**
         * Specifies what to do when client stopping has finished.
         */
        public void onClientStopped();
    }

    /**
     * Specifies what to do when server stopping has finished.
     *
     */
    public interface OnServerStoppedListener {
        /**
         * Specifies what to do when server stopping has finished.
         */
        public void onServerStopped();
    }

    /**
     * Specifies what to do when client preparation step has changed.
     *
     */
    public interface OnClientPreparationsChangedListener {
        /**
         * Specifies what to do when client preparation step has changed.
         */
        public void onClientPreparationsChanged();
    }

    /**
     * Settings via which some client and server parameters
     * are required to be taken from the user.
     */
    public final NetworkSettings settings;

    /**
     * Keeper of time standard.
     */
    public final TimeKeeper timeKeeper;

    /**
     * Holds synchronization data of the server the client is connected to.
     */
    public final Linker serverSync;

    /**
     * Tracks delay between server and client.
     */
    public final DJ delayTracker;

    /**
     * Text data describing metronome colors and sound determined by number of
     * current metronome tick.
     */
    public final TickDescription tickDescription;

    /**
     * Logger.
     */
    public final ILogger logger;

    /**
     * Holder of current client instance.
     */
    public final AtomicReference<Client> clientReference;

    /**
     * Holder of current server instance.
     */
    public final AtomicReference<Server> serverReference;

    /**
     * List of listeners, which specify what to do when client stopping has finished.
     */
    public final List<OnClientStoppedListener> clientStoppedListeners;

    /**
     * List of listeners, which specify what to do when server stopping has finished.
     */
    public final List<OnServerStoppedListener> serverStoppedListeners;

    /**
     * Service for running some background tasks.
     */
    public final ExecutorService executor;

    /**
     * Current state of client preparation step.
     */
    public final AtomicReference<ClientPreparations> clientPreparations;

    /**
     * Specifies what to do when client preparation step has changed.
     */
    public OnClientPreparationsChangedListener clientPreparationsChangedListener;

    /**
     * Specifies what to do when client stopping has finished.
     */
    public OnClientStoppedListener clientStoppedListener;

    /**
     * Specifies what to do when server stopping has finished.
     */
    public OnServerStoppedListener serverStoppedListener;

    /**
     * Specifies what to do when result of launching the client instance is resolved.
     */
    public OnClientLaunchedListener clientLaunchedListener;

    /**
     * Specifies what to do when result of launching the server is resolved.
     */
    public OnServerLaunchedListener serverLaunchedListener;

    /**
     * Specifies what to do when client connection is done.
     */
    public final Client.OnConnectedListener onConnectedListener
            = new Client.OnConnectedListener() {
        // Runs on every connection result. Preparations move to PING and the scope changes only
        // when success is true; the remaining steps run either way.
        @Override
        public void onConnected(boolean success) {
            // If connection with server was established.
            if (success) {
                // The stage is set before listeners are notified, so a listener calling
                // getPreparations() already reads PING.
                clientPreparations.set(ClientPreparations.PING);
                notifyPreparationsChanged();
            }

            delayTracker.stopAll();
            if (success) {
                tickDescription.setScope(TickDescription.TickScope.COLLECTIVE_CLIENT);
            }

            // notifyClientLaunched clears the listener after its first call, so the later call in
            // onServerDetailsAvailable reaches no one unless launchClient has set a new listener.
            notifyClientLaunched(success);
        }
    };

    /**
     * Specifies what to do when details of server have been obtained.
     */
    public final Client.OnServerDetailsAvailableListener onServerDetailsAvailableListener
            = new Client.OnServerDetailsAvailableListener() {
        @Override
        public void onServerDetailsAvailable() {
            // The client may already have been cleared by disconnectClient or dropClient; in that
            // case the details are ignored and the stage is left unchanged.
            Client client = clientReference.get();
            if (client != null) {
                String serverAddress = client.getServerAddress();
                // The address is handed to serverSync before its discrepancy is read and copied
                // into delayTracker.
                serverSync.setServerAddress(serverAddress);

                long syncDiscrepancy = serverSync.getDiscrepancy();
                delayTracker.setLatencyCorrection(syncDiscrepancy);

                tickDescription.setScope(TickDescription.TickScope.COLLECTIVE_CLIENT);

                // SYNC follows PING. OVER is set only by onSynchronizedListener.
                clientPreparations.set(ClientPreparations.SYNC);
                notifyPreparationsChanged();

                notifyClientLaunched(true);
            }
        }
    };

    /**
     * Specifies what to do when client state is changed to synchronized.
     */
    public final Client.OnSynchronizedListener onSynchronizedListener
            = new Client.OnSynchronizedListener() {
        @Override
        public void onSynchronized() {
            // Final stage. It stays until onDisconnectedListener resets it to NONE.
            clientPreparations.set(ClientPreparations.OVER);
            notifyPreparationsChanged();
        }
    };

    /**
     * Specifies what to do when client is disconnected.
     */
    public final Client.OnDisconnectedListener onDisconnectedListener
            = new Client.OnDisconnectedListener() {
        @Override
        public void onDisconnected() {
            // The slot is cleared first, so isClientRunning() is false and connectClient() may
            // create a new client by the time the listeners below run.
            clientReference.set(null);

            // Reset preparations data.
            serverSync.reset();
            // A zero discrepancy is the solo value. The next connection sets it again from
            // serverSync.
            delayTracker.setLatencyCorrection(0L);
            clientPreparations.set(ClientPreparations.NONE);
            notifyPreparationsChanged();

            // Configure solo metronome back.
            tickDescription.setScope(TickDescription.TickScope.SOLO);

            // Stop listeners run last, after every field is back to the solo state, so they see
            // NONE and no client.
            notifyClientStopped();
        }
    };

    /**
     * Specifies what to do when server has started.
     */
    public final Server.OnStartListener onStartListener = new Server.OnStartListener() {
        @Override
        public void onStart(int port) {
            // Only the start callback passes a real port. Both failure paths report 0.
            tickDescription.setScope(TickDescription.TickScope.COLLECTIVE_SERVER);

            notifyServerLaunched(true, port);
        }
    };

    /**
     * Specifies what to do after server stops.
     */
    public final Server.OnStopListener onStopListener = new Server.OnStopListener() {
        @Override
        public void onStop() {
            // Cleared before notifying, so isServerRunning() is false and startServer() may create
            // a new server from inside a stop listener.
            serverReference.set(null);

            // Configure solo metronome back.
            tickDescription.setScope(TickDescription.TickScope.SOLO);

            notifyServerStopped();
        }
    };

    /**
     * Initializes an instance of class.
     *
     * @param settings        Settings via which some client and server parameters
     *                        are required to be get.
     * @param timeKeeper      Keeper of time standard.
     * @param serverSync      Holds synchronization data of the connected server.
     * @param delayTracker    Tracks delay between server and client.
     * @param tickDescription Text data describing metronome colors and sound determined
     *                        by number of current metronome tick.
     * @param logger          Logger of network.
     */
    public NetworkCommunicator(NetworkSettings settings,
                        TimeKeeper timeKeeper,
                        Linker serverSync,
                        DJ delayTracker,
                        TickDescription tickDescription,
                        ILogger logger) {
        // Both slots start empty and preparations start at NONE. The cached pool is shared by
        // every Client and Server this instance creates.
        this.settings = settings;
        this.timeKeeper = timeKeeper;
        this.serverSync = serverSync;
        this.delayTracker = delayTracker;
        this.tickDescription = tickDescription;
        this.logger = logger;
        clientReference = new AtomicReference<>(null);
        serverReference = new AtomicReference<>(null);
        clientStoppedListeners = new ArrayList<>();
        serverStoppedListeners = new ArrayList<>();
        executor = Executors.newCachedThreadPool();
        clientPreparations = new AtomicReference<>(ClientPreparations.NONE);
    }

    /**
     * Checks if client instance has been created. There's no knowledge if connection
     * with corresponding server is established.
     *
     * @return <code>true</code> if client instance has been created. <code>false</code> otherwise.
     */
    public boolean isClientRunning() {
        return clientReference.get() != null;
    }

    /**
     * Checks if server instance has been created. There's no knowledge
     * if connection with corresponding client is established.
     *
     * @return <code>true</code> if server instance has been created. <code>false</code> otherwise.
     */
    public boolean isServerRunning() {
        return serverReference.get() != null;
    }

    /**
     * Aborts current client connection. Drops resources of client. Notifies interface.
     */
    public void abortClient() {
        dropClient();
        notifyClientLaunched(false);
    }

    /**
     * Starts disconnection process of client if connection is established or just
     * drops client resources if no server. Its asynchronous in case of connection
     * established and synchronous if no server.
     */
    public final synchronized void disconnectClient() {
        // The slot is cleared before disconnecting, so a repeated call sees null and only
        // notifies. For a connected client, stop listeners are called later from
        // onDisconnectedListener; otherwise they are called right here on the calling thread.
        Client client = clientReference.get();
        clientReference.set(null);

        if ((client != null) && client.isConnected()) {
            client.disconnect();
        } else {
            notifyClientStopped();
        }
    }

    /**
     * Drops client no matter if it's connected or not.
     */
    public final synchronized void dropClient() {
        // Unlike disconnectClient, disconnect() is called whether connected or not, and no stop
        // listener is called here. Without a client this does nothing.
        Client client = clientReference.get();
        if (client != null) {
            clientReference.set(null);
            client.disconnect();
        }
    }

    /**
     * Starts stopping process of server, or just notifies listeners if there's no server.
     */
    public final synchronized void stopServer() {
        // With a server, stop listeners are called later from onStopListener. Without one, they
        // are called at once.
        Server server = serverReference.get();
        if (server != null) {
            serverReference.set(null);
            server.disconnect();
        } else {
            notifyServerStopped();
        }
    }

    /**
     * Starts stopping process of client. The given listener is notified once,
     * when the stopping has finished.
     */
    public void stopClient(OnClientStoppedListener listener) {
        // A null listener is skipped. A listener added here is called on the next
        // notifyClientStopped only and is then removed.
        if (listener != null) {
            clientStoppedListeners.add(listener);
        }
        disconnectClient();
    }

    /**
     * Invokes methods of registered preparations listener to signal,
     * that client preparations has changed.
     */
    public final void notifyPreparationsChanged() {
        // The field is copied to a local variable, so the null check and the call use the same
        // reference even if the field is changed meanwhile.
        OnClientPreparationsChangedListener listener = clientPreparationsChangedListener;
        if (listener != null) {
            listener.onClientPreparationsChanged();
        }
    }

    /**
     * Invokes methods of registered listeners to signal that client stopping has finished.
     */
    public final void notifyClientStopped() {
        // If listeners has been added after last published event.
        if (!clientStoppedListeners.isEmpty()) {
            // Get what was pending.
            for (OnClientStoppedListener listener : clientStoppedListeners) {
                // While one-shot listeners are pending, they take this event and the persistent
                // clientStoppedListener is not called.
                listener.onClientStopped();
            }

            // Listeners can be used only once.
            clientStoppedListeners.clear();
        } else {
            // The persistent listener gets the event only when no one-shot listener was pending.
            // It is kept for later events.
            OnClientStoppedListener listener = clientStoppedListener;
            if (listener != null) {
                listener.onClientStopped();
            }
        }
    }

    /**
     * Invokes methods of registered listeners to signal that server stopping has finished.
     */
    public final void notifyServerStopped() {
        // If listeners has been added after last published event.
        if (!serverStoppedListeners.isEmpty()) {
            // Get what was pending.
            for (OnServerStoppedListener listener : serverStoppedListeners) {
                // While one-shot listeners are pending, they take this event and the persistent
                // serverStoppedListener is not called.
                listener.onServerStopped();
            }
            // Listeners can be used only once.
            serverStoppedListeners.clear();
        } else {
            // The persistent listener gets the event only when no one-shot listener was pending.
            // It is kept for later events.
            OnServerStoppedListener listener = serverStoppedListener;
            if (listener != null) {
                listener.onServerStopped();
            }
        }
    }

    public ClientPreparations getPreparations() {
        return clientPreparations.get();
    }

    /**
     * Returns 0 without a client, the same value used for the solo state.
     */
    public long getSynchronizationDiscrepancy() {
        Client client = clientReference.get();
        if (client != null) {
            return client.getSynchronizationDiscrepancy();
        }
        return 0;
    }

    /**
     * Returns null without a client, so callers must handle null.
     */
    public String getGroupAddress() {
        Client client = clientReference.get();
        if (client != null) {
            return client.getServerAddress();
        }
        return null;
    }

    /**
     * Returns null without a client, so callers must handle null.
     */
    public String getGroupName() {
        Client client = clientReference.get();
        if (client != null) {
            return client.getServerName();
        }
        return null;
    }

    /**
     * The listener is stored before connecting, so it receives both an immediate failure from
     * connectClient and the later client callbacks. A second launch replaces a pending listener.
     * With a null address, connectClient creates nothing and the listener stays set until the next
     * notification.
     */
    public void launchClient(InetAddress address, int port, OnClientLaunchedListener listener) {
        clientLaunchedListener = listener;
        connectClient(address, port);
    }

    /**
     * One-shot listener. It is called once when this stop finishes and is then removed.
     */
    public void stopServerWith(OnServerStoppedListener listener) {
        if (listener != null) {
            serverStoppedListeners.add(listener);
        }
        stopServer();
    }

    public void launchServer(String name, String serverAddress,
                             OnServerLaunchedListener listener) {
        // Stored before starting, so both the immediate failure (port 0) and onStartListener reach
        // it.
        serverLaunchedListener = listener;
        startServer(name, serverAddress);
    }

    public void broadcastStop() {
        // Without a server this does nothing.
        Server server = serverReference.get();
        if (server != null) {
            server.broadcastStop();
        }
    }


    public void broadcastPlay() {
        // Without a server this does nothing.
        Server server = serverReference.get();
        if (server != null) {
            server.broadcastPlay();
        }
    }

    /**
     * Removes preparations listener given that it's registered at the moment.
     */
    public void removePreparationsListener(OnClientPreparationsChangedListener listener) {
        // Clears the field only if the given listener is the registered one, so an older owner
        // cannot remove a newer registration.
        if (listener == clientPreparationsChangedListener) {
            clientPreparationsChangedListener = null;
        }
    }

    public void setPreparationsListener(OnClientPreparationsChangedListener listener) {
        // Only one preparations listener is held at a time. Setting a new one replaces the
        // previous one.
        clientPreparationsChangedListener = listener;
    }

    public void setClientStoppedListener(OnClientStoppedListener clientStoppedListener) {
        this.clientStoppedListener = clientStoppedListener;
    }

    public void setServerStoppedListener(OnServerStoppedListener serverStoppedListener) {
        this.serverStoppedListener = serverStoppedListener;
    }

    /**
     * Connects the client to server with provided address. If a client already exists,
     * notifies that launching has failed.
     *
     * @param address Address of the server to be connected to.
     * @param port    Port of server.
     */
    public final synchronized void connectClient(InetAddress address, int port) {
        if (clientReference.get() == null) {
            if (address != null) {
                // InetSocketAddress throws IllegalArgumentException for a port outside 0..65535.
                InetSocketAddress serverAddress = new InetSocketAddress(address, port);
                // The synchronization type is read once, at creation. Later changes in settings
                // apply only to the next client.
                SynchronizationType synchronizationType = settings.getSynchronizationType();
                Client client = new Client(serverAddress,
                        synchronizationType,
                        timeKeeper,
                        delayTracker,
                        logger,
                        onConnectedListener,
                        onServerDetailsAvailableListener,
                        onSynchronizedListener,
                        onDisconnectedListener,
                        executor);
                // Stored before launch, so callbacks fired by launch() find the client;
                // onServerDetailsAvailableListener ignores the event when the slot is empty.
                clientReference.set(client);
                client.launch();
            }
        } else {
            notifyClientLaunched(false);
        }
    }

    /**
     * Creates and starts the server, which current device will use. If a server already
     * exists, notifies that launching has failed.
     *
     * @param name          Name of service to be registered by server.
     * @param serverAddress Address of this device, told to clients with the server details.
     */
    public final synchronized void startServer(String name, String serverAddress) {
        if (serverReference.get() == null) {
            Server server = new Server(name,
                    serverAddress,
                    timeKeeper,
                    delayTracker,
                    logger,
                    onStartListener,
                    onStopListener,
                    executor);
            // Stored before execute(), so isServerRunning() is already true while the server
            // starts. Its accept loop lasts as long as the group, so it runs on this pool rather
            // than on the app's one serial AsyncTask thread.
            serverReference.set(server);
            server.executeOnExecutor(executor);
        } else {
            notifyServerLaunched(false, 0);
        }
    }

    /**
     * Invokes methods of listener, which specifies what to do when result of launching
     * the client instance is resolved. Then immediately resets the listener.
     *
     * @param result Result of launching the client instance.
     *               <code>true</code> if client instance has been launched.
     *               <code>false</code> otherwise.
     */
    public final void notifyClientLaunched(boolean result) {
        OnClientLaunchedListener listener = clientLaunchedListener;
        if (listener != null) {
            listener.onClientLaunched(result);
            // Cleared after the call, so each launch result is delivered to a given listener at
            // most once.
            clientLaunchedListener = null;
        }
    }

    /**
     * Invokes methods of listener, which specifies what to do when result of launching
     * the server is resolved. Then immediately resets the listener.
     */
    public final void notifyServerLaunched(boolean result, int port) {
        OnServerLaunchedListener listener = serverLaunchedListener;
        if (listener != null) {
            listener.onServerLaunched(result, port);
            // Cleared after the call, so each launch result is delivered to a given listener at
            // most once.
            serverLaunchedListener = null;
        }
    }

}
