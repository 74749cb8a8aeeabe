/* Stand-in for the SIP/media engine (native core) behind com.beltanex.core: plain Java, called members only. */
package com.beltanex.core;

public enum PublishState {
    None, Progress, Ok, Error, Expiring, Cleared
}
