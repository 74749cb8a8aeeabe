/*
 * Drives the IP call screen by playing the platform's side: it calls the listeners the code
 * registered with Robolectric's network service discovery shadow and with a hand-built Wi-Fi P2P
 * manager. The first test keeps one NsdManager shadow through registration, discovery, resolution,
 * a call, a loss and a refresh, so each step uses listeners that the step before left behind. The
 * second test catches the DNS-SD TXT listener in an array slot and records each connect address in
 * a list. It then checks that one TXT record for the app's service leads to exactly one connect.
 * Call helpers such as start, started, waitUntil, callState and press come from CallTestBase.
 */
package com.pririvan.totalk.ui.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pServiceRequest;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.pririvan.totalk.R;
import com.pririvan.totalk.connect.ServiceRegistry;
import com.pririvan.totalk.connect.client.NsdClient;
import com.pririvan.totalk.connect.client.WifiP2pClient;
import com.pririvan.totalk.ui.dial.CallTestBase;
import com.pririvan.totalk.ui.dial.InCallActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callbacks.ClientCallBack;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;

/**
 * The LAN IP call from the Me screen: on Wi-Fi the phone advertises itself over network service
 * discovery, lists a ToTalk user found on the LAN and calls it straight over SIP; Wi-Fi Direct
 * discovery connects to a peer of the app's service.
 */
public class IpCallTest extends CallTestBase {

    @Test
    public void advertisesOnWifiFindsAPeerAndCallsIt() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Marks the active network as a connected Wi-Fi link, so the screen sees Wi-Fi when the
        // click below starts advertising.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        IpCallActivity ip = start(IpCallActivity.class, new Intent(app, IpCallActivity.class));
        ip.findViewById(R.id.ip_call_view).performClick();

        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        NsdServiceInfo mine = new NsdServiceInfo();
        // The shadow is asked for the listener registered for this name and type, so both must
        // match what the screen registered; buildServiceName gives this phone's own name.
        mine.setServiceName(NsdClient.buildServiceName());
        mine.setServiceType("_totalk._udp");
        NsdManager.RegistrationListener registration = nsd.getRegistrationListener(mine);
        // The message carries the latest dialog and toast, so a missing registration reports what
        // the screen showed instead.
        assertNotNull("dialog " + ShadowDialog.getLatestDialog() + ", toast " + ShadowToast.getTextOfLatestToast(), registration);
        // Calling the platform's success callback is what turns the switch on; the idle lets its
        // main-thread work run before the check.
        registration.onServiceRegistered(mine);
        idle();
        assertTrue(((SwitchCompat) ip.findViewById(R.id.ip_call_switch)).isChecked());

        NsdServiceInfo peer = new NsdServiceInfo();
        peer.setServiceName("totalk-0002");
        peer.setServiceType("_totalk._udp");
        // Found is sent before any attributes are set, because discovery yields only a name and
        // type. The screen must then ask for a resolve, and that resolve listener receives tkId,
        // nick, ip and host.
        nsd.getDiscoveryListeners("_totalk._udp").get(0).onServiceFound(peer);
        peer.setAttribute("tkId", "100002");
        peer.setAttribute("nick", "Zoe");
        peer.setAttribute("ip", "192.168.1.7");
        peer.setHost(InetAddress.getByName("192.168.1.7"));
        nsd.getResolveListeners(peer).get(0).onServiceResolved(peer);
        idle();
        ViewGroup devices = ip.findViewById(R.id.device_ll);
        // One row per resolved peer, titled with its nick attribute.
        assertEquals(1, devices.getChildCount());
        assertEquals("Zoe", ((TextView) devices.getChildAt(0).findViewById(R.id.nickname_tv)).getText().toString());

        devices.getChildAt(0).findViewById(R.id.img_call_icon).performClick();
        // Tapping the call icon starts InCallActivity; started returns that intent, which is built
        // here into a running activity.
        InCallActivity call = start(InCallActivity.class, started(InCallActivity.class));
        waitUntil(() -> callState() == InCallActivity.STATE_RUNNING);
        // callSdk is the base's call layer; its invites must include ACCOUNT once the call runs,
        // so the call went out from the LAN row.
        assertTrue(callSdk.invites().contains(ACCOUNT));
        press(call.findViewById(R.id.ccb_hangup));
        // The hang-up has finished once callInfo returns null, before discovery goes on.
        waitUntil(() -> callInfo() == null);

