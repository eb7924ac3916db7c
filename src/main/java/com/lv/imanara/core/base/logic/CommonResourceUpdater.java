/*
 * Runs the common resource update as one observable. A blocking version-info call supplies the zip
 * URL, then the zip is downloaded, unpacked and its version recorded. Each finished stage emits a
 * step, which the listener receives as onProceed, followed by onSucceeded or onFailed.
 * mSubscription holds the running subscription so cancel can drop it, and execute cancels any
 * earlier run first.
 */
package com.lv.imanara.core.base.logic;

import android.content.Context;
import android.text.TextUtils;

import com.dortalor.BuildConfig;
import com.lv.imanara.core.base.device.LocalStorage;
import com.lv.imanara.core.base.logic.network.result.ApiVersionResult;
import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.LogUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * 共通リソース (html.zip) をサーバの最新版に更新する。
 * サーバから最新版の URL を取得してダウンロードし (進捗 1)、ローカルストレージに展開して (進捗 2)、
 * 展開した version.txt のバージョンを保存する。
 */
public class CommonResourceUpdater {

    public interface CommonResourceFetchedListener {
        void onProceed();

        void onSucceeded();

        void onFailed(Throwable throwable);
    }

    /** ローカルストレージ上の共通リソースの zip */
    private static final String ZIP_NAME = "html.zip";

    private final MAActivity mMAActivity;
    private final CommonResourceFetchedListener mListener;
    private Subscription mSubscription;

    public CommonResourceUpdater(MAActivity maActivity, CommonResourceFetchedListener listener) {
        mMAActivity = maActivity;
        mListener = listener;
    }

    public void execute() {
        cancel();
        final Context context = mMAActivity.getApplicationContext();
        final String windowId = mMAActivity.getWindowId();
        // Nothing runs until ApiConnectManager.subscribe subscribes to this, and all the work then
        // happens inside call.
        Observable<Integer> steps = Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    // toBlocking().single() waits for the one version result; an error, no result
                    // or more than one result is thrown here and caught below.
                    ApiVersionResult version = ApiConnectManager.getInstance()
                            .getVersionInfo(windowId, BuildConfig.VERSION_NAME).toBlocking().single();
                    // A null, non-OK or URL-less result becomes an IOException carrying the server
                    // message, so it reaches onFailed like any other failure.
                    if (version == null || !version.isOk() || TextUtils.isEmpty(version.commonResourceUrl)) {
                        throw new IOException("common resource url not available: "
                                + (version == null ? null : version.message));
                    }
                    download(version.commonResourceUrl, new File(context.getFilesDir(), ZIP_NAME));
                    // Step 1 is emitted only after the zip has been fully saved.
                    subscriber.onNext(1);
                    LocalStorage.deCompress(context, ZIP_NAME);
                    String zipVersion = MAApplication.getZipFileVersion(context);
                    PreferencesManager.setZipFileVersion(zipVersion);
                    // The cached version is pushed to MAApplication only when the context actually
                    // is one.
                    if (context instanceof MAApplication) {
                        ((MAApplication) context).setZipFileVersion(zipVersion);
                    }
                    LogUtil.d("CommonResourceUpdater updated to " + zipVersion);
                    subscriber.onNext(2);
                    subscriber.onCompleted();
                } catch (Throwable t) {
                    // Catching Throwable routes runtime failures to onError too, so every failure
                    // reaches the listener through onFailed.
                    subscriber.onError(t);
                }
            }
        });
        mSubscription = ApiConnectManager.subscribe(steps, new Observer<Integer>() {
            @Override
            public void onCompleted() {
                // A successful run reports onProceed twice, for steps 1 and 2, then onSucceeded; a
                // failure after the download has already reported one onProceed.
                mListener.onSucceeded();
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.e("CommonResourceUpdater onError: " + e);
                mListener.onFailed(e);
            }

            @Override
            public void onNext(Integer step) {
                mListener.onProceed();
            }
        });
    }

    /** url の内容を file に保存する (途中で失敗したときは以前の file を残す) */
    private static void download(String url, File file) throws IOException {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(60L, TimeUnit.SECONDS);
        client.setReadTimeout(60L, TimeUnit.SECONDS);
        // Timeouts of 60 seconds apply to connecting and to each read.
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            // The body is closed before throwing, so the unused response is released.
            response.body().close();
            throw new IOException("download failed: " + response.code() + " " + url);
        }
        // Bytes go to html.zip.download next to the target, and only a complete copy is renamed
        // over it.
        File tmp = new File(file.getPath() + ".download");
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        // A false result from renameTo becomes an IOException, so the run fails instead of going
        // on to unpack the old zip.
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot replace " + file);
        }
    }

    public void cancel() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
            mSubscription = null;
        }
    }
}
