/*
 * Mirrors the shape of a chat completion answer: a list of choices, each wrapping one
 * OpenAiMessage, plus a usage block with two token counts. Nothing is derived here. A reader
 * reaches the reply text through getChoices().get(0).getMessage().getContent(), and choices is
 * null when never set, so check it and its size before indexing.
 */
package com.pririvan.totalk.vo;

import java.util.List;

/**
 * The answer of an OpenAI chat completion: its choices, each holding one message, and the tokens
 * it used.
 */
public class OpenAiMessageResponse {
    private List<ChoicesBean> choices;
    private UsageBean usage;

    public UsageBean getUsage() {
        return usage;
    }

    public void setUsage(UsageBean usage) {
        this.usage = usage;
    }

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

    public static class UsageBean {
        /**
         * The snake_case names match the usage keys prompt_tokens and completion_tokens. An int
         * left unset reads 0.
         */
        private int prompt_tokens;
        private int completion_tokens;

        public int getPrompt_tokens() {
            return prompt_tokens;
        }

        public void setPrompt_tokens(int prompt_tokens) {
            this.prompt_tokens = prompt_tokens;
        }

        public int getCompletion_tokens() {
            return completion_tokens;
        }

        public void setCompletion_tokens(int completion_tokens) {
            this.completion_tokens = completion_tokens;
        }
    }
}
