/*
 * Collects key/value pairs through putUserId, and createParam hands out a fresh HashMap copy, so
 * later puts leave maps already returned unchanged.
 */
package com.mv.tokai.memberregister;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * ポイント用パラメータオブジェクト
 *
 */
public class PointParam implements Param{

    private Map<String, String> pointParam = new HashMap<>();

    public void putUserId(String userIdKey, String userId) {
        pointParam.put(userIdKey, userId);
    }

    @Override
    public Map<String, String> createParam() {
        return new HashMap<>(pointParam);
    }
}
