/*
 * Carries per-request options as public mutable fields: a maximum call duration, a recording flag
 * and a pass-through string. It is Serializable.
 */
package com.beltanex.sdk;

import java.io.Serializable;

public class FYOptionData implements Serializable {

    /** 最大呼叫时长   */
    public int maxDuration;
    /** 是否录制  */
    public boolean isRecord;
    /** 透传数据 */
    public String data;

    public FYOptionData(){
        // Defaults: maxDuration -1, recording off, data null.
        this(-1, false, null);
    }

    public FYOptionData(int maxDuration, boolean isRecord, String data2) {
        this.maxDuration = maxDuration;
        this.isRecord = isRecord;
        this.data = data2;
    }

    @Override
    public String toString(){
        return "[maxDuration=" + maxDuration + ", isRecord=" + isRecord + ", data=" + data + "]";
    }
}
