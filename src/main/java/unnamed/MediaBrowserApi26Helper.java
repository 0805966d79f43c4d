/*
 * Connects subscription callbacks of the API 26 MediaBrowser to a listener interface.
 * createSubscriptionCallback wraps a listener in an adapter, and subscribe and unsubscribe pass
 * that adapter, typed only as Object, to the framework browser. The same callback object must go
 * to both calls so the browser can find the subscription it is removing.
 */
package unnamed;

import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.List;

@RequiresApi(26)
public class MediaBrowserApi26Helper
{
    public interface SubscriptionCallbackListener extends MediaBrowserCompatApi21.SubscriptionListener
    {
        void notifyChildrenLoaded(@NonNull String parentId, List<?> children, @NonNull Bundle options);
        void notifyError(@NonNull String parentId, @NonNull Bundle options);
    }

    public static class SubscriptionCallbackAdapter<T extends SubscriptionCallbackListener> extends MediaBrowserCompatApi21.SubscriptionCallbackProxy<T>
    {
        public SubscriptionCallbackAdapter(T callback)
        {
            super(callback);
        }
        
        @Override
        public void onChildrenLoaded(@NonNull String parentId, List<MediaBrowser.MediaItem> children, @NonNull Bundle options)
        {
            // Sets the bundle's class loader before the listener reads the options, so values
            // stored in it can be unmarshalled.
            MediaSessionCompat.ensureClassLoader(options);
            // The framework's list of MediaItem objects is passed on as an untyped list.
            callback.notifyChildrenLoaded(parentId, children, options);
        }
        
        @Override
        public void onError(@NonNull String parentId, @NonNull Bundle options)
        {
            MediaSessionCompat.ensureClassLoader(options);
            callback.notifyError(parentId, options);
        }
    }

    public static Object createSubscriptionCallback(SubscriptionCallbackListener callbackListener)
    {
        return new SubscriptionCallbackAdapter<>(callbackListener);
    }
    
    public static void subscribe(Object browserObj, String parentId, Bundle options, Object subscriptionCallbackObj)
    {
        // Both arguments arrive as Object and are cast here; anything that is not a MediaBrowser
        // or a MediaBrowser.SubscriptionCallback throws ClassCastException.
        MediaBrowser browser = (MediaBrowser) browserObj;
        MediaBrowser.SubscriptionCallback callback = (MediaBrowser.SubscriptionCallback) subscriptionCallbackObj;
        browser.subscribe(parentId, options, callback);
    }
    
    public static void unsubscribe(Object browserObj, String parentId, Object subscriptionCallbackObj)
    {
        MediaBrowser browser = (MediaBrowser) browserObj;
        MediaBrowser.SubscriptionCallback callback = (MediaBrowser.SubscriptionCallback) subscriptionCallbackObj;
        browser.unsubscribe(parentId, callback);
    }
}
