// Stands in for the MobTech SMS SDK (cn.smssdk), which no public repository serves.
// MobTech's service is not rebuilt: a requested code is made here and "sent" by keeping it under the number it
// went to, where the start and tests read it as a person reads the SMS or hears the call; the registered
// handlers then hear RESULT_COMPLETE from a background thread, as from the SDK.
package cn.smssdk;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {

    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_GET_VOICE_VERIFICATION_CODE = 8;

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();
    private static final Map<String, String> sentCodes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    public static void getVerificationCode(String country, String phone, String tempCode, OnSendMessageHandler listener) {
        if (listener != null && listener.onSendMessage(country, phone)) {
            return;
        }
        send(EVENT_GET_VERIFICATION_CODE, country, phone);
    }

    public static void getVoiceVerifyCode(String country, String phone) {
        send(EVENT_GET_VOICE_VERIFICATION_CODE, country, phone);
    }

    /** The last code sent to +country phone, or null when none was sent. */
    public static String sentCode(String country, String phone) {
        return sentCodes.get(country + phone);
    }

    private static void send(int event, String country, String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        sentCodes.put(country + phone, code);
        new Thread(() -> {
            for (EventHandler handler : handlers) {
                handler.afterEvent(event, RESULT_COMPLETE, true);
            }
        }, "smssdk").start();
    }
}
