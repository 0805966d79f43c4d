package unnamed;

import android.media.browse.MediaBrowser;
import android.os.Build;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

/**
 * API 23 and above: fetching a single media item by ID through the framework MediaBrowser.
 */
@RequiresApi(Build.VERSION_CODES.M)
public class MediaBrowserApi23 {

    public interface ItemListener {
        void onError3(@NonNull String itemId);
        void onItemLoaded2(Parcel item);
    }

    /**
     * Proxy callback для получения дочернего элемента.
     */
    public static class ItemCallbackProxy<T extends ItemListener>
            extends MediaBrowser.ItemCallback {
        /** Исходный callback. */
        public final T callback;

        /**
         * Конструктор.
         *
         * @param callback исходный callback.
         */
        public ItemCallbackProxy(final T callback) {
            this.callback = callback;
        }

        @Override
        public void onError(@NonNull String itemId) {
            callback.onError3(itemId);
        }

        @Override
        public void onItemLoaded(MediaBrowser.MediaItem item) {
            if (item == null) {
                // A null item is forwarded as a null parcel.
                callback.onItemLoaded2(null);
            } else {
                // The listener receives a fresh Parcel and owns it: it should recycle it. The read
                // position is left after the written data, so readers must call setDataPosition(0)
                // first.
                final Parcel parcel = Parcel.obtain();
                item.writeToParcel(parcel, 0);
                callback.onItemLoaded2(parcel);
            }
        }
    }

    /**
     * Создание ItemCallback.
     *
     * @param callback Callback, получающий оповещения об ошибках и о получении элемента.
     * @return подписчик.
     */
    public static Object createItemCallback(ItemListener callback) {
        return new ItemCallbackProxy(callback);
    }

    /**
     * Запрос данных о конкретном элементе по ID.
     *
     * @param mediaId ID получаемого элемента.
     * @param cb Callback, получающий результат.
     */
    public static void getItem2(Object obj, String mediaId, Object cb) {
        final MediaBrowser mediaBrowser = (MediaBrowser) obj;
        // cb must be the object from createItemCallback.
        final MediaBrowser.ItemCallback itemCallback = (MediaBrowser.ItemCallback) cb;
        mediaBrowser.getItem(mediaId, itemCallback);
    }
}
