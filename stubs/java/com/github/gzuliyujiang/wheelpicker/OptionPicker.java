/* Stand-in for the AndroidPicker wheel picker library (com.github.gzuliyujiang.wheelpicker), which no served registry has: called members only. */
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;

import com.github.gzuliyujiang.wheelpicker.contract.OnOptionPickedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of a list of options: shown as a single-choice list with the default value checked;
 * a pick is handed to the listener with its position.
 */
public class OptionPicker {
    private final Activity activity;
    private final List<Object> data = new ArrayList<>();
    private Object defaultValue;
    private Integer backgroundColor;
    private OnOptionPickedListener listener;
    private AlertDialog dialog;

    public OptionPicker(Activity activity) {
        this.activity = activity;
    }

    public void setData(List<?> options) {
        data.clear();
        if (options != null) {
            data.addAll(options);
        }
    }

    public void setDefaultValue(Object value) {
        defaultValue = value;
    }

    /** Checks the option at this position. */
    public void setDefaultPosition(int position) {
        defaultValue = position >= 0 && position < data.size() ? data.get(position) : null;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setOnOptionPickedListener(OnOptionPickedListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        CharSequence[] labels = new CharSequence[data.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(data.get(i));
        }
        dialog = new AlertDialog.Builder(activity)
                .setSingleChoiceItems(labels, data.indexOf(defaultValue), (d, which) -> {
                    d.dismiss();
                    if (listener != null) {
                        listener.onOptionPicked(which, data.get(which));
                    }
                })
                .create();
        dialog.show();
        if (backgroundColor != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
