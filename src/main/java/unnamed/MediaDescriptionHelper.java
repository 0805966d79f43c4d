/*
 * Exposes the API 21 MediaDescription and its Builder through static methods that take and return
 * plain Object, casting to the framework types inside each call. A description is read field by
 * field with the getters or moved through a Parcel. A new one is made by calling newBuilder,
 * applying setters to that same builder object, and then calling build.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.MediaDescription;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.RequiresApi;

@RequiresApi(21)
public class MediaDescriptionHelper
{
    public static Object createFromParcel(Parcel in)
    {
        // Reads through the framework CREATOR, so the parcel must be positioned at data written by
        // writeToParcel or by the framework itself.
        return MediaDescription.CREATOR.createFromParcel(in);
    }
    
    public static String getMediaId(Object descriptionObj)
    {
        // Each getter casts its argument, so anything that is not a MediaDescription throws
        // ClassCastException.
        MediaDescription description = (MediaDescription) descriptionObj;
        return description.getMediaId();
    }
    
    public static CharSequence getTitle(Object descriptionObj)
    {
        MediaDescription description = (MediaDescription) descriptionObj;
        return description.getTitle();
    }
    
    public static CharSequence getSubtitle(Object descriptionObj)
    {
        MediaDescription description = (MediaDescription) descriptionObj;
        return description.getSubtitle();
    }
    
    public static CharSequence getDescription(Object descriptionObj)
    {
        MediaDescription description = (MediaDescription) descriptionObj;
        return description.getDescription();
    }
    
    public static Bitmap getIconBitmap(Object descriptionObj)
    {
        MediaDescription description = (MediaDescription) descriptionObj;
        // Returns null when no bitmap was set; the icon URI is a separate field read by
        // getIconUri.
        return description.getIconBitmap();
    }
    
    public static Uri getIconUri(Object descriptionObj)
    {
        MediaDescription description = (MediaDescription) descriptionObj;
        return description.getIconUri();
    }
    
    public static Bundle getExtras(Object descriptionObj)
    {
        MediaDescription description = (MediaDescription) descriptionObj;
        // Returns the extras bundle held by the description, which is null if none was set.
        return description.getExtras();
    }
    
    public static void writeToParcel(Object descriptionObj, Parcel parcel, int flags)
    {
        MediaDescription description = (MediaDescription) descriptionObj;
        // Writes the description at the parcel's current position; createFromParcel reads it back.
        description.writeToParcel(parcel, flags);
    }
    
    public static class MediaDescriptionBuilderCompat
    {
        public static Object newBuilder()
        {
            // Returns a mutable framework builder; the setters below change it in place and return
            // nothing, so the caller keeps this same object and passes it to build.
            return new MediaDescription.Builder();
        }
        
        public static void setMediaId(Object builderObj, String mediaId)
        {
            MediaDescription.Builder builder = (MediaDescription.Builder) builderObj;
            builder.setMediaId(mediaId);
        }
        
        public static void setTitle(Object builderObj, CharSequence title)
        {
            MediaDescription.Builder builder = (MediaDescription.Builder) builderObj;
            builder.setTitle(title);
        }
        
        public static void setSubtitle(Object builderObj, CharSequence subtitle)
        {
            MediaDescription.Builder builder = (MediaDescription.Builder) builderObj;
            builder.setSubtitle(subtitle);
        }
        
        public static void setDescription(Object builderObj, CharSequence description)
        {
            MediaDescription.Builder builder = (MediaDescription.Builder) builderObj;
            builder.setDescription(description);
        }
        
        public static void setIconBitmap(Object builderObj, Bitmap iconBitmap)
        {
            MediaDescription.Builder builder = (MediaDescription.Builder) builderObj;
            builder.setIconBitmap(iconBitmap);
        }
        
        public static void setIconUri(Object builderObj, Uri iconUri)
        {
            MediaDescription.Builder builder = (MediaDescription.Builder) builderObj;
            builder.setIconUri(iconUri);
        }
        
        public static void setExtras(Object builderObj, Bundle extras)
        {
            MediaDescription.Builder builder = (MediaDescription.Builder) builderObj;
            builder.setExtras(extras);
        }
        
        public static Object build(Object builderObj)
        {
            MediaDescription.Builder builder = (MediaDescription.Builder) builderObj;
            // Builds the description from the fields set so far and returns it as Object, ready
            // for the getters above.
            return builder.build();
        }
    }
}
