/*
 * Connects to a rhythm server over a TCP socket, learns the server's details, synchronizes the
 * clock with it and then plays the network rhythm it announces. launch runs the connection on the
 * executor and hands the streams to an Interactor, whose start, finish and urgent-input listeners
 * call back into this class. The server is polled for details every 5 seconds until they arrive.
 * The client then switches to urgent mode, where numeric codes carry time samples until two sync
 * cycles have finished. It then returns to normal message mode, marks itself ready and asks for
 * playing details. Connection, details, sync and disconnect events are posted through
 * ListenerHandler, so the listeners run on the looper of the thread that built the Client.
 */
package com.callania.metronomewifi.network;

import android.os.Handler;
import android.os.Message;

import com.callania.metronomewifi.DJ;
import com.callania.metronomewifi.log.ILogger;
import com.callania.metronomewifi.network.interact.Interactor;
import com.callania.metronomewifi.network.message.Broadcast;
import com.callania.metronomewifi.network.message.GoodBye;
import com.callania.metronomewifi.network.message.MWFMessageDelivery;
import com.callania.metronomewifi.network.message.MWFMessageHandler;
import com.callania.metronomewifi.network.message.MWFMessagePool;
import com.callania.metronomewifi.network.message.Protocol;
import com.callania.metronomewifi.network.message.Request;
import com.callania.metronomewifi.network.message.Response;
import com.callania.metronomewifi.network.message.ResponsePlayingDetails;
import com.callania.metronomewifi.network.message.ResponseServerDetails;
import com.callania.metronomewifi.network.message.ResponseTimeNow;
import com.callania.metronomewifi.network.message.Vent;
import com.callania.metronomewifi.play.Tape;
import com.callania.metronomewifi.time.TimeKeeper;
import com.callania.metronomewifi.utils.SocketUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Абстракция клиента сетевого ритма.
 */
public class Client
{
    /**
     * The server endpoint, used only by socket.connect inside the job queued by launch.
     */
    public final InetSocketAddress socketAddress;
    /**
     * Runs two jobs: the connect-and-interact job queued by launch, and pollingTask, which is
     * submitted from the interactor's start listener.
     */
    public final ExecutorService executor;
    /**
     * Created once in the constructor and never replaced, so a Client can connect only once; a
     * second launch does not reconnect.
     */
    public final Socket socket;
    /**
     * Collects time samples through addSample. Once isFinished reports true, getDeltaTime gives
     * the discrepancy for that cycle, and restart begins a new cycle.
     */
    public final Synchronizer synchronizer;
    /**
     * Supplies the blank Request and GoodBye objects used by sendRequest and sendGoodByeAfterOut.
     */
    public final MWFMessagePool messagePool;
    /**
     * Guards interactionMode together with the disconnecting flag, so a farewell in disconnect and
     * a mode switch in enterNormalMode or enterUrgentMode cannot interleave.
     */
    public final Lock modeLock;
    /**
     * Guards the check-and-set of detailsReceived shared by pollingTask and handleServerDetails.
     */
    public final Lock detailsLock;
    public final Interactor.Creator interactorCreator;
    /**
     * Holds null until the launch job stores the interactor. disconnect and pollingTask do nothing
     * with the server while it is null.
     */
    public final AtomicReference<Interactor> currentInteractor;

    /**
     * Carries client events from network threads to the listeners. The message ids come from
     * ListenerHandler's constants.
     */
    public final ListenerHandler handler;
    public final OnConnectedListener onConnectedListener;
    public final OnServerDetailsAvailableListener onServerDetailsAvailableListener;
    public final OnSynchronizedListener onSynchronizedListener;
    public final OnDisconnectedListener onDisconnectedListener;

    public final DJ dj;
    public final ILogger logger;
    /**
     * Built in the constructor but submitted only from onStart, after every field it reads has
     * been assigned.
     */
    public final Runnable pollingTask;

    /**
     * Расхождение времени клиента и сервера, полученное при синхронизации.
     */
    public long synchronizationDiscrepancy;
    /**
     * Счётчик количества завершённых циклов синхронизации.
     */
    public int syncCount;

