/* Stand-in for the SIP/media engine (native core) behind com.beltanex.core: plain Java, called members only. */
package com.beltanex.core;

public interface FYSipLogHandler {
    void log(String domain, int level, String tag, String msg, Throwable tr);
}
