/*
 * Defines the SDK's numeric error codes as int constants, grouped by range: 3000xx for failures
 * inside the call engine, 3010xx for call-flow outcomes, and 3020xx for failed server requests,
 * which step by 10. The class only holds constants and can't be instantiated.
 */
package com.beltanex.sdk;

/**
 * Codes are plain ints rather than an enum, so callers compare them with == or switch on them, and
 * the range tells the group, e.g. 302050 lies in the 3020xx request block. Two codes, 301002 and
 * 301003, carry the same description, so code that must tell them apart has to compare the
 * numbers.
 */
public class FYErrorCode {
    //engine

    /**
     * 内部错误
     */
    public static final int INNER_ERROR  = 300000;
    /**
     * 呼叫应答错误
     */
    public static final int CALL_ANSWER_ERROR = 300010;
    /**
     * 发起呼叫错误
     */
    public static final int CALL_OUTGOING_ERROR = 300011;
    /**
     * 呼叫结束错误
     */
    public static final int CALL_END_ERROR = 300012;
    /**
     * dtmf 前端dtmf发送失败
     */
    public static final int DTMF_SEND_ERROR = 300013;
    /**
     * 混音中删除成员失败
     */
    public static final int MEMBER_REMOVE_ERROR = 300014;
    /**
     * 销毁混音频道失败
     */
    public static final int CHANNEL_DESTROY_ERROR = 300015;
    /**
     * 双向通话探测失败
     */
    public static final int CALL_PROBE_ERROR = 300016;
    /**
     * 呼叫过滤错误
     */
    public static final int CALL_FILTER_ERROR = 300017;

    //流程错误
    /**
     * 系统繁忙，呼叫失败
     */
    public static final int CALL_ERROR  = 301000;
    /**
     * 对方已拒绝
     */
    public static final int CALL_DECLINED = 301001;
    /**
     * 对方不在线
     */
    public static final int CALL_NOT_ONLINE = 301002;
    /**
     * 对方不在线
     */
    public static final int CALL_NOT_FOUND = 301003;
    /**
     * 系统繁忙，请稍候重试
     */
    public static final int CALL_REQUEST_TIMEOUT = 301004;
    /**
     * 对方忙
     */
    public static final int CALL_BUSY_HERE = 301005;
    /**
     * 呼叫失败
     */
    public static final int CALL_FORBIDDEN = 301006;
    /**
     * 对方暂时无法接听
     */
    public static final int CALL_TEMPORARILY_UNAVAILABLE = 301007;
    /**
     * 系统繁忙，请稍候再试
     */
    public static final int CALL_INTERVAL_TOO_BRIEF = 301008;
    /**
     * 呼叫请求已终止
     */
    public static final int CALL_REQUEST_TERMINATED = 301009;
    /**
     * 系统繁忙，请稍候再呼叫
     */
    public static final int CALL_SERVICE_UNAVAILABLE = 301010;
    /**
     * 对方无应答
     */
    public static final int CALL_NO_ANSWER = 301011;

    //request fetch error
    /**
     * 获取服务器配置失败
     */
    public static final int FETCH_CONFIG_ERROR = 302000;
    /**
     * 加入频道错误
     */
    public static final int JOIN_CHANNEL_ERROR = 302010;
    /**
     * 闭音操作失败
     */
    public static final int MUTE_ERROR = 302020;
    /**
     * 呼叫对端sip错误
     */
    public static final int DIAL_PEER_ERROR = 302030;
    /**
     * 被叫等待连接呼叫错误
     */
    public static final int CALLEE_PREPARE_ERROR = 302040;
    /**
     * pstn回拨电话失败
     */
    public static final int DIAL_PSTN_ERROR = 302050;
    /**
     * 开启双向回呼失败
     */
    public static final int DIAL_BACK_ERROR = 302060;
    /**
     * 开始监听呼叫出错
     */
    public static final int MONITOR_ERROR = 302070;
    /**
     * 移除频道成员出错
     */
    public static final int REMOVE_MEMBER_ERROR = 302080;
    /**
     * 销毁频道操作出错
     */
    public static final int DESTROY_CHANNEL_ERROR = 302090;
    /**
     * 邀请加入混音中级联的混音
     */
    public static final int INVITE_ERROR = 302100;
    /**
     * 呼叫出错
     */
    public static final int DIAL_ERROR = 302110;
    /**
     * The private constructor blocks instantiation, so the constants are only reached statically,
     * as in FYErrorCode.DIAL_ERROR.
     */
    private FYErrorCode(){
    }
}
