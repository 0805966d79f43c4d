/*
 * Makes sure only one screen change runs at a time. When idle, showScreen marks the screener busy
 * and posts a message to ScreenHandler. While busy, the latest request is parked in pendingScreen
 * and replaces any earlier one. When the shown screen calls setupFinished, a parked screen is
 * posted next and busy stays set; otherwise busy is cleared and the show-screen listener is
 * notified. Messages run on the thread whose looper the handler was created on, and the callback
 * passes them to the registered FragmentSetter or ShowScreenListener.
 */
package com.callania.metronomewifi;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

public class Screener {
    /**
     * Cached enum values, indexed by the ordinal carried as arg1 in what-0 messages;
     * showFragmentAt maps the index back to a name.
     */
    public static final Screener.ScreenName[] SCREEN_NAMES = Screener.ScreenName.values();

    public volatile boolean busy;
    public Screener.FragmentSetter fragmentSetter;
    public Screener.ShowScreenListener showScreenListener;
    // Коммандер обработчика экранов
    public final Screener.ScreenHandler.ScreenHandlerCallback handlerCallback = new Screener.ScreenHandler.ScreenHandlerCallback() {
        @Override
        public void onFragmentSelected(int screenIndex) {
            Screener.this.showFragmentAt(screenIndex);
        }

        @Override
        public void onNotifyShowScreen() {
            Screener.this.notifyShowScreen();
        }
    };
    // Ожидается ли вызов отображения экрана
    public final AtomicReference<ScreenName> pendingScreen;
    // Обработчик вызова отображения экрана
    public final Screener.ScreenHandler handler;

    public Screener() {
        this.pendingScreen = new AtomicReference(null);
        this.handler = new Screener.ScreenHandler(this.handlerCallback);
        this.reset();
    }

    public void release() {
        this.reset();
    }

    public void setFragmentSetter(Screener.FragmentSetter setter) {
        this.fragmentSetter = setter;
    }

    /**
     * Clears only if this exact instance is registered, so an old owner removing itself cannot
     * drop a newer setter.
     */
    public void removeFragmentSetter(Screener.FragmentSetter setter) {
        if (setter == this.fragmentSetter) {
            this.fragmentSetter = null;
        }

    }

    public void setShowScreenListener(Screener.ShowScreenListener listener) {
        this.showScreenListener = listener;
    }

    public void removeShowScreenListener(Screener.ShowScreenListener listener) {
        if (listener == this.showScreenListener) {
            this.showScreenListener = null;
        }

    }

    /**
     * Called once the current screen has set itself up. If a request is parked, busy stays true
     * and that screen is posted, so its own setupFinished call releases the queue. Otherwise busy
     * is cleared and message 1 leads to notifyShowScreen.
     */
    public synchronized void setupFinished() {
        if (this.pendingScreen.get() == null) {
            this.busy = false;
            this.handler.sendEmptyMessage(1);
        } else {
            ScreenName screenName = this.pendingScreen.getAndSet(null);
            Message m = this.handler.obtainMessage(0, screenName.ordinal(), 0);
            this.handler.sendMessage(m);
        }

    }

    /**
     * Example: METRONOME while idle posts what 0 with arg1 0. If EDITOR and then NETWORK are
     * requested during that change, only NETWORK stays parked.
     */
    public synchronized void showScreen(ScreenName screenName) {
        if (!this.busy) {
            this.busy = true;
            Message m = this.handler.obtainMessage(0, screenName.ordinal(), 0);
            this.handler.sendMessage(m);
        } else {
            this.pendingScreen.set(screenName);
        }

    }

    /**
     * Also drops the setter and the listener, so owners must register again after release.
     */
    public final void reset() {
        this.busy = false;
        this.pendingScreen.set(null);
        this.fragmentSetter = null;
        this.showScreenListener = null;
    }

    /**
     * Out-of-range indices and a missing setter are ignored. The field is read once, so a
     * concurrent removal cannot null it between the check and the call.
     */
    public final void showFragmentAt(int screenIndex) {
        Screener.FragmentSetter setter = this.fragmentSetter;
        if (setter != null && screenIndex >= 0 && screenIndex < SCREEN_NAMES.length) {
            setter.setFragment(SCREEN_NAMES[screenIndex]);
        }

    }

    public final void notifyShowScreen() {
        Screener.ShowScreenListener listener = this.showScreenListener;
        if (listener != null) {
            listener.onShowScreen();
        }

    }

    public static enum ScreenName {
        METRONOME,
        EDITOR,
        NETWORK,
        ADJUST,
        SETTINGS,
        DONATIONS,
        ABOUT,
        THANKS,
        LOG;

        private ScreenName() {
        }
    }

    //Установщик фрагментов
    public static class ScreenHandler extends Handler {
        public final WeakReference<Screener.ScreenHandler.ScreenHandlerCallback> listenerRef;

        public ScreenHandler(Screener.ScreenHandler.ScreenHandlerCallback listener) {
            this.listenerRef = new WeakReference(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            Screener.ScreenHandler.ScreenHandlerCallback listener = this.listenerRef.get();
            if (listener != null) {
                this.dispatch(msg, listener);
            }

            super.handleMessage(msg);
        }

        /**
         * what 0 carries a screen ordinal in arg1, and what 1 has no payload. Other codes are
         * ignored.
         */
        public final void dispatch(Message msg, Screener.ScreenHandler.ScreenHandlerCallback listener) {
            switch(msg.what) {
                case 0:
                    listener.onFragmentSelected(msg.arg1);
                    break;
                case 1:
                    listener.onNotifyShowScreen();
            }

        }

        public interface ScreenHandlerCallback {
            void onNotifyShowScreen();

            void onFragmentSelected(int screenIndex);
        }
    }

    //Интерфейс прорисовки экранов
    public interface ShowScreenListener {
        void onShowScreen();
    }

    //Интерфейс загрузки исполнительных фрагментов
    public interface FragmentSetter {
        void setFragment(ScreenName screenName);
    }
}
