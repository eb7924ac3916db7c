package com.mv.tokai.memberregister;

/**
 * 会員登録で扱うカード情報
 */
public class WaonCardInfo {

    /**
     * 会員登録画面で選択中の入力フォーム種別
     */
    public enum InputType {
        // WAON POINTカード
        WAON_POINT,
        // WAONカード
        WAON,
        // イオンカード
        AEON,
        // 未選択
        None
    }
}
