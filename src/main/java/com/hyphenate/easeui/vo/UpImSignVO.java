/*
 * Pairs a chat id with an introduction text; toString prints both inside quotes, where a null
 * field shows as the word null.
 */
package com.hyphenate.easeui.vo;

public class UpImSignVO {

    private String chatId;
    private String introduce;

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    @Override
    public String toString() {
        return "UpImSignVO{" +
                "chatId='" + chatId + '\'' +
                ", introduce='" + introduce + '\'' +
                '}';
    }
}
