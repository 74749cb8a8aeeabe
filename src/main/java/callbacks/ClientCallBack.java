/*
 * Callbacks that a ClientRegistrar holds: a stop notice, a boolean check on a key-value map, and
 * found and lost events for an InetAddress.
 */
package callbacks;

import java.net.InetAddress;
import java.util.HashMap;

public interface ClientCallBack {
    void onStop();

    boolean onFound(HashMap<String, String> map);

    void onDeviceFound(InetAddress inetAddress, HashMap<String, String> map);

    void onDeviceLost(InetAddress inetAddress, HashMap<String, String> map);
}
