package com.sdk.core.internal;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sdk.core.session.ObstructionType;

import webview.ViewRef;

/**
 * Wraps a tracked view as a {@link ViewRef} together with its class name,
 * obstruction type and custom reference data.
 */
public class TrackedView {

    private final ViewRef adView;
    private final String viewClassName;
    private final ObstructionType owner;
    private final String customReferenceData;

    /**
     * Initializes the TrackedView instance.
     * @param adView - the wrapped view
     * @param obstructionType - the ObstructionType enum
     * @param customReferenceData - optional custom reference data
     */
    public TrackedView(@NonNull View adView, ObstructionType obstructionType, @Nullable String customReferenceData) {
        // Only the ViewRef wrapper is kept; the View itself is not stored in a field.
        this.adView = new ViewRef(adView);
        // The class name is captured once here. getCanonicalName returns null for anonymous and
        // local classes.
        this.viewClassName = adView.getClass().getCanonicalName();
        // The obstruction type is not checked and may be null.
        this.owner = obstructionType;
        this.customReferenceData = customReferenceData;
    }

    @NonNull
    public ViewRef getAdView() {
        return this.adView;
    }

    @NonNull
    public String getViewClassName() {
        return this.viewClassName;
    }

    public ObstructionType getOwner() {
        return owner;
    }

    @Nullable
    public String getCustomReferenceData() {
        return customReferenceData;
    }
}
