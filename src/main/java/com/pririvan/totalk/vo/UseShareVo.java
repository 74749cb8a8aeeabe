package com.pririvan.totalk.vo;

/**
 * The reply to a web page's share call: its id and whether the share succeeded.
 */
public class UseShareVo extends ResponseJsVO {

    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public static class Result {
        private boolean success;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }
}
