/* Stand-in for the EasyFloat library (com.lzf.easyfloat), which no served registry has: called members only. */
package com.lzf.easyfloat.enums;

public enum ShowPattern {
    CURRENT_ACTIVITY, FOREGROUND, BACKGROUND, ALL_TIME
}
