package com.pririvan.totalk.vo;

/**
 * One entry of the asset Languages.json: a language code and the language's name.
 */
public class LanguagesVO {

    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
