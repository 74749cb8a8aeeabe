/*
 * Parses a JSON ad response string into public fields and getters used to show and track an ad.
 * parseResponse first checks "code": a non-zero code stores the server message and returns, so
 * every other field keeps its default. Otherwise the field parsers run in a fixed order, with
 * adChoices parsed before native assets because NativeAssets receives it to append an ad-choices
 * icon. Moat parameters come from the "viewability" array, or, when that set nothing, from the
 * first verification whose API framework is "moat".
 */
package com.briletix.adfalcon.android.sdk.response;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Ad network response parsed from JSON, with the response keys and basic
 * static information.
 * </p>
 */
public class AdResponse {

    /**
     * media text sub type
     */
    public static final String TEXT_TYPE = "text";
    /**
     * media banner sub type
     */
    public static final String BANNER_TYPE = "banner";
    /**
     * media native sub type
     */
    public static final String NATIVE_TYPE = "native";
    /**
     * media web sub type
     */
    public static final String RICHMEDIA_TYPE = "richmedia";
    /**
     * media html sub type
     */
    public static final String PLAINHTML_TYPE = "plainhtml";
    /**
     * media dynamic interstitial sub type
     */
    public static final String INTERSTITIAL_DYNAMIC_TYPE = "interstitial_dynamic";
    /**
     * media static interstitial sub type
     */
    public static final String INTERSTITIAL_STATIC_TYPE = "interstitial_static";
    /**
     * sub type for slide show
     */
    public static final String SLIDES_TYPE = "slides";

    /**
     * ad type - content
     */
    public static final String CONTENT_TYPE = "content";


    /**
     * default content float value
     */
    public float density=2;
    /**
     * default content code
     */
    public int code = 0;
    /**
     * default content width
     */
    public int width = -1;
    /**
     * default content height
     */
    public int  height = -1;
    
    /**
     * Set only when "pac" holds a non-null value; otherwise stays false.
     */
    public boolean pac = false;

    
    private static final String RESPONSE_TYPE_KEY = "responseType";
    private static final String SUB_TYPE_KEY = "subType";
    /**
     * Defaults to "display" and keeps it when the response omits "subType".
     */
    public String subType = "display";
    public String responseType;
    public AdAction adAction;
    public  Beacons beacons;

    public void setCode(int code) {
        this.code = code;
    }
    private static final String AD_SIZE_KEY = "adSize";
    private static final String CONTENT_KEY = "content";
    private static final String URL_KEY = "url";
    private static final String CODE_KEY = "code";
    private static final String MESSAGE_KEY = "message";
    
    public String message;
    public AdSettings richMedia;
    public String content;
    public String url;
    /**
     * Never parsed; isMraid recomputes it from the content on each call.
     */
    private boolean mraid = false;
    
    public  String adType;
    private String elements;
    /**
     * Starts as an empty string, so getExtra returns "" rather than null until setExtra is called.
     */
    private String extra="";
    private static final String APIS_KEY = "apis";
    private static final String AD_VERIFICATIONS_KEY = "adVerifications";
    private Vector<String> apis = new Vector<String>();

    public NativeAssets nativeAssets;
    public static final String NATIVE_KEY = "native";
    public static final int VALUE_TWO = 2;
    public static final int DEFAULT_CODE = 0;
    public static final int DEFAULT_DIMENSION = -1;
    public static final String URL_KEY1 = "url";
    public static final int VALUE_ZERO = 0;
    public static final int VALUE_ONE_ALT = 1;
    public static final int VALUE_ONE = 1;
    public static final int TIMEOUT_MS = 5000;
    private static final String DD_KEY = "dd";
    private static final String SLIDES_KEY = "slides";

    private static final String AD_TYPE_KEY = "adType";
    private AdChoices adChoices;
    /**
     * Null until parseMoatVerifications finds a moat entry with params or setMoatParams is called;
     * getMoatParamsMap falls back to the verifications while it is null.
     */
    private HashMap<String, String> moatParams;

    private void parseAdAction(JSONObject obj) throws JSONException {
        adAction = new AdAction(obj);
    }
    /**
     * getString throws JSONException when "adType" is missing, so a success response without it
     * fails the whole parse.
     */
    private void parseAdType(JSONObject obj) throws JSONException {
        adType = obj.getString(AD_TYPE_KEY);
    }

    /**
     * Relies on parseAdChoices having run first; a null adChoices means NativeAssets adds no icon
     * asset.
     */
    private void parseNativeAssets(JSONObject obj) throws JSONException {
        if(!obj.isNull(NATIVE_KEY))
            nativeAssets = new NativeAssets(obj, adChoices);
    }