    /**
     * Null until the first ResponseServerDetails arrives; written once in handleServerDetails.
     */
    public String serverName;
    public String serverAddress;
    /**
     * Future of the submitted pollingTask. Each onStart overwrites it, and disconnect cancels it.
     */
    public Future<?> task;
    /**
     * Starts as NORMAL and becomes URGENT while syncing. disconnect reads it to choose between a
     * GoodBye message and an urgent farewell code.
     */
    public InteractionMode interactionMode;

    /**
     * Флаг запуска работы клиента над сетевым ритмом.
     */
    public volatile boolean launched;
    /**
     * Флаг подключения к серверу.
     */
    public volatile boolean connected;
    /**
     * Флаг получения подробностей о сервере.
     */
    public volatile boolean detailsReceived;
    /**
     * Флаг готовности к приёму и обработке данных с сервера.
     */
    public volatile boolean ready;
    /**
     * Флаг отсоединения от сервера.
     */
    public volatile boolean disconnecting;

    /*== Конструктор ======================================================================================*/

    /**
     * Создаёт клиента сетевого ритма с указанным адресом сервера.
     *
     * @param socketAddress     адрес сервера.
     * @param synchronizerType  тип синхронизации.
     * @param keeper            хронометр.
     * @param dj                контроллер ритма.
     * @param logger            регистратор событий.
     * @param onConnectedListener
     *                          слушатель установления и разрыва соединения с сервером.
     * @param onServerDetailsAvailableListener
     *                          слушатель появления подробностей о сервере подключения.
     * @param onSynchronizedListener
     *                          слушатель завершения синхронизации.
     * @param onDisconnectedListener
     *                          слушатель отсоединения от сервера.
     * @param executor          сервис исполнителей.
     */
    public Client(final InetSocketAddress socketAddress, final SynchronizationType synchronizerType,
                  final TimeKeeper keeper, final DJ dj, final ILogger logger,
                  final OnConnectedListener onConnectedListener,
                  final OnServerDetailsAvailableListener onServerDetailsAvailableListener,
                  final OnSynchronizedListener onSynchronizedListener,
                  final OnDisconnectedListener onDisconnectedListener,
                  final ExecutorService executor)
    {
        // Запрашивает подробности о сервере каждые 5 секунд, пока они не получены.
        pollingTask = new Runnable()
        {
            @Override
            public void run()
            {
                // The loop ends when details arrive, when a disconnect begins, or when the thread
                // is interrupted, as happens when disconnect calls task.cancel(true).
                while (!detailsReceived && !disconnecting && !Thread.currentThread().isInterrupted())
                {
                    detailsLock.lock();
                    try
                    {
                        // Checked again under the lock because handleServerDetails may set the
                        // flag between the while check and acquiring the lock. Without this check,
                        // one more request would go out after the details were already recorded.
                        if (detailsReceived)
                        {
                            break;
                        }
                        // Stays null until the launch job stores the interactor; until then the
                        // loop only sleeps and checks again.
                        final Interactor interactor = currentInteractor.get();
                        if (interactor != null)
                        {
                            sendRequest(interactor, Request.Action.REQUEST_SERVER_DETAILS);
                        }
                    }
                    finally
                    {
                        detailsLock.unlock();
                    }
                    try
                    {
                        // The sleep happens outside the lock, so handleServerDetails is never
                        // blocked for the full 5 seconds.
                        TimeUnit.SECONDS.sleep(5);
                    }
                    catch (final InterruptedException e)
                    {
                        // Catching the exception clears the interrupt flag, so the flag is set
                        // again. The while condition then sees it and the loop stops instead of
                        // polling again.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        this.socketAddress = socketAddress;
        this.dj = dj;
        this.logger = logger;
        this.onConnectedListener = onConnectedListener;
        this.onServerDetailsAvailableListener = onServerDetailsAvailableListener;
        this.onSynchronizedListener = onSynchronizedListener;
        this.onDisconnectedListener = onDisconnectedListener;
        this.executor = executor;
        // The socket stays unconnected until the launch job calls connect.
        socket = new Socket();
        synchronizationDiscrepancy = 0L;
        // callbacks is a field initializer, and Java runs field initializers before the
        // constructor body, so it is already non-null here. The no-argument Handler constructor
        // binds to the current thread's Looper, so the constructing thread must have one.
        handler = new ListenerHandler(callbacks);
        final MWFMessageHandler messageHandler = createMessageHandler();
        final ResponsePlayingDetails.ClearTapeProvider clearTapeProvider = createClearTapeProvider();
        messagePool = new MWFMessagePool(messageHandler, clearTapeProvider);
        final MWFMessageDelivery messageDelivery = new MWFMessageDelivery(messagePool);
        final Interactor.OnStartListener onStartListener = createStartListener();
        final Interactor.OnFinishListener onFinishListener = createFinishListener();
        final Interactor.UrgentInputHandler urgentInputHandler = createUrgentHandler();
        // Every interactor created by launch gets the same delivery, pool, listeners and logger.
        // This is how start, finish and urgent input reach this client.
        interactorCreator = new Interactor.Creator(messageDelivery, messagePool,
            onStartListener, onFinishListener, urgentInputHandler, logger);
        currentInteractor = new AtomicReference<Interactor>(null);
        synchronizer = new Synchronizer(synchronizerType, keeper, logger);
        syncCount = 0;
        launched = false;
        connected = false;
        detailsReceived = false;
        ready = false;
        disconnecting = false;
        // Because the client starts in NORMAL mode, a disconnect before syncing begins sends a
        // GoodBye message rather than an urgent code.
        interactionMode = InteractionMode.NORMAL;
        modeLock = new ReentrantLock();
        detailsLock = new ReentrantLock();
        logger.log("Client: created");
    }

    /*== Интерфейс =========================================================================================*/

    /**
     * Отсоединяет клиента от сервера.<br/>
     * В нормальном режиме серверу отсылается сообщение {@link GoodBye},
     * в срочном режиме - срочный код прощания.
     * Затем отменяется опрос сервера о подробностях.
     */
    public void disconnect()
    {
        logger.log("Client: disconnect");
        final Interactor interactor = currentInteractor.get();
        // With no interactor yet, nothing is sent to the server; only the polling task is
        // cancelled.
        if (interactor != null)
        {
            modeLock.lock();
            try
            {
                // Set under modeLock before the farewell is sent. Any later enterNormalMode or
                // enterUrgentMode sees it and neither switches mode nor sends a request.
                disconnecting = true;
                if (interactionMode == InteractionMode.NORMAL)
                {
                    // In normal mode the farewell goes out as a GoodBye message, and the
                    // interactor is told to skip after sending it.
                    sendGoodByeAfterOut(interactor);
                }
                else if (interactionMode == InteractionMode.URGENT)
                {
                    // In urgent mode the exchange uses numeric codes, so the farewell is sent as
                    // an urgent int and the interactor is skipped right away.
                    sendUrgentInt(interactor, Protocol.ACTION_GOOD_BYE);
                    interactor.skip();
                }
            }
            finally
            {
                modeLock.unlock();
            }
        }
        // cancel(true) interrupts the polling thread. The polling loop restores that interrupt and
        // then exits.
        if (task != null && !task.isDone() && !task.isCancelled())
        {
            task.cancel(true);
        }
    }

    public String getServerAddress()
    {
        return serverAddress;
    }

    public String getServerName()
    {
        return serverName;
    }

    public long getSynchronizationDiscrepancy()
    {
        return synchronizationDiscrepancy;
    }

    /**
     * @return <code>true</code> - если клиент подключён к серверу, иначе <code>false</code>.
     */
    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Запускает работу клиента над сетевым ритмом:
     * подключение к серверу и взаимодействие с ним в отдельном потоке.<br/>
     * При повторном вызове слушатель получает событие о разрыве соединения.
     */
    public synchronized void launch()
    {
        // A repeated call does not reconnect, since the socket can be connected only once. It only
        // reports a lost connection to the listener.
        if (launched)
        {
            handler.sendEmptyMessage(ListenerHandler.MSG_CONNECTION_LOST);
        }
        else
        {
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        logger.log("Client: server socket address:\n" + socketAddress.toString());
                        // The timeout is 5000 milliseconds. A refusal or a timeout throws
                        // IOException, so finishConnection runs while connected is still false,
                        // and MSG_CONNECTION_LOST is posted.
                        socket.connect(socketAddress, 5000);
                        logger.log("Client: socket connected");
                        // Set before MSG_CONNECTED is posted, so a later finishConnection reports
                        // MSG_DISCONNECTED rather than a lost connection.
                        connected = true;
                        handler.sendEmptyMessage(ListenerHandler.MSG_CONNECTED);
                        final InputStream input = socket.getInputStream();
                        final OutputStream output = socket.getOutputStream();
                        final Interactor interactor =
                            interactorCreator.createInteractor("Client", input, output);
                        interactor.interact();
                        // In this job the interactor is stored only after interact() returns.
                        currentInteractor.set(interactor);
                    }
                    catch (final IOException e)
                    {
                        logException(e);
                        finishConnection();
                    }
                }
            });
            // Set on the caller's thread right after queuing the job. Because launch is
            // synchronized, a concurrent second call sees it.
            launched = true;
        }
    }

