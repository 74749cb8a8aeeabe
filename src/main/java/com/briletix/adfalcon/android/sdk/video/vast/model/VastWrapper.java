/*
 * Models a Wrapper ad by reading the wrapper's attribute flags and the VASTAdTagURI text while
 * passing every start tag to the InlineAd parser. Companion ads and Linear creatives are gathered
 * from the inherited creatives on each call. findPlayableAd and findFallbackAd pick the first
 * non-empty companion that passes a size check for the given context. A VastDocument can be
 * attached and read back; nothing in this class fills it.
 */
package com.briletix.adfalcon.android.sdk.video.vast.model;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * VastWrapper
 * 
 * Class which represents the information inside the &lt;Wrapper&gt;  tag
 * 
 */
public class VastWrapper extends InlineAd  {
	
	private String adTagUri;
	/**
	 * Defaults to true, unlike the other two flags, so wrappers are followed unless an attribute
	 * sets it to false.
	 */
	private boolean followAdditionalWrappers = true;
	private boolean allowMultipleAds;
	private boolean fallbackOnNoAd;
	private VastDocument vastDocument;
	
    /**
     * Returns the first companion, in creative order, that fits the screen and is not empty, or
     * null if none does.
     */
    public Companion findPlayableAd(Context context, boolean isPartnerApp) {
        for (Companion ad : getAds()) {
            if (ad.fitsScreen(context, isPartnerApp) && !ad.isEmpty()) {
                return ad;
            }
        }
        return null;
    }

	public void setAllowMultipleAds(boolean allowMultipleAds) {
		this.allowMultipleAds = allowMultipleAds;
	}

	public void setVastDocument(VastDocument vastDocument) {
		this.vastDocument = vastDocument;
	}


    /**
     * Same scan as findPlayableAd but with the isLargeEnough check, so it can return a companion
     * that fails the fit test; null when none passes.
     */
    public Companion findFallbackAd(Context context, boolean isPartnerApp) {
        for (Companion ad : getAds()) {
            if (ad.isLargeEnough(context, isPartnerApp) && !ad.isEmpty()) {
                return ad;
            }
        }
        return null;
    }

	public void setFallbackOnNoAd(boolean fallbackOnNoAd) {
		this.fallbackOnNoAd = fallbackOnNoAd;
	}
	
	/**
	 * No effect
	 * @param depth
	 */
	public void setDepthLimit(int depth) {
	} 
	
	public void setFollowAdditionalWrappers(boolean followAdditionalWrappers) {
		this.followAdditionalWrappers = followAdditionalWrappers;
	}
	
	public void setAdTagUri(String adTagUri) {
		this.adTagUri = adTagUri;
	}
	
	public String getAdTagUri() {
		return adTagUri;
	}
	
	/**
	 * Builds a new list on each call from every creative's companions, so adding to it does not
	 * change the model; returns an empty list when there are no creatives.
	 */
	public ArrayList<Companion> getAds(){
		ArrayList<Companion> ads = new ArrayList<Companion>();
		if(this.getCreatives() == null){
			return ads;
		}
		
		for (VastCreative creative : this.getCreatives().getVastCreatives()) {
			if(creative.getCompanionAds() != null){
				for (Companion companion : creative.getCompanionAds().getCompanions()) {
					ads.add(companion);
				}
            }
		}
		
		return ads;
	}
	
	/**
	 * Get all the Linear creatives from the Wrapper
	 * @return 
	 */
	public ArrayList<Linear> getTrackers() {
		// At most one Linear is added per creative, in creative order; creatives without one are
		// skipped.
		ArrayList <Linear>result = new ArrayList<Linear>();
		
		if(this.getCreatives() == null){
			return result;
		}
		
		for (VastCreative creative : this.getCreatives().getVastCreatives()) {
			if(creative.getLinear()!= null){
				result.add(creative.getLinear());
			}
		}
		
		return result;		
	}

	public  VastDocument getVastDocument() {
		return vastDocument;
	}
	
	public  boolean getAllowMultipleAds() {
		return allowMultipleAds;
	}
	
	public boolean getFallbackOnNoAd() {
		return fallbackOnNoAd;
	}
	
	/**
	 * No effect
	 */
	public void reset() {
	}
	
	public boolean getFollowAdditionalWrappers() {
		return followAdditionalWrappers;
	}

    @Override
    public void parseElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        int eventType = parser.getEventType();
        String name = null;
        loop:
        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name != null) {
                        // Attributes are read on every start tag inside the wrapper, not only on
                        // Wrapper itself, so a child tag with the same attribute name overrides
                        // the flag; Boolean.parseBoolean gives false for anything but true in any
                        // case.
                        String strAllowMultipleAds = parser.getAttributeValue(null, "allowMultipleAds");
                        if (strAllowMultipleAds != null) {
                            setAllowMultipleAds(Boolean.parseBoolean(strAllowMultipleAds));
                        }

                        String strFallbackOnNoAd = parser.getAttributeValue(null, "fallbackOnNoAd");
                        if (strFallbackOnNoAd != null) {
                            setFallbackOnNoAd(Boolean.parseBoolean(strFallbackOnNoAd));
                        }

                        String strFollowAdditonalWrappers = parser.getAttributeValue(null, "followAdditionalWrappers");
                        if (strFollowAdditonalWrappers == null) {
                            // Falls back to the attribute spelled followAdditonalWrappers when the
                            // other spelling is absent.
                            strFollowAdditonalWrappers = parser.getAttributeValue(null, "followAdditonalWrappers");
                        }
                        if (strFollowAdditonalWrappers != null) {
                            setFollowAdditionalWrappers(Boolean.parseBoolean(strFollowAdditonalWrappers));
                        }

                        if (name.equalsIgnoreCase("vastadtaguri")) {
                            // nextText moves to the end tag, yet super.parseElement is still
                            // called with this element's name.
                            this.setAdTagUri(parser.nextText().trim());
                        }

                        super.parseElement(parser, name);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (name != null) {
                        if (name.equalsIgnoreCase("wrapper")) {
                            // Stops on the Wrapper end tag, leaving the parser there for the
                            // caller.
                            break loop;
                        }
                    }
                    break;

                default:
                    break;
            }
            eventType = parser.next();
        }
    }
}
