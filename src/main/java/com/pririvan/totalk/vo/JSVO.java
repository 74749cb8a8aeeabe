/*
 * Mutable holder for a method name, a nested parameter object and an id. The parameters live in
 * the inner Params class as four strings, and every field is read and written only through plain
 * accessors.
 */
package com.pririvan.totalk.vo;

public class JSVO {
    private String method;
    private Params params;
    private String id;

    public String getId() {
        return id;
    }

    public String getMethod() {
        return method;
    }

    public Params getParams() {
        return params;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    /**
     * Params is a non-static inner class, so each instance is bound to an enclosing JSVO, and code
     * that builds one directly needs an outer instance, as in jsvo.new Params(). The field names,
     * snake-case mini_url included, are used as they stand by their accessors.
     */
    public class Params{
        private String code;
        private String tkid;
        private String url;
        private String mini_url;



        public String getCode() {
            return code;
        }

        public String getMini_url() {
            return mini_url;
        }

        public String getTkid() {
            return tkid;
        }

        public String getUrl() {
            return url;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setMini_url(String mini_url) {
            this.mini_url = mini_url;
        }

        public void setTkid(String tkid) {
            this.tkid = tkid;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
