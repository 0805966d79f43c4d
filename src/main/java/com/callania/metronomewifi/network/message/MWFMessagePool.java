/*
 * Keeps one object pool per concrete message type so that messages are reused instead of allocated
 * for each send or receive. The constructor builds each pool with a factory whose instances are
 * bound to the given handler; ResponsePlayingDetails also gets the tape provider. The getBlank
 * methods hand out an instance from the matching pool, and recycle returns one by its runtime
 * type. A reused instance keeps its old field values until its init method overwrites them.
 */
package com.callania.metronomewifi.network.message;

import com.callania.metronomewifi.network.interact.Message;
import com.callania.metronomewifi.network.interact.MessagePool;
import com.evnoza.arnold.framework.utils.Pool;

/**
 * Adding a message type needs a pool field, a create method, a getBlank method and a branch in
 * recycle, besides a case in MWFMessageDelivery.receive.
 */
public class MWFMessagePool implements MessagePool {

    //****************************************************************************
    // Private properties
    //****************************************************************************
    public final Pool<Broadcast> broadcastPool;
    public final Pool<GoodBye> goodByePool;
    public final Pool<Request> requestPool;
    public final Pool<ResponseServerDetails> responseServerDetailsPool;
    public final Pool<ResponseUrgentModeBegin> responseUrgentModeBeginPool;
    public final Pool<ResponseUrgentModeEnd> responseUrgentModeEndPool;
    public final Pool<ResponseTimeNow> responseTimeNowPool;
    public final Pool<ResponsePlayingDetails> responsePlayingDetailsPool;
    public final Pool<Vent> ventPool;

    //****************************************************************************
    // Constructors
    //****************************************************************************
    public MWFMessagePool(
            MWFMessageHandler handler,
            ResponsePlayingDetails.ClearTapeProvider tapeProvider) {
        // Every factory captures the same handler, so every pooled message dispatches to it
        // through MWFMessage.handle.
        broadcastPool = createBroadcastPool(handler);
        requestPool = createRequestPool(handler);
        responseServerDetailsPool = createResponseServerDetailsPool(handler);
        responseUrgentModeBeginPool = createResponseUrgentModeBeginPool(handler);
        responseUrgentModeEndPool = createResponseUrgentModeEndPool(handler);
        responseTimeNowPool = createResponseTimeNowPool(handler);
        // Only this pool needs the tape provider, which receiveData uses to get an empty tape to
        // load into.
        responsePlayingDetailsPool = createResponsePlayingDetailsPool(handler, tapeProvider);
        ventPool = createVentPool(handler);
        goodByePool = createGoodByePool(handler);
    }

    //****************************************************************************
    // Public interface
    //****************************************************************************
    public Broadcast getBlankBroadcast() {
        // Nothing here clears the instance, so the caller should call init before sending it.
        return broadcastPool.newObject();
    }

    public GoodBye getBlankGoodBye() {
        return goodByePool.newObject();
    }

    /**
     * A Request needs init(action) before sending, which gives it a code and a fresh random
     * request id.
     */
    public Request getBlankRequest() {
        return requestPool.newObject();
    }

    public ResponsePlayingDetails getBlankResponsePlayingDetails() {
        return responsePlayingDetailsPool.newObject();
    }

    public ResponseServerDetails getBlankResponseServerDetails() {
        return responseServerDetailsPool.newObject();
    }

    public ResponseTimeNow getBlankResponseTimeNow() {
        return responseTimeNowPool.newObject();
    }

    public ResponseUrgentModeBegin getBlankResponseUrgentModeBegin() {
        return responseUrgentModeBeginPool.newObject();
    }

    public ResponseUrgentModeEnd getBlankResponseUrgentModeEnd() {
        return responseUrgentModeEndPool.newObject();
    }

    public Vent getBlankVent() {
        return ventPool.newObject();
    }

    /**
     * Every class tested is final, so at most one branch matches; an object of another type, or
     * null, is dropped without effect.
     */
    @Override
    public void recycle(Message message) {
        if (message instanceof Broadcast) {
            broadcastPool.free((Broadcast)message);
        } else if (message instanceof Request) {
            requestPool.free((Request)message);
        } else if (message instanceof ResponseServerDetails) {
            responseServerDetailsPool.free((ResponseServerDetails)message);
        } else if (message instanceof ResponseUrgentModeBegin) {
            responseUrgentModeBeginPool.free((ResponseUrgentModeBegin)message);
        } else if (message instanceof ResponseUrgentModeEnd) {
            responseUrgentModeEndPool.free((ResponseUrgentModeEnd)message);
        } else if (message instanceof ResponseTimeNow) {
            responseTimeNowPool.free((ResponseTimeNow)message);
        } else if (message instanceof ResponsePlayingDetails) {
            responsePlayingDetailsPool.free((ResponsePlayingDetails)message);
        } else if (message instanceof Vent) {
            ventPool.free((Vent)message);
        } else if (message instanceof GoodBye) {
            goodByePool.free((GoodBye)message);
        }
    }

