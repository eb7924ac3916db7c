package com.mv.tokai.memberregister;

import java.util.Map;

/**
 *
 * パラメータオブジェクト
 *
 */
public interface Param {
    /**
     * パラメータ生成
     * @return パラメータ
     */
    Map<String, String> createParam();
}
