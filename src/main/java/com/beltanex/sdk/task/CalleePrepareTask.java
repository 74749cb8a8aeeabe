/*
 * Posts the callee user id to the callee-prepare endpoint and checks two gates in turn: the HTTP
 * status must be 200, and the result envelope must report success. Only after both does it parse
 * CalleePrepareVO, copy the returned VOS and TCP credentials and sipOnlineTime into static
 * SdkConfig fields, and call notifySuccess. A non-200 status or a failed envelope returns before
 * any SdkConfig write. Every failure path reports CALLEE_PREPARE_ERROR through notifyFailure.
 */
package com.beltanex.sdk.task;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYErrorCode;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.engine.SdkConfig;
import com.beltanex.sdk.http.HttpClient;
import com.beltanex.sdk.http.HttpRequest;
import com.beltanex.sdk.http.HttpResponse;
import com.beltanex.sdk.vo.CalleePrepareVO;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

class CalleePrepareTask extends BaseTask {

    private String calleeUserId;



    CalleePrepareTask(int taskId, TaskListener listener, String calleeUserId){
        super(taskId, listener);
        this.calleeUserId = calleeUserId;
    }

    @Override
    void execute() {

        try{
            // 构建请求数据
            HttpRequest request = new HttpRequest(ApiUrls.calleePrepareUrl());
            request.addFormParam("calleeUserId", calleeUserId);

            // 执行请求
            HttpResponse response = HttpClient.send(request);
            Logger.logDebug("CalleePrepareTask, response:" + response);

            // 如果HTTP请求结果不成功
            if(response.getResponseCode() != HttpURLConnection.HTTP_OK){
                int code = response.getResponseCode();
                Logger.reportError("CalleePrepareTask, ResCode_Not_200, code:" + code);
                // For example, a 500 status reports "Http response code:500". The return that
                // follows keeps the envelope parsing below from running.
                notifyFailure(new FYError(FYErrorCode.CALLEE_PREPARE_ERROR, "Http response code:"+code));
                return;
            }

            // 得到请求结果数据
            ResultVO vo = response.parseResult();
            // A 200 status can still carry a failed envelope. In that case the server's own result
            // message becomes the error text.
            if(!vo.isSuccess()){
                Logger.reportError("CalleePrepareTask, ResultVO Failed:" + response);
                notifyFailure(new FYError(FYErrorCode.CALLEE_PREPARE_ERROR, vo.getResultMsg()));
                return;
            }

            // A JSONException raised while parsing lands in the second catch and is reported with
            // the fixed text "Invalid data", not the exception message.
            CalleePrepareVO vo2 = CalleePrepareVO.fromJson(vo.getResult());



            SdkConfig.vosUserId = vo2.getVosUserId();
            SdkConfig.vosUserPwd = vo2.getVosUserPwd();

            SdkConfig.sipOnlineTime = vo2.getSipOnlineTime();
            SdkConfig.tcpUserId = vo2.getTcpUserId();
            SdkConfig.tcpPwd = vo2.getTcpPwd();

            // Success is signalled only after all five SdkConfig fields have been written.
            notifySuccess();

        }catch (IOException ex){
            Logger.reportError("CalleePrepareTask, IO_Exception: "+ex.getMessage());
            notifyFailure(new FYError(FYErrorCode.CALLEE_PREPARE_ERROR, "IO error"));
        }catch (JSONException jse){
            Logger.reportError("CalleePrepareTask, JSON_Exception: "+jse.getMessage());
            notifyFailure(new FYError(FYErrorCode.CALLEE_PREPARE_ERROR, "Invalid data"));
        }catch (Exception ex){
            Logger.reportError("CalleePrepareTask, Exception: " + ex.getMessage());
            notifyFailure(new FYError(FYErrorCode.CALLEE_PREPARE_ERROR, "error:"+ex.getMessage()));
        }
    }
}
