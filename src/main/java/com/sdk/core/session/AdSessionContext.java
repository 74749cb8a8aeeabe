package com.sdk.core.session;

import android.webkit.WebView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sdk.ads.measurement.core.utils.Checks;

/**
 * Built only through createHtml or createNative; HTML contexts have a WebView and no scripts,
 * native ones the reverse.
 */
public final class AdSessionContext {

    private final Partner partner;

    private final String customReferenceData;

    private final String scriptContent;

    private final List<VerificationScriptResource> verificationScripts = new ArrayList<VerificationScriptResource>();

    private final Map<String, VerificationScriptResource> scriptsById = new HashMap<String, VerificationScriptResource>();

    private final WebView webView;

    private final ContextType contextType;

    @Nullable
    private final String optionalData;

    private AdSessionContext(Partner partner, WebView webView, String scriptContent,
                             List<VerificationScriptResource> verificationScripts, @Nullable String optionalData,
                             String customReferenceData, ContextType contextType) {
        this.partner = partner;
        this.webView = webView;
        this.scriptContent = scriptContent;
        this.contextType = contextType;

        if (verificationScripts != null) {
            // Copies the caller's list, so later changes to that list don't reach this context.
            this.verificationScripts.addAll(verificationScripts);
            for (VerificationScriptResource verificationScriptResource : verificationScripts) {
                // Each entry gets a fresh random id, so a resource listed twice appears under two
                // keys.
                scriptsById.put(UUID.randomUUID().toString(), verificationScriptResource);
            }
        }
        this.optionalData = optionalData;
        this.customReferenceData = customReferenceData;
    }

    /**
     * @param partner             partner integrating with the SDK
     * @param webView             webView javascript container on which AdSession will be implemented.
     * @param optionalData        optional parameter that will be sent to the partner
     * @param customReferenceData optional parameter that will be sent to the partner
     * @return AdSessionContext for HTML ads in a supported format
     */
    public static AdSessionContext createHtml(Partner partner, WebView webView,
                                              @Nullable String optionalData, String customReferenceData) {
        Checks.checkNotNull(partner, "Partner is null");
        Checks.checkNotNull(webView, "WebView is null");

        if (customReferenceData != null) {
            // 256 characters pass and 257 throw; a null value skips the check.
            Checks.checkMaxLength(customReferenceData, 256, "CustomReferenceData is greater than 256 characters");
        }

        // A null script list leaves both verificationScripts and scriptsById empty.
        return new AdSessionContext(partner, webView, null, null, optionalData, customReferenceData, ContextType.HTML);
    }

    /**
     * @param partner             partner integrating with the SDK
     * @param scriptContent       OM SDK JavaScript content.
     * @param verificationScripts provided VerificationScriptResources with the ad that is granted to
     *                            perform verification on the ad session. This value must not be null.
     * @param optionalData        optional parameter that will be sent to the partner
     * @param customReferenceData custom reference data that will be sent to the partner
     * @return AdSessionContext for native ads in a supported format
     */
    public static AdSessionContext createNative(Partner partner, String scriptContent,
                                                List<VerificationScriptResource> verificationScripts,
                                                @Nullable String optionalData, String customReferenceData) {
        Checks.checkNotNull(partner, "Partner is null");
        Checks.checkNotNull(scriptContent, "OM SDK JS script content is null");
        // Required here even though the constructor tolerates a null list.
        Checks.checkNotNull(verificationScripts, "VerificationScriptResources is null");

        if (customReferenceData != null) {
            Checks.checkMaxLength(customReferenceData, 256, "CustomReferenceData is greater than 256 characters");
        }

        return new AdSessionContext(partner, null, scriptContent, verificationScripts, optionalData,
                customReferenceData, ContextType.NATIVE);
    }

    /**
     * Get script content
     */
    public String getScriptContent() {
        return scriptContent;
    }

    /**
     * Get Partner
     */
    public Partner getPartner() {
        return partner;
    }

    /**
     * Get VerificationScriptResource list which is perform verification on the ad session
     *
     * @return Unmodifiable VerificationScriptResource list
     */
    public List<VerificationScriptResource> getVerificationScripts() {
        // Read-only view over the internal list; writes through it throw
        // UnsupportedOperationException.
        return Collections.unmodifiableList(verificationScripts);
    }

    /**
     * Get WebView
     *
     * @return webView web view
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * Return verification resources keyed by generated ids
     *
     * @return unmodifiable map of generated id to verification resource
     */
    public Map<String, VerificationScriptResource> getScriptsById() {
        // Ids are generated per context, so two contexts built from the same list have different
        // ids.
        return Collections.unmodifiableMap(scriptsById);
    }

    /**
     * Get Optional Data
     *
     * @return Optional data supplied by partner
     */
    @Nullable
    public String getOptionalData() {
        return optionalData;
    }

    /**
     * Get Custom Reference data
     *
     * @return Custom Reference Data supplied by partner
     */
    public String getCustomReferenceData() {
        return customReferenceData;
    }

    public ContextType getContextType() {
        return contextType;
    }
}
