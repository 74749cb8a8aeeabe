/*
 * Holds the single process-wide registry that announces this device over Android NSD and runs at
 * most one peer-discovery client at a time. On first use it builds the NSD registrar and fixes the
 * service name and TXT record: local IP, nickname, account id and IM id. The registrar's listener
 * passes registration and unregistration results to whichever RegisterCallback or
 * UnregisterCallback is current when NSD answers. registerService always unregisters before
 * starting again, and startService stops the previous client before starting the new one.
 */
package com.pririvan.totalk.connect;

import callbacks.ClientRegistrar;
import callbacks.ServiceRegistrar;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.pririvan.totalk.App;
import com.pririvan.totalk.cfg.AppConfig;
import com.pririvan.totalk.chat.DemoApplication;
import com.pririvan.totalk.chat.common.utils.AppUserManager;
import com.pririvan.totalk.connect.client.NsdClient;
import com.pririvan.totalk.connect.server.NsdServiceRegistrar;
import com.pririvan.totalk.http.ApiHelper;
import com.pririvan.totalk.util.AppLog;

import java.util.HashMap;

public class ServiceRegistry {
    public static final String NICK_KEY = "nick";
    public static final String IP_KEY = "ip";
    public static final String TK_ID_KEY = "tkId";
    public static final String CHAT_ID_KEY = "chatid";

    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static ServiceRegistry instance;
    /**
     * These are replaced on every registerService or unregisterService call, and the listener
     * reads them only when NSD reports a result.
     */
    private RegisterCallback registerCallback;
    private UnregisterCallback unRegisterCallback;
    ServiceRegistrar server;
    private ClientRegistrar wifiClient;

    private final String serviceType = "_totalk._udp";
    private final String serviceName;
    private final HashMap<String, String> txtRecords = new HashMap<>();


    private ServiceRegistry() {
        server = new NsdServiceRegistrar(new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {
                AppLog.debug("nsd---> onRegistrationFailed: " + i);
                if (registerCallback != null) {
                    registerCallback.onResult(false);
                }
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
                AppLog.debug("nsd---> onServiceRegistered!!!");
                if (registerCallback != null) {
                    registerCallback.onResult(true);
                }
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo nsdServiceInfo) {
                AppLog.debug("nsd---> onServiceUnregistered!!!");
                if (unRegisterCallback != null) {
                    unRegisterCallback.onResult(true);
                }
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int i) {
                AppLog.debug("nsd---> onUnregistrationFailed: " + i);
                if (unRegisterCallback != null) {
                    unRegisterCallback.onResult(false);
                }
            }
        });
        // Needs an account id of at least four characters; see buildServiceName.
        serviceName = NsdClient.buildServiceName();


        // TXT values are read once, when the singleton is built. Later changes to the IP, nickname
        // or ids are not re-read by the code shown.
        txtRecords.put(IP_KEY, ApiHelper.getLocalIpAddress(App.instance()));
        txtRecords.put(NICK_KEY, AppUserManager.getInstance().getNickname());
        txtRecords.put(TK_ID_KEY, AppConfig.getInstance().getAccountId());
        txtRecords.put(CHAT_ID_KEY, AppConfig.getInstance().getImId());
    }

    public static ServiceRegistry getInstance() {
        if (instance == null) {
            instance = new ServiceRegistry();
        }
        return instance;
    }

    public void startService(ClientRegistrar clientRegistrar) {
        // Stops any earlier client first so two discoveries never run at once. stopClient does not
        // clear the field; it is simply overwritten here.
        stopClient();
        this.wifiClient = clientRegistrar;
        wifiClient.start(App.instance(), serviceName, serviceType);
    }

    public void stopClient() {
        if (wifiClient != null) {
            wifiClient.stop();
        }
    }

    public void registerService(RegisterCallback registerResult) {
        this.registerCallback = registerResult;
        // Passing null clears the unregister callback, so the result of this preliminary
        // unregister reaches no caller, while registerCallback is already set for the coming
        // registration.
        unregisterService(null);
        server.start(DemoApplication.getInstance(), serviceName, serviceType, txtRecords);
    }

    public void unregisterService(UnregisterCallback unRegisterResult) {
        unRegisterCallback = unRegisterResult;
        if (server != null) {
            server.unregister();
        }
    }

    public interface RegisterCallback {
        void onResult(boolean success);
    }

    public interface UnregisterCallback {
        void onResult(boolean success);
    }
}
