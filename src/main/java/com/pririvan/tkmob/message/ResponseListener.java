package com.pririvan.tkmob.message;

import com.pririvan.tkmob.vo.ResponseVO;

/**
 * Called on the main looper with the request's action and the response matched to it.
 */
public interface ResponseListener {
    void onResponse(String action, ResponseVO response);
}
