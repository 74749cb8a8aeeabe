/*
 * Discovers other devices of the same service type through Android NSD and reports each peer's TXT
 * attributes, as strings, to the ClientCallBack. A service whose name equals this device's own
 * name from buildServiceName is ignored. Found services are resolved, and only a successful
 * resolve is reported and remembered by service name. For a lost service a resolve is attempted,
 * and on success or failure the attributes remembered when it was found are reported and then
 * forgotten. start must come first, since it stores the NsdManager that stop uses.
 */
package com.pririvan.totalk.connect.client;

import callbacks.ClientCallBack;
import callbacks.ClientRegistrar;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;

import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.util.AppLog;

import java.util.HashMap;
import java.util.Map;

public class NsdClient extends ClientRegistrar {
    private NsdManager nsdManager;
    private String serviceName;
    /**
     * One map is reused for every dispatch and cleared at its start, so a callback that keeps the
     * map must copy it before the next dispatch.
     */
    private HashMap<String, String> attributes = new HashMap<>();
    /** Each found peer's TXT attributes by service name: a lost peer no longer resolves. */
    private final Map<String, Map<String, byte[]>> peers = new HashMap<>();
    private NsdManager.ResolveListener resolveListener;
    private NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            clientCallBack.onStop();
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            AppLog.debug("nsd--->discoverServer onDiscoveryStopped serviceType: " + serviceType);
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            // Skips this device's own announcement, so it never reports itself as a peer.
            if (TextUtils.equals(serviceInfo.getServiceName(), buildServiceName())) {
                return;
            }
            // TXT attributes and the host address are only available after resolving. Only a
            // successful resolve is dispatched.
            nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int i) {
                    AppLog.debug("nsd--->discoverServer onServiceFound onResolveFailed i: " + i);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                    AppLog.debug("nsd--->discoverServer onServiceFound onServiceResolved");
                    dispatchService(nsdServiceInfo, false);
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            if (TextUtils.equals(serviceInfo.getServiceName(), buildServiceName())) {
                return;
            }
            AppLog.debug("nsd--->discoverServer onServiceLost serviceInfo : " + serviceInfo.getServiceName());
            // Both resolve outcomes dispatch as lost, because the lost path uses the attributes
            // stored at discovery, not the ones just resolved.
            nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo nsdServiceInfo, int i) {
                    AppLog.debug("nsd--->discoverServer onServiceLost onResolveFailed i: " + i);
                    dispatchService(nsdServiceInfo, true);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
                    AppLog.debug("nsd--->discoverServer onServiceLost onServiceResolved");
                    dispatchService(nsdServiceInfo, true);
                }
            });
        }
    };

    /**
     * Copies the TXT attributes as strings into the shared map; a lost peer's are those it was
     * found with. onFound acts as a filter: only when it returns true are onDeviceLost or
     * onDeviceFound called.
     */
    private void dispatchService(NsdServiceInfo serviceInfo, boolean isLost) {
        // Cleared first, so an early return below leaves the shared map empty rather than holding
        // the previous peer's values.
        attributes.clear();
        // For a lost peer, remove returns null if it was never successfully resolved or was
        // already reported lost. Nothing is then dispatched, so each peer's loss is reported at
        // most once.
        Map<String, byte[]> txt = isLost ? peers.remove(serviceInfo.getServiceName()) : serviceInfo.getAttributes();
        if (txt == null) {
            return;
        }
        if (!isLost) {
            // A peer found again replaces its earlier entry with the newer attributes.
            peers.put(serviceInfo.getServiceName(), txt);
        }
        for (Map.Entry<String, byte[]> entry : txt.entrySet()) {
            // Each value's bytes are decoded with the platform default charset.
            attributes.put(entry.getKey(), new String(entry.getValue(), 0, entry.getValue().length));
        }
        // If onFound returns false, the peer's found-or-lost state is still updated in the peers
        // map; only the callback is skipped.
        if (clientCallBack.onFound(attributes)) {
            if (isLost) {
                clientCallBack.onDeviceLost(serviceInfo.getHost(), attributes);
            } else {
                clientCallBack.onDeviceFound(serviceInfo.getHost(), attributes);
            }
        }
    }

    /**
     * Builds the name "totalk-" plus the last four characters of the account id; for example, id
     * 1234567 gives "totalk-4567". An id shorter than four characters makes substring throw.
     */
    public static String buildServiceName() {
        String accountId = AppConfig.getInstance().getAccountId();
        return "totalk" + "-" + accountId.substring(accountId.length() - 4);
    }

    public NsdClient(ClientCallBack clientCallBack) {
        super(clientCallBack);
    }

    @Override
    public void start(final Context context, String serviceName, String serviceType) {
        this.serviceName = serviceName;
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    @Override
    public void stop() {
        AppLog.debug("unDiscover: mNsdManager:" + nsdManager);
        if (nsdManager != null) {
            try {
                // stopServiceDiscovery throws IllegalArgumentException when this listener is not
                // registered, for example when stop is called twice. Catching it lets stop be
                // called repeatedly.
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (IllegalArgumentException e) {
                AppLog.debug("unDiscover: listener not registered");
            }
        }
    }
}
