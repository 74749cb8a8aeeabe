package com.veldavex.sdk.server.rest;

import com.veldavex.sdk.exception.VeldaVexException;
import com.veldavex.sdk.model.enums.MonetizationTool;

/*
 * Stand-in for the VeldaVex SDK's balance request (the VeldaVex service can't be had). No offer is
 * completed on the stand-in wall, so the balance it reports is nothing credited.
 */
public class BalanceRequest {

    public interface BalanceListener {
        void onError(VeldaVexException e);

        void onBalance(double balanceAmount, double balanceCurrency);
    }

    public void request(final BalanceListener listener, MonetizationTool monetizationTool) throws VeldaVexException {
        if (monetizationTool == null) {
            throw new VeldaVexException("Wrong monetization tool");
        }
        RestCall.answer(() -> listener.onBalance(0, 0));
    }
}
