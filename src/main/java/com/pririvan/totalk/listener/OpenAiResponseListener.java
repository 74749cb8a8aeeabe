/*
 * Callback interface that delivers one OpenAiMessageResponse to its registered implementer.
 */
package com.pririvan.totalk.listener;

import com.pririvan.totalk.vo.OpenAiMessageResponse;

public interface OpenAiResponseListener {
    void onOpenAiResponse(OpenAiMessageResponse openAiMessageResponse);

}
