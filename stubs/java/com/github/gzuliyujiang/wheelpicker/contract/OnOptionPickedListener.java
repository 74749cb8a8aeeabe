/* Stand-in for the AndroidPicker wheel picker library (com.github.gzuliyujiang.wheelpicker), which no served registry has: called members only. */
package com.github.gzuliyujiang.wheelpicker.contract;

public interface OnOptionPickedListener {
    void onOptionPicked(int position, Object item);
}
