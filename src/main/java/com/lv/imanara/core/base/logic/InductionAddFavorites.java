/*
 * Runs a dialog that nudges users with no favorite shops to register one. searchShops checks the
 * show conditions and the favorite and shop-search settings, then asks a ShopSearchExecutor for up
 * to four shops around the given location. Its callback passes the result to
 * showInductionAddFavoritesDialog, which lists the shops through
 * InductionAddFavoritesRecyclerAdapter with this object as the selection callback. It keeps the
 * list in mShopList so that onSelected can turn a tapped row into a shop ID, register it, send the
 * favorites, refetch benefits and confirm. The cancel path, the skip paths and the confirmation
 * call showFloatingDialog so the activity's remaining modals run, while the map button finishes
 * the activity.
 */
package com.lv.imanara.core.base.logic;

import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;

import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.manager.ShopSearchConditionUtil;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.DialogUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.maapi.result.entity.Shop;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.LVLocation;
import com.lv.imanara.core.module.data.ModuleSettingData;
import com.lv.imanara.module.benefits.BenefitRepository;
import com.lv.imanara.module.benefits.BenefitRepositoryImpl;
import com.dortalor.databinding.RecyclerInductionAddFavoriteBinding;
import com.mv.tokai.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ShopSelectCallback so that a tapped row comes back to onSelected as a row index,
 * which is then read against mShopList.
 */
public class InductionAddFavorites implements InductionAddFavoritesRecyclerAdapter.ShopSelectCallback{

  // 表示する店舗の一覧（現在地から近い順）
    private List<Shop> mShopList;

    // お気に入り登録誘導ダイアログ
    private AlertDialog mAlertDialog;

    // アクセス中の現在地に近い店舗を取得するShopSearchExecutor
    private ShopSearchExecutor mInductionAddFavoritesShopSearchExecutor;

    private static final String PARAM_KEY_SHOP_ID = "PARAM_KEY_SHOP_ID";

    // 近い店舗を何件取得して表示するか
    private static final int DISPLAY_SHOP_LIST_LIMIT = 4;

    // お気に入り登録誘導モーダルを表示するか否かの設定キー
    public static final String SHOW_FAVORITE_INDUCTION = "show_favorite_induction";

    // 親コンテキスト
    private MAActivity mMAActivity;

    // コンストラクタ
    public InductionAddFavorites(MAActivity maActivity) {
        // The activity is the context for inflation, dialog building and strings, and it receives
        // showFloatingDialog when this flow ends without leaving it.
        this.mMAActivity = maActivity;
    }


    // 現在地が取得できたら、現在地に近い店舗一覧を取得する
    public void searchShops(android.location.Location location){
        // お気に入り登録誘導モーダルを表示する場合のみ店舗を検索する
        if(shouldShowInductionAddFavoritesDialog()){
            // Registering a favorite needs the favorite module, and finding nearby shops needs the
            // shop coupon search module, so both must be present and in use.
            ModuleSettingData favoriteModuleSettingData = ModuleSettingManager.getInstance().getModuleSetting("favorite");
            ModuleSettingData shopCouponSearchModuleSettingData = ModuleSettingManager.getInstance().getShopCouponSearchSetting();
            // お気に入り登録と店舗検索どちらかの設定がOFFの場合は何もしない
            if (favoriteModuleSettingData == null
                    || !favoriteModuleSettingData.getUse()
                    || shopCouponSearchModuleSettingData == null
                    || !shopCouponSearchModuleSettingData.getUse()) {
                // Unlike the else branch, this exit does not call showFloatingDialog.
                return;
            }

            // Coordinates are handed to LVLocation as strings built with String.valueOf, so a
            // latitude of 35.17 becomes "35.17".
            String lat = String.valueOf(location.getLatitude());
            String lon = String.valueOf(location.getLongitude());
            // This reads the same shop-search setting that was already checked above for null and
            // use.
            ModuleSettingData shopSearchSetting = ModuleSettingManager.getInstance().getShopCouponSearchSetting();
            // getDouble reads this key exactly as it is spelled in the setting data.
            double range = shopSearchSetting.getDouble("shop_search_map_default_span_longtitude");

            // A new executor replaces any earlier one, so cancel only stops the latest search.
            mInductionAddFavoritesShopSearchExecutor = new ShopSearchExecutor(mMAActivity);
            // The span is turned into metres, so a span of 2.7 becomes 2700.
            // At most DISPLAY_SHOP_LIST_LIMIT shops are requested, starting at 0.
            mInductionAddFavoritesShopSearchExecutor.fetch(new LVLocation(lat, lon), (int) (range * 1000), ShopSearchConditionUtil.getCurrentShopSearchCondition(), DISPLAY_SHOP_LIST_LIMIT, 0, null, null, System.currentTimeMillis(), new ShopSearchExecutor.SearchShopListFetcherListener() {
                @Override
                public void onFetched(List<Shop> shopEntities, long requestId) {
                    // The list is passed on as it arrives, even if it is null or empty, and
                    // showInductionAddFavoritesDialog checks the show conditions again when it
                    // runs.
                    showInductionAddFavoritesDialog(shopEntities);
                }
            });

            // お気に入り登録誘導モーダルを表示しない場合は、残りのモーダル表示を行う
        } else {
            mMAActivity.showFloatingDialog();
        }

    }


