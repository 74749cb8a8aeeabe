/*
 * Posts a hangup request for a user in a channel and reports the outcome through BaseTask's notify
 * methods, without reading any result data or touching SdkConfig. The error code used on every
 * failure path is fixed at construction from userType. The same task therefore reports one code
 * whether the HTTP status, the result envelope or an exception causes the failure.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYErrorCode;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.http.HttpClient;
import com.beltanex.sdk.http.HttpRequest;
import com.beltanex.sdk.http.HttpResponse;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

class HangupTask extends BaseTask {

    private String channelId;
    private String userId;
    private String userType;
    /**
     * This field is final and set once in the constructor, so every failure branch in execute uses
     * the same code.
     */
    private final int errorCode;

    HangupTask(int taskId, TaskListener listener, String channelId, String userId, String userType) {
        super(taskId, listener);

        this.channelId = channelId;
        this.userId = userId;
        this.userType = userType;
        // The match is exact and case-sensitive: "all" selects DESTROY_CHANNEL_ERROR, and any
        // other value, including "ALL" or null, selects REMOVE_MEMBER_ERROR. Calling equals on the
        // literal means a null userType takes the else branch instead of throwing.
        if("all".equals(userType))
            this.errorCode = FYErrorCode.DESTROY_CHANNEL_ERROR;
        else
            this.errorCode = FYErrorCode.REMOVE_MEMBER_ERROR;
    }

    @Override
    void execute() {
        try{
            // 构建请求数据
            HttpRequest request = new HttpRequest(ApiUrls.hangupUrl());
            request.addFormParam("channelId", this.channelId);
            request.addFormParam("userId", this.userId);
            request.addFormParam("userType", this.userType);

            // 执行请求
            HttpResponse response = HttpClient.send(request);
            Logger.logDebug("HangupTask, response:" + response);

            // 如果HTTP请求结果不成功
            if(response.getResponseCode() != HttpURLConnection.HTTP_OK){
                int code = response.getResponseCode();
                Logger.reportError("HangupTask, ResCode_Not_200, code:" + code);
                // For example, a 500 status with userType "all" reports DESTROY_CHANNEL_ERROR with
                // "Http response code:500".
                notifyFailure(new FYError(this.errorCode, "Http response code:"+code));
                return;
            }

            // 得到请求结果数据
            ResultVO vo = response.parseResult();
            if(!vo.isSuccess()){

                Logger.reportError("HangupTask, ResultVO Failed:" + response);
                notifyFailure(new FYError(this.errorCode, vo.getResultMsg()));
                return;
            }

            // Success carries no data; only the HTTP status and the envelope flag were checked.
            notifySuccess();

        }catch (IOException e){
            Logger.reportError("HangupTask, IO_Exception:" + e.getMessage());
            notifyFailure(new FYError(this.errorCode, "IO error"));
        }catch (JSONException e2){
            Logger.reportError("HangupTask, JSON_Exception:"+e2.getMessage());
            notifyFailure(new FYError(this.errorCode, "Invalid data"));
        }catch (Exception e3){
            Logger.reportError("HangupTask, Exception:"+e3.getMessage());
            notifyFailure(new FYError(this.errorCode, "Error:"+e3.getMessage()));
        }

    }
}
