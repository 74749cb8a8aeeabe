/*
 * Holds one call's state: who is on the other end, flags for IM user, answered, incoming, hung up
 * and chat room, a start time, an integer call state and an optional CallAuthVO. As a data class,
 * its equals, hashCode and copy use all twelve constructor properties.
 */
package com.pririvan.totalk.vo

/**
 * userId, disPlayName, number, startTime and callAuthVO have no defaults, so every caller must
 * pass them; the others start as false, empty or 0.
 */
data class InCallVO(var userId: String?,
                    var disPlayName: String?,
                    var number: String?,
                    var isImUser: Boolean = false,
                    var isAnswer: Boolean = false,
                    var isIncomingCall: Boolean = false,
                    var isHangUp: Boolean = false,
                    var pstnRecordRoomId: String = "",
                    var isChatRoom: Boolean = false,
                    var startTime:Long,
                    var callState: Int = 0,
                    var callAuthVO: CallAuthVO?
) {
    // pstnRecordRoomId is left out of the string form
    override fun toString(): String {
        // Null fields print as "null" through string concatenation, and callAuthVO prints through
        // its own toString.
        return "InCallVO(userId=" + userId + ", disPlayName=" + disPlayName + ", number=" + number + ", isImUser=" +
                isImUser + ", isAnswer=" + isAnswer + ", isIncomingCall=" + isIncomingCall + ", isHangUp=" + isHangUp +
                ", isChatRoom=" + isChatRoom + ", startTime=" + startTime + ", callState=" + callState +
                ", callAuthVO=" + callAuthVO + ")"
    }
}
