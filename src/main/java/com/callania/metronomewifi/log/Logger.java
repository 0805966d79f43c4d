/*
 * Builds one bounded text from timestamped lines and passes changes to a single LogListener
 * through an Android Handler. log() appends under the shared lock. It then posts either a new-line
 * event paired with one queued line, or a refresh event when the text had to be trimmed. The
 * handler later calls pollAndSendLine or sendRefresh on its looper thread. setLogListener pushes
 * the whole current text at once, and skipLogListener drops the listener together with all queued
 * events and lines.
 */
package com.callania.metronomewifi.log;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Queue;

/**
 * Логирует строки.
 *
 * @see Log
 */
public class Logger implements ILogger, LogPresenter
{

    @Override
    public void log(String str)
    {
        synchronized (lock)
        {
            Calendar cal = Calendar.getInstance();
            Date when = cal.getTime();
            String timestamped = "[" + timestampFormat.format(when) + "] " + str + '\n';
            // A single line longer than SIZE_LIMIT loses its head here too, so the queued copy and
            // the appended text stay identical.
            timestamped = trimIfLong(timestamped);
            logText += timestamped;
            // Checked before trimming: once the head of the text has been cut, the text is sent
            // whole through a refresh event instead of as one new line.
            final boolean exceedsLimit = exceedsLimit(logText);
            logText = trimIfLong(logText);
            if (exceedsLimit)
            {
                handler.sendEmptyMessage(LogHandler.LOG_REFRESH_EVENT);
            }
            else
            {
                // Each queued line is matched by one NEW_LINE_EVENT message, which pollAndSendLine
                // answers by taking one line off the head; the message is sent only when the offer
                // succeeded.
                final boolean added = pendingLines.offer(timestamped);
                if (added)
                {
                    handler.sendEmptyMessage(LogHandler.NEW_LINE_EVENT);
                }
            }
        }
    }



    @Override
    public void setLogListener(LogListener listener)
    {
        synchronized (lock)
        {
            this.listener = listener;
            if (this.listener != null)
            {
                // The new listener gets the full current text through onLog, not onLogRefresh.
                this.listener.onLog(logText);
            }
        }
    }



    @Override
    public void skipLogListener(LogListener listener)
    {
        synchronized (lock)
        {
            // Only the installed listener can unregister; any other instance leaves the state
            // untouched.
            if (listener == this.listener)
            {
                this.listener = null;
                // Pending messages and lines are dropped together so the one-to-one pairing
                // between them holds for the next listener.
                handler.removeCallbacksAndMessages(null);
                pendingLines.clear();
            }
        }
    }



    /**
     * Instance fields initialize in text order, so this is set before handler is built and
     * LogHandler receives a non-null object; the Logger holds it strongly, which keeps the
     * handler's weak reference alive.
     */
    public final LogHandler.Callbacks callbacks = new LogHandler.Callbacks()
    {
        @Override
        public void onLine()
        {
            pollAndSendLine();
        }

        @Override
        public void onRefresh()
        {
            sendRefresh();
        }
    };



    public final void pollAndSendLine()
    {
        synchronized (lock)
        {
            try
            {
                // poll returns null on an empty queue, which the emptiness check skips; a line is
                // removed even when no listener is set.
                String firstNotSent = pendingLines.poll();
                if (!TextUtils.isEmpty(firstNotSent))
                {
                    if (this.listener != null)
                    {
                        this.listener.onLog(firstNotSent);
                    }
                }
            }
            catch (NoSuchElementException exc)
            {
                Log.e("mwf", "FUCK!!!", exc);
            }
        }
    }



    public final void sendRefresh()
    {
        synchronized (lock)
        {
            if (this.listener != null)
            {
                this.listener.onLogRefresh(logText);
            }
        }
    }



    public final boolean exceedsLimit(String str)
    {
        return (str.length() > SIZE_LIMIT);
    }



    public final String trimIfLong(String str)
    {
        // Cuts only once and does not recheck, so a string longer than SIZE_LIMIT / 0.7 stays
        // above the limit.
        if (str.length() > SIZE_LIMIT)
        {
            str = dropLeadingPart(str);
        }
        return str;
    }



    /**
     * Обрезает текст с головы, отбрасывая первые 30% символов.
     *
     * @param str обрезаемый текст
     * @return текст без головы
     */
    public final String dropLeadingPart(String str)
    {
        // Example: length 10 gives border 3 and keeps the last 7 characters; the cast truncates,
        // so length 7 gives border 2.
        int border = (int) (0.3f * str.length());
        return str.substring(border);
    }



    /**
     * Binds to the Looper of the thread that constructs it, so callbacks run there; it keeps only
     * a weak reference to its callbacks.
     */
    public static class LogHandler extends Handler
    {

        public LogHandler(Callbacks callbacks)
        {
            this.callbacksRef = new WeakReference<>(callbacks);
        }



        @Override
        public void handleMessage(Message msg)
        {
            Callbacks callbacks = callbacksRef.get();
            if (callbacks != null)
            {
                dispatch(msg, callbacks);
            }
            super.handleMessage(msg);
        }



        public final void dispatch(Message msg, Callbacks callbacks)
        {
            // Codes other than the two constants are ignored.
            switch (msg.what)
            {
                case NEW_LINE_EVENT:
                    callbacks.onLine();
                break;

                case LOG_REFRESH_EVENT:
                    callbacks.onRefresh();
                break;
            }
        }



        /**
         * Идентификатор события - появилась новая строка для вывода.
         */
        private static final int NEW_LINE_EVENT = 0;

        /**
         * Идентификатор события - требуется обновить текущий вывод.
         */
        private static final int LOG_REFRESH_EVENT = 1;



        public final WeakReference<Callbacks> callbacksRef;



        public interface Callbacks
        {
            void onLine();
            void onRefresh();
        }

    }



    public final Object lock = new Object();

    /**
     * Текущая строка вывода.
     */
    public String logText = "";

    /**
     * Строки, ожидающие отправки слушателю.
     */
    public Queue<String> pendingLines = new LinkedList<>();

    public LogHandler handler = new LogHandler(callbacks);

    /**
     * Получатель вывода (потребитель).
     */
    public LogListener listener = null;

    /**
     * Формат метки времени.
     */
    public final SimpleDateFormat timestampFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Максимально допустимое количество символов.
     */
    private static final int SIZE_LIMIT = 666_666;

}
