/* Stand-in for the EasyFloat library (com.lzf.easyfloat), which no served registry has: called members only. */
package com.lzf.easyfloat.interfaces;

public interface OnPermissionResult {
    void permissionResult(boolean isOpen);
}