    /*===================================== INTERNAL METHODS ==============================================*/

    /**
     * Создаёт слушателя начала взаимодействия с сервером.
     *
     * @return слушатель, запускающий опрос сервера о подробностях.
     */
    public final Interactor.OnStartListener createStartListener()
    {
        final Interactor.OnStartListener result = new Interactor.OnStartListener()
        {
            @Override
            public void onStart(final Interactor interactor)
            {
                logger.log("Client: start");
                // Polling for server details starts as soon as the interactor reports that it has
                // started.
                task = executor.submit(pollingTask);
            }
        };
        return result;
    }

    public final Interactor.OnFinishListener createFinishListener()
    {
        final Interactor.OnFinishListener result = new Interactor.OnFinishListener()
        {
            @Override
            public void onFinish()
            {
                logger.log("Client: finish");
                // Each end of the interaction closes the socket, stops the network rhythm and
                // notifies the listener.
                finishConnection();
            }
        };
        return result;
    }

    public final Interactor.UrgentInputHandler createUrgentHandler()
    {
        final Interactor.UrgentInputHandler result = new Interactor.UrgentInputHandler()
        {
            // Urgent ints from the server are ignored; only urgent longs are acted on.
            @Override
            public void handleUrgentInt(final int value, final Interactor interactor)
            {
            }

            @Override
            public void handleUrgentLong(final long value, final Interactor interactor)
            {
                // The value is compared with the protocol codes first. Any long that matches none
                // of them is treated as a time sample for synchronization.
                if (value == Protocol.ACTION_RESPONSE_URGENT_MODE_BEGIN)
                {
                    logger.log("Client: handle urgent ACTION_RESPONSE_URGENT_MODE_BEGIN");
                    restartSync(interactor);
                }
                else if (value == Protocol.ACTION_RESPONSE_URGENT_MODE_END)
                {
                    logger.log("Client: handle urgent ACTION_RESPONSE_URGENT_MODE_END");
                    handleUrgentModeEnd(interactor);
                }
                else if (value == Protocol.ACTION_GOOD_BYE)
                {
                    logger.log("Client: handle urgent ACTION_GOOD_BYE");
                    onGoodBye(interactor);
                }
                else
                {
                    handleSyncValue(value, interactor);
                }
            }
        };
        return result;
    }