    /**
     * A null or empty list still shows the dialog, only without shop rows, and the dialog then
     * offers just the map button and cancel.
     */
    public void showInductionAddFavoritesDialog(List<Shop> shopEntities) {

        // お気に入り登録モーダルを使用する設定かつ、お気に入り店舗が１件も登録されていない場合のみポップアップを表示する
        if(shouldShowInductionAddFavoritesDialog()) {
            // The layout is inflated without a parent because AlertDialog.setView attaches it
            // later.
            RecyclerInductionAddFavoriteBinding binding = DataBindingUtil.inflate(LayoutInflater.from(mMAActivity),
                    R.layout.recycler_induction_add_favorite, null, false);
            // ダイアログ文言を設定
            binding.dialogMessage.setText(mMAActivity.getStr("label_favorite_induction_message"));
            if(shopEntities != null) {
                // Distances are computed in place on each Shop from the user's current location,
                // so the objects in shopEntities change too, and sList holds those same objects in
                // the same order.
                List<Shop> sList = new ArrayList<Shop>();
                for (Shop sEntity : shopEntities) {
                    // ShopEntityから店舗距離計算
                    sEntity.calculateDistance(User.getInstance().getCurrentLocation().getLatToDouble(),
                            User.getInstance().getCurrentLocation().getLonToDouble());
                    sList.add(sEntity);
                }

                // もし現在地近辺に店舗が１件もなければ、店舗選択の表示は消す
                if (sList.size() > 0) {
                    // 現在地に近い店舗を表示しているRecycleViewを設定
                    binding.inductionAddFavoriteRecycler.setLayoutManager(new LinearLayoutManager(mMAActivity));
                    // Because sList and shopEntities hold the same elements in the same order, an
                    // adapter position indexes mShopList correctly in onSelected.
                    binding.inductionAddFavoriteRecycler.setAdapter(new InductionAddFavoritesRecyclerAdapter(sList, InductionAddFavorites.this));
                    // 選択時に参照する変数に店舗リストを記憶
                    mShopList = shopEntities;
                }
            }


            // The positive button's label depends on whether shops were listed, and
            // setCancelable(false) means only a button or a shop tap closes the dialog.
            mAlertDialog = new AlertDialog.Builder(mMAActivity).
                    setTitle(mMAActivity.getStr("dlg_favorite_induction_title")).
                    // 地図から選択ボタン
                    setPositiveButton((mShopList == null || mShopList.size() <= 0) ?
                            mMAActivity.getStr("label_favorite_induction_select_from_map") :
                            mMAActivity.getStr("label_favorite_induction_select_other_from_map"), new DialogInterface.OnClickListener() {
                        // 地図から選択ボタンが押された時の処理
                        public void onClick(DialogInterface dialog, int which) {
                            // 地図画面へ遷移
                            Logic logic = new Logic(mMAActivity);
                            // att carries a single entry, From = InductionAddFavorites, into
                            // transMap.
                            HashMap<String, String> att = new HashMap<String, String>() {{
                                put("From", "InductionAddFavorites");
                            }};
                            logic.transMap(att);
                            // MAActivityを終了して、地図タブにする
                            // お気に入り登録後のモーダル表示は行わない
                            mMAActivity.finish();

                        }
                    }
                    // キャンセルボタン
                    ).setNegativeButton(mMAActivity.getStr("button_cancel"), new DialogInterface.OnClickListener() {
                        // キャンセルボタンが押された時の処理
                        public void onClick(DialogInterface dialog, int which) {
                            // ダイアログを閉じる
                            dialog.dismiss();
                            // 残りの必要なモーダル表示を行う
                            mMAActivity.showFloatingDialog();
                        }
                    }).setView(binding.getRoot())
                    .setCancelable(false)
                    .create();

            mAlertDialog.show();
            // The flag is cleared as soon as the dialog is shown, whatever the user picks, so
            // shouldShowInductionAddFavoritesDialog returns false afterwards.
            setShowInductionAddFavoritesDialog(false);
        }
        else
        {
            // ダイアログを表示しない場合も、残りのモーダル表示を行って処理を止めない
            mMAActivity.showFloatingDialog();
        }
    }

