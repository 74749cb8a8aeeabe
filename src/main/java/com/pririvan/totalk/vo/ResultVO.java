/*
 * Holds a result code, message, result string and success flag. isSuccess combines the code and
 * the flag into one verdict.
 */
package com.pririvan.totalk.vo;

public class ResultVO {
    private String resultCode;
    private String resultMsg;
    private String result;
    private boolean success;

    public String getResult() {
        return result;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public boolean isSuccess() {
        // Success is true when resultCode is exactly "0" or the success flag is true, and
        // "0".equals accepts a null code. For example, code "1" with success false gives false,
        // while code "1" with success true gives true.
        return "0".equals(resultCode) || success;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        // result is printed without quotes, and success is left out of the output.
        return "ResultVO{" +
                "resultCode='" + resultCode + '\'' +
                ", resultMsg='" + resultMsg + '\'' +
                ", result=" + result +
                '}';
    }
}