    public final MWFMessageHandler createMessageHandler()
    {
        final MWFMessageHandler result = new MWFMessageHandler()
        {
            @Override
            public void handleBroadcast(final Broadcast message, final Interactor interactor)
            {
                onBroadcast(message, interactor);
            }

            @Override
            public void handleGoodBye(final GoodBye message, final Interactor interactor)
            {
                onGoodBye(interactor);
            }

            // Requests coming from the server are ignored by the client.
            @Override
            public void handleRequest(final Request message, final Interactor interactor)
            {
            }

            @Override
            public void handleResponse(final Response message, final Interactor interactor)
            {
                onResponse(message, interactor);
            }

            @Override
            public void handleVent(final Vent message, final Interactor interactor)
            {
                // Each vent is answered at once with the ACTION_VENT urgent code.
                acknowledgeVent(interactor);
            }
        };
        return result;
    }

    public final ResponsePlayingDetails.ClearTapeProvider createClearTapeProvider()
    {
        final ResponsePlayingDetails.ClearTapeProvider result =
            new ResponsePlayingDetails.ClearTapeProvider()
            {
                @Override
                public Tape provideClearTape()
                {
                    // The playing-details response gets its tape to fill from the DJ.
                    return dj.getTapeForNetworkRhythm();
                }
            };
        return result;
    }

