/*
 * Binds one category's benefit list to RecyclerView rows of two kinds. getItemViewType marks the
 * repository's two dummy ids as a no-contents row and everything else as a benefit row;
 * onCreateViewHolder inflates the matching layout and onBindViewHolder fills it. Clicks go to the
 * fragment's listener: a benefit row calls onSeeDetail, and a no-contents button calls
 * onFetchAllButtonClick or onSearchShopAndAddToFavoriteButtonClick, depending on which dummy the
 * row shows.
 */
package com.lv.imanara.module.benefits;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.maapi.result.entity.BenefitData;
import com.mv.tokai.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 特典一覧のリスト。ダミー特典 (特典なし) は案内の行で表示し、withButtons のときはその行に
 * 「すべて再取得」(アプリ特典) / 「店舗を探してお気に入り登録」(店舗特典) のボタンを出す。
 */
public class BenefitsListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_BENEFIT = 0;
    private static final int VIEW_TYPE_NO_CONTENTS = 1;

    private final BenefitCategory mBenefitCategory;
    /**
     * The caller's list is held, not copied, so its changes show after a notify.
     */
    private List<BenefitData> mBenefitDataList;
    private final BenefitsListFragment.OnListFragmentInteractionListener mListener;
    /**
     * Whether no-contents rows show their button.
     */
    private final boolean mWithButtons;

    public BenefitsListRecyclerViewAdapter(BenefitCategory benefitCategory, List<BenefitData> benefitDataList,
                                           BenefitsListFragment.OnListFragmentInteractionListener listener, boolean withButtons) {
        mBenefitCategory = benefitCategory;
        mBenefitDataList = benefitDataList;
        mListener = listener;
        mWithButtons = withButtons;
    }

    /**
     * 参照を差し替えるだけ。表示の更新は呼び出し側で notifyDataSetChanged する。
     */
    public void setBenefitDataList(List<BenefitData> benefitDataList) {
        mBenefitDataList = benefitDataList;
    }

    @Override
    public int getItemViewType(int position) {
        // Decided by the id alone, so any item with a dummy id gets the no-contents layout.
        String id = mBenefitDataList.get(position).benefitId;
        return BenefitRepositoryImpl.BENEFIT_ID_DUMMY_APP_BENEFIT.equals(id) || BenefitRepositoryImpl.BENEFIT_ID_DUMMY_SHOP_BENEFIT.equals(id)
                ? VIEW_TYPE_NO_CONTENTS : VIEW_TYPE_BENEFIT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_NO_CONTENTS) {
            return new NoContentsViewHolder(inflater.inflate(R.layout.benefits_list_no_contents_item, parent, false));
        }
        return new BenefitViewHolder(inflater.inflate(R.layout.benefits_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final BenefitData data = mBenefitDataList.get(position);
        LiteralManager literal = LiteralManager.getInstance();
        // The holder class follows the view type, so instanceof picks the same branch as
        // getItemViewType.
        if (holder instanceof NoContentsViewHolder) {
            NoContentsViewHolder h = (NoContentsViewHolder) holder;
            h.mText.setText(data.benefitTitle);
            // Worked out on each bind, since a holder is reused between the app and shop dummies.
            final boolean shop = BenefitRepositoryImpl.BENEFIT_ID_DUMMY_SHOP_BENEFIT.equals(data.benefitId);
            // Visibility, label and click handler are set on every bind because a recycled holder
            // keeps the previous row's settings.
            h.mButton.setVisibility(mWithButtons ? View.VISIBLE : View.GONE);
            h.mButton.setText(literal.getStr(shop ? "benefits_search_shop_button" : "benefits_fetch_all_button"));
            h.mButton.setOnClickListener(v -> {
                // Checked at click time; a null listener makes the button do nothing.
                if (mListener == null) {
                    return;
                }
                if (shop) {
                    mListener.onSearchShopAndAddToFavoriteButtonClick();
                } else {
                    mListener.onFetchAllButtonClick();
                }
            });
            return;
        }
        final BenefitViewHolder h = (BenefitViewHolder) holder;
        h.mTitle.setText(data.benefitTitle);
        h.mCompanyName.setText(data.companyName);
        // Set both ways on every bind so a recycled row never keeps a blank or stale company line.
        h.mCompanyName.setVisibility(TextUtils.isEmpty(data.companyName) ? View.GONE : View.VISIBLE);
        // When the conversion ends in null the line is hidden; otherwise the close-day label
        // literal is put in front of the date.
        String closeDay = MADateTimeUtil.convertToJSTPresentationDateString(MADateTimeUtil.convertFromJSTyyyyMMddHHmmss(data.closeDay));
        h.mCloseDay.setText(closeDay == null ? null : literal.getStr("benefits_list_close_day") + closeDay);
        h.mCloseDay.setVisibility(closeDay == null ? View.GONE : View.VISIBLE);
        // Without an image URL the placeholder is set directly; with one, Picasso shows the
        // placeholder while loading and on error.
        if (TextUtils.isEmpty(data.benefitImage)) {
            h.mImage.setImageResource(R.drawable.benefit_image_placeholder);
        } else {
            Picasso.with(h.mImage.getContext()).load(data.benefitImage)
                    .placeholder(R.drawable.benefit_image_placeholder).error(R.drawable.benefit_image_placeholder).into(h.mImage);
        }
        h.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                // The row's image view is passed along with the data.
                mListener.onSeeDetail(data, h.mImage);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return mBenefitDataList == null ? 0 : mBenefitDataList.size();
    }

    /**
     * Views of one benefit row, looked up once per inflated view.
     */
    private static class BenefitViewHolder extends RecyclerView.ViewHolder {
        final ImageView mImage;
        final TextView mTitle;
        final TextView mCompanyName;
        final TextView mCloseDay;

        BenefitViewHolder(View itemView) {
            super(itemView);
            mImage = itemView.findViewById(R.id.benefit_image);
            mTitle = itemView.findViewById(R.id.benefit_title);
            mCompanyName = itemView.findViewById(R.id.benefit_company_name);
            mCloseDay = itemView.findViewById(R.id.benefit_close_day);
        }
    }

    private static class NoContentsViewHolder extends RecyclerView.ViewHolder {
        final TextView mText;
        final Button mButton;

        NoContentsViewHolder(View itemView) {
            super(itemView);
            mText = itemView.findViewById(R.id.no_contents_text);
            mButton = itemView.findViewById(R.id.no_contents_button);
        }
    }
}