    // 表示すべきタイミングの時、お気に入り登録誘導モーダルを表示するか否かを返す
    public boolean shouldShowInductionAddFavoritesDialog() {
        // お気に入り登録誘導モーダルを表示する設定がONの場合のみ、返値がON/OFFになる
        return ModuleSettingManager.getInstance().getModuleSetting("opening").getBoolean(SHOW_FAVORITE_INDUCTION)
                // お気に入り登録されている店舗がゼロの人の場合、お気に入り登録誘導モーダルを出す。
                && !User.getInstance().isRegisteringFavorites(mMAActivity)
                && PreferencesManager.isShowInductionAddFavoritesDialog();
    }

    /**
     * showInductionAddFavoritesDialog passes false here after it has shown the dialog.
     */
    public void setShowInductionAddFavoritesDialog(boolean status) {
        PreferencesManager.setShowFavoriteDialog(status);
    }

    // キャンセル処理
    public void cancel() {
        // The executor stays null until searchShops reaches the fetch, so cancelling before that
        // does nothing.
        if (mInductionAddFavoritesShopSearchExecutor != null) {
            mInductionAddFavoritesShopSearchExecutor.stop();
        }
    }

    // 店舗選択時の処理
    @Override
    public void onSelected(int position) {
        // position comes from the adapter, which was built on a list with the same elements as
        // mShopList.
        LogUtil.e("追加する店舗ID:" + mShopList.get(position).getShopId());
        // お気に入り店舗に登録
        User.getInstance().addFavorite(mMAActivity.getApplicationContext(), mShopList.get(position).getShopId());
        // The favorite is added locally first and then the whole favorite list is sent. The
        // Handler callback then refetches all benefits, clears the last benefits update date and
        // shows the OK dialog, whose button calls showFloatingDialog.
        User.getInstance().sendCurrentFavoriteShops(mMAActivity.getWindowId(), mMAActivity.getApplicationContext(), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // お気に入り送信後に特典を再取得する
                BenefitRepositoryImpl.getInstance(mMAActivity).fetchAll(new BenefitRepository.OnAllFetchFinishListener() {
                    @Override
                    public void onAllFetchFinished(boolean hasError) {
                        // 特典の最終更新日時をクリアする
                        PreferencesManager.setLastAppBenefitsUpdateDate(null);
                        // The confirmation is shown whether or not fetchAll reported an error,
                        // because hasError is not read.
                        DialogUtil.showOKDialog(mMAActivity, mMAActivity.getStr("dlg_favorite_reg_ok")
                                , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // ダイアログを閉じる
                                        dialog.dismiss();
                                        // 残りの必要なモーダル表示を行う
                                        mMAActivity.showFloatingDialog();
                                    }
                                });
                    }
                }, mMAActivity);
                // Returning true marks the message as handled, so the Handler does not pass it on
                // to its own handleMessage.
                return true;
            }
        }), CoreUtil.getUserAgent(mMAActivity));

        // 閉じる
        if (mAlertDialog != null) {
            // The induction dialog closes here, and the OK dialog comes later from the Handler
            // callback above.
            mAlertDialog.dismiss();
        }

    }
}
