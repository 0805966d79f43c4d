package android.app;

import android.content.pm.ConfigurationInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's configuration under Robolectric, on top of Robolectric's own shadow:
 * the device supports OpenGL ES 2.0, as the manifest requires (its GPU is ShadowGLES20).
 */
@Implements(ActivityManager.class)
public class ShadowActivityManager extends org.robolectric.shadows.ShadowActivityManager {

    @Override
    @Implementation
    protected ConfigurationInfo getDeviceConfigurationInfo() {
        ConfigurationInfo info = super.getDeviceConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        return info;
    }
}
