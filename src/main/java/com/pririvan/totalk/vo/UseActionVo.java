package com.pririvan.totalk.vo;

/**
 * The reply to a web page's action call: its id, an error text when the action failed, and the
 * result, which carries the captcha the action received.
 */
public class UseActionVo extends ResponseJsVO {

    private String error;
    private Result result;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public static class Result {
        private String captcha;

        public String getCaptcha() {
            return captcha;
        }

        public void setCaptcha(String captcha) {
            this.captcha = captcha;
        }
    }
}
