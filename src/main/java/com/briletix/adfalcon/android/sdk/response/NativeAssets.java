/*
 * Converts the "native.assets" array of an ad response into a list of typed Asset objects in array
 * order. Each element is checked for title, img, data and xhtml keys in that order, and only the
 * first present one is parsed. An element with both title and img therefore becomes only a title,
 * and elements with none of the keys are skipped. When an AdChoices object is given, an ad-choices
 * image asset is appended after the parsed ones.
 */
package com.briletix.adfalcon.android.sdk.response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeAssets {
	private ArrayList<Asset> assets = new ArrayList<Asset>();
	
	private static final String TITLE_KEY = "title";
	private static final String NATIVE_KEY = "native";
	private static final String ASSETS_KEY = "assets";
	private static final String DATA_KEY = "data";
	private static final String IMG_KEY = "img";
	private static final String TYPE_KEY = "type";
	private static final String VALUE_KEY = "value";
	private static final String W_KEY = "w";
	private static final String H_KEY = "h";
	private static final String TEXT_KEY = "text";
	private static final String CONTENT_KEY = "content";
	private static final String XHTML_KEY = "xhtml";
	private static final String URL_KEY = "url";

	public NativeAssets(JSONObject obj, AdChoices adChoices) throws JSONException {
		// getJSONObject and getJSONArray throw when "native" or its "assets" key is missing, which
		// is why AdResponse checks "native" before constructing this.
		JSONArray array = obj.getJSONObject(NATIVE_KEY).getJSONArray(
				ASSETS_KEY);

		// An empty array returns here, which also skips appending the ad-choices asset.
		if (null == array || array.length() == 0) {
			return;
		}

		for (int i = 0; i < array.length(); i++) {
			JSONObject asset = array.getJSONObject(i);

			if (!asset.isNull(TITLE_KEY)) {
				parseTitleAsset(asset);
			} else if (!asset.isNull(IMG_KEY)) {
				parseImageAsset(asset);
			} else if (!asset.isNull(DATA_KEY)) {
				parseDataAsset(asset);
			} else if (!asset.isNull(XHTML_KEY)) {
				parseHtmlAsset(asset);
			}

		}

        if (adChoices != null)
            addAdChoicesAsset(adChoices);
    }

    /**
     * When the AdChoices has no icon URL, the appended asset keeps a null URL and type 0, so it
     * reports "MASS".
     */
    private void addAdChoicesAsset(AdChoices adChoices) throws JSONException {
        ImageAsset asset = new ImageAsset();
        asset.setAdChoices(adChoices);
        assets.add(asset);
    }

    /**
     * Both "type" and "value" are required; a missing one throws and aborts the whole response
     * parse.
     */
    private void parseDataAsset(JSONObject obj) throws JSONException {
		JSONObject dataObj = obj.getJSONObject(DATA_KEY);
		DataAsset data = new DataAsset();
		data.setDataType(dataObj.getInt(TYPE_KEY));
		data.setValue(dataObj.getString(VALUE_KEY));
		assets.add(data);

	}

	/**
	 * "url" and "type" are required, while "w" and "h" are optional and stay 0 when absent.
	 */
	private void parseImageAsset(JSONObject obj) throws JSONException {
		JSONObject img = obj.getJSONObject(IMG_KEY);
		ImageAsset image = new ImageAsset();
		image.setUrl(img.getString(URL_KEY));
		image.setAssetType(img.getInt(TYPE_KEY));

		if (!img.isNull(W_KEY)) {
			image.setWidth(img.getInt(W_KEY));
		}

		if (!img.isNull(H_KEY)) {
			image.setHeight(img.getInt(H_KEY));
		}

		assets.add(image);
	}

	private void parseHtmlAsset(JSONObject obj) throws JSONException {
		JSONObject html = obj.getJSONObject(XHTML_KEY);
		HtmlAsset xHtml = new HtmlAsset();
		xHtml.setContent(html.getString(CONTENT_KEY));
		assets.add(xHtml);

	}

	private void parseTitleAsset(JSONObject obj) throws JSONException {
		JSONObject titleObj = obj.getJSONObject(TITLE_KEY);
		TitleAsset title = new TitleAsset();
		title.setText(titleObj.getString(TEXT_KEY));
		assets.add(title);

	}

	public ArrayList<Asset> getAssets() {
		return assets;
	}

}
