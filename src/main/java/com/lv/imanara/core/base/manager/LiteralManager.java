/*
 * Loads key=value literals into one shared Properties and serves lookups by key, reading the copy
 * in local storage when it exists and the bundled asset otherwise. Until init succeeds, getStr
 * returns an empty string and getLiteralFileVersion returns null; each later init replaces every
 * literal.
 */
package com.lv.imanara.core.base.manager;

import android.content.Context;

import com.lv.imanara.core.base.device.LocalStorage;
import com.lv.imanara.core.base.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

/**
 * 文言ファイル (literal.properties, UTF-8 の key=value) の読込と文言の提供.
 * ローカルストレージにコピーされたファイルを優先し、無ければ assets から読む.
 */
public class LiteralManager implements IfLiteral {

    public static final String LITERAL_FILE_NAME = "literal.properties";

    private static final LiteralManager INSTANCE = new LiteralManager();

    private final Properties mLiterals = new Properties();

    private LiteralManager() {
    }

    public static LiteralManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) throws IOException {
        // The file is loaded into a separate Properties first, so a read or parse failure throws
        // before mLiterals is touched and the previous literals stay in place.
        Properties literals = new Properties();
        if (LocalStorage.exists(context, LITERAL_FILE_NAME)) {
            literals.load(new StringReader(LocalStorage.readFile(context, LITERAL_FILE_NAME)));
        } else {
            InputStream in = context.getAssets().open(LITERAL_FILE_NAME);
            try {
                // An explicit UTF-8 reader is needed because Properties.load on a bare stream
                // decodes as ISO-8859-1.
                Reader reader = new InputStreamReader(in, "UTF-8");
                literals.load(reader);
            } finally {
                in.close();
            }
        }
        // clear and putAll run under one lock, so other code synchronizing on mLiterals never sees
        // a half-filled table.
        synchronized (mLiterals) {
            mLiterals.clear();
            mLiterals.putAll(literals);
        }
        LogUtil.d("LiteralManager#init version:" + getLiteralFileVersion());
    }

    /**
     * Null until init has loaded a file that contains a "version" key.
     */
    public String getLiteralFileVersion() {
        return mLiterals.getProperty("version");
    }

    /** キーの文言. 無いキーは空文字. */
    @Override
    public String getStr(String key) {
        String value = mLiterals.getProperty(key);
        if (value == null) {
            LogUtil.e("LiteralManager#getStr no literal: " + key);
            return "";
        }
        return value;
    }
}
