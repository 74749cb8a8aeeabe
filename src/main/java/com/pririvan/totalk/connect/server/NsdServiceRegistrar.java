/*
 * Advertises a DNS-SD service through Android's NsdManager and relays each registration event to
 * the inherited callback. start() builds an NsdServiceInfo from the given name and type, a fixed
 * port and optional attributes, withdraws any listener still held, and then registers with a new
 * listener. Each listener clears the shared registeredListener slot only while it is still the
 * current one, so a late event from a replaced listener cannot erase a newer registration.
 * unregister() has no effect until start() has set nsdManager.
 */
package com.pririvan.totalk.connect.server;

import callbacks.ServiceRegistrar;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.pririvan.totalk.util.AppLogger;

import java.util.HashMap;
import java.util.Map;

public class NsdServiceRegistrar extends ServiceRegistrar {

    private static final String TAG = NsdServiceRegistrar.class.getName();
    private NsdManager nsdManager;
    private NsdServiceInfo serviceInfo;
    /**
     * One listener slot per instance. start() sets it, and it is cleared to null
     * after a failed registration, a failed unregistration or a completed unregistration.
     */
    private NsdManager.RegistrationListener registeredListener;

    public NsdServiceRegistrar(NsdManager.RegistrationListener registrationListener) {
        super(registrationListener);
    }

    @Override
    public void unregister() {
        // The slot is cleared only when the unregistration event arrives, so calling this twice
        // before then passes the same listener to unregisterService both times.
        AppLogger.warn("nsd--->RegistrationListener destroy  mRegistrationListener: " + registeredListener);
        if ((nsdManager != null) && (null != registeredListener)) {
            nsdManager.unregisterService(registeredListener);
        }
    }

    @Override
    public void start(Context context, String serviceName, String serviceType, HashMap<String, String> map) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setServiceType(serviceType);
        // The port is always 10000, whatever the caller wants to advertise.
        serviceInfo.setPort(10000);

        // With a null map the service is advertised without attributes; each entry becomes one
        // attribute, keyed by the map key.
        if (null != map) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                serviceInfo.setAttribute(entry.getKey(), entry.getValue());
            }
        }

        // A second start() first withdraws the previous registration. That old listener's later
        // events find the slot holding the new listener and leave it alone.
        if (null != registeredListener) {
            nsdManager.unregisterService(registeredListener);
        }
        // Forwards every registration event to the callback passed to the constructor
        registeredListener = new NsdManager.RegistrationListener() {
            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                callback.onRegistrationFailed(serviceInfo, errorCode);
                AppLogger.warn("nsd--->RegistrationListener onRegistrationFailed: " + errorCode);
                if (registeredListener == this) registeredListener = null;
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                serviceInfo.getServiceName();
                callback.onServiceRegistered(serviceInfo);
                AppLogger.debug("nsd--->RegistrationListener onServiceRegistered");
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                AppLogger.debug("nsd--->RegistrationListener onServiceUnregistered");
                if (registeredListener == this) registeredListener = null;
                // Reports the registrar's own serviceInfo, which start() last built, not the
                // object passed to this event.
                callback.onServiceUnregistered(NsdServiceRegistrar.this.serviceInfo);
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                AppLogger.warn("nsd--->RegistrationListener onUnregistrationFailed: " + errorCode);
                callback.onUnregistrationFailed(serviceInfo, errorCode);
                if (registeredListener == this) registeredListener = null;
            }
        };
        // Registration finishes asynchronously; the outcome arrives through the listener above.
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registeredListener);
        AppLogger.warn("nsd--->RegistrationListener mRegistrationListener: " + registeredListener);
    }
}
