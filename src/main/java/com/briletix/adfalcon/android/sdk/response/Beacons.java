/*
 * Builds the list of tracking beacons from the top-level object of an ad response.
 */
package com.briletix.adfalcon.android.sdk.response;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Beacons {

    private Vector<Beacon> beacons = new Vector<Beacon>();

    
    private static final String BEACON_URL_KEY = "beacon_url";
    private static final String BEACONS_KEY = "beacons";


    public Vector<Beacon> getBeacons() {
        return beacons;
    }

    /**
     * A "beacon_url" value takes precedence, and any "beacons" array is then ignored. With neither
     * key the list stays empty. For example, {"beacons":["a","b"]} yields two beacons.
     */
    public Beacons(JSONObject obj) throws JSONException {
        if (!obj.isNull(BEACON_URL_KEY)) {
            String beacon_url = obj.getString(BEACON_URL_KEY);
            beacons.add(new Beacon(beacon_url));
        } else if (!obj.isNull(BEACONS_KEY)) {
            JSONArray array = obj.getJSONArray(BEACONS_KEY);
            for (int i = 0; i < array.length(); i++) {
                String url = array.getString(i);
                beacons.add(new Beacon(url));
            }
        }

    }

}