    public final void sendRequest(final Interactor interactor, final Request.Action action)
    {
        // A blank request is taken from the pool and initialised with the action before it is
        // queued on the interactor.
        final Request request = messagePool.getBlankRequest();
        request.init(action);
        interactor.out(request);
    }

    public final void sendGoodByeAfterOut(final Interactor interactor)
    {
        final GoodBye goodBye = messagePool.getBlankGoodBye();
        // The GoodBye is sent first; then the interactor skips, with 1950L passed as the second
        // argument.
        interactor.skipAfterOut(goodBye, 1950L);
    }

    public final void finishConnection()
    {
        logger.log("Client: on finish actions");
        closeSocket();
        dj.stopNetworkRhythm();
        // Example: if connect failed, connected is still false, so MSG_CONNECTION_LOST is posted.
        // If the session was connected, MSG_DISCONNECTED is posted and connected is cleared, so
        // any later call reports a lost connection instead.
        final boolean pastConnectedState = this.connected;
        this.connected = false;
        final int message = pastConnectedState ? ListenerHandler.MSG_DISCONNECTED :
            ListenerHandler.MSG_CONNECTION_LOST;
        handler.sendEmptyMessage(message);
    }

    public final void closeSocket()
    {
        // The isClosed check makes a repeated finishConnection skip closing and logging again.
        if (!socket.isClosed())
        {
            // SocketUtils.closeSocket returns true on success and false on failure; either way
            // only a log line results.
            if (SocketUtils.closeSocket(socket))
            {
                logger.log("Client: socket is closed");
            }
            else
            {
                logger.log("Client: failed to close socket");
            }
        }
    }

    public final void onBroadcast(final Broadcast message, final Interactor interactor)
    {
        final Broadcast.Action broadcastAction = message.getAction();
        logger.log("Client: handle action " + broadcastAction);

        switch (broadcastAction)
        {
            case BROADCAST_PLAY:
                // ready becomes true only in enterNormalMode, so broadcasts that arrive before
                // syncing ends are dropped.
                if (ready)
                {
                    // A play broadcast does not start playback by itself. It asks for playing
                    // details, and playback starts in handlePlayingDetails.
                    sendRequest(interactor, Request.Action.REQUEST_PLAYING_DETAILS);
                }
                break;

            case BROADCAST_STOP:
                if (ready)
                {
                    dj.stopNetworkRhythm();
                }
                break;
        }
    }

    public final void onGoodBye(final Interactor interactor)
    {
        logger.log("Client: handle ACTION_GOOD_BYE");
        interactor.skip();
    }

    public final void acknowledgeVent(final Interactor interactor)
    {
        logger.log("Client: receive ACTION_VENT");
        logger.log("Client: interactor input mode is " + interactor.getInputMode());
        // The reply to a vent always goes as an urgent int, whatever input mode the interactor is
        // in.
        sendUrgentInt(interactor, Protocol.ACTION_VENT);
    }

    // Перезапускает синхронизацию и сообщает об этом серверу срочным кодом.
    public final void restartSync(final Interactor interactor)
    {
        // The restart discards any partial samples. The urgent ACTION_REQUEST_TIME_NOW then asks
        // the server for the first time value, which comes back through handleUrgentLong.
        synchronizer.restart();
        sendUrgentInt(interactor, Protocol.ACTION_REQUEST_TIME_NOW);
    }

    // Сервер подтвердил завершение срочного режима.
    public final void handleUrgentModeEnd(final Interactor interactor)
    {
        // The mode switch happens only after the server confirms with
        // ACTION_RESPONSE_URGENT_MODE_END, not when the client sends its own request to end urgent
        // mode.
        enterNormalMode(interactor);
    }

