package com.briletix.adfalcon.android.sdk.video.vast.manager;

import com.briletix.adfalcon.android.sdk.constant.AdErrorCode;
import com.briletix.adfalcon.android.sdk.video.vast.model.Companion;
import com.briletix.adfalcon.android.sdk.video.vast.model.VastDocument;
import com.briletix.adfalcon.android.sdk.video.vast.player.VastVideoPlayer;

import java.util.ArrayList;

/**
 * Receives both loading events from VastAdLoader and playback events from the video player.
 */
public interface VastManagerListener {

    /**
     * Invoked when the Vast manager starts loading a Vast document.
     */
	void onLoadStarted(VastAdLoader manager);

    /**
     * Invoked when the Vast manager finishes loading the Vast document and there was no error. 
     * The presence of an ad has been determined.
     */
	void onAdLoaded(VastAdLoader manager, VastDocument document);

    /**
     * Invoked when loading completes after at least one redirect has been followed.
     */
	void onRedirectRequested(VastAdLoader manager);

    /**
     * Invoked when a redirect URL is detected, but it hasn't been accessed yet.
     */
	boolean canRedirect(VastAdLoader manager);

    /**
     * Invoked when the Vast manager encounters an error.
     */
	void onAdError(VastAdLoader manager, AdErrorCode errorCode, String errorMessage);
	
	/**
	 * errors is null except when a response holds no ads. In that case it carries the document's
	 * error list.
	 */
	void onAdErrorWithDetails(VastAdLoader manager, AdErrorCode errortype, String errorMessage, ArrayList<String> errors);

	/**
	 * Playback callbacks receive the player rather than the loader.
	 */
	void onVideoStarted(VastVideoPlayer player);
	void onVideoStopped(VastVideoPlayer player);
	void onVideoPaused(VastVideoPlayer player);
	void onVideoResumed(VastVideoPlayer player);
	void onVideoCompleted(VastVideoPlayer player);
	void onVideoSkipped(VastVideoPlayer player);
	void onVideoMuted(VastVideoPlayer player);
	void onVideoClicked(VastVideoPlayer vastVideoPlayer);
	void onVideoClosed(VastVideoPlayer player);
	
	void onCreativeReady(Companion creative, VastVideoPlayer player);
}
