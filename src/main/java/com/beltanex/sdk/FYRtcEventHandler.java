package com.beltanex.sdk;

import com.beltanex.core.FYSipCall;

/**
 * SDK 事件代理接口
 */
public abstract class FYRtcEventHandler {

    /**
     * 呼入SIP会话回调
     * @param callId 呼叫callId
     * @param sipFlag sip会话内容
     */
    public void onIncomingCall(String callId, FYSipCall sipFlag) {}

    /**
     * 呼出SIP会话回调
     * @param callId 呼叫callId
     * @param sipFlag sip会话内容
     */
    public void onOutgoingCall(String callId, String calleeId, FYSipCall sipFlag) {}

    /**
     * 结束会话回调
     */
    public void onCallEnd(FYSipCall sipFlag) {}

    /**
     * 会话开始连接的回调
     */
    public void onCallConnect(FYSipCall sipFlag) {}

    /**
     * 会话断开退出回调
     */
    public void onCallRelease(FYSipCall sipFlag) {}

    /**
     * 回拨成功的回调接口
     */
    public void onDialBackSuccess(){

    }
    /**
     * 通话中接收dtmf 音
     */
    public void onDtmfReceived(char dtmf) {}

    /**
     * 加入频道成功的回调接口
     * @param userId 用户id（频道的成员Id）
     * @param channelId 频道Id
     */
    public void onJoinChannelSuccess(String userId, String channelId){}
    /**
     * 频道中用户加入的回调接口
     * @param userId 加入频道的用户用户id（频道的成员Id）
     */
    public void onUserJoined(String userId){
        
    }
    /**
     * 频道中用户离开的回调接口
     * @param userId 离开频道的成员id（频道的成员Id）
     */
    public void onUserOffline(String userId){
        
    }
    /**
     * 离开频道的回调接口
     */
    public void onLeaveChannel(){
        
    }
    /**
     * 被叫准备成功
     */
    public void onCalleePrepareSuccess() {
        
    }
    /**
     * 其它用户静音状态变化的接口回调
     * @param muted 是否静音
     */
    public void onUserMuteAudio(String userId, boolean muted) {
        
    }
    /**
     * 启动监听用户请求处理成功
     */
    public void onMonitorSuccess(String callerNumber, String calleeNumber){
        
    }

    /**
     * 被叫方收到对方发起呼叫的回调
     */
    public void onPeerCallReceived() { }
    /**
     * 错误回调
     * @param error 错误信息
     */
    public void onError(FYError error) {}
}
