/*
 * Downloads the server configuration with a 10-second timeout and hands the parsed result,
 * together with the stored Context, to SdkConfig.loadConfig. It is a plain Runnable, not a
 * BaseTask. It reports through TaskCallback using the BaseTask it was given: onTaskFinished on
 * success, or onTaskFailed with FETCH_CONFIG_ERROR on failure. Both callbacks are called directly
 * on whatever thread runs it. Its duration log sits in a finally block, so it is written on
 * success, failure and exception alike.
 */
package com.beltanex.sdk.task;

import android.content.Context;
import android.util.Log;

import com.beltanex.sdk.FYError;
import com.beltanex.sdk.FYErrorCode;
import com.beltanex.sdk.Logger;
import com.beltanex.sdk.engine.SdkConfig;
import com.beltanex.sdk.http.HttpClient;
import com.beltanex.sdk.http.HttpRequest;
import com.beltanex.sdk.http.HttpResponse;
import com.beltanex.sdk.vo.FetchConfigVO;
import com.beltanex.sdk.vo.ResultVO;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;

//获取服务器配置
class FetchConfigTask implements Runnable {
    private final TaskCallback listener;
    /**
     * This task is only passed through to the callback so the receiver can tell which task the
     * result belongs to. It is never executed here.
     */
    private final BaseTask task;
    private Context context;

    FetchConfigTask(TaskCallback listener, Context context, BaseTask task) {
        this.listener = listener;
        this.context = context;
        this.task = task;
    }

    @Override
    public void run() {

        long startTime = System.currentTimeMillis();
        try {
            HttpRequest httpRequest = new HttpRequest(ApiUrls.fetchConfigUrl());
            // The timeout is 10000 ms, which is 10 seconds.
            httpRequest.setTimeout(10000);

            //执行请求
            HttpResponse response = HttpClient.send(httpRequest);
            Logger.logInfo("FetchConfigTask, response:" + response);

            //处理请求响应
            if(response.getResponseCode() == HttpURLConnection.HTTP_OK){
                //解析响应json数据
                ResultVO vo = response.parseResult();
                // The status and the envelope are checked in the opposite nesting to the BaseTask
                // subclasses, with success first, but the same two gates apply.
                if (vo.isSuccess()) {

                    // 解析json内容
                    FetchConfigVO configVO = FetchConfigVO.fromJson(vo.getResult());
                    Logger.reportInfo("FetchConfigTask, result: " + configVO);

                    // The config is loaded before notifySuccess, so the callback fires only after
                    // SdkConfig.loadConfig has returned.
                    SdkConfig.loadConfig(this.context, configVO);

                    notifySuccess();

                }else{
                    Logger.reportError("FetchConfigTask, ResultVO Failed:" + response);
                    notifyFailure(vo.getResultMsg());
                }
            }else{
                // 请求响应不成功
                int code = response.getResponseCode();
                Logger.reportError("FetchConfigTask, ResCode_Not_200, code:" + code);
                notifyFailure("Http response code:"+code);
            }
        }catch (IOException e){
            // IOException is also written to the Android log, with its stack trace, under the tag
            // "http".
            Log.i("http", "FetchConfigTask, IOException:", e);
            Logger.reportError("FetchConfigTask, IO_Exception:" + e.getMessage());
            notifyFailure("IO error");
        }catch (JSONException je){
            Logger.reportError("FetchConfigTask, JSON_Exception:" + je.getMessage());
            notifyFailure("Invalid data");
        }catch (Exception ex){
            // This is the only catch that passes the throwable itself to the reporter, keeping its
            // stack trace.
            Logger.reportErrorWithThrowable("FetchConfigTask, Exception:" + ex.getMessage(), ex);
            notifyFailure("Error:" + ex.getMessage());
        }finally {
            Logger.reportInfo("FetchConfigTask finish, duration:"+(System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Each failure message is wrapped in an FYError with FETCH_CONFIG_ERROR. A null listener
     * silently drops the result.
     */
    private void notifyFailure(String errMsg){
        if(this.listener!=null){
            FYError error = new FYError(FYErrorCode.FETCH_CONFIG_ERROR, errMsg);
            this.listener.onTaskFailed(this.task, error);
        }
    }

    private void notifySuccess(){
        if(this.listener!=null){
            this.listener.onTaskFinished(this.task);
        }
    }
}
