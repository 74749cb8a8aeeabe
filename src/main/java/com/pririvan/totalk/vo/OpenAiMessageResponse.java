package com.pririvan.totalk.vo;

import java.util.List;

/**
 * The answer of an OpenAI chat completion: its choices, each holding one message.
 */
public class OpenAiMessageResponse {
    private List<ChoicesBean> choices;

    public List<ChoicesBean> getChoices() {
        return choices;
    }

    public void setChoices(List<ChoicesBean> choices) {
        this.choices = choices;
    }

    public static class ChoicesBean {
        private OpenAiMessage message;

        public OpenAiMessage getMessage() {
            return message;
        }

        public void setMessage(OpenAiMessage message) {
            this.message = message;
        }
    }
}
