// Stands in for MobTech's MobSDK core (com.mob), which no public repository serves.
package com.mob;

/** The person's answer to MobTech's privacy policy; the SMS stand-in needs nothing from it. */
public class MobSDK {

    public static void submitPolicyGrantResult(boolean granted, Object callback) {
    }
}
