// Stands in for the WeChat open SDK (com.tencent.mm.opensdk), which no public repository serves.
package com.tencent.mm.opensdk.modelbase;

/** A request the app sends to WeChat. */
public abstract class BaseReq {
    public String transaction;
}
