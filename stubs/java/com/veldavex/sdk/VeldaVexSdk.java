package com.veldavex.sdk;

/*
 * Stand-in for the VeldaVex SDK's entry class, which the tree lacks (the tree holds its sdk/OfferWall
 * and sdk/WallApi). Keeps the app id, secret key and user id that init is given; the wall and its
 * requests read them back.
 */
public class VeldaVexSdk {

    private static VeldaVexSdk instance;

    private String appId;
    private String secretKey;
    private String userId;

    public static synchronized VeldaVexSdk getInstance() {
        if (instance == null) {
            instance = new VeldaVexSdk();
        }
        return instance;
    }

    public void init(String appId, String secretKey, String userId) {
        this.appId = appId;
        this.secretKey = secretKey;
        this.userId = userId;
    }

    public boolean isInitialized() {
        return appId != null && secretKey != null;
    }

    public String getAppId() {
        return appId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getUserId() {
        return userId;
    }
}
