/*
 * Posts the channel id and user id to the monitor endpoint, requires HTTP 200 and a successful
 * result envelope, then parses the reply into MonitorVO. Each failure path logs through
 * Logger.reportError and reports MONITOR_ERROR. The message identifies the stage that failed: the
 * status code, the server's result message, "IO error", "Invalid data", or "Error:" plus the
 * exception message.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYErrorCode;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.engine.SdkConfig;
import com.beltanex.sdk.http.HttpClient;
import com.beltanex.sdk.http.HttpRequest;
import com.beltanex.sdk.http.HttpResponse;
import com.beltanex.sdk.vo.MonitorVO;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

/**
 * Sends a monitor request for a user in a channel. On success it replaces only tcpUserId and
 * tcpPwd in SdkConfig.
 */
class MonitorTask extends BaseTask {

    private String channelId;
    private String userId;

    MonitorTask(int taskId, TaskListener listener, String channelId, String userId) {
        super(taskId, listener);
        this.channelId = channelId;
        this.userId = userId;
    }

    @Override
    void execute() {
        try{
            // 构建请求数据
            HttpRequest request = new HttpRequest(ApiUrls.monitorUrl());
            request.addFormParam("channelId", this.channelId);
            request.addFormParam("userId", this.userId);

            // 执行请求
            HttpResponse response = HttpClient.send(request);
            Logger.logDebug("MonitorTask, response:" + response);

            // 如果HTTP请求结果不成功
            if(response.getResponseCode() != HttpURLConnection.HTTP_OK){

                int code = response.getResponseCode();
                Logger.reportError("MonitorTask, ResCode_Not_200, code:" + code);
                // For example, a 403 status reports "Http response code:403"; the return keeps the
                // envelope from being parsed.
                notifyFailure(new FYError(FYErrorCode.MONITOR_ERROR, "Http response code:"+code));
                return;
            }

            // 得到JSON数据
            ResultVO vo = response.parseResult();
            // A 200 response with a failed envelope reports the server's result message.
            if(!vo.isSuccess()){

                Logger.reportError("MonitorTask, ResultVO Failed:" + response);
                notifyFailure(new FYError(FYErrorCode.MONITOR_ERROR, vo.getResultMsg()));
                return;
            }

            // A JSONException from parsing is caught below as "Invalid data" before either TCP
            // field is written.
            MonitorVO vo2 = MonitorVO.fromJson(vo.getResult());


            SdkConfig.tcpUserId = vo2.getTcpUserId();
            SdkConfig.tcpPwd = vo2.getTcpPwd();


            // Success is signalled only after both TCP fields are stored.
            notifySuccess();

        }catch (IOException e ){
            Logger.reportError("MonitorTask, IO_Exception:" + e.getMessage());
            notifyFailure(new FYError(FYErrorCode.MONITOR_ERROR, "IO error"));
        }catch (JSONException e2){
            Logger.reportError("MonitorTask, JSON_Exception:"+e2.getMessage());
            notifyFailure(new FYError(FYErrorCode.MONITOR_ERROR, "Invalid data"));
        }catch (Exception e3){
            Logger.reportError("MonitorTask, Exception:"+e3.getMessage());
            notifyFailure(new FYError(FYErrorCode.MONITOR_ERROR, "Error:"+e3.getMessage()));
        }
    }
}
