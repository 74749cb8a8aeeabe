package com.sdk.core.session;

/**
 * Enum representing the context in which the AdSession takes place
 */
public enum ContextType {

    /**
     * An HTML context
     */
    HTML("html"),

    /**
     * A native context
     */
    NATIVE("native"),

    /**
     * A Javascript context
     */
    JAVASCRIPT("javascript");

    private final String label;

    /**
     * toString returns the label, so HTML gives "html" rather than "HTML".
     */
    ContextType(final String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
