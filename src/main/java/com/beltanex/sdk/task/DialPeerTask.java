/*
 * Asks the server to set up a call between two SDK users, identified by callee and caller user
 * ids, and sends the call options alongside. On a 200 status with a successful envelope, it stores
 * into static SdkConfig fields the caller's VOS credentials, the SIP callee, the call id and two
 * values taken from optionData. It then signals success. Any other outcome, including an
 * exception, reports DIAL_PEER_ERROR through notifyFailure.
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
import com.beltanex.sdk.vo.DialPeerVO;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

class DialPeerTask extends BaseTask {

    private String callerUserId;
    private String calleeUserId;
    private FYOptionData optionData;

    /**
     * The callee id precedes the caller id in the arguments, which is the opposite of the field
     * order.
     */
    DialPeerTask(int taskId, TaskListener listener, String calleeUserId,
                 String callerUserId, FYOptionData optionData) {
        super(taskId, listener);

        this.calleeUserId = calleeUserId;
        this.callerUserId = callerUserId;
        this.optionData = optionData;
    }

    @Override
    void execute() {
        try{
            Logger.logDebug("DialPeerTask, doing start");

            // 构建请求数据
            HttpRequest request = new HttpRequest(ApiUrls.dialPeerUrl());
            request.addFormParam("calleeUserId", this.calleeUserId);
            request.addFormParam("callerUserId", this.callerUserId);
            // optionData must be non-null. A null value throws here, and the generic catch reports
            // it with an "Error:" message.
            request.addFormParam("maxDuration", this.optionData.maxDuration);
            request.addFormParam("isRecord", this.optionData.isRecord ? "Y":"N");
            request.addFormParam("extraData", this.optionData.data);

            // 执行请求
            HttpResponse response = HttpClient.send(request);
            Logger.logDebug("DialPeerTask, response:" + response);

            // 如果HTTP请求结果不成功
            if(response.getResponseCode() != HttpURLConnection.HTTP_OK){

                int code = response.getResponseCode();
                Logger.reportError("DialPeerTask, ResCode_Not_200, code:" + code);
                // For example, a 503 status reports "Http response code:503", and the else branch
                // with the parsing is skipped.
                notifyFailure(new FYError(FYErrorCode.DIAL_PEER_ERROR, "Http response code:"+code));

            }else{

                // 得到请求结果数据
                ResultVO vo = response.parseResult();
                // The envelope's own flag decides success. A failed envelope passes the server's
                // result message through unchanged.
                if(!vo.isSuccess()){


                    Logger.reportError("DialPeerTask, ResultVO Failed:" + response);
                    notifyFailure(new FYError(FYErrorCode.DIAL_PEER_ERROR, vo.getResultMsg()));

                }else{

                    DialPeerVO vo2 = DialPeerVO.fromJson(vo.getResult());

                    // These static writes replace whatever an earlier task stored in the same
                    // SdkConfig fields.
                    SdkConfig.vosUserId = vo2.getCallerVosUserId();
                    SdkConfig.vosUserPwd = vo2.getCallerVosUserPwd();


                    SdkConfig.sipCallee = vo2.getCallee();
                    SdkConfig.callId = vo2.getCallId();
                    SdkConfig.sdkVersion = this.optionData.data;
                    SdkConfig.maxDuration = this.optionData.maxDuration;

                    // notifySuccess runs only after all six SdkConfig writes are done.
                    notifySuccess();

                }
            }
        }catch (IOException e){
            Logger.reportError("DialPeerTask, IO_Exception:" + e.getMessage());
            notifyFailure(new FYError(FYErrorCode.DIAL_PEER_ERROR, "IO error"));
        }catch (JSONException e2){
            Logger.reportError("DialPeerTask, JSON_Exception:"+e2.getMessage());
            notifyFailure(new FYError(FYErrorCode.DIAL_PEER_ERROR, "Invalid data"));
        }catch (Exception e3){
            Logger.reportError("DialPeerTask, Exception:"+e3.getMessage());
            // An exception without a message yields "Error:null".
            notifyFailure(new FYError(FYErrorCode.DIAL_PEER_ERROR, "Error:"+e3.getMessage()));
        }
    }
}
