/* Stand-in for the SIP/media engine (native core) behind com.beltanex.core: plain Java, called members only. */
package com.beltanex.core;

import java.nio.charset.Charset;

public class FYSipContentImpl {
    final String type;
    final String subtype;
    final byte[] data;
    final String encoding;

    public FYSipContentImpl(String type, String subtype, byte[] data, String encoding) {
        this.type = type;
        this.subtype = subtype;
        this.data = data;
        this.encoding = encoding;
    }

    public String getDataAsString() {
        return data == null ? null : new String(data, Charset.forName(encoding == null ? "UTF-8" : encoding));
    }
}
