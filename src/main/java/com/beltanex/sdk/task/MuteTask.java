/*
 * Sends a mute request for one user in a channel, with the boolean enable flag turned into "Y" or
 * "N" in the constructor. It checks only the HTTP status and the envelope's success flag, reads no
 * result data, and leaves SdkConfig untouched. Every failure path reports MUTE_ERROR through
 * BaseTask's notifyFailure.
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

class MuteTask extends BaseTask {

    private String channelId;
    private String userId;
    private String userType;
    /**
     * The flag is stored already converted to a letter, so execute sends it as it is.
     */
    private String enableFlag;

    MuteTask(int taskId, TaskListener listener, String channelId, String userId, String userType,
             boolean enableFlag) {
        super(taskId, listener);

        this.channelId = channelId;
        this.userId = userId;
        this.userType = userType;
        // true becomes "Y" and false becomes "N". The value goes out in the form field named
        // "enable".
        this.enableFlag = enableFlag? "Y":"N";
    }

    @Override
    void execute() {
        try{
            // 构建请求数据
            HttpRequest request = new HttpRequest(ApiUrls.muteUrl());
            request.addFormParam("channelId", this.channelId);
            request.addFormParam("userId", this.userId);
            request.addFormParam("userType", this.userType);

            request.addFormParam("enable", this.enableFlag);


            // 执行请求
            HttpResponse response = HttpClient.send(request);
            Logger.logDebug("MuteTask, response:" + response);

            // 如果HTTP请求结果不成功
            if(response.getResponseCode() != HttpURLConnection.HTTP_OK){

                int code = response.getResponseCode();
                Logger.reportError("MuteTask, ResCode_Not_200, code:" + code);
                // For example, a 500 status reports "Http response code:500"; the return skips
                // envelope parsing.
                notifyFailure(new FYError(FYErrorCode.MUTE_ERROR, "Http response code:"+code));

                return;
            }

            // 得到JSON数据
            ResultVO vo = response.parseResult();
            // A failed envelope passes the server's result message to the listener.
            if(!vo.isSuccess()){

                Logger.reportError("MuteTask, ResultVO Failed:" + response);
                notifyFailure(new FYError(FYErrorCode.MUTE_ERROR, vo.getResultMsg()));
                return;
            }

            // Success carries no payload beyond the task itself.
            notifySuccess();

        }catch (IOException e ) {
            Logger.reportError("MuteTask, IO_Exception:" + e.getMessage());
            notifyFailure(new FYError(FYErrorCode.MUTE_ERROR, "IO error"));
        }catch (JSONException e2) {
            Logger.reportError("MuteTask, JSON_Exception:" + e2.getMessage());
            notifyFailure(new FYError(FYErrorCode.MUTE_ERROR, "Invalid data"));
        }catch (Exception e3){
            Logger.reportError("MuteTask, Exception:"+e3.getMessage());
            // An exception with no message yields "Error:null".
            notifyFailure(new FYError(FYErrorCode.MUTE_ERROR, "Error:"+e3.getMessage()));
        }
    }
}
