package com.pririvan.tkmob.core.api;

import AdListenerHolder.RewardListener;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class RewardedAdapter {

    public abstract void load(final Context activity, final RewardListener rewardVideoAdListener, final Bundle args);

    /**
     * 释放
     */
    public abstract void release();

    public abstract boolean isReady();

    public abstract boolean isLoading();

    /**
     * Showing is split from loading: show needs an Activity, while load accepts any Context.
     */
    public abstract boolean show(final Activity activity);

    public abstract boolean isLoaded();

}
