package com.hyphenate.easeui.provider;

import com.hyphenate.chat.EMMessage;

/**
 * Gives the kit the app's notification settings.
 */
public interface EaseSettingsProvider {

    boolean isMsgNotifyAllowed(EMMessage message);

    boolean isMsgSoundAllowed(EMMessage message);

    boolean isMsgVibrateAllowed(EMMessage message);

    boolean isSpeakerOpened();
}
