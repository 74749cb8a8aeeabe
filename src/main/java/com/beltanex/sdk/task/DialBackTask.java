/*
 * Sends the callee and caller phone numbers, their display strings and the call options as form
 * fields to the dial-back endpoint. It checks the HTTP status and then the result envelope before
 * it parses DialBackVO. Outcomes reach the listener through BaseTask's notifySuccess or
 * notifyFailure, and every failure carries DIAL_BACK_ERROR.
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
import com.beltanex.sdk.vo.DialBackVO;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

/**
 * Requests a call between two phone numbers. The id returned by the server is kept in
 * SdkConfig.callId.
 */
class DialBackTask extends BaseTask {

    private String callerPhoneNumber;
    private String callerDisplay;

    private String calleePhoneNumber;
    private String calleeDisplay;

    private FYOptionData optionData;

    /**
     * The callee pair comes before the caller pair in the arguments, which is the reverse of the
     * field declarations. Callers must pass the callee values first.
     */
    DialBackTask(int taskId, TaskListener listener,
                 String calleePhoneNumber, String calleeDisplay,
                 String callerPhoneNumber, String callerDisplay,
                 FYOptionData optionData) {
        super(taskId, listener);

        this.calleePhoneNumber = calleePhoneNumber;
        this.calleeDisplay = calleeDisplay;

        this.callerPhoneNumber = callerPhoneNumber;
        this.callerDisplay = callerDisplay;

        this.optionData = optionData;
    }

    @Override
    void execute() {

        try{
            // 构建请求数据
            HttpRequest request = new HttpRequest(ApiUrls.dialBackUrl());
            request.addFormParam("calleePhoneNumber", this.calleePhoneNumber);
            request.addFormParam("calleeDisplay", this.calleeDisplay);

            request.addFormParam("callerPhoneNumber", this.callerPhoneNumber);
            request.addFormParam("callerDisplay", this.callerDisplay);

            // optionData is dereferenced without a null check. A null optionData throws
            // NullPointerException here, which the last catch reports as DIAL_BACK_ERROR with
            // "Error:" plus the exception message.
            request.addFormParam("maxDuration", this.optionData.maxDuration);
            // The boolean is sent as a letter: isRecord true gives isRecord=Y, false gives
            // isRecord=N.
            request.addFormParam("isRecord", this.optionData.isRecord ? "Y":"N");
            request.addFormParam("extraData", this.optionData.data);


            // 执行请求
            HttpResponse response = HttpClient.send(request);
            Logger.logDebug("DialBackTask, response:" + response);

            // 如果HTTP请求结果不成功
            if(response.getResponseCode() != HttpURLConnection.HTTP_OK){

                // For example, a 404 status yields "Http response code:404". The if/else chain
                // means nothing after it runs on this path, without an explicit return.
                int code = response.getResponseCode();
                Logger.reportError("DialBackTask, ResCode_Not_200, code:" + code);
                notifyFailure(new FYError(FYErrorCode.DIAL_BACK_ERROR, "Http response code:"+code));

            }else {
                // 得到JSON数据
                ResultVO vo = response.parseResult();
                // HTTP 200 only means the request reached the server. A failed envelope sends the
                // server's result message to the listener as the error text.
                if (!vo.isSuccess()) {

                    Logger.reportError("DialBackTask, ResultVO Failed:" + response);
                    notifyFailure(new FYError(FYErrorCode.DIAL_BACK_ERROR, vo.getResultMsg()));

                } else {
                    // A JSONException from parseResult or fromJson skips the SdkConfig write and
                    // is reported as "Invalid data".
                    DialBackVO callDialBackVO = DialBackVO.fromJson(vo.getResult());

                    // Only callId is overwritten here. Credential fields written by other
                    // tasks keep their values.
                    SdkConfig.callId = callDialBackVO.getDialBackId();
                    notifySuccess();

                }
            }
        }catch (IOException e){
            Logger.reportError("DialBackTask, IO_Exception:" + e.getMessage());
            notifyFailure(new FYError(FYErrorCode.DIAL_BACK_ERROR, "IO error"));
        }catch (JSONException e2){
            Logger.reportError("DialBackTask, JSON_Exception:"+e2.getMessage());
            notifyFailure(new FYError(FYErrorCode.DIAL_BACK_ERROR, "Invalid data"));
        }catch (Exception e3){
            Logger.reportError("DialBackTask, Exception:"+e3.getMessage());
            // An exception with no message produces the text "Error:null".
            notifyFailure(new FYError(FYErrorCode.DIAL_BACK_ERROR, "Error:"+e3.getMessage()));
        }
    }
}