    public final void onResponse(final Response message, final Interactor interactor)
    {

        if (message instanceof ResponseServerDetails)
        {
            handleServerDetails((ResponseServerDetails) message, interactor);
        }
        else if (message instanceof ResponseTimeNow)
        {
            // Once two cycles have finished, further time responses are refused so that the stored
            // discrepancy stays unchanged.
            if (isSynchronized())
            {
                logger.log("Client: client is already synchronized," +
                    " server time response has been refused");
            }
            else
            {
                handleTimeNow((ResponseTimeNow) message, interactor);
            }
        }
        else if (message instanceof ResponsePlayingDetails)
        {
            // Playing details are dropped until the clock is synchronized, since the start time
            // depends on the discrepancy.
            if (isSynchronized())
            {
                handlePlayingDetails((ResponsePlayingDetails) message);
            }
        }
    }

    public final void handleServerDetails(final ResponseServerDetails message, final Interactor interactor)
    {
        detailsLock.lock();
        try
        {
            // Only the first details response is processed. Later duplicates are ignored, so the
            // listener is notified once and urgent mode is entered at most once.
            if (!detailsReceived)
            {
                detailsReceived = true;
                serverName = message.getServerName();
                serverAddress = message.getServerAddress();
                logger.log("Client: server name is " + serverName);
                logger.log("Client: server address is " + serverAddress);
                handler.sendEmptyMessage(ListenerHandler.MSG_SERVER_DETAILS_AVAILABLE);
                // Синхронизация ведётся в срочном режиме.
                if (!isSynchronized())
                {
                    // Urgent mode is entered only if the client is not yet synchronized; a client
                    // that is already synchronized stays in normal mode.
                    enterUrgentMode(interactor);
                }
            }
        }
        finally
        {
            detailsLock.unlock();
        }
    }

    /**
     * Обработчик синхронизации по времени.
     *
     * @param value       полученное с сервера время.
     * @param interactor  инструмент взаимодействия.
     */
    public final void handleSyncValue(final long value, final Interactor interactor)
    {
        // Each finished cycle raises syncCount and overwrites the discrepancy, so the last cycle's
        // value is the one kept. Example: the first finished cycle leaves syncCount at 1, which is
        // not enough for isSynchronized, so the synchronizer restarts and ACTION_REQUEST_TIME_NOW is
        // sent again. The second leaves syncCount at 2, posts MSG_SYNCHRONIZED and sends
        // ACTION_REQUEST_URGENT_MODE_END instead.
        synchronizer.addSample(value);
        if (synchronizer.isFinished())
        {
            synchronizationDiscrepancy = synchronizer.getDeltaTime();
            syncCount++;
            logger.log("Client: syncs done = " + syncCount);
            logger.log("Client: synchronization discrepancy = " + synchronizationDiscrepancy);
            if (isSynchronized())
            {
                logger.log("Client: synchronized");
                handler.sendEmptyMessage(ListenerHandler.MSG_SYNCHRONIZED);
                // Ends urgent mode with an urgent code. When the server replies with
                // ACTION_RESPONSE_URGENT_MODE_END, enterNormalMode runs.
                sendUrgentInt(interactor, Protocol.ACTION_REQUEST_URGENT_MODE_END);
            }
            else
            {
                synchronizer.restart();
                // urgent mode still actual
                sendUrgentInt(interactor, Protocol.ACTION_REQUEST_TIME_NOW);
            }
        }
        else
        {
            // urgent mode still actual
            sendUrgentInt(interactor, Protocol.ACTION_REQUEST_TIME_NOW);
        }
    }

    public final void sendUrgentInt(final Interactor interactor, final int code)
    {
        interactor.urgentIntOut(code);
    }

