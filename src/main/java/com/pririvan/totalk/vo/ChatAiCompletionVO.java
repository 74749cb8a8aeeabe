package com.pririvan.totalk.vo;

import java.util.List;

/**
 * The reply of the OpenAI completions endpoint (/v1/completions): its choices.
 */
public class ChatAiCompletionVO {
    private String id;
    private List<ChoicesVO> choices;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<ChoicesVO> getChoices() {
        return choices;
    }

    public void setChoices(List<ChoicesVO> choices) {
        this.choices = choices;
    }
}
