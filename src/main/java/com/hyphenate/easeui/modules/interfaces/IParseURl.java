/*
 * Callback pair for URL parsing: success delivers the parsed UrlParseVO, and failed carries no
 * data.
 */
package com.hyphenate.easeui.modules.interfaces;

import com.hyphenate.easeui.vo.UrlParseVO;

public interface IParseURl {
    /**
     * 解析url数据成功
     * @param urlParseVO
     */
    void success(UrlParseVO urlParseVO);

    /**
     * 解析url数据失败
     */
    void failed();
}
