/*
 * Extends ResponseJsVO with a nested Result that holds a sign, a tkid, and two flags, fromThird
 * and isNewUser.
 */
package com.pririvan.totalk.vo;

public class GetUserInfoVo extends ResponseJsVO {

    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public static class Result {
        private String sign;
        private String tkid;
        private boolean fromThird;
        /**
         * The field is named isNewUser, but its accessors are isNewUser() and setNewUser. Bean
         * tools that derive property names from accessors therefore see a property called newUser.
         */
        private boolean isNewUser;

        public String getSign() {
            return sign;
        }

        public String getTkid() {
            return tkid;
        }

        public boolean isFromThird() {
            return fromThird;
        }

        public boolean isNewUser() {
            return isNewUser;
        }

        public void setFromThird(boolean fromThird) {
            this.fromThird = fromThird;
        }

        public void setNewUser(boolean newUser) {
            isNewUser = newUser;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public void setTkid(String tkid) {
            this.tkid = tkid;
        }
    }
}
