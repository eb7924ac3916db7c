package com.lv.imanara.core.base.manager;

/**
 * 文言 (リテラル) をキーで取得できるもの.
 */
public interface IfLiteral {

    String getStr(String key);
}
