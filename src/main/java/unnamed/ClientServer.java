/*
 * Serves one accepted client socket. serve hands a task to the executor that builds an Interactor
 * over the socket streams and starts it, and the handlers built in the constructor route incoming
 * requests, vents, good-byes and urgent integer codes back into this object's methods. The
 * connection is in one of two interaction modes: NORMAL, where pooled message objects are
 * exchanged, or URGENT, where raw numeric codes travel on the long channel. lock guards the mode
 * switches, broadcast and disconnect, and once disconnect has set finished no mode switch happens.
 * When the interactor finishes, or setup fails with an I/O error, finishServing closes the socket,
 * drops this client's tape subscription and notifies the listener.
 */
package unnamed;

import com.callania.metronomewifi.DJ;
import com.callania.metronomewifi.log.ILogger;
import com.callania.metronomewifi.network.InteractionMode;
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
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Обработка единичного подключения клиента.
 */
public class ClientServer
{
    /**
     * Слушатель завершения работы сервера для клиента.
     */
    public interface ClientFinishListener
    {
        /**
         * Уведомление.
         *
         * @param clientServer завершивший работу сервер клиента
         */
        void onClientFinished(ClientServer clientServer);
    }

    /**
     * Shared by all instances; each constructor draws one clientId from it.
     */
    public static final Random RANDOM = new Random();

    /**
     * Ассоциированный с клиентом сокет.
     */
    public final Socket socket;

    /**
     * Поставщик задач исполнения.
     */
    public final Executor executor;

    /**
     * Провайдер текущего времени.
     */
    public final TimeKeeper timeKeeper;

    /**
     * Поставщик управляемого ритма.
     */
    public final DJ rhythmController;

    /**
     * Аппендер журнала.
     */
    public final ILogger logger;

    /**
     * Идентификатор клиента. Может быть использован для разграничения ритма.
     */
    public final int clientId;

    /**
     * Номер подключения клиента (обслуживания обработки).
     */
    public final int number;

    /**
     * Имя сервера, передаваемое клиенту по запросу.
     */
    public final String name;

    /**
     * Адрес сервера, передаваемый клиенту по запросу.
     */
    public final String serverAddress;

    /**
     * Слушатель завершения работы сервера для клиента.
     */
    public final ClientFinishListener finishListener;

    /**
     * Пул сообщений.
     */
    public final MWFMessagePool messagePool;

    /**
     * Поставщик интеракторов.
     */
    public final Interactor.Creator interactorCreator;

    /**
     * Current interactor.
     */
    public final AtomicReference<Interactor> interactor;

    /**
     * Режим взаимодействия.
     */
    public InteractionMode interactionMode;

    /**
     * Используется в {@link #disconnect()},
     * {@link #broadcast(Broadcast.Action)}, {@link #enterNormalMode(Interactor)}
     * и {@link #enterUrgentMode(Interactor)}.
     */
    public final Lock lock;

    /**
     * Признак является ли текущее обслуживание неактивным.
     * Значение модифицируется в {@link #disconnect()}.
     */
    public volatile boolean finished;

    /**
     * @param executor         поставщик задач исполнения
     * @param socket           ассоциированный с клиентом сокет
     * @param timeKeeper       провайдер текущего времени
     * @param rhythmController поставщик управляемого ритма
     * @param logger           аппендер журнала
     * @param number           номер подключения клиента (обслуживания обработки)
     * @param name             имя сервера, передаваемое клиенту по запросу
     * @param serverAddress    адрес сервера, передаваемый клиенту по запросу
     * @param finishListener   слушатель завершения работы сервера для клиента
     */
    public ClientServer(final Executor executor,
                 final Socket socket,
                 final TimeKeeper timeKeeper,
                 final DJ rhythmController,
                 final ILogger logger,
                 final int number,
                 final String name,
                 final String serverAddress,
                 final ClientFinishListener finishListener)
    {
        this.executor = executor;
        this.socket = socket;
        this.timeKeeper = timeKeeper;
        this.rhythmController = rhythmController;
        this.logger = logger;
        // clientId keys this client's tape in the playing tape distributor, both when playing
        // details are read and when finishServing unsubscribes.
        clientId = RANDOM.nextInt();
        this.number = number;
        this.name = name;
        this.serverAddress = serverAddress;
        this.finishListener = finishListener;
        // Each step uses objects built by the step before: the pool takes the handler and the
        // clear-tape provider, and the delivery and the interactor creator are then built on that
        // pool.
        MWFMessageHandler handler = createMessageHandler();
        ResponsePlayingDetails.ClearTapeProvider clearTapeProvider =
                createClearTapeProvider();
        messagePool = new MWFMessagePool(handler, clearTapeProvider);
        MWFMessageDelivery delivery = new MWFMessageDelivery(messagePool);
        Interactor.OnStartListener onStartListener = createStartListener();
        Interactor.OnFinishListener onFinishListener = createFinishListener();
        Interactor.UrgentInputHandler urgentInputHandler =
                createUrgentInputHandler();
        // Every interactor made by serve shares this one pool, delivery and set of listeners, so
        // its callbacks land in this instance's processRequest, processVent, processGoodBye,
        // enterNormalMode and finishServing.
        interactorCreator = new Interactor.Creator(delivery,
                messagePool,
                onStartListener,
                onFinishListener,
                urgentInputHandler,
                logger);
        // Stays null until the task in serve has stored an interactor; disconnect and broadcast do
        // nothing while it is null.
        interactor = new AtomicReference<>(null);
        // Each connection starts in NORMAL mode, in which message objects are exchanged.
        interactionMode = InteractionMode.NORMAL;
        lock = new ReentrantLock();
        finished = false;
    }

