/*
 * Places a call from an SDK user to a phone number by posting the callee number, caller user id,
 * display string and call options to the PSTN dial endpoint. After a 200 status and a successful
 * result envelope, it writes into SdkConfig the returned caller VOS credentials, SIP callee and
 * call id, plus sdkVersion and maxDuration from optionData. It then calls notifySuccess. Non-200
 * codes, failed envelopes, and IO, JSON and other exceptions all report DIAL_PSTN_ERROR.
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
import com.beltanex.sdk.vo.DialPstnVO;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

class DialPstnTask extends BaseTask {

    private String calleePhoneNumber;
    private String callerUserId;
    private String display;

    private FYOptionData optionData;

    /**
     * The argument order is callee number, caller user id, then display. Only the caller is
     * identified by a user id.
     */
    DialPstnTask(int taskId, TaskListener listener,
                 String calleePhoneNumber, String callerUserId, String display,
                 FYOptionData optionData) {
        super(taskId, listener);

        this.calleePhoneNumber = calleePhoneNumber;
        this.callerUserId = callerUserId;
        this.display = display;

        this.optionData = optionData;
    }

    @Override
    void execute() {
        Logger.logDebug("DialPstnTask doing()");

        try{
            // 构建请求数据
            HttpRequest request = new HttpRequest(ApiUrls.dialPstnUrl());
            request.addFormParam("calleePhoneNumber", this.calleePhoneNumber);
            request.addFormParam("callerUserId", this.callerUserId);
            request.addFormParam("display", this.display);


            // optionData is used without a null check. A null value raises an exception that the
            // last catch reports as "Error:" plus its message.
            request.addFormParam("maxDuration", this.optionData.maxDuration);
            // isRecord is encoded as "Y" or "N". For example, false is sent as isRecord=N.
            request.addFormParam("isRecord", this.optionData.isRecord ? "Y":"N");
            request.addFormParam("extraData", this.optionData.data);


            // 执行请求
            HttpResponse response = HttpClient.send(request);
            Logger.logDebug("DialPstnTask, response:" + response);

            // 如果HTTP请求结果不成功
            if(response.getResponseCode() != HttpURLConnection.HTTP_OK){

                int code = response.getResponseCode();
                Logger.reportError("DialPstnTask, ResCode_Not_200, code:" + code);
                // For example, a 401 status reports "Http response code:401" and skips all
                // parsing.
                notifyFailure(new FYError(FYErrorCode.DIAL_PSTN_ERROR, "Http response code:"+code));

            }else{

                // 得到请求结果数据
                ResultVO vo = response.parseResult();
                // A 200 response with a failed envelope reports the server's result message.
                if(!vo.isSuccess()){

                    Logger.reportError("DialPstnTask, ResultVO Failed:" + response);
                    notifyFailure(new FYError(FYErrorCode.DIAL_PSTN_ERROR, vo.getResultMsg()));

                }else{

                    DialPstnVO vo2 = DialPstnVO.fromJson(vo.getResult());

                    // No SdkConfig field is written until DialPstnVO.fromJson has succeeded, so a
                    // JSONException from parsing leaves them as they were.
                    SdkConfig.vosUserId = vo2.getCallerVosUserId();
                    SdkConfig.vosUserPwd = vo2.getCallerVosUserPwd();

                    SdkConfig.sipCallee = vo2.getCallee();
                    SdkConfig.callId = vo2.getCallId();
                    SdkConfig.sdkVersion = this.optionData.data;
                    SdkConfig.maxDuration = this.optionData.maxDuration;


                    // Success is signalled only once all six SdkConfig fields hold the new values.
                    notifySuccess();

                }
            }
        }catch (IOException e){
            Logger.reportError("DialPstnTask, IO_Exception:" + e.getMessage());
            // An IOException from anywhere in the try is reported with the fixed text "IO error",
            // not its message.
            notifyFailure(new FYError(FYErrorCode.DIAL_PSTN_ERROR, "IO error"));
        }catch (JSONException e2){
            Logger.reportError("DialPstnTask, JSON_Exception:"+ e2.getMessage());
            notifyFailure(new FYError(FYErrorCode.DIAL_PSTN_ERROR, "Invalid data"));
        }catch (Exception e3){
            Logger.reportError("DialPstnTask, Exception:"+ e3.getMessage());
            notifyFailure(new FYError(FYErrorCode.DIAL_PSTN_ERROR, "Error:"+e3.getMessage()));
        }
    }
}
