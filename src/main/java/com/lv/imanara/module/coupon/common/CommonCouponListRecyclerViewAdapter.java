/*
 * Fills a RecyclerView with coupon cards, one for each CommonCoupon in a list the adapter holds.
 * onCreateViewHolder inflates each card, and ViewHolder looks up its child views once.
 * onBindViewHolder then fills in the image, title, close date, download count and icon through
 * CommonCouponUtils for the coupon at the given position. The list comes from the constructor or
 * from setCouponList. A tap on a card is passed to the
 * CouponListRecyclerViewAdapterInteractionListener with that card's coupon.
 */
package com.lv.imanara.module.coupon.common;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;
import com.mv.tokai.R;
import com.mv.tokai.coupon.TrueTimeManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * リスト
 */
public class CommonCouponListRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * Coupons are shown in list order. The list may be null, and getItemCount turns that into zero
     * cards.
     */
    private ArrayList<CommonCoupon> mCommonCouponList;
    /**
     * Receives card taps; when it is null, tapping a card does nothing.
     */
    private CouponListRecyclerViewAdapterInteractionListener mCouponListRecyclerViewAdapterInteractionListener;
    /**
     * Used as the context for Picasso loads and for the image setup in CommonCouponUtils.
     */
    private MAActivity mMAActivity;

    public CommonCouponListRecyclerViewAdapter(ArrayList<CommonCoupon> commonCouponList,
                                               CouponListRecyclerViewAdapterInteractionListener couponListRecyclerViewAdapterInteractionListener, MAActivity maActivity) {
        mCommonCouponList = commonCouponList;
        mCouponListRecyclerViewAdapterInteractionListener = couponListRecyclerViewAdapterInteractionListener;
        mMAActivity = maActivity;
    }

    /**
     * Only swaps the list reference and does not notify the RecyclerView, so the caller has to
     * call one of the adapter's notify methods before the new list is drawn.
     */
    public void setCouponList(ArrayList<CommonCoupon> downloadedCouponList) {
        mCommonCouponList = downloadedCouponList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every card uses the same layout and viewType is not consulted. attachToRoot is false
        // because the RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_coupon_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (mCommonCouponList == null) {
            LogUtil.d("◆mCommonCouponList null");
        }
        final CommonCoupon commonCoupon = mCommonCouponList.get(position);
        final ViewHolder myHolder = ((ViewHolder) holder);
        // Set to visible on every bind, because a reused holder may have had its spinner hidden by
        // an earlier coupon's image load.
        myHolder.mProgressBar.setVisibility(View.VISIBLE);
        // At tap time the listener reads the list again, using the position captured when the card
        // was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCouponListRecyclerViewAdapterInteractionListener != null) {
                    mCouponListRecyclerViewAdapterInteractionListener.onSeeDetailCommonCoupon(mCommonCouponList.get(position));
                }
            }
        });
        myHolder.mCellBaseLinearLayout.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_BACKGROUND));
        // The image URL is stored as the view's tag before initCommonCouponImage starts the load
        // for this coupon.
        myHolder.mCommonCouponImage.setTag(commonCoupon.commonCouponImageUrl);
        CommonCouponUtils.initCommonCouponImage(mMAActivity
                , myHolder.mCommonCouponImage
                , (FrameLayout) holder.itemView.findViewById(R.id.grid_item_cover_frame)
                , myHolder.mProgressBar
                , commonCoupon);

        // Active coupons show the normal image and inactive ones show the inactive image, so
        // exactly one of the two views is visible after each bind.
        if (commonCoupon.isActiveAsBoolean()) {
            myHolder.mCommonCouponImage.setVisibility(View.VISIBLE);
            myHolder.mCommonCouponInactiveImage.setVisibility(View.GONE);
        } else {
            myHolder.mCommonCouponImage.setVisibility(View.GONE);
            myHolder.mCommonCouponInactiveImage.setVisibility(View.VISIBLE);
            // With no inactive image URL, the bundled inactive drawable is used. With a URL that
            // fails to load, error() falls back to the same drawable.
            if (TextUtils.isEmpty(commonCoupon.inactiveImage)) {
                Picasso.with(mMAActivity).load(R.drawable.inactive_image).into(myHolder.mCommonCouponInactiveImage);
            } else {
                Picasso.with(mMAActivity).load(commonCoupon.inactiveImage).error(R.drawable.inactive_image).into(myHolder.mCommonCouponInactiveImage);
            }
        }
        CommonCouponUtils.initCommonCouponTitle(CommonCouponUtils.VIEW_TYPE_CELL
                , myHolder.mCommonCouponTitle
                , commonCoupon);
        CommonCouponUtils.initCommonCouponCloseDate(myHolder.mCloseDate, commonCoupon);

        // The download count is filled in asynchronously, and only while this holder still shows
        // the same coupon (the tag) when the callback returns. If the time fetch fails, the count
        // is drawn with a null time.
        myHolder.mDownloadCount.setTag(commonCoupon);
        TrueTimeManager.getInstance().fetchTrueTime(new TrueTimeManager.TrueTimeListener() {
            @Override
            public void onSuccess(DateTime trueDateTime) {
                // The tag is compared with ==, so it must be the very coupon object bound here; an
                // equal but different object would not pass.
                if (myHolder.mDownloadCount.getTag() == commonCoupon) {
                    CommonCouponUtils.initCommonCouponDownloadCount(myHolder.mDownloadCount, commonCoupon, trueDateTime);
                }
            }
            @Override
            public void onFailure() {
                if (myHolder.mDownloadCount.getTag() == commonCoupon) {
                    CommonCouponUtils.initCommonCouponDownloadCount(myHolder.mDownloadCount, commonCoupon, null);
                }
            }
        });
        CommonCouponUtils.initCommonCouponIndividualIcon(myHolder.mCommonCouponIndividualIcon, commonCoupon);
        // The spinner shown above stays until initCommonCouponImage's load ends and hides it.
    }

    @Override
    public int getItemCount() {
        // A null list yields zero items, so onBindViewHolder is never reached for it.
        return mCommonCouponList == null ? 0 : mCommonCouponList.size();
    }

    /**
     * Implemented by the host screen to react to a tapped card, receiving that card's coupon.
     */
    public interface CouponListRecyclerViewAdapterInteractionListener {
        public void onSeeDetailCommonCoupon(CommonCoupon commonCoupon);
    }

    /**
     * Holds the card's child views, found once when the card is inflated, so later binds don't
     * repeat findViewById.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mCommonCouponImage;
        ImageView mCommonCouponInactiveImage;
        TextView mCommonCouponTitle;
        ImageView mCommonCouponIndividualIcon;
        TextView mDownloadCount;
        TextView mCloseDate;
        ProgressBar mProgressBar;
        LinearLayout mCellBaseLinearLayout;

        ViewHolder(View itemView) {
            super(itemView);
            mCommonCouponImage = (ImageView) itemView.findViewById(R.id.common_coupon_images);
            mCommonCouponInactiveImage = (ImageView) itemView.findViewById(R.id.common_coupon_inactive_images);
            mCommonCouponTitle = (TextView) itemView.findViewById(R.id.common_coupon_title);
            mCommonCouponIndividualIcon = (ImageView) itemView.findViewById(R.id.common_coupon_individual_icon);
            mDownloadCount = (TextView) itemView.findViewById(R.id.download_count);
            mCloseDate = (TextView) itemView.findViewById(R.id.close_date);
            mProgressBar = (ProgressBar) itemView.findViewById(R.id.image_load_progress);
            mCellBaseLinearLayout = (LinearLayout) itemView.findViewById(R.id.cell_base_linearlayout);
        }
    }
}
