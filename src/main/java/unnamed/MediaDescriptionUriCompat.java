/*
 * Adds the media URI field, available from API 23, for descriptions and builders handled as plain
 * Object: it reads the URI from a MediaDescription or sets it on a MediaDescription.Builder.
 */
package unnamed;

import android.media.MediaDescription;
import android.net.Uri;
import android.support.annotation.RequiresApi;

@RequiresApi(23)
public class MediaDescriptionUriCompat
{
    public static Uri getMediaUri(Object descriptionObj)
    {
        MediaDescription description = (MediaDescription) descriptionObj;
        return description.getMediaUri();
    }
    
    public static class MediaDescriptionBuilderUriCompat
    {
        public static void setMediaUri(Object builderObj, Uri mediaUri)
        {
            MediaDescription.Builder builder = (MediaDescription.Builder) builderObj;
            builder.setMediaUri(mediaUri);
        }
    }
}
