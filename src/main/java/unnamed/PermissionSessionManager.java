/*
 * Decides whether a remote caller may control a media session: access is granted when the caller
 * holds MEDIA_CONTENT_CONTROL, and otherwise the base class check decides.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.media.MediaSessionManager;

@RequiresApi(21)
public class PermissionSessionManager extends SessionManagerBase
{
    public PermissionSessionManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public boolean isAuthorized(@NonNull MediaSessionManager.b remoteUserInfo) {
        return this.hasMediaControlPermission(remoteUserInfo) || super.isAuthorized(remoteUserInfo);
    }

    public final boolean hasMediaControlPermission(@NonNull MediaSessionManager.b remoteUserInfo) {
        // A result of 0 equals PackageManager.PERMISSION_GRANTED; any other result falls through
        // to the base check.
        return this.getContext().checkPermission("android.permission.MEDIA_CONTENT_CONTROL", remoteUserInfo.b(), remoteUserInfo.a()) == 0;
    }
}
