/*
 * Holds process-wide SDK settings in public static fields, with defaults set here that loadConfig
 * overwrites from a fetched config object. getSipAddress chooses between the configured media
 * server addresses, and matchServerRule maps a destination IP to a callee prefix from the fetched
 * access point rules. Nothing is synchronized, so readers see whatever the latest write left.
 */
package com.beltanex.sdk.engine;

import android.content.Context;
import android.text.TextUtils;

import com.beltanex.base.FYSipManager;
import com.beltanex.core.FYSipCall;
import com.beltanex.core.FYSipCore;
import com.beltanex.sdk.vo.AccessPointConfig;
import com.beltanex.sdk.vo.FetchConfigVO;

import java.util.List;

public class SdkConfig {

    public static String mediaServerAddrs;
    public static int publishTimeoutMs = 1000;           // publish timeout
    public static String vosUserId;
    public static int maxDuration;
    public static String vosUserPwd;
    public static String callId;
    public static String sdkVersion;
    public static int httpTimeoutMs = 10000;
    public static String ispId = "8601";
    public static String bestMediaIp;
    public static boolean singlePortEnabled;               // enableSinglePort
    public static int upBandWidth = 30;
    public static int ptime = 20;
    public static String dialPrefix;
    public static boolean recordEnabled;
    public static long sipOnlineTime;
    public static long serverTimeOffset;
    public static boolean configLoaded;
    public static int networkType = -1;

    public static String callDomain;
    public static String callAddress;
    public static int probeTimeoutMs = 2000;             // Probe timeout
    public static List<AccessPointConfig> serverRules;
    public static String clientId;
    public static String region;
    public static String tcpPwd;
    public static String channelId;
    public static String tcpUserId;
    public static String sipCallee;
    public static String dtmfType = "info";
    public static String serverHost;
    public static String callee;
    /** Where fetchConfig is asked; a test or the start points it at a server on this machine. */
    public static String configAddress = "https://api.sdk.example";

    // With two comma separated addresses, pick the one the current call is not connected to
    public static String getSipAddress() {
        // A null or empty value is returned as it is, so callers such as IpSetHandler and
        // MediaServerProbe must handle it.
        if (TextUtils.isEmpty(mediaServerAddrs)) return mediaServerAddrs;

        if (!mediaServerAddrs.contains(",")) return mediaServerAddrs;

        String[] addr = mediaServerAddrs.split(",");

        FYSipCore lc = FYSipManager.getLc();
        if (lc == null) return addr[0];
        FYSipCall lCall = lc.getCurrentCall();
        if (lCall == null) return addr[0];
        if (lCall.getRemoteAddress() == null) return addr[0];

        if (TextUtils.isEmpty(lCall.getRemoteAddress().asString())) return addr[0];

        // Example: with "a:5060,b:5060", a remote address containing "a:5060" returns "b:5060",
        // and otherwise "a:5060" is returned. Only the first two entries are ever considered.
        return lCall.getRemoteAddress().asString().contains(addr[0]) ? addr[1] : addr[0];
    }

    public static void loadConfig(Context context, FetchConfigVO vo) {
        // The offset is server time minus local time, so local time plus the offset approximates
        // server time; a server 1000 ms ahead gives +1000.
        serverTimeOffset = vo.getServerTime() - System.currentTimeMillis();
        callDomain = vo.getApiAddress();
        callAddress = vo.getTcpAddress();
        // The fetched values replace the defaults above, timeouts included, while fields not
        // assigned here keep their current values.
        probeTimeoutMs = vo.getUdpProbeTimeout();
        dtmfType = vo.getDtmfType();
        mediaServerAddrs = vo.getSipAddress();
        httpTimeoutMs = vo.getHttpTimeout();
        publishTimeoutMs = vo.getSipPublishTimeout();
        ispId = vo.getIspId();
        // Only an exact "Y" turns this flag, and recordEnabled below, on.
        singlePortEnabled = "Y".equals(vo.getEnableSinglePort());
        ptime = vo.getPtime();
        upBandWidth = vo.getUpBandWidth();
        recordEnabled = "Y".equals(vo.getAnnexb());
        serverRules = vo.getAccessPointConfig();
        networkType = NetUtil.getNetworkType(context);
        configLoaded = true;
    }

    /**
     * The first rule whose isAccessPointIp matches wins. The empty string, not null, comes back
     * when no rule matches or no rules are loaded.
     */
    static String matchServerRule(String destIp) {
        // Read into a local once, so a loadConfig that replaces the list mid-loop does not change
        // this iteration.
        List<AccessPointConfig> rules = serverRules;
        if (rules != null) {
            for (AccessPointConfig serverRule : rules) {
                AccessPointConfig ap = serverRule;
                if (ap.isAccessPointIp(destIp)) {
                    return ap.getCalleePrefix();
                }
            }
        }

        return "";
    }
}
