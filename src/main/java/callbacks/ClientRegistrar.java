/*
 * Abstract base that keeps the given ClientCallBack in a public field; subclasses define start,
 * taking a Context, name and service type, and define stop.
 */
package callbacks;

import android.content.Context;

public abstract class ClientRegistrar {

    public ClientCallBack clientCallBack;


    public ClientRegistrar(ClientCallBack clientCallBack) {
        this.clientCallBack = clientCallBack;
    }


    public abstract void start(Context context, String name, String serviceType);

    public abstract void stop();


}
