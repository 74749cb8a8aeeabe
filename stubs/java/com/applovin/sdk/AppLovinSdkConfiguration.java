// Stand-in for AppLovin's AppLovinSdkConfiguration: what initialisation hands its listener.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