    /**
     * Each array element must be a JSON object; parsed entries are appended, so parsing twice into
     * one instance accumulates duplicates.
     */
    private void parseVerifications(JSONObject obj) throws JSONException {
        if (obj.isNull(AD_VERIFICATIONS_KEY)) {
            return;
        }

        JSONArray array = obj.getJSONArray(AD_VERIFICATIONS_KEY);
        for (int i = 0; i < array.length(); i++) {
            VerificationData data = new VerificationData(array.getJSONObject(i));
            verifications.add(data);
        }
    }

    private void parsePac(JSONObject obj) throws JSONException {
        if (obj.isNull(PAC_KEY)) {
            return;
        }

        pac = obj.getBoolean(PAC_KEY);
    }

    /**
     * Like adType, "responseType" is required on a success response; its absence throws.
     */
    private void parseResponseType(JSONObject obj) throws JSONException {
        responseType = obj.getString(RESPONSE_TYPE_KEY);
    }

    private void parseSubType(JSONObject obj) throws JSONException {
        if (obj.isNull(SUB_TYPE_KEY)) {
            return;
        }

        subType = obj.getString(SUB_TYPE_KEY);
    }

    /**
     * Reads the array as [width, height], for example [320, 50] sets width 320 and height 50; a
     * missing key keeps both at -1, and an array with fewer than two elements throws.
     */
    public void parseAdSize(JSONObject obj) throws JSONException {
        if (obj.isNull(AD_SIZE_KEY)) {
            return;
        }

        JSONArray adSize = obj.getJSONArray(AD_SIZE_KEY);
        setWidth(adSize.getInt(0));
        setHeight(adSize.getInt(1));

    }

    public AdAction getAdAction() {
        return adAction;
    }

    /**
     * <p>
     * Used to parse the JSON ad response string.
     * </p>
     */
    public void parseResponse(String jsonString) throws JSONException {

        // Throws JSONException when the string is not a JSON object, which the constructors pass
        // on to their callers.
        JSONObject obj = new JSONObject(jsonString);

        if (!obj.isNull(CODE_KEY)) {

            // This local shadows the field and is copied into it by setCode. For example, code 1
            // stores "message" and returns, while code 0 falls through to full parsing. A non-zero
            // code without "message" throws.
            int code = obj.getInt(CODE_KEY);
            setCode(code);

            if (code != 0) {
                setMessage(obj.getString(MESSAGE_KEY));
                return;
            }

        }

        // ad server parsing keys
        parseAdChoices(obj);
        parseAdSize(obj);
        parseAdType(obj);
        parseSubType(obj);
        parseResponseType(obj);
        parsePac(obj);
        // Beacons, AdAction and AdSettings are constructed even when their keys are absent, so
        // their getters return objects rather than null after a successful parse.
        parseBeacons(obj);
        parseAdAction(obj);
        parseRichMedia(obj);
        parseContent(obj);
        parseUrl(obj);
        parseNativeAssets(obj);
        parseApis(obj);
        parseMoatVerifications(obj);
        parseVerifications(obj);
    }
    /**
     * Initialized at declaration, so the list exists before parseResponse runs from a constructor
     * body.
     */
    private Vector<VerificationData> verifications = new Vector<VerificationData>();

    private static final String ELEMENTS_KEY = "elements";
    private static final String PAC_KEY = "pac";

    /**
     * Constructor for creating new AdResponse instance with the given density.
     */
    public AdResponse(String jsonString, float density)
            throws JSONException {
        // Stored before parsing; the other constructors leave density at its default of 2.
        this.density = density;
        this.parseResponse(jsonString);
    }



    public void setMoatParams(HashMap<String, String> moatParams) {
        this.moatParams = moatParams;
    }


    public AdChoices getAdChoicesObject() {
        return adChoices;
    }