    public final void handleTimeNow(final ResponseTimeNow message, final Interactor interactor)
    {
        // This is the message-based counterpart of handleSyncValue. Once synchronized, it requests
        // playing details directly, with no urgent mode to leave.
        final long nanoTime = message.getNanoTime();
        synchronizer.addSample(nanoTime);
        if (synchronizer.isFinished())
        {
            synchronizationDiscrepancy = synchronizer.getDeltaTime();
            syncCount++;
            logger.log("Client: syncs done = " + syncCount);
            logger.log("Client: synchronization discrepancy = " + synchronizationDiscrepancy);
            if (isSynchronized())
            {
                logger.log("Client: synchronized");
                handler.sendEmptyMessage(ListenerHandler.MSG_SYNCHRONIZED);
                sendRequest(interactor, Request.Action.REQUEST_PLAYING_DETAILS);
            }
            else
            {
                synchronizer.restart();
                // Each new cycle starts from a fresh sample. Example: after the first finished
                // cycle syncCount is 1, so the synchronizer restarts and another time request is
                // sent.
                sendRequest(interactor, Request.Action.REQUEST_TIME_NOW);
            }
        }
        else
        {
            sendRequest(interactor, Request.Action.REQUEST_TIME_NOW);
        }
    }

    public final void handlePlayingDetails(final ResponsePlayingDetails message)
    {
        logger.log("Client: handle playing details response");
        final long startNanoTime = message.getStartNanoTime();
        logger.log("Client: start nano time = " + startNanoTime);
        // A start time of -1 means there is nothing to play, so the DJ is not called. Otherwise
        // the DJ plays from the given time and element with the tape, which may be null, as the
        // log above records.
        if (startNanoTime != -1L)
        {
            final int startElementId = message.getStartElementId();
            logger.log("Client: start element id = " + startElementId);
            final Tape tape = message.getTape();
            logger.log("Client: is tape null = " + (tape == null));
            dj.playNetworkRhythm(startNanoTime, startElementId, tape);
        }
    }

    public final void enterNormalMode(final Interactor interactor)
    {
        modeLock.lock();
        try
        {
            if (!disconnecting)
            {
                logger.log("Client: interaction mode is NORMAL");
                interactionMode = InteractionMode.NORMAL;
                // Switches the interactor back to reading whole messages, so broadcasts and
                // responses reach createMessageHandler's callbacks again.
                interactor.setInputMode(Interactor.InputMode.MESSAGE);
                // Set only here. From now on onBroadcast acts on play and stop broadcasts.
                ready = true;
                logger.log("Client: ready");
                sendRequest(interactor, Request.Action.REQUEST_PLAYING_DETAILS);
            }
        }
        finally
        {
            modeLock.unlock();
        }
    }

    public final void enterUrgentMode(final Interactor interactor)
    {
        modeLock.lock();
        try
        {
            // Once disconnect has begun, neither the mode nor the input mode is changed, and no
            // request is sent.
            if (!disconnecting)
            {
                logger.log("Client: interaction mode is URGENT");
                interactionMode = InteractionMode.URGENT;
                // The interactor now reads urgent longs, so the server's replies go to
                // handleUrgentLong. The begin request itself is still sent as a normal message.
                interactor.setInputMode(Interactor.InputMode.URGENT_LONG);
                sendRequest(interactor, Request.Action.REQUEST_URGENT_MODE_BEGIN);
            }
        }
        finally
        {
            modeLock.unlock();
        }
    }

    /**
     * @return <code>true</code> - если выполнено не меньше двух циклов синхронизации,
     * иначе <code>false</code>.
     */
    public final boolean isSynchronized()
    {
        // In this class syncCount is reset only by the constructor; restartSync does not clear it.
        // Once it reaches 2, the client stays synchronized.
        final boolean result = syncCount >= 2;
        return result;
    }

    public final void logException(final IOException e)
    {
        logger.log("Client: exception:\n" + e.toString());
    }

    /**
     * Обработчик сообщений слушателям-приёмникам событий клиента.
     * <br/>
     * <br/>
     * Обработчик хранит слабую ссылку на слушателя-приёмника,
     * во избежание его утечки при завершении жизни слушателя.
     */
    public static class ListenerHandler extends Handler
    {
        // Handler messages
        private static final int MSG_CONNECTED = 0;
        private static final int MSG_CONNECTION_LOST = 1;
        private static final int MSG_SERVER_DETAILS_AVAILABLE = 2;
        private static final int MSG_SYNCHRONIZED = 3;
        private static final int MSG_DISCONNECTED = 4;