    //****************************************************************************
    // Implementation
    //****************************************************************************
    public final Pool<Broadcast> createBroadcastPool(final MWFMessageHandler handler) {
        // Builds each Broadcast bound to the handler; its action code stays ACTION_ABSENT until
        // init is called.
        Pool.PoolObjectFactory<Broadcast> factory = new Pool.PoolObjectFactory<Broadcast>() {

            @Override
            public Broadcast createObject() {
                return new Broadcast(handler);
            }
        };
        return new Pool<>(factory, 128);
    }

    /**
     * GoodBye instances set their own code in the constructor, so they are ready to send as soon
     * as they leave the pool.
     */
    public final Pool<GoodBye> createGoodByePool(final MWFMessageHandler handler) {
        Pool.PoolObjectFactory<GoodBye> factory = new Pool.PoolObjectFactory<GoodBye>() {

            @Override
            public GoodBye createObject() {
                return new GoodBye(handler);
            }
        };
        return new Pool<>(factory, 64);
    }

    /**
     * A new Request starts with ACTION_ABSENT, a null action and request id 0 until one of the two
     * init overloads runs.
     */
    public final Pool<Request> createRequestPool(final MWFMessageHandler handler) {
        Pool.PoolObjectFactory<Request> factory = new Pool.PoolObjectFactory<Request>() {

            @Override
            public Request createObject() {
                return new Request(handler);
            }
        };
        return new Pool<>(factory, 128);
    }

    /**
     * Each created ResponsePlayingDetails keeps the provider in a final field for its whole life
     * in the pool.
     */
    public final Pool<ResponsePlayingDetails> createResponsePlayingDetailsPool(
            final MWFMessageHandler handler,
            final ResponsePlayingDetails.ClearTapeProvider tapeProvider) {
        Pool.PoolObjectFactory<ResponsePlayingDetails> factory =
                new Pool.PoolObjectFactory<ResponsePlayingDetails>() {
            @Override
            public ResponsePlayingDetails createObject() {
                return new ResponsePlayingDetails(handler, tapeProvider);
            }
        };
        return new Pool<>(factory, 64);
    }

    /**
     * Response types fix their code in the constructor; only the request id and payload change
     * from use to use, through init or receive.
     */
    public final Pool<ResponseServerDetails> createResponseServerDetailsPool(
            final MWFMessageHandler handler) {
        Pool.PoolObjectFactory<ResponseServerDetails> factory =
                new Pool.PoolObjectFactory<ResponseServerDetails>() {
            @Override
            public ResponseServerDetails createObject() {
                return new ResponseServerDetails(handler);
            }
        };
        return new Pool<>(factory, 64);
    }

    /**
     * A new ResponseTimeNow has nanoTime 0 and request id 0 until init or receive fills them.
     */
    public final Pool<ResponseTimeNow> createResponseTimeNowPool(final MWFMessageHandler handler) {
        Pool.PoolObjectFactory<ResponseTimeNow> factory = new Pool.PoolObjectFactory<ResponseTimeNow>() {

            @Override
            public ResponseTimeNow createObject() {
                return new ResponseTimeNow(handler);
            }
        };
        return new Pool<>(factory, 64);
    }

    /**
     * Urgent-mode responses carry only the request id, so Response.init(request) is all they need
     * before sending.
     */
    public final Pool<ResponseUrgentModeBegin> createResponseUrgentModeBeginPool(
            final MWFMessageHandler handler) {
        Pool.PoolObjectFactory<ResponseUrgentModeBegin> factory =
                new Pool.PoolObjectFactory<ResponseUrgentModeBegin>() {
            @Override
            public ResponseUrgentModeBegin createObject() {
                return new ResponseUrgentModeBegin(handler);
            }
        };
        return new Pool<>(factory, 64);
    }

    public final Pool<ResponseUrgentModeEnd> createResponseUrgentModeEndPool(
            final MWFMessageHandler handler) {
        Pool.PoolObjectFactory<ResponseUrgentModeEnd> factory =
                new Pool.PoolObjectFactory<ResponseUrgentModeEnd>() {
            @Override
            public ResponseUrgentModeEnd createObject() {
                return new ResponseUrgentModeEnd(handler);
            }
        };
        return new Pool<>(factory, 64);
    }

    /**
     * Vent fixes ACTION_VENT at construction and has no payload.
     */
    public final Pool<Vent> createVentPool(final MWFMessageHandler handler) {
        Pool.PoolObjectFactory<Vent> factory = new Pool.PoolObjectFactory<Vent>() {

            @Override
            public Vent createObject() {
                return new Vent(handler);
            }
        };
        return new Pool<>(factory, 64);
    }
}
