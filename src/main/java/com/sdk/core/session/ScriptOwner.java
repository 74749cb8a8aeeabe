package com.sdk.core.session;

/**
 * Owner of the measurement script.
 */
public enum ScriptOwner {

    /**
     * Creation and ownership will be on the native code side.
     */
    NATIVE("native"),

    /**
     * Creation and ownership will be on the webview's javascript code side.
     */
    JAVASCRIPT("javascript"),

    /**
     * No script will be injected
     */
    NONE("none");

    private final String label;

    /**
     * toString gives the lowercase label, so NATIVE prints "native", not the constant name.
     */
    ScriptOwner(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

}
