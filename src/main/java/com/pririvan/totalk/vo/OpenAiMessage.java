package com.pririvan.totalk.vo;

/**
 * One message of an OpenAI chat completion: its text and its role (system, user or assistant).
 */
public class OpenAiMessage {
    private String content;
    private String role;

    public OpenAiMessage() {
    }

    public OpenAiMessage(String content, String role) {
        this.content = content;
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
