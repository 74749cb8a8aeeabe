package com.pririvan.totalk.util;

import android.media.AudioManager;

import com.pririvan.totalk.App;
import com.pririvan.totalk.chat.LoginVM;

public class AudioUtils {

    public static final int SPEAKER_RECEIVER = 0;
    public static final int SPEAKER_SPEAKER = 1;
    public static final int SPEAKER_HEADSET = 2;

    private static int sDefaultMode = -10;

    private static LoginVM getLoginVM(){
        return App.instance().getAppViewModelProvider().get(LoginVM.class);
    }

    public static void abandonAudioFocus() {
        AppLogger.debug("AudioUtils, abandonAudioFocus ");
        AudioFocusManager.getInstance().releaseFocus();
    }

    public static void changeInCommunication(boolean needSetSpeak) {
        AppLogger.debug("AudioUtils, changeInCommunication");
        AudioManager am = getLoginVM().getAudioManager();
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (needSetSpeak) {
            am.setSpeakerphoneOn(false);
            am.setMicrophoneMute(false);
        }
    }

    public static void changeRingtoneMode() {
        AppLogger.debug("AudioUtils, changeRingoneMode");
        if (isBluetoothConnected()) {
            AppLogger.debug("AudioUtils, changeRingoneMode sIsBluetoothConnected, ignore");
            return;
        }

        AudioManager am = getLoginVM().getAudioManager();
        am.setMode(AudioManager.MODE_RINGTONE);
        am.setSpeakerphoneOn(false);
        am.stopBluetoothSco();
        am.setBluetoothScoOn(false);
    }

    public static void changeToHeadset() {
        AppLogger.debug("AudioUtils, changeToHeadset");
        LoginVM loginVM = getLoginVM();
        AudioManager am = loginVM.getAudioManager();
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(false);
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);
        loginVM.getMCurrentSpeakerType().postValue(SPEAKER_HEADSET);
    }

    public static void changeToReceiver() {
        AppLogger.debug("AudioUtils, changeToReceiver");
        LoginVM loginVM = getLoginVM();
        AudioManager am = loginVM.getAudioManager();
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(false);
        am.setSpeakerphoneOn(false);
        am.stopBluetoothSco();
        am.setBluetoothScoOn(false);
        loginVM.getMCurrentSpeakerType().postValue(SPEAKER_RECEIVER);
    }

    public static void changeToNormal() {
        AppLogger.debug("AudioUtils, changeToNormal");
        AudioManager am = getLoginVM().getAudioManager();
        am.setMode(AudioManager.MODE_NORMAL);
        am.setSpeakerphoneOn(false);
        am.stopBluetoothSco();
        am.setBluetoothScoOn(false);
        am.setMicrophoneMute(false);
    }

    public static void changeToSpeaker() {
        AppLogger.debug("AudioUtils, changeToSpeaker");
        LoginVM loginVM = getLoginVM();
        AudioManager am = loginVM.getAudioManager();
        am.stopBluetoothSco();
        am.setBluetoothScoOn(false);
        am.setSpeakerphoneOn(true);
        loginVM.getMCurrentSpeakerType().postValue(SPEAKER_SPEAKER);
    }

    public static AudioManager getAudioManager() {
        return getLoginVM().getAudioManager();
    }

    public static void requestAudioFocus() {
        AppLogger.debug("AudioUtils, requestAudioFocus");
        AudioFocusManager.getInstance().requestFocus(null);
    }

    public static boolean isBluetoothConnected() {
        LoginVM loginVM = getLoginVM();
        if(loginVM.getSIsBluetoothConnected().getValue() == null){
            return false;
        }
        return loginVM.getSIsBluetoothConnected().getValue();
    }
}
