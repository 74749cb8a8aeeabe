/*
 * Abstract base that keeps an NsdManager.RegistrationListener in a public field; subclasses
 * implement start, taking a Context, two names and a string map, and implement unregister.
 */
package callbacks;

import android.content.Context;
import android.net.nsd.NsdManager;

import java.util.HashMap;

public abstract class ServiceRegistrar {

    public NsdManager.RegistrationListener callback;


    public ServiceRegistrar(NsdManager.RegistrationListener registrationListener) {
        this.callback = registrationListener;
    }


    public abstract void start(Context context, String name, String serviceName, HashMap<String, String> map);

    public abstract void unregister();

}