        // A second peer comes, then the first leaves: its loss, which no longer resolves, takes
        // the first alone off the list.
        NsdServiceInfo max = new NsdServiceInfo();
        max.setServiceName("totalk-0003");
        max.setServiceType("_totalk._udp");
        nsd.getDiscoveryListeners("_totalk._udp").get(0).onServiceFound(max);
        // Max gets no "ip" attribute, only a host, yet still gets a row below.
        max.setAttribute("tkId", "100003");
        max.setAttribute("nick", "Max");
        max.setHost(InetAddress.getByName("192.168.1.8"));
        nsd.getResolveListeners(max).get(0).onServiceResolved(max);
        NsdServiceInfo gone = new NsdServiceInfo();
        gone.setServiceName("totalk-0002");
        gone.setServiceType("_totalk._udp");
        // After the loss the screen asks to resolve the first name again, and answering that
        // resolve with a failure is what removes its row.
        nsd.getDiscoveryListeners("_totalk._udp").get(0).onServiceLost(gone);
        List<NsdManager.ResolveListener> resolves = nsd.getResolveListeners(gone);
        // The first peer was resolved earlier under the same name, so the newest listener for it
        // is taken, not the first.
        resolves.get(resolves.size() - 1).onResolveFailed(gone, NsdManager.FAILURE_INTERNAL_ERROR);
        idle();
        // Only Max remains, so the failed resolve removed the row for totalk-0002 and left the
        // other.
        assertEquals(1, devices.getChildCount());
        assertEquals("Max", ((TextView) devices.getChildAt(0).findViewById(R.id.nickname_tv)).getText().toString());

        // A pull to refresh starts discovery anew and ends the one before it.
        ip.onRefresh();
        // After the refresh exactly one discovery listener is registered for the type, so the old
        // discovery was stopped and not left beside the new one.
        assertEquals(1, nsd.getDiscoveryListeners("_totalk._udp").size());
    }

    @Test
    public void wifiDirectDiscoveryConnectsToAPeerOfTheAppsService() {
        // Device addresses passed to connect, in call order.
        List<String> connected = new ArrayList<>();
        // A one-slot array lets the anonymous manager hand the TXT listener out of its override.
        WifiP2pManager.DnsSdTxtRecordListener[] txt = new WifiP2pManager.DnsSdTxtRecordListener[1];
        // The phone's Wi-Fi Direct service, as far as service discovery and connect go.
        WifiP2pManager p2p = new WifiP2pManager(null) {
            @Override
            public Channel initialize(Context context, Looper looper, ChannelListener listener) {
                // A null channel is returned; none of these overrides reads the channel it is
                // given back.
                return null;
            }

            @Override
            public void setDnsSdResponseListeners(Channel c, DnsSdServiceResponseListener s, DnsSdTxtRecordListener t) {
                // Captures the TXT listener, the only route by which the test feeds a found
                // service into the client.
                txt[0] = t;
            }

            @Override
            public void addServiceRequest(Channel c, WifiP2pServiceRequest request, ActionListener listener) {
            }

            @Override
            public void removeServiceRequest(Channel c, WifiP2pServiceRequest request, ActionListener listener) {
            }

            @Override
            public void discoverServices(Channel c, ActionListener listener) {
            }

            @Override
            public void connect(Channel c, WifiP2pConfig config, ActionListener listener) {
                // Records only the device address, the one field the final check compares.
                connected.add(config.deviceAddress);
            }
        };
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.WIFI_P2P_SERVICE, p2p);
        // Started as the registry starts any discovery client: with this phone's own service name.
        ServiceRegistry.getInstance().startService(new WifiP2pClient(new ClientCallBack() {
            @Override
            public void onStop() {
            }

            @Override
            public boolean onFound(HashMap<String, String> map) {
                return true;
            }

            @Override
            public void onDeviceFound(InetAddress inetAddress, HashMap<String, String> map) {
            }

            @Override
            public void onDeviceLost(InetAddress inetAddress, HashMap<String, String> map) {
            }
        }));
        WifiP2pDevice zoe = new WifiP2pDevice();
        zoe.deviceAddress = "02:00:00:00:00:02";
        // A full DNS-SD instance name of the app's service type with a tkId record, sent from zoe;
        // Map.of is wrapped in a HashMap so the record map is mutable.
        txt[0].onDnsSdTxtRecordAvailable("totalk-0002._totalk._udp.local.", new HashMap<>(Map.of("tkId", "100002")), zoe);
        // The client is stopped before the check, so the connect must already have been made in
        // answer to the record.
        ServiceRegistry.getInstance().stopClient();
        // Exactly one connect, to the device that sent the record.
        assertEquals(List.of(zoe.deviceAddress), connected);
    }
}
