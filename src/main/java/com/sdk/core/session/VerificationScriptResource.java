package com.sdk.core.session;

import java.net.URL;

import com.sdk.ads.measurement.core.utils.Checks;

/**
 * <p>
 * The verification script resources used to perform viewability and verification
 * measurement.
 * <p>
 */
public final class VerificationScriptResource {

    private final String vendorKey;
    private final URL resourceUrl;
    private final String verificationParameters;

    /**
     * Private, so instances come only from create or createFromUrl.
     */
    private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }

    /**
     * Creates verification script resource. Prerequisites:
     * <ol>
     * <li>vendorKey != null and not empty
     * <li>URL != null
     * <li>verificationParameters != null and not empty
     * </ol>
     * Exception will be thrown if any of the prerequisites fails.
     *
     * @param vendorKey name of the company that is providing the verification script resource.
     * @param url URL address of the verification script resource.
     * @param verificationParameters string of parameters to be sent to the verification script resource.
     * @return a valid VerificationScriptResource.
     */
    public static VerificationScriptResource create(String vendorKey, URL url, String verificationParameters) {
        // All three values are required here, unlike in createFromUrl.
        Checks.checkNotNullOrEmpty(vendorKey, "VendorKey is null or empty");
        Checks.checkNotNull(url, "ResourceURL is null");
        Checks.checkNotNullOrEmpty(verificationParameters, "VerificationParameters is null or empty");

        return new VerificationScriptResource(vendorKey, url, verificationParameters);
    }

    /**
     * Creates VerificationScriptResource for verification script with javascript resource url and no parameters.
     * Returns the created VerificationScriptResource
     */
    public static VerificationScriptResource createFromUrl(URL resourceUrl) {
        Checks.checkNotNull(resourceUrl, "ResourceURL is null");
        // Vendor key and parameters stay null, so their getters return null for these resources.
        return new VerificationScriptResource(null, resourceUrl, null);
    }

    /**
     * Returns the name of the company that is providing the verification script resource.
     */
    public String getVendorKey() {
        // Null for resources built with createFromUrl.
        return vendorKey;
    }

    /**
     * Returns the verification script resource URL.
     */
    public URL getResourceUrl() {
        return resourceUrl;
    }

    /**
     * Returns the string of the verification parameters.
     */
    public String getVerificationParameters() {
        // Null for resources built with createFromUrl; never empty for ones built with create.
        return verificationParameters;
    }
}
