/*
 * Copies bundled assets into the app's files directory, unpacks zip files found there into sibling
 * directories, and reads files back as UTF-8 text. copyAssetDir walks the asset tree recursively.
 * Both it and deCompress write through write, which creates parent directories and streams bytes
 * with copy's 8 KB buffer.
 */
package com.lv.imanara.core.base.device;

import android.content.Context;
import android.content.res.AssetManager;

import com.lv.imanara.core.base.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ローカルストレージ (アプリの files ディレクトリ) の操作.
 * パスは files ディレクトリからの相対パス.
 */
public final class LocalStorage {

    private LocalStorage() {
    }

    /** アセットのファイルを、同じ相対パスでローカルストレージへ一括コピーする. */
    public static void copyFromAssets(Context context) throws IOException {
        copyAssetDir(context.getAssets(), "", context.getFilesDir());
    }

    private static void copyAssetDir(AssetManager assets, String path, File dest) throws IOException {
        String[] names = assets.list(path);
        if (names == null) {
            return;
        }
        for (String name : names) {
            // At the top level the empty path gives just the name; below it the path takes a form
            // such as "html/index.html", which is what AssetManager expects.
            String child = path.length() == 0 ? name : path + "/" + name;
            String[] grandChildren = assets.list(child);
            // An entry that lists children is treated as a directory and recursed into with a
            // matching subdirectory under dest, while one with no children is opened as a file.
            if (grandChildren != null && grandChildren.length > 0) {
                copyAssetDir(assets, child, new File(dest, name));
            } else {
                try (InputStream in = assets.open(child)) {
                    write(in, new File(dest, name));
                } catch (IOException e) {
                    // 空のディレクトリなどファイルとして開けないものは飛ばす
                    LogUtil.d("LocalStorage#copyFromAssets skip " + child + " : " + e);
                }
            }
        }
    }

    /**
     * ローカルストレージの zip ファイルを、拡張子を除いた名前のディレクトリへ展開する
     * (html.zip → html/). 既存のファイルは上書きする.
     */
    public static void deCompress(Context context, String zipName) throws IOException {
        // Only a trailing ".zip" is removed, so "html.zip" unpacks into files/html.
        File dir = new File(context.getFilesDir(), zipName.replaceFirst("\\.zip$", ""));
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(new File(context.getFilesDir(), zipName)))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // write closes only its output stream, so zin stays open for the next entry;
                    // copy stops at the end of the current entry, which ZipInputStream reports as
                    // end of stream.
                    write(zin, out);
                }
                zin.closeEntry();
            }
        }
        LogUtil.d("LocalStorage#deCompress " + zipName + " -> " + dir);
    }

    public static boolean exists(Context context, String path) {
        return new File(context.getFilesDir(), path).exists();
    }

    /** UTF-8 のテキストとして読む. 読めなければ null. */
    public static String readFile(Context context, String path) {
        // A missing file raises FileNotFoundException, which is an IOException, so it also ends in
        // null.
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), path))) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.e("LocalStorage#readFile " + path + " : " + e);
            return null;
        }
    }

    private static void write(InputStream in, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            // Creates missing parent directories first, so zip entries are written even when no
            // directory entry precedes them.
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}
