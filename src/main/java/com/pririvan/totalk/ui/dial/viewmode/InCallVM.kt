/*
 * Holds shared state for an ongoing call as LiveData fields: peer or PSTN call info, speaker and
 * mute flags, group-chat room members and selections, and ids of call command messages.
 * isSwitchPstnCall combines callInfo with mSwitchPstnCall to decide whether a PSTN switch applies.
 */
package com.pririvan.totalk.ui.dial.viewmode

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pririvan.totalk.vo.InCallVO
import com.pririvan.totalk.vo.SmsCallVO
import com.hyphenate.chat.EMGroup

open class InCallVM : ViewModel() {
    val callInfo = MutableLiveData<InCallVO>()
    val smsCallInfo = MutableLiveData<SmsCallVO>()
    val secondNumber = MutableLiveData<String?>()
    val mSwitchPstnCall = MutableLiveData(false)
    val sIsPeerCallMode = MutableLiveData(true)
    val sIsSpeaker = MutableLiveData(false)
    val sIsPstnInComing = MutableLiveData(false)
    //群聊通话相关
    val chatRoomGroup = MutableLiveData<EMGroup?>()
    val chatRoomInCallUsers = MutableLiveData(arrayListOf<String>())
    val selectChatRoomUsers = MutableLiveData(mutableListOf<String>())
    val sIsAddChatRoomUser = MutableLiveData(false)
    val sIsChatRoomRecordId = MutableLiveData<String>()
    val sIsMute = MutableLiveData(false)

    //通话指令相关
    val mSendCallCmdMsgId = MutableLiveData("")
    val mAckCallCmdMsgId = MutableLiveData("")

    /**
     * Returns true only when callInfo holds a value, its callAuthVO and that object's dialPstnInfo
     * are non-null, and mSwitchPstnCall is true. For example, a null callInfo or an unset
     * mSwitchPstnCall yields false.
     */
    fun isSwitchPstnCall(): Boolean {
        val info = callInfo.value ?: return false
        return !(info.callAuthVO == null
                || info.callAuthVO!!.dialPstnInfo == null || mSwitchPstnCall.value != true)
    }
}
