package com.sdk.core.session;

import com.sdk.ads.measurement.core.utils.Checks;

/**
 * Immutable; the private constructor means every instance passed the non-empty checks in create.
 */
public class Partner {

    /**
     * Partner name
     */
    private final String name;

    /**
     * Partner version
     */
    private final String version;

    /**
     * @param name    name of the partner integrating with the OM SDK
     * @param version version of the partner integrating with the OM SDK
     */
    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /**
     * Create a valid Partner. The Partner name and version must not be blank.
     *
     * @param name    name of the partner integrating with the OM SDK
     * @param version version of the partner integrating with the OM SDK
     * @return a non-null valid Partner instance
     */
    public static Partner create(String name, String version) {
        // Both null and "" are rejected, for name and for version.
        Checks.checkNotNullOrEmpty(name, "Name is null or empty");
        Checks.checkNotNullOrEmpty(version, "Version is null or empty");
        return new Partner(name, version);
    }

    /**
     * Retrieve the name of the Partner
     *
     * @return the name of the Partner
     */
    public String getName() {
        return name;
    }

    /**
     * Retrieve the Partner's version
     *
     * @return the Partner's version
     */
    public String getVersion() {
        return version;
    }
}
