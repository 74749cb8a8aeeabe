/*
 * Broadcast receiver that only logs whether a headset is plugged in and whether it has a
 * microphone, read from the intent's int extras.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hyphenate.util.EMLog;

public class HeadsetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to 0, which is logged as false.
        int state = intent.getIntExtra("state", 0);
        String name = intent.getStringExtra("name");
        int microphone = intent.getIntExtra("microphone", 0);
        EMLog.d("HeadsetReceiver", String.format("耳机插入: %b, 有麦克风: %b", state != 0, microphone != 0));
    }
}
