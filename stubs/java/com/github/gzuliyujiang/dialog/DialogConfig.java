/* Stand-in for the AndroidPicker dialog library (com.github.gzuliyujiang.dialog), which no served registry has: called members only. */
package com.github.gzuliyujiang.dialog;

/** The look that picker dialogs opened after it take. */
public final class DialogConfig {

    private static int dialogStyle;

    private DialogConfig() {
    }

    public static void setDialogStyle(int style) {
        dialogStyle = style;
    }
}