    /**
     * Обслуживание клиента.
     */
    public void serve()
    {
        logger.log("ServingClient#" + number + ": serve");
        // Setup and interaction run on an executor thread, so serve returns at once and the
        // interactor may not be set yet when it does.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Fetching either stream can throw IOException, for example on a closed
                    // socket; the catch then logs it and runs finishServing, so the socket is
                    // closed and the listener told.
                    InputStream inputStream = socket.getInputStream();
                    OutputStream outputStream = socket.getOutputStream();
                    String name = "ServingClient#" + number;
                    final Interactor newInteractor =
                            interactorCreator.createInteractor(name,
                                    inputStream,
                                    outputStream);
                    // The reference is stored only after interact() returns, so disconnect and
                    // broadcast can reach this interactor only from that point on.
                    newInteractor.interact();
                    interactor.set(newInteractor);
                }
                catch (IOException e)
                {
                    logIoException(e);
                    finishServing();
                }
            }
        });
    }

    /**
     * Отключение клиента от сервера.
     */
    public void disconnect()
    {
        logger.log("ServingClient#" + number + ": disconnect");
        Interactor currentInteractor = this.interactor.get();
        // With no interactor yet, nothing is sent and finished stays false.
        if (currentInteractor != null)
        {
            // Blocking
            lock.lock();
            try
            {
                // Set under the lock before replying, so a later enterNormalMode or
                // enterUrgentMode call sees it and leaves the mode alone.
                finished = true;
                // The good-bye must match the current mode: in NORMAL mode a pooled GoodBye
                // message is sent, and in URGENT mode the raw ACTION_GOOD_BYE code is sent on the
                // long channel and then skip is called.
                if (interactionMode == InteractionMode.NORMAL)
                {
                    sendGoodByeAndSkip(currentInteractor);
                }
                else if (interactionMode == InteractionMode.URGENT)
                {
                    urgentOutInt(currentInteractor, Protocol.ACTION_GOOD_BYE);
                    currentInteractor.skip();
                }
            }
            finally
            {
                lock.unlock();
            }
        }
    }

    /**
     * Reached from the interactor's finish listener and from a setup I/O failure in serve. Closing
     * is skipped if the socket is already closed, but the unsubscribe by clientId and the listener
     * call run either way.
     */
    public final void finishServing()
    {
        logger.log("ServingClient#" + number + ": on finish actions");
        closeClientSocket();
        rhythmController.getPlayingTapeDistributor().unsubscribe(clientId);
        finishListener.onClientFinished(this);
    }

    /**
     * Lets the message pool ask the DJ for the network rhythm tape each time one is needed,
     * instead of holding one fixed tape.
     */
    public final ResponsePlayingDetails.ClearTapeProvider createClearTapeProvider()
    {
        return new ResponsePlayingDetails.ClearTapeProvider()
        {
            @Override
            public Tape provideClearTape()
            {
                return rhythmController.getTapeForNetworkRhythm();
            }
        };
    }

    /**
     * Maps each message kind to this object's logic: requests go to processRequest, vents to
     * processVent and good-byes to processGoodBye, while broadcasts and responses from the client
     * are ignored.
     */
    public final MWFMessageHandler createMessageHandler()
    {
        return new MWFMessageHandler()
        {
            @Override
            public void handleRequest(Request request, Interactor interactor)
            {
                processRequest(request, interactor);
            }

            @Override
            public void handleBroadcast(Broadcast message, Interactor interactor)
            {
                // do nothing
            }

            @Override
            public void handleVent(Vent message, Interactor interactor)
            {
                processVent(interactor);
            }

            @Override
            public void handleGoodBye(GoodBye message, Interactor interactor)
            {
                processGoodBye(interactor);
            }

            @Override
            public void handleResponse(Response response, Interactor interactor)
            {
                // do nothing
            }
        };
    }

    /**
     * Takes a blank Vent from the pool and sends it as an ordinary message, not as an urgent code.
     */
    public final void sendBlankVent(Interactor interactor)
    {
        interactor.out(messagePool.getBlankVent());
    }

    /**
     * Reached from the urgent code ACTION_REQUEST_URGENT_MODE_END. It switches input back to
     * messages and confirms with ACTION_RESPONSE_URGENT_MODE_END.
     */
    public final void enterNormalMode(Interactor interactor)
    {
        lock.lock();
        try
        {
            // Skipped once disconnect has set finished, so a closing connection is not switched
            // back.
            if (!finished)
            {
                logger.log("ServingClient#" + number +
                        ": interaction mode is NORMAL");
                interactionMode = InteractionMode.NORMAL;
                // Input is switched back to MESSAGE first, and the confirmation is then sent as a
                // raw code on the long channel.
                interactor.setInputMode(Interactor.InputMode.MESSAGE);
                urgentOutInt(interactor, Protocol.ACTION_RESPONSE_URGENT_MODE_END);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Reached from a REQUEST_URGENT_MODE_BEGIN message. Under the lock, and only while not
     * finished, it records URGENT, switches input to URGENT_INT codes and sends a blank Vent as a
     * message.
     */
    public final void enterUrgentMode(Interactor interactor)
    {
        // Blocking
        lock.lock();
        try
        {
            if (!finished)
            {
                logger.log("ServingClient#" + number +
                        ": interaction mode is URGENT");
                interactionMode = InteractionMode.URGENT;
                interactor.setInputMode(Interactor.InputMode.URGENT_INT);
                sendBlankVent(interactor);
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Handles a Vent message read in message input mode. It logs the current input mode and
     * replies on the long channel, leaving interactionMode unchanged.
     */
    public final void processVent(Interactor interactor)
    {
        logger.log("ServingClient#" + number + ": receive ACTION_VENT");
        logger.log("ServingClient#" + number +
                ": interactor input mode is " + interactor.getInputMode());
        // Replies with ACTION_RESPONSE_URGENT_MODE_BEGIN, the same code sent in answer to the urgent
        // code ACTION_VENT.
        urgentOutInt(interactor, Protocol.ACTION_RESPONSE_URGENT_MODE_BEGIN);
    }

    /**
     * Used by disconnect in NORMAL mode. On the urgent path the code is sent and skip is called
     * directly, but here the skip is left to skipAfterOut, with the fixed 1950L argument.
     */
    public final void sendGoodByeAndSkip(Interactor interactor)
    {
        interactor.skipAfterOut(messagePool.getBlankGoodBye(), 1950L);
    }

    /**
     * Ties the interactor's end to finishServing, so the socket and the tape subscription are
     * released whenever the interactor reports that it has finished.
     */
    public final Interactor.OnFinishListener createFinishListener()
    {
        return new Interactor.OnFinishListener()
        {
            @Override
            public void onFinish()
            {
                logger.log("ServingClient#" + number + ": finish");
                finishServing();
            }
        };
    }

    /**
     * Only logs the start; no state changes here.
     */
    public final Interactor.OnStartListener createStartListener()
    {
        return new Interactor.OnStartListener()
        {
            @Override
            public void onStart(Interactor interactor)
            {
                logger.log("ServingClient#" + number + ": start");
            }
        };
    }

    /**
     * Decodes urgent integer codes read in URGENT_INT input mode. A time request gets timeKeeper's
     * nano time on the long channel, a mode-end request runs enterNormalMode, a vent gets
     * ACTION_RESPONSE_URGENT_MODE_BEGIN and a good-bye skips the interactor. Other codes and every
     * urgent long are ignored.
     */
    public final Interactor.UrgentInputHandler createUrgentInputHandler()
    {
        return new Interactor.UrgentInputHandler()
        {
            @Override
            public void handleUrgentInt(int argument, Interactor interactor)
            {
                if (argument == Protocol.ACTION_REQUEST_TIME_NOW)
                {
                    // Ответ текущим временем сервера
                    long nanoTime = timeKeeper.getNanoTime();
                    urgentLongOut(interactor, nanoTime);
                }
                else if (argument == Protocol.ACTION_REQUEST_URGENT_MODE_END)
                {
                    enterNormalMode(interactor);
                }
                else if (argument == Protocol.ACTION_VENT)
                {
                    urgentOutInt(interactor, Protocol.ACTION_RESPONSE_URGENT_MODE_BEGIN);
                }
                else if (argument == Protocol.ACTION_GOOD_BYE)
                {
                    processGoodBye(interactor);
                }
            }

            @Override
            public void handleUrgentLong(long argument, Interactor interactor)
            {
                // do nothing
            }
        };
    }

    /**
     * Отправка клиенту сообщения для широковещательных уведомлений.
     *
     * @param action код действия
     */
    public void broadcast(Broadcast.Action action)
    {
        logger.log("ServingClient#" + number + ": broadcast " + action);
        Interactor currentInteractor = interactor.get();
        if (currentInteractor != null)
        {
            // Blocking
            lock.lock();
            try
            {
                // Broadcasts go out only in NORMAL mode; in URGENT mode, or with no interactor,
                // the action is dropped, not queued.
                if (interactionMode == InteractionMode.NORMAL)
                {
                    sendBroadcast(currentInteractor, action);
                }
            }
            finally
            {
                lock.unlock();
            }
        }
    }

    /**
     * Answers each request kind with a pooled response object built from the request. Server
     * details carry name and serverAddress, time-now carries timeKeeper's nano time, and playing
     * details carry the DJ's start state and this client's tape. REQUEST_URGENT_MODE_BEGIN
     * switches the mode, while REQUEST_URGENT_MODE_END and unknown actions send nothing.
     */
    public final void processRequest(Request request, Interactor interactor)
    {
        Request.Action action = request.getAction();
        switch (action)
        {
            case REQUEST_SERVER_DETAILS:
            {
                ResponseServerDetails responseServerDetails =
                        messagePool.getBlankResponseServerDetails();
                responseServerDetails.init(request, name, serverAddress);
                interactor.out(responseServerDetails);
                break;
            }
            case REQUEST_URGENT_MODE_BEGIN:
            {
                logger.log("ServingClient#" + number +
                        ": REQUEST_URGENT_MODE_BEGIN");
                enterUrgentMode(interactor);
                break;
            }
            case REQUEST_URGENT_MODE_END:
            {
                logger.log("ServingClient#" + number +
                        ": REQUEST_URGENT_MODE_END");
                // do nothing
                break;
            }
            case REQUEST_TIME_NOW:
            {
                ResponseTimeNow responseTimeNow =
                        messagePool.getBlankResponseTimeNow();
                long nanoTime = timeKeeper.getNanoTime();
                responseTimeNow.init(request, nanoTime);
                interactor.out(responseTimeNow);
                break;
            }
            case REQUEST_PLAYING_DETAILS:
            {
                ResponsePlayingDetails responsePlayingDetails =
                        messagePool.getBlankResponsePlayingDetails();
                long startNanoTime = rhythmController.getStartNanoTime();
                // -1L означает остановленное воспроизведение
                if (startNanoTime != -1L)
                {
                    responsePlayingDetails.init(request,
                            startNanoTime,
                            rhythmController.getStartElementId(),
                            rhythmController.getPlayingTapeDistributor()
                                    .getTape(clientId));
                }
                else
                {
                    // A stopped rhythm is reported as a -1L start time, a -1 element id and no
                    // tape, so the client sees the same -1L marker.
                    responsePlayingDetails.init(request,
                            -1L,
                            -1,
                            null);
                }
                interactor.out(responsePlayingDetails);
                break;
            }
            default:
            {
                // do nothing
                break;
            }
        }
    }

    /**
     * Reached both from a GoodBye message and from the urgent ACTION_GOOD_BYE code. It only skips
     * the interactor; the socket is left to finishServing.
     */
    public final void processGoodBye(Interactor interactor)
    {
        logger.log("ServingClient#" + number + ": handle ACTION_GOOD_BYE");
        interactor.skip();
    }

    /**
     * Fills a pooled Broadcast with the action and sends it; broadcast calls this under the lock
     * and only in NORMAL mode.
     */
    public final void sendBroadcast(Interactor interactor, Broadcast.Action action)
    {
        Broadcast broadcast = messagePool.getBlankBroadcast();
        broadcast.init(action);
        interactor.out(broadcast);
    }

    /**
     * Every urgent reply, including int protocol codes, travels on the long channel; this only
     * widens the code.
     */
    public final void urgentOutInt(Interactor interactor, int argument)
    {
        // Widening sign-extends, so -110012300 stays -110012300L on the long channel.
        urgentLongOut(interactor, argument);
    }

    /**
     * Every urgent value this class writes passes through here, from urgentOutInt and from the
     * time reply alike.
     */
    public final void urgentLongOut(Interactor interactor, long argument)
    {
        interactor.urgentLongOut(argument);
    }

    public final void closeClientSocket()
    {
        // Checking isClosed stops a repeated finishServing from closing the socket twice; the
        // result of closeSocket is only logged and does not change the flow.
        if (!socket.isClosed())
        {
            boolean success = SocketUtils.closeSocket(socket);
            if (success)
            {
                logger.log("ServingClient#" + number +
                        ": client socket is closed");
            }
            else
            {
                logger.log("ServingClient#" + number +
                        ": failed to close client socket");
            }
        }
    }

    /**
     * Only logs; the caller decides whether to finish serving.
     */
    public final void logIoException(IOException exception)
    {
        logger.log("ServingClient#" + number + ": IO exception: " +
                exception.toString());
    }
}
