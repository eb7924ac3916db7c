/*
 * Downloads one coupon's barcode image off the UI thread and shows it, or a fallback drawable, in
 * an ImageView. onPreExecute records the task in CommonCouponUtils.nowTask and shows the optional
 * progress view. doInBackground fetches the first coupon's barcodeImageUrl over HTTP and decodes
 * it, turning every failure into null. onPostExecute hides the progress view and sets the bitmap
 * or fallback, but only when the view's tag is null or still equals the fetched URL.
 */
package com.lv.imanara.module.coupon.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 共通クーポンのバーコード画像をダウンロードして ImageView に表示する.
 * 取得できなかったときは代替画像を表示する。
 */
public class CommonCouponImageDownloadTask extends AsyncTask<CommonCoupon, Void, Bitmap> {

    private final int mViewType;
    private final ImageView mTargetImageView;
    private final View mProgressView;
    private final Drawable mFallbackDrawable;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs only after
     * doInBackground returns.
     */
    private String mUrl;

    /**
     * @param viewType       CommonCouponUtils.VIEW_TYPE_CELL / VIEW_TYPE_DIALOG
     * @param targetImageView 表示先
     * @param progressView   読み込み中表示（無ければnull）
     * @param fallbackDrawable 取得失敗時の画像
     */
    public CommonCouponImageDownloadTask(int viewType, ImageView targetImageView, View progressView, Drawable fallbackDrawable) {
        mViewType = viewType;
        mTargetImageView = targetImageView;
        mProgressView = progressView;
        mFallbackDrawable = fallbackDrawable;
    }

    @Override
    protected void onPreExecute() {
        // Stored in a static field before any work starts, so it holds whichever task began most
        // recently.
        CommonCouponUtils.nowTask = this;
        if (mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Bitmap doInBackground(CommonCoupon... coupons) {
        // Only coupons[0] is read, so at least one coupon must be passed; this line is outside the
        // try, so an empty array is not caught here.
        mUrl = coupons[0].barcodeImageUrl;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            // Both limits are 10 seconds, so a stalled server ends in the catch with null instead
            // of blocking the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200, for example 404 or 500, returns null and leads to the
            // fallback drawable.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // decodeStream returns null for bytes that are not a decodable image, which is
                // then handled like a failed download.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any exception, including a malformed or null URL, is logged with the view type and
            // becomes null.
            LogUtil.e("CommonCouponImageDownloadTask viewType:" + mViewType + " " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
        // 表示先が別のクーポンに使い回されていれば何もしない
        if (mTargetImageView.getTag() != null && !mTargetImageView.getTag().equals(mUrl)) {
            return;
        }
        if (bitmap != null) {
            mTargetImageView.setImageBitmap(bitmap);
        } else {
            mTargetImageView.setImageDrawable(mFallbackDrawable);
        }
    }
}