        /**
         * The listener is held weakly, but the Client's callbacks field holds it strongly, so it
         * stays reachable for as long as the Client is.
         */
        public final WeakReference<ListenerHandler.ClientEvents> listenerRef;

        public ListenerHandler(final ListenerHandler.ClientEvents listener)
        {
            listenerRef = new WeakReference<ListenerHandler.ClientEvents>(listener);
        }

        @Override
        public void handleMessage(final Message message)
        {
            // If the listener has been collected, the event is dropped without any error.
            final ListenerHandler.ClientEvents listener = listenerRef.get();
            if (listener != null)
            {
                dispatch(message, listener);
            }
            super.handleMessage(message);
        }

        public final void dispatch(final Message message, final ListenerHandler.ClientEvents listener)
        {
            final int messageId = message.what;
            // Ids other than the five constants are ignored.
            switch (messageId)
            {
                case MSG_CONNECTED:
                    listener.notifyConnected();
                    break;
                case MSG_CONNECTION_LOST:
                    listener.notifyConnectionLost();
                    break;
                case MSG_SERVER_DETAILS_AVAILABLE:
                    listener.notifyServerDetails();
                    break;
                case MSG_SYNCHRONIZED:
                    listener.notifySynchronized();
                    break;
                case MSG_DISCONNECTED:
                    listener.notifyDisconnected();
                    break;
            }
        }

        /**
         * Необходимые обработчику {@link Client.ListenerHandler ListenerHandler}
         * методы слушателя-приёмника событий {@link Client Client}.
         */
        public interface ClientEvents
        {
            /**
             * Получает событие об установлении соединения клиента с сервером.
             */
            void notifyConnected();

            /**
             * Получает событие о разрыве соединения клиента с сервером.
             */
            void notifyConnectionLost();

            /**
             * Получает событие о готовности подробностей сервера подключения.
             */
            void notifyServerDetails();

            /**
             * Получает событие о завершении синхронизации с сервером.
             * Следите за значением {@link Client#getSynchronizationDiscrepancy()}.
             */
            void notifySynchronized();

            /**
             * Получает событие об отсоединении от сервера.
             */
            void notifyDisconnected();
        }
    }

    /**
     * Интерфейс слушателя установления и разрыва соединения с сервером.
     *
     * @see ListenerHandler
     */
    public interface OnConnectedListener
    {
        /**
         * Получает событие об установлении соединения клиента с сервером
         * или о его разрыве.
         */
        void onConnected(boolean connected);
    }

    /**
     * Интерфейс слушателя появления подробностей о сервере подключения.
     */
    public interface OnServerDetailsAvailableListener
    {
        /**
         * Получает событие о том, что теперь можно получить
         * подробности о сервере подключения.
         */
        void onServerDetailsAvailable();
    }

    /**
     * Интерфейс слушателя завершения синхронизации по времени.
     */
    public interface OnSynchronizedListener
    {
        /**
         * Получает событие о завершении синхронизации с сервером.
         */
        void onSynchronized();
    }

    /**
     * Интерфейс слушателя отсоединения от сервера.
     */
    public interface OnDisconnectedListener
    {
        /**
         * Получает событие об отсоединении клиента от сервера.
         */
        void onDisconnected();
    }

    /**
     * Слушатель-приёмник событий клиента.
     *
     * @see ListenerHandler
     */
    public final ListenerHandler.ClientEvents callbacks = new ListenerHandler.ClientEvents()
    {
        @Override
        public void notifyConnected()
        {
            // Both connection events go to the same listener: true here for an established
            // connection, false below for a lost one.
            onConnectedListener.onConnected(true);
        }

        @Override
        public void notifyConnectionLost()
        {
            onConnectedListener.onConnected(false);
        }

        @Override
        public void notifyServerDetails()
        {
            onServerDetailsAvailableListener.onServerDetailsAvailable();
        }

        @Override
        public void notifySynchronized()
        {
            onSynchronizedListener.onSynchronized();
        }

        @Override
        public void notifyDisconnected()
        {
            // Posted only by finishConnection, and only when the session had been connected.
            onDisconnectedListener.onDisconnected();
        }
    };
}