    /**
     * adChoices stays null when the key is absent, which parseNativeAssets passes on as no
     * ad-choices icon.
     */
    public void parseAdChoices(JSONObject obj) throws JSONException {
        if(!obj.isNull(AdChoices.ADCHOICES_KEY))
            adChoices = new AdChoices(obj);
    }
    public void setHeight(int height) {
        this.height = height;
    }
    public void setExtra(String extra) {
        this.extra = extra;
    }
    public String getAdType() {
        return adType;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public void setContent(String content) throws JSONException {
        this.content = content;
    }
    public Vector<VerificationData> getVerifications() {
        return verifications;
    }

    /**
     * Appends each string of the "apis" array in order; a missing key leaves the list empty.
     */
    public void parseApis(JSONObject obj) throws JSONException {
        if (obj.isNull(APIS_KEY)) {
            return;
        }
        JSONArray array = obj.getJSONArray(APIS_KEY);
        for (int i = 0; i < array.length(); i++) {
            apis.add(array.getString(i));
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Beacons reads "beacon_url" or "beacons" from the top-level response object.
     */
    public void parseBeacons(JSONObject obj) throws JSONException {
        beacons = new Beacons(obj);
    }

    public void setElements(String elements) {
        this.elements = elements;
    }

    public Vector<String> getApis() {
        return apis;
    }

    public void parseContent(JSONObject obj) throws JSONException {
        if(!obj.isNull(CONTENT_KEY))
            content = obj.getString(CONTENT_KEY);
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public void setResponseType(String responseType) throws JSONException {
        this.responseType = responseType;
    }
    public String getExtra() {
        return extra;
    }

    public void parseRichMedia(JSONObject obj) throws JSONException {
        richMedia = new AdSettings(obj);
    }
    public Beacons getBeacons() {
        return beacons;
    }
    public int getCode() {
        return code;
    }

    public void parseUrl(JSONObject obj) throws JSONException {
        if(!obj.isNull(URL_KEY))
            url = obj.getString(URL_KEY);
    }

    /**
     * Walks the "viewability" array for entries whose vendor is "moat" in any case. Each entry's
     * "params" is a string holding JSON, parsed again, and every key is copied with its value as a
     * string; for example params {"a":"1"} gives the map {a=1}. A fresh map is created for each
     * matching entry, so with several matches only the last one's params remain. An empty params
     * object gives null names, which the loop guard turns into an empty map.
     */
    public void parseMoatVerifications(JSONObject object) throws JSONException
    {
        if(!object.isNull("viewability"))
        {
            JSONArray array = object.getJSONArray("viewability");

            for(int i=0 ; i < array.length();i++)
            {
                JSONObject verificationObject = array.getJSONObject(i);
                if(!verificationObject.isNull("vendor"))
                {
                    String VendorName = verificationObject.getString("vendor");

                    if(VendorName.equalsIgnoreCase("moat"))
                    {
                        if(!verificationObject.isNull("params"))
                        {
                            String params = verificationObject.getString("params");
                            JSONObject MoatParameters = new JSONObject(params);
                            JSONArray keys =  MoatParameters.names();
                            setMoatParams(new HashMap<String, String>());
                            for(int j=0;keys != null && j< keys.length();j++)
                            {
                                String key = keys.getString(j);
                                String value = MoatParameters.getString(key);

                                getMoatParamsMap().put(key, value);
                            }

                        }
                    }
                }
            }
        }
    }

    public String getContent() {
        return content;
    }
    public int getHeight() {
        return height;
    }
    public String getResponseType() {
        return responseType;
    }
    public String getMessage() {
        return message;
    }



    public NativeAssets getNativeAssets() {
        return nativeAssets;
    }



    public String getElementsValue() {
        return elements;
    }



    public boolean isPac() {
        return pac;
    }



    public int getWidth() {
        return width;
    }

    public String getSubType() {
        return subType;
    }



    public AdSettings getRichMedia() {
        return richMedia;
    }

    
    public String getUrl() {
        return url;
    }

    
    /**
     * Case-insensitive substring test for "mraid.js" in the content, recomputed on every call;
     * null content gives false.
     */
    public boolean isMraid() {
        if(getContent()!=null)
        {
        if(getContent().toLowerCase().contains("mraid.js"))
        {
            mraid = true;
        }
        else
        {
            mraid = false;
        }
        }
        else
        {
            mraid=false;
        }
        return mraid;
    }


    /**
     * Returns the map from viewability when one was set. Otherwise it returns the custom data of
     * the first verification whose API framework equals "moat", ignoring case, without storing it
     * in moatParams. When nothing matches it returns null.
     */
    public HashMap<String, String> getMoatParamsMap() {

        if(moatParams == null)
        {
            if(verifications != null)
            {
                for(VerificationData verificationData : verifications)
                {
                    if(verificationData.getApiFramework().equalsIgnoreCase("moat"))
                    {
                        return verificationData.getCustomData();
                    }
                }
            }
        }

        return moatParams;
    }
    /* ***************************** Constructors ***************************** */

    /**
     * Constructor for creating new AdResponse instance.
     * @param jsonString - Immutable JSON ad response string
     */
    public AdResponse(String jsonString) throws JSONException {
        // Parses right away; density keeps its default of 2.
        this.parseResponse(jsonString);
    }

    /**
     * Constructor for creating new AdResponse instance.
     */
    public AdResponse() {
    }

}
