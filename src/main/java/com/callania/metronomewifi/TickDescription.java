/*
 * Holds the metronome's current tick source and scope in atomic references, and tells registered
 * listeners each time either one is set. The setters only post message code 0 to a Handler. The
 * Handler then calls back, through a weakly referenced callback, into notifyListeners on its own
 * thread. Listeners therefore run on the thread whose looper the Handler uses, after the setter
 * has returned, and not inside the setter's call.
 */
package com.callania.metronomewifi;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>The class allows to dispatch a signal about of changes in metronome to
 * clients who use metronome information.</p>
 *
 * <p>Also this class contains common information about metronome.</p>
 */
public class TickDescription
{
    /**
     * Called once for every setSource or setScope call, even when the new value equals the old
     * one.
     */
    public interface TickListener
    {
        void onTick();
    }

    public enum TickSource
    {
        METRONOME, EDITOR, NETWORK, NONE
    }

    public enum TickScope
    {
        SOLO, COLLECTIVE_CLIENT, COLLECTIVE_SERVER
    }

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructs the enclosing TickDescription.
     */
    private static class TickHandler extends Handler
    {
        public interface HandlerListener
        {
            void onTick();
        }

        private final WeakReference<HandlerListener> listenerRef;

        public TickHandler(HandlerListener listener)
        {
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // If the listener has been garbage-collected, the message is simply dropped.
            HandlerListener l = listenerRef.get();

            if (null != l) {
                dispatchMessage(msg, l);
            }

            super.handleMessage(msg);
        }

        private void dispatchMessage(Message msg, HandlerListener l)
        {
            // Only code 0, the code scheduleNotify sends, produces a tick; any other code is
            // ignored.
            switch (msg.what) {
                case 0: {
                    l.onTick();
                    break;
                }
                default: {
                    // Do nothing.
                }
            }
        }
    }

    private final AtomicReference<TickSource> source =
            new AtomicReference<>(TickSource.NONE);
    private final AtomicReference<TickScope> scope =
            new AtomicReference<>(TickScope.SOLO);
    private final List<TickListener> listeners = new ArrayList<>();
    /**
     * Kept here as a strong reference so that the handler's weak reference stays valid for as long
     * as this object lives.
     */
    private final TickHandler.HandlerListener callback =
            new TickHandler.HandlerListener()
            {
                @Override
                public void onTick() {
                    notifyListenersOf(TickDescription.this);
                }
            };
    /**
     * Built during field initialisation, so every listener call happens on the thread that created
     * this TickDescription.
     */
    private final TickHandler handler = new TickHandler(callback);

    private static void notifyListenersOf(TickDescription td)
    {
        td.notifyListeners();
    }

    private void notifyListeners()
    {
        // Listeners are called in the order they were added.
        for (TickListener listener : listeners) {
            listener.onTick();
        }
    }

    private void scheduleNotify()
    {
        // Each call posts its own message, so two quick setter calls produce two ticks, not one.
        handler.sendEmptyMessage(0);
    }

    public void addListener(TickListener listener)
    {
        // Duplicate registrations are ignored; contains compares with equals.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TickListener listener)
    {
        listeners.remove(listener);
    }

    public TickSource getSource()
    {
        return source.get();
    }

    public void setSource(TickSource ts)
    {
        source.set(ts);
        // The value is stored before the message is posted, so a listener reading getSource sees
        // this value or a later one.
        scheduleNotify();
    }

    public TickScope getScope()
    {
        return scope.get();
    }

    public void setScope(TickScope ts)
    {
        scope.set(ts);
        scheduleNotify();
    }
}
