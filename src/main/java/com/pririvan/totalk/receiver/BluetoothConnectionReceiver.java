/*
 * Keeps the shared Bluetooth-connected flag and the audio route in step with Bluetooth broadcasts.
 * A connection reported as connected sets the flag and switches audio to the headset. A
 * disconnection, or the adapter turning off, clears the flag and picks the route from whether call
 * info is present.
 */
package com.pririvan.totalk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririvan.totalk.App;
import com.pririvan.totalk.chat.LoginVM;
import com.pririvan.totalk.ui.dial.viewmode.InCallVM;
import com.pririvan.totalk.util.AppLogger;
import com.pririvan.totalk.util.AudioUtils;
import com.pririvan.totalk.vo.InCallVO;

public class BluetoothConnectionReceiver extends BroadcastReceiver {

    /**
     * Fetched once, when the receiver is constructed, from the app-wide ViewModel provider, so it
     * is the same LoginVM instance the rest of the app observes.
     */
    LoginVM loginVM = App.instance().getAppViewModelProvider().get(LoginVM.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.debug("BluetoothConnectionReceiver, intent.getAction(): " + intent.getAction());
        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            // A missing extra yields -1, which matches neither branch below, so it is ignored
            // along with in-between states such as connecting.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
            AppLogger.debug("BluetoothConnectionReceiver, state: " + state);
            // 连接完成
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                AppLogger.debug("BluetoothConnectionReceiver, STATE_CONNECTED ");
                //Bluetooth audio conversation
                AppLogger.debug("BluetoothConnectionReceiver, startBluetoothSco ");
                // setValue has to run on the main thread, where onReceive is normally called.
                loginVM.getSIsBluetoothConnected().setValue(true);
                AudioUtils.changeToHeadset();
            } else if (state == BluetoothAdapter.STATE_DISCONNECTED) {
                AppLogger.debug("BluetoothConnectionReceiver, STATE_DISCONNECTED ");
                loginVM.getSIsBluetoothConnected().setValue(false);
                updateAudioRoute();
            }
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            AppLogger.debug("BluetoothConnectionReceiver, state: " + state);
            // 关闭蓝牙
            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                AppLogger.debug("BluetoothConnectionReceiver, STATE_OFF ");
                loginVM.getSIsBluetoothConnected().setValue(false);
                updateAudioRoute();
            }
        }
    }

    /**
     * 更新音频通道。
     */
    private void updateAudioRoute() {
        // Non-null call info sends audio to the earpiece receiver; with no call info the route
        // goes back to normal mode.
        InCallVM inCallVM = App.instance().getAppViewModelProvider().get(InCallVM.class);
        InCallVO value = inCallVM.getCallInfo().getValue();
        if (value != null) {
            AudioUtils.changeToReceiver();
        } else {
            AudioUtils.changeToNormal();
        }
    }
}
