package com.huawei.hms.support.api.push;

/**
 * Stand-in for the result of a Huawei push token request (HMS push, not served by a registry; see
 * PushReceiver): the token itself reaches PushReceiver.onToken.
 */
public class TokenResult {
}
