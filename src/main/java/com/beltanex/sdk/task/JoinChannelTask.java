/*
 * Adds the caller user to a given channel. It posts the caller id, channel id and call options,
 * checks the HTTP status and the result envelope, then parses the reply into JoinChannelVO. On
 * success it overwrites the VOS credentials, SIP callee, call id and TCP credentials in SdkConfig
 * before calling notifySuccess. Each failure path reports JOIN_CHANNEL_ERROR and returns before
 * any SdkConfig write.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYErrorCode;
import com.beltanex.sdk.FYOptionData;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.engine.SdkConfig;
import com.beltanex.sdk.http.HttpClient;
import com.beltanex.sdk.http.HttpRequest;
import com.beltanex.sdk.http.HttpResponse;
import com.beltanex.sdk.vo.JoinChannelVO;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

class JoinChannelTask extends BaseTask {

    private String callerUserId;
    private String channelId;
    private FYOptionData optionData;

    /**
     * The channel id comes before the caller id in the arguments, the reverse of the field order.
     */
    JoinChannelTask(int taskId, TaskListener listener, String channelId, String callerUserId,
                    FYOptionData optionData) {
        super(taskId, listener);

        this.callerUserId = callerUserId;
        this.channelId = channelId;
        this.optionData = optionData;
    }

    @Override
    void execute() {
        try{
            // 构建请求数据
            HttpRequest request = new HttpRequest(ApiUrls.joinChannelUrl());
            request.addFormParam("callerUserId", this.callerUserId);
            request.addFormParam("channelId", this.channelId);
            // optionData must not be null. Dereferencing a null value here ends in the generic
            // catch with an "Error:" message.
            request.addFormParam("maxDuration", this.optionData.maxDuration);
            // isRecord true is sent as "Y", false as "N".
            request.addFormParam("isRecord", this.optionData.isRecord ? "Y":"N");
            request.addFormParam("extraData", this.optionData.data);


            // 执行请求
            HttpResponse response = HttpClient.send(request);
            Logger.logDebug("JoinChannelTask, response:" + response);

            // 如果HTTP请求结果不成功
            if(response.getResponseCode() != HttpURLConnection.HTTP_OK){

                int code = response.getResponseCode();
                Logger.reportError("JoinChannelTask, ResCode_Not_200, code:" + code);
                // For example, a 502 status reports "Http response code:502"; the return prevents
                // parseResult from running.
                notifyFailure(new FYError(FYErrorCode.JOIN_CHANNEL_ERROR, "Http response code:"+code));

                return;
            }

            // 得到JSON数据
            ResultVO vo = response.parseResult();
            // A failed envelope forwards the server's result message as the error text.
            if(!vo.isSuccess()){
                Logger.reportError("JoinChannelTask, ResultVO Failed:" + response);
                notifyFailure(new FYError(FYErrorCode.JOIN_CHANNEL_ERROR, vo.getResultMsg()));
                return;
            }

            JoinChannelVO vo2 = JoinChannelVO.fromJson(vo.getResult());


            // Nothing here comes from optionData, so sdkVersion and maxDuration keep whatever an
            // earlier task stored.
            SdkConfig.vosUserId = vo2.getCallerVosUserId();
            SdkConfig.vosUserPwd = vo2.getCallerVosUserPwd();
            SdkConfig.sipCallee = vo2.getCallee();
            SdkConfig.callId = vo2.getCallId();
            SdkConfig.tcpUserId = vo2.getTcpUserId();
            SdkConfig.tcpPwd = vo2.getTcpPwd();


            // The listener is told of success only after all six SdkConfig writes.
            notifySuccess();

        }catch (IOException ex){
            Logger.reportError("JoinChannelTask, IO_Exception:" + ex.getMessage());
            notifyFailure(new FYError(FYErrorCode.JOIN_CHANNEL_ERROR, "IO error"));
        }catch (JSONException e2){
            Logger.reportError("JoinChannelTask, JSON_Exception:"+e2.getMessage());
            notifyFailure(new FYError(FYErrorCode.JOIN_CHANNEL_ERROR, "Invalid data"));
        }catch (Exception e3){
            Logger.reportError("JoinChannelTask, Exception:"+e3.getMessage());
            // An exception whose message is null produces "Error:null".
            notifyFailure(new FYError(FYErrorCode.JOIN_CHANNEL_ERROR, "Error:"+e3.getMessage()));
        }
    }
}
