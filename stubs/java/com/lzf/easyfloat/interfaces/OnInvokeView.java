/* Stand-in for the EasyFloat library (com.lzf.easyfloat), which no served registry has: called members only. */
package com.lzf.easyfloat.interfaces;

import android.view.View;

public interface OnInvokeView {
    void invoke(View view);
}
