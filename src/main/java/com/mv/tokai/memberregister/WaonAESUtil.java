/*
 * Encrypts a string with AES, using a key the caller supplies, and returns the ciphertext as
 * Base64 text. It returns null when any step fails.
 */
package com.mv.tokai.memberregister;

import android.util.Base64;

import com.lv.imanara.core.base.util.LogUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class WaonAESUtil {

    /**
     * 暗号アルゴリズム
     */
    private static final String CIPHER_ALGORITHM = "AES";
    /**
     * 変換タイプ精製
     */
    private static final String CIPHER_TRANSFORMATION = "AES/ECB/PKCS5Padding";




    /** 暗号化処理メソッド
     */
    static String encrypt(byte[] key,String value){
        String enValueString = null;
        try {
            SecretKeySpec secretKeySpec =
                    new SecretKeySpec(key, CIPHER_ALGORITHM);
            Cipher cipher =
                    Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE,secretKeySpec);
            // getBytes uses the platform default charset, and Base64.DEFAULT wraps long output and
            // ends it with a newline.
            byte[] enValue = cipher.doFinal(value.getBytes());
            enValueString = Base64.encodeToString(enValue,Base64.DEFAULT);
        } catch (Exception eE) {
            LogUtil.e(" WaonAESUtil#encrypt:"+eE.toString());
        }

        return enValueString;
    }
}
