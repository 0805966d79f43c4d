package com.callania.metronomewifi;

import com.callania.metronomewifi.donations.core.AppStoreName;

/**
 * Build settings that a Gradle build would generate. Maven makes this class from
 * src/main/java-templates, filling in the property app.store.name (one of {@link AppStoreName}).
 */
public final class BuildConfig {

    /**
     * The store that the build is for.
     */
    public static final AppStoreName APP_STORE_NAME = AppStoreName.${app.store.name};

    private BuildConfig() {
    }
}
