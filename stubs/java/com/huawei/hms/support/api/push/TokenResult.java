// Stand-in for Huawei HMS push's TokenResult.
package com.huawei.hms.support.api.push;

public class TokenResult {
}
