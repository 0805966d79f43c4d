package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.media.browse.MediaBrowser;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import java.util.List;

/**
 * Wrappers over the framework MediaBrowser for API 21 and above. Browsers and callbacks travel as
 * Object so callers hold no MediaBrowser types. Each helper casts back and throws
 * ClassCastException on any other type.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaBrowserCompatApi21 {

    /**
     * Connection events are renamed with a 2 suffix and forwarded by ConnectionCallbackProxy.
     */
    public interface ConnectionListener {
        void onConnected2();

        void onConnectionFailed2();

        void onConnectionSuspended2();
    }

    /**
     * Subscription events are forwarded by SubscriptionCallbackProxy.
     */
    public interface SubscriptionListener {
        void onError2(@NonNull String parentId);
        void onChildrenLoaded2(@NonNull String parentId, List<?> children);
    }

    /**
     * Proxy подписыватетля callback.
     *
     * @param <T> тип слушателя подписок.
     */
    public static class SubscriptionCallbackProxy<T extends SubscriptionListener>
            extends MediaBrowser.SubscriptionCallback {
        /** Исходный callback. */
        public final T callback;

        /**
         * Конструктор.
         *
         * @param callback исходный callback.
         */
        public SubscriptionCallbackProxy(final T callback) {
            this.callback = callback;
        }
        
        @Override
        public void onError(@NonNull String parentId) {
            // Only the single-argument error and children callbacks are forwarded. Overloads
            // taking options keep the framework behavior.
            callback.onError2(parentId);
        }

        @Override
        public void onChildrenLoaded(@NonNull String parentId, List<MediaBrowser.MediaItem> children) {
            // Children are passed untyped. Read each one through MediaItemCompat.
            callback.onChildrenLoaded2(parentId, children);
        }
    }

    /**
     * Proxy callback соединения.
     *
     * @param <T> тип исходного callback.
     */
    public static class ConnectionCallbackProxy<T extends ConnectionListener>
            extends MediaBrowser.ConnectionCallback {

        /** Исходный callback. */
        public final T callback;

        /**
         * Конструктор.
         *
         * @param callback исходный callback.
         */
        public ConnectionCallbackProxy(final T callback) {
            this.callback = callback;
        }

        @Override
        public void onConnected() {
            // Each framework callback maps one-to-one onto the listener method with the 2 suffix.
            callback.onConnected2();
        }

        @Override
        public void onConnectionSuspended() {
            callback.onConnectionSuspended2();
        }

        @Override
        public void onConnectionFailed() {
            callback.onConnectionFailed2();
        }
    }

    /**
     * Полезные функции для класса {@link MediaBrowser.MediaItem}.
     */
    public static class MediaItemCompat {
        /**
         * Получение флагов данного элемента.
         *
         * @param obj объект {@link MediaBrowser.MediaItem}.
         * @return флаги, заданные для данного элемента.
         */
        public static int getFlags2(Object obj) {
            // obj must be a MediaBrowser.MediaItem.
            MediaBrowser.MediaItem mediaItem = (MediaBrowser.MediaItem) obj;
            return mediaItem.getFlags();
        }

        /**
         * Описание данного объекта.
         *
         * @param obj объект {@link MediaBrowser.MediaItem}.
         * @return описание.
         */
        public static Object getDescription2(Object obj) {
            MediaBrowser.MediaItem mediaItem = (MediaBrowser.MediaItem) obj;
            return mediaItem.getDescription();
        }
    }

    /**
     * Создание callback соединения.
     *
     * @param callback Callback, получающий оповещения о состоянии соединения.
     * @return подписчик.
     */
    public static Object createConnectionCallback(ConnectionListener callback) {
        // Returns a MediaBrowser.ConnectionCallback typed as Object, meant for createMediaBrowser.
        return new ConnectionCallbackProxy(callback);
    }

    /**
     * @return true, если подключение установлено.
     */
    public static boolean isConnected2(Object obj) {
        MediaBrowser mediaBrowser = (MediaBrowser) obj;
        return mediaBrowser.isConnected();
    }

    /**
     * Создание браузера.
     *
     * @param context контекст.
     * @param serviceComponent имя сервиса.
     * @param callback подписчик соединения.
     * @param rootHints служебные данные.
     * @return браузер.
     */
    public static Object createMediaBrowser(Context context,
                                                  ComponentName serviceComponent,
                                                  Object callback,
                                                  Bundle rootHints) {
        // callback must be the object from createConnectionCallback.
        MediaBrowser.ConnectionCallback cb = (MediaBrowser.ConnectionCallback) callback;
        MediaBrowser browser = new MediaBrowser(context, serviceComponent, cb, rootHints);
        return browser;
    }

    /**
     * Установление соединения.
     */
    public static void connect2(Object obj) {
        MediaBrowser mediaBrowser = (MediaBrowser) obj;
        // Returns before the connection completes. The outcome arrives through the connection
        // callback.
        mediaBrowser.connect();
    }

    /**
     * Разрыв соединения с сервисом.
     */
    public static void disconnect2(Object obj) {
        MediaBrowser mediaBrowser = (MediaBrowser) obj;
        mediaBrowser.disconnect();
    }

    /**
     * Получение специальных данных о подключении браузера.
     *
     * @return специальные данные.
     */
    public static Bundle getExtras3(Object obj) {
        final MediaBrowser mediaBrowser = (MediaBrowser) obj;
        // The framework throws IllegalStateException here while not connected.
        return mediaBrowser.getExtras();
    }

    /**
     * Получение идентификатора для корневого уровня.
     *
     * @return корень.
     */
    public static String getRoot2(Object obj) {
        final MediaBrowser mediaBrowser = (MediaBrowser) obj;
        // The framework throws IllegalStateException here while not connected.
        return mediaBrowser.getRoot();
    }

    /**
     * Получение имени сервиса, с которым производится соединение.<br>
     *
     * @return имя сервиса.
     */
    public static ComponentName getServiceComponent2(Object obj) {
        final MediaBrowser mediaBrowser = (MediaBrowser) obj;
        return mediaBrowser.getServiceComponent();
    }

    /**
     * Получение токена сессии.
     *
     * @return токен сессии.
     */
    public static Object getSessionToken2(Object obj) {
        final MediaBrowser mediaBrowser = (MediaBrowser) obj;
        // The framework throws IllegalStateException here while not connected.
        return mediaBrowser.getSessionToken();
    }

    /**
     * Создание callback подписки.
     *
     * @param callback Callback, получающий оповещения об ошибках и о появлении элементов.
     * @return подписчик.
     */
    public static Object createSubscriptionCallback(SubscriptionListener callback) {
        // Returns a MediaBrowser.SubscriptionCallback typed as Object, meant for subscribe2.
        return new SubscriptionCallbackProxy(callback);
    }

    /**
     * Подписка на дочерние элементы данного родителя.
     *
     * @param parentId ID родительского элемента.
     * @param subscriptionCallback Callback, получающий дочерние элементы.
     */
    public static void subscribe2(Object obj, String parentId, Object subscriptionCallback) {
        final MediaBrowser mediaBrowser = (MediaBrowser) obj;
        // subscriptionCallback must be the object from createSubscriptionCallback.
        final MediaBrowser.SubscriptionCallback cb =
                (MediaBrowser.SubscriptionCallback) subscriptionCallback;
        mediaBrowser.subscribe(parentId, cb);
    }

    /**
     * Удаление подписки для данного ID.
     *
     * @param parentId ID родительского элемента.
     */
    public static void unsubscribe3(Object obj, String parentId) {

        final MediaBrowser mediaBrowser = (MediaBrowser) obj;
        // Removes every subscription callback registered for parentId.
        mediaBrowser.unsubscribe(parentId);
    }
}
