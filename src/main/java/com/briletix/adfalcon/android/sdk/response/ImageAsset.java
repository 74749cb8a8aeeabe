/*
 * Native image asset with a URL, size and numeric asset type that getType maps to a string. Its
 * fields are filled from an "img" object by NativeAssets, or from an AdChoices icon through
 * setAdChoices.
 */
package com.briletix.adfalcon.android.sdk.response;

public class ImageAsset extends Asset {

	public static final int TYPE_ICON = 1;
	public static final int TYPE_MASS = 2;
	public static final int TYPE_DAA_ICON = 3;

	int assetType;
	int width;
	int height;

	String url;

    AdChoices adChoices;

	public int getAssetType() {
		return assetType;
	}

    @Override
    public String getType() {
        int type = getAssetType();
        // Type 1 maps to "I" and 3 to "DAA_ICON"; 2 and every other value, including the unset
        // default 0, map to "MASS".
        switch (type) {
            case TYPE_ICON:
                return "I";
            case TYPE_DAA_ICON:
                return "DAA_ICON";
            case TYPE_MASS:
            default:
                return "MASS";
        }
    }

    public void setHeight(int height) {
		this.height = height;
	}

    /**
     * When the AdChoices has an icon URL, this overwrites the URL, type and size, giving a 20 by
     * 20 ad-choices icon. Otherwise only the reference is stored, and an otherwise unset asset
     * stays type 0, reported as "MASS".
     */
    public void setAdChoices(AdChoices adChoices) {
        this.adChoices = adChoices;
        if (adChoices != null && adChoices.getIconUrl() != null) {
            setUrl(this.adChoices.getIconUrl());
            setAssetType(ImageAsset.TYPE_DAA_ICON);
            setWidth(20);
            setHeight(20);
        }
    }

    public void setUrl(String url) {
		this.url = url;
	}

	public void setAssetType(int assetType) {
		this.assetType = assetType;
	}

    public AdChoices getAdChoices() {
        return adChoices;
    }

    public int getHeight() {
		return height;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getUrl() {
		return url;
	}

	public int getWidth() {
		return width;
	}
}
