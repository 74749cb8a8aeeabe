/*
 * Discovers peers over Wi-Fi Direct by DNS-SD and connects to one as a client. start registers a
 * broadcast receiver for P2P changes, installs a TXT-record listener, adds a fresh service request
 * and starts service discovery, whose success is reported through onStop. Before connecting, the
 * service request is removed; a later connection-changed broadcast then asks for connection info,
 * which comes back to this class as the ConnectionInfoListener. stop unregisters the receiver and
 * removes the current group. If that removal fails, it tries to delete persistent groups through
 * reflection. start must run before stop, since stop uses the context, manager and channel that
 * start sets.
 */
package com.pririvan.totalk.connect.client;

import callbacks.ClientCallBack;
import callbacks.ClientRegistrar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Wi-Fi Direct discovery. It watches for DNS-SD TXT records from peers and connects to a peer
 * whose domain contains the given service type, once onFound accepts the record.
 */
public class WifiP2pClient extends ClientRegistrar implements WifiP2pManager.ConnectionInfoListener {
    private static final String TAG = WifiP2pClient.class.getName();
    private WifiP2pManager manager;
    private WifiDirectReceiver receiver;
    private IntentFilter intentFilter = new IntentFilter();
    private WifiP2pManager.Channel channel;
    private Context context;
    private WifiP2pDnsSdServiceRequest serviceRequest;
    /**
     * One map is reused and cleared for every record, so onFound always receives the same
     * instance, holding only the latest peer's entries.
     */
    private HashMap<String, String> txtRecord = new HashMap<>();

    public WifiP2pClient(ClientCallBack clientCallBack) {
        super(clientCallBack);
    }

    /**
     * The method is found by name through reflection, so if the platform has none the loop does
     * nothing. It is invoked for network ids 0 through 31 with a null listener. The first
     * exception ends the whole attempt and is only printed.
     */
    private void deleteAllPersistentGroups() {
        try {
            Method[] methods = WifiP2pManager.class.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals("deletePersistentGroup")) {
                    // Delete any persistent group
                    for (int netId = 0; netId < 32; netId++) {
                        methods[i].invoke(manager, channel, netId, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void connectToDevice(WifiP2pDevice srcDevice) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = srcDevice.deviceAddress;
        // Push-button WPS setup, so no PIN is exchanged.
        config.wps.setup = WpsInfo.PBC;
        // Zero is the lowest group-owner intent on the 0 to 15 scale, so this device asks to be
        // the client and leaves group ownership to the peer.
        config.groupOwnerIntent = 0;

        // Removing the discovery request before connecting stops further service queries. The
        // field keeps its reference, and removal results are ignored.
        if (serviceRequest != null) {
            manager.removeServiceRequest(channel, serviceRequest, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(int arg0) {

                }
            });
        }

        // Both outcomes are ignored. Whether the connection succeeds is seen only through the
        // connection-changed broadcast handled by WifiDirectReceiver.
        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
            }
        });
    }

    @Override
    public void start(final Context context, final String serviceName, final String serviceType) {
        this.context = context;
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Binding the channel to the main looper delivers the listener callbacks on the main
        // thread.
        channel = manager.initialize(context, context.getMainLooper(), null);
        // This instance is passed as the ConnectionInfoListener, so connection info lands in
        // onConnectionInfoAvailable.
        receiver = new WifiDirectReceiver(manager, channel, this);
        context.registerReceiver(receiver, intentFilter);

        WifiP2pManager.DnsSdTxtRecordListener txtListener = new WifiP2pManager.DnsSdTxtRecordListener() {
            @Override
            public void onDnsSdTxtRecordAvailable(String fullDomain, Map record, WifiP2pDevice device) {
                // The record map is raw, so it is cast to String entries. Only this peer's
                // record is kept.
                txtRecord.clear();
                for (Map.Entry<String, String> entry : ((Set<Map.Entry<String, String>>) record.entrySet())) {
                    txtRecord.put(entry.getKey(), entry.getValue());
                }
                if (clientCallBack.onFound(txtRecord)) {
                    // Connects only when the peer's full domain (its own name, then the type)
                    // contains the app's service type.
                    if (fullDomain.contains(serviceType)) {
                        connectToDevice(device);
                    }
                }
            }
        };
        // The service-response listener is null, so only TXT records drive discovery here.
        manager.setDnsSdResponseListeners(channel, null, txtListener);
        serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
        manager.removeServiceRequest(channel, serviceRequest, null);

        manager.addServiceRequest(channel,
                serviceRequest,
                new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(int code) {
                    }
                });
        manager.discoverServices(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // As in the NSD client, the callback's onStop signals that discovery has started
                // successfully.
                clientCallBack.onStop();
            }

            @Override
            public void onFailure(int code) {
            }
        });
    }

    @Override
    public void stop() {
        // The receiver is nulled after unregistering, so a second stop skips unregisterReceiver,
        // which would otherwise throw for a receiver that is not registered.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        if (manager != null && channel != null) {
            // Leaves any current P2P group. Only on failure does it fall back to the reflective
            // persistent-group deletion.
            manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onFailure(int reasonCode) {
                    deleteAllPersistentGroups();
                }

                @Override
                public void onSuccess() {
                }
            });
        }
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
    }

    /**
     * A BroadcastReceiver that requests connection info once a wifi p2p connection is established.
     */
    class WifiDirectReceiver extends BroadcastReceiver {
        WifiP2pManager.ConnectionInfoListener listener;
        WifiP2pManager.Channel channel;
        WifiP2pManager manager;

        /**
         * @param mManager Wifi P2p manager
         * @param mChannel Wifi P2p channel
         * @param listener Connection info listener
         */
        public WifiDirectReceiver(WifiP2pManager mManager, WifiP2pManager.Channel mChannel,
                                  WifiP2pManager.ConnectionInfoListener listener) {
            super();
            this.listener = listener;
            this.channel = mChannel;
            this.manager = mManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                // Guards against a receiver built without a manager before requesting connection
                // info.
                if (manager == null) {
                    return;
                }

                NetworkInfo networkInfo = (NetworkInfo) intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

                if (networkInfo.isConnected()) {
                    // we are connected with the other device, request connection info
                    manager.requestConnectionInfo(channel, listener);
                }
            }
        }

    }
}
