/*
 * Shows one common coupon in a full-width dialog and runs its download, exchange and check-in
 * actions. The constructor styles the views, fills the contents, wires the footer buttons and then
 * shows the dialog. initButtonVisibility picks the action buttons from the coupon's state and the
 * module settings, and updateExpireVisible re-runs that choice along with the barcode, the used
 * stamp and the countdown whenever the coupon changes or time passes. Download and exchange
 * requests go through MaBaasApiUtil observers, write the outcome to CommonCouponDao, change the
 * shared targetEntity in place and report through onUpdated. onStop unsubscribes both requests,
 * cancels the countdown and restores the screen brightness.
 */
package com.lv.imanara.module.coupon.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lv.imanara.core.base.device.db.dao.CommonCouponDao;
import com.lv.imanara.core.base.logic.Logic;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.DialogUtil;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.base.util.TimeUtil;
import com.lv.imanara.core.maapi.MaBaasApiUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiDownloadCommonCouponResult;
import com.lv.imanara.core.maapi.result.MaBaasApiExchangeCommonCouponResult;
import com.lv.imanara.core.maapi.result.entity.CommonCoupon;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.ModuleSettingData;
import com.mv.tokai.R;
import com.mv.tokai.coupon.CouponExchangeManager;
import com.mv.tokai.coupon.TrueTimeManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.joda.time.DateTime;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

import rx.Observer;
import rx.Subscription;

/**
 * A Dialog bound to one MAActivity and one coupon; the coupon object is kept for the dialog's
 * lifetime and is changed in place as actions succeed.
 */
public class CommonCouponDetailDialog extends Dialog {

    /**
     * Callback the caller supplies to hear that the coupon's state changed. It fires after a
     * download or exchange succeeds, when the exchange window ends, and when an exchange is
     * refused for an empty code.
     */
    public interface OnCouponConditionUpdateListener{
        public void onUpdated();
    }

    /**
     * The coupon being shown, held as the same reference the caller passed in.
     * downloadCommonCoupon and the exchange result handler assign its status and downloadId, so
     * the caller's object sees those changes as well.
     */
    private final CommonCoupon targetEntity;
    OnCouponConditionUpdateListener mOnCouponConditionUpdateListener = null;
    private final MAActivity mMAActivity;
    /**
     * Kept so onStop and onError can unsubscribe; each new download replaces the previous
     * reference.
     */
    Subscription mDownloadCommonCouponSubscription;
    /**
     * Kept for the same reason as the download subscription; each exchange request replaces it.
     */
    Subscription mExchangeCommonCouponSubscription;
    /**
     * Created at most once by updateExpireVisible, whose null check prevents a second timer. It is
     * cancelled in onStop and when a tick finds the window has ended.
     */
    CountDownTimer mCountDownTimer;

	/**
	 * requestWindowFeature has to run before setContentView, and setContentView has to run before
	 * every findViewById in the init methods below.
	 */
	public CommonCouponDetailDialog(MAActivity activity, CommonCoupon entity, DateTime now, OnCouponConditionUpdateListener listener) {
        super(activity);
        mMAActivity = activity;
        targetEntity = entity;
        mOnCouponConditionUpdateListener = listener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setOwnerActivity(activity);
        setContentView(R.layout.common_coupon_detail_dialog);

        TextView title = (TextView) findViewById(R.id.common_coupon_detail_dialog_title);
        title.setText(getStr("header_common_coupon_detail_dialog"));

        // Sets the fixed colours first; initContents later overrides some of them, such as the
        // limit text colour, once the coupon's state is known.
        initColorAndText();

        // initContents ends with updateExpireVisible(now), which already chooses buttons and the
        // barcode. initFooterButtonController then runs the button choice again once the texts and
        // listeners are attached.
        initContents(entity, now);
        initFooterButtonController();

        show();

        // The layout parameters are read from the window after show(), and only the width is
        // replaced.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 幅のみ画面の横幅に合わせる
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

	/**
	 * Unsubscribing here stops a late network callback from dismissing progress dialogs or writing
	 * to the database after the dialog is gone. Cancelling the timer stops further ticks from
	 * calling updateExpireVisible.
	 */
	@Override
    protected void onStop() {
		super.onStop();
		LogUtil.d("CommonCouponDetailDialog onStop");
		if (mDownloadCommonCouponSubscription != null) {
			mDownloadCommonCouponSubscription.unsubscribe();
		}
		if (mExchangeCommonCouponSubscription != null) {
			mExchangeCommonCouponSubscription.unsubscribe();
		}
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		// Undoes any brightness raised by updateExpireVisible or by tapping the detail area while
		// the barcode was shown.
		CoreUtil.backToUserSetBrightness();
	}

    /**
     * First step of an exchange. It shows a blocking progress dialog, fetches the current time
     * from TrueTimeManager and passes that time to the four-argument overload, which then takes
     * over dismissing the progress dialog. If the time fetch fails, no exchange request is sent.
     */
    private void exchange(String commonCouponDownloadId, String exchangeCode) {
        final ProgressDialog progressDialog = new ProgressDialog(getOwnerActivity());
        progressDialog.setMessage("通信中");
        progressDialog.setCancelable(false);
        progressDialog.show();
        TrueTimeManager.getInstance().fetchTrueTime(new TrueTimeManager.TrueTimeListener() {
            @Override
            public void onSuccess(DateTime now) {
                exchange(commonCouponDownloadId, exchangeCode, progressDialog, now);
            }

            @Override
            public void onFailure() {
                progressDialog.dismiss();
                MaBaasApiUtil.checkApiFailure(null, getOwnerActivity(), null);
                Toast.makeText(getOwnerActivity(), getStr("fetchTrueTime_failure"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the exchange request with the download id, the coupon type, the code (null unless the
     * exchange type is 2) and the user's current latitude and longitude. The `now` value is the
     * fetched time; it is used as the start of the post-exchange window when the result is ECC000.
     */
    private void exchange(String commonCouponDownloadId, String exchangeCode, final ProgressDialog progressDialog, final DateTime now) {
        mExchangeCommonCouponSubscription = MaBaasApiUtil.execExchangeCommonCoupon(commonCouponDownloadId, targetEntity.couponType, exchangeCode,
                User.getInstance().getCurrentLocation().getLat(), User.getInstance().getCurrentLocation().getLon(), mMAActivity.getWindowId(), mMAActivity.getUserAgent(),
                new Observer<MaBaasApiExchangeCommonCouponResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The progress dialog is dismissed on every path, before any message is
                        // shown.
                        progressDialog.dismiss();
                        if (mExchangeCommonCouponSubscription != null) {
                            mExchangeCommonCouponSubscription.unsubscribe();
                        }
                        MaBaasApiUtil.checkApiFailure(null, getOwnerActivity(), null);
                        Toast.makeText(getOwnerActivity(), getStr("common_coupon_connect_failure"), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(MaBaasApiExchangeCommonCouponResult maBaasApiExchangeCommonCouponResult) {
                        progressDialog.dismiss();
                        // Result codes are read only when stat equals "ok"; a null result or any
                        // other stat goes to checkApiFailure instead.
                        if (maBaasApiExchangeCommonCouponResult != null && "ok".equals(maBaasApiExchangeCommonCouponResult.stat)) {
                            // ECC000 marks the DAO row as exchanged, records `now` with
                            // CouponExchangeManager and refreshes the view with the same time. In
                            // that refresh the exchanged coupon is inside its window, so the
                            // barcode and the countdown can appear.
                            if ("ECC000".equals(maBaasApiExchangeCommonCouponResult.result)) {
                                exchangeCommonCoupon(targetEntity.commonCouponId, targetEntity.couponType, targetEntity.exchangeId);
                                targetEntity.status = 2;
                                CouponExchangeManager.getInstance().updateExpireTime(getContext(), targetEntity.commonCouponId, now);
                                updateExpireVisible(now);
                                mOnCouponConditionUpdateListener.onUpdated();
                            } else if ("ECC100".equals(maBaasApiExchangeCommonCouponResult.result)) {
                                DialogUtil.showAlertDialog(getOwnerActivity(), getStr("common_coupon_connect_ng_ecc100"));
                            } else if ("ECC101".equals(maBaasApiExchangeCommonCouponResult.result)) {
                                // ECC101 is stored as exchanged just like ECC000, but no window
                                // start is recorded. Instead the listener is told and this dialog
                                // closes once the user taps OK.
                                exchangeCommonCoupon(targetEntity.commonCouponId, targetEntity.couponType, targetEntity.exchangeId);
                                targetEntity.status = 2;
                                DialogUtil.showOKDialog(getOwnerActivity(), getStr("common_coupon_connect_ng_ecc101"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (mOnCouponConditionUpdateListener != null) {
                                                    mOnCouponConditionUpdateListener.onUpdated();
                                                }
                                                dismiss();
                                            }
                                        }, false);
                            } else if ("ECC102".equals(maBaasApiExchangeCommonCouponResult.result)) {
                                DialogUtil.showAlertDialog(getOwnerActivity(), getStr("common_coupon_connect_ng_ecc102"));
                            } else if ("ECC999".equals(maBaasApiExchangeCommonCouponResult.result)) {
                                DialogUtil.showAlertDialog(getOwnerActivity(), getStr("common_coupon_connect_ng_ecc999"));
                            } else {
                                DialogUtil.showAlertDialog(getOwnerActivity(), getStr("common_coupon_connect_ng_ecc999"));
                            }
                        } else {
                            MaBaasApiUtil.checkApiFailure(maBaasApiExchangeCommonCouponResult, getOwnerActivity(), null);
                        }
                    }
                    }, new ErrorHandler() {
                    // The RetrofitError is passed on unchanged to MaBaasApiUtil.
                    @Override
                    public Throwable handleError(RetrofitError cause) {
                        return cause;
                    }
                });
    }

    /**
     * Requests a download and, only for DCC000 or DCC100, sends resultHandler a Message whose obj
     * is the result. When showOKDialog is true, that message waits until the user taps OK. For any
     * other code only an alert appears and the handler gets nothing, so a download-then-exchange
     * chain stops there.
     */
    private void download(final Handler resultHandler, final boolean showOKDialog) {
        final ProgressDialog progressDialog = new ProgressDialog(getOwnerActivity());
        progressDialog.setMessage("通信中");
        progressDialog.setCancelable(false);
        progressDialog.show();
        mDownloadCommonCouponSubscription = MaBaasApiUtil.execDownloadCommonCoupon(targetEntity.commonCouponId, targetEntity.couponType, targetEntity.exchangeId,
                User.getInstance().getCurrentLocation().getLat(), User.getInstance().getCurrentLocation().getLon(), mMAActivity.getWindowId(), mMAActivity.getUserAgent(),
                new Observer<MaBaasApiDownloadCommonCouponResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        if (mDownloadCommonCouponSubscription != null) {
                            mDownloadCommonCouponSubscription.unsubscribe();
                        }
                        MaBaasApiUtil.checkApiFailure(null, getOwnerActivity(), null);
                        Toast.makeText(getOwnerActivity(), getStr("common_coupon_connect_failure"), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(final MaBaasApiDownloadCommonCouponResult maBaasApiDownloadCommonCouponResult) {
                        progressDialog.dismiss();
                        // A null result shows the DCC999 alert here, while the exchange path
                        // passes a null result to checkApiFailure.
                        if (maBaasApiDownloadCommonCouponResult == null) {
                            DialogUtil.showAlertDialog(getOwnerActivity(), getStr("common_coupon_connect_ng_dcc999"));
                        } else if (maBaasApiDownloadCommonCouponResult != null && "ok".equals(maBaasApiDownloadCommonCouponResult.stat)) {
                            if ("DCC000".equals(maBaasApiDownloadCommonCouponResult.result)) {
                                // DCC000 and DCC100 both store the coupon as downloaded with the
                                // returned id; only the OK message text differs between them.
                                downloadCommonCoupon(targetEntity, maBaasApiDownloadCommonCouponResult.commonCouponDownloadId);
                                if (showOKDialog) {
                                    DialogUtil.showOKDialog(getOwnerActivity(), getStr("common_coupon_download_result_ok"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Message message = Message.obtain();
                                            message.obj = maBaasApiDownloadCommonCouponResult;
                                            resultHandler.sendMessage(message);
                                        }
                                    }, false);
                                } else {
                                    Message message = Message.obtain();
                                    message.obj = maBaasApiDownloadCommonCouponResult;
                                    resultHandler.sendMessage(message);
                                }
                            } else if ("DCC100".equals(maBaasApiDownloadCommonCouponResult.result)) {
                                downloadCommonCoupon(targetEntity, maBaasApiDownloadCommonCouponResult.commonCouponDownloadId);
                                if (showOKDialog) {
                                    DialogUtil.showOKDialog(getOwnerActivity(), getStr("common_coupon_connect_ng_dcc100"), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Message message = Message.obtain();
                                            message.obj = maBaasApiDownloadCommonCouponResult;
                                            resultHandler.sendMessage(message);
                                        }
                                    }, false);
                                } else {
                                    Message message = Message.obtain();
                                    message.obj = maBaasApiDownloadCommonCouponResult;
                                    resultHandler.sendMessage(message);
                                }
                            } else if ("DCC101".equals(maBaasApiDownloadCommonCouponResult.result)) {
                                // DCC101, DCC102, DCC999 and any unknown code only show an alert;
                                // nothing is stored.
                                DialogUtil.showAlertDialog(getOwnerActivity(), getStr("common_coupon_connect_ng_dcc101"));
                            } else if ("DCC102".equals(maBaasApiDownloadCommonCouponResult.result)) {
                                DialogUtil.showAlertDialog(getOwnerActivity(), getStr("common_coupon_connect_ng_dcc102"));
                            } else if ("DCC999".equals(maBaasApiDownloadCommonCouponResult.result)) {
                                DialogUtil.showAlertDialog(getOwnerActivity(), getStr("common_coupon_connect_ng_dcc999"));
                            } else {
                                DialogUtil.showAlertDialog(getOwnerActivity(), getStr("common_coupon_connect_ng_dcc999"));
                            }
                        } else {
                            MaBaasApiUtil.checkApiFailure(maBaasApiDownloadCommonCouponResult, getOwnerActivity(), null);
                        }
                    }
                }, new ErrorHandler() {
                    @Override
                    public Throwable handleError(RetrofitError cause) {
                        return cause;
                    }
                });
    }

    /**
     * Chooses which footer buttons appear. For example, an active coupon with exchange type 1 that
     * is not downloaded, sold or expired, with both settings true, shows download and
     * download-and-exchange and hides back. After the download it shows only exchange. Once
     * exchanged, neither of these conditions holds, so only back remains. If the settings data is
     * null, the views keep whatever visibility they had.
     */
    private void initButtonVisibility(View download, View exchange, View downloadAndExchange, View backButton, View checkIn) {
        ModuleSettingData data = ModuleSettingManager.getInstance().getCommonCouponList();
        if (data != null) {
            boolean downloadAndExchangeButtonEnable = data.getBoolean("show_exchange_befor_download_button");
            boolean downloadButtonEnable = data.getBoolean("show_download_button");

            // Resetting everything to a baseline first matters because updateExpireVisible calls
            // this again after each state change; without the reset, earlier buttons would stay
            // visible.
            checkIn.setVisibility(View.GONE);
            download.setVisibility(View.GONE);
            exchange.setVisibility(View.GONE);
            downloadAndExchange.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);

            LogUtil.d("sakura: exchange type: " + targetEntity.exchangeType);
            LogUtil.d("sakura: isDownloaded: " + targetEntity.isDownloaded());
            LogUtil.d("sakura: isExchanged: " + targetEntity.isExchanged());
            LogUtil.d("sakura: isExpired: " + targetEntity.isExpired());
            LogUtil.d("sakura: isSoldOut: " + targetEntity.isSold());
            LogUtil.d("sakura: downloadButtonEnable: " + downloadButtonEnable);
            LogUtil.d("sakura: downloadAndExchangeButtonEnable: " + downloadAndExchangeButtonEnable);

            // An inactive coupon offers only check-in, and back is hidden as well.
            if (!targetEntity.isActiveAsBoolean()) {
                checkIn.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
            } else {
                checkIn.setVisibility(View.GONE);

                // Exchange types other than 1 and 2 get no action buttons, which leaves only back.
                if ((targetEntity.exchangeType == 1) || (targetEntity.exchangeType == 2)) {
                    // The download button depends on the show_download_button setting. The
                    // exchange button below has no setting check.
                    if (!targetEntity.isDownloaded() && !targetEntity.isSold() && !targetEntity.isExpired() && downloadButtonEnable) {
                        download.setVisibility(View.VISIBLE);
                        LogUtil.d("sakura show DL Button");
                        backButton.setVisibility(View.GONE);
                    }

                    if (targetEntity.isDownloaded() && !targetEntity.isExchanged() && !targetEntity.isExpired()) {
                        exchange.setVisibility(View.VISIBLE);
                        LogUtil.d("sakura show Exchange Button");
                        backButton.setVisibility(View.GONE);
                    }

                    // The same state as the download button, plus not exchanged, but controlled by
                    // its own setting; both buttons can appear together.
                    if (!targetEntity.isDownloaded() && !targetEntity.isExchanged() && !targetEntity.isSold() && !targetEntity.isExpired() && downloadAndExchangeButtonEnable) {
                        downloadAndExchange.setVisibility(View.VISIBLE);
                        LogUtil.d("sakura show downloadAndExhange Button");
                        backButton.setVisibility(View.GONE);
                    }
                }
            }
        }


    }

    /**
     * Gives each footer button its text, colour and click action, then chooses which ones show.
     * Download closes the dialog after success, the two exchange buttons open the confirmation
     * dialog, and check-in starts a check-in and closes.
     */
    private void initFooterButtonController() {
        ImageButton close = (ImageButton) findViewById(R.id.dialog_common_coupon_close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final Button download = (Button) findViewById(R.id.button_download);
        final Button exchange = (Button) findViewById(R.id.button_exchange);
        final Button downloadAndExchange = (Button) findViewById(R.id.button_download_and_exchange);
        Button backButton = (Button) findViewById(R.id.button_back);
        Button checkIn = (Button) findViewById(R.id.button_check_in);

        download.setText(getStr("common_coupon_dialog_download_button"));
        exchange.setText(getStr("common_coupon_dialog_exchange_button"));
        downloadAndExchange.setText(getStr("common_coupon_dialog_now_use_button"));
        backButton.setText(getStr("button_close"));
        checkIn.setText(getStr("checkin_button"));

        // The accent colour from module settings is applied to all five footer buttons.
        final int buttonColor = CoreUtil.createColorCode(ModuleSettingManager.COLOR_ACCENT);

        download.setTextColor(buttonColor);
        exchange.setTextColor(buttonColor);
        downloadAndExchange.setTextColor(buttonColor);
        backButton.setTextColor(buttonColor);
        checkIn.setTextColor(buttonColor);

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsUtil.send(v.getContext().getApplicationContext(), "TAPPED_C_COUPON_DL_BUTTON", targetEntity.couponType + "_" + targetEntity.commonCouponId);
                // The button is disabled for 3000 ms so a quick second tap cannot start a second
                // download. The posted runnable re-enables it whatever the outcome.
                download.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        download.setEnabled(true);
                    }
                }, 3000);
                // Runs only on DCC000 or DCC100, after the user taps OK. It notifies the listener
                // and closes the dialog.
                Handler resultDownload = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (mOnCouponConditionUpdateListener != null) {
                            mOnCouponConditionUpdateListener.onUpdated();
                        }
                        dismiss();
                        return true;
                    }
                });
                download(resultDownload, true);
            }
        });

        exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both exchange buttons send the same analytics event and open the same dialog.
                // The download-and-exchange path differs only because showExchangeDialog sees that
                // the coupon is not downloaded yet.
                GoogleAnalyticsUtil.send(v.getContext().getApplicationContext(), "TAPPED_C_COUPON_EXCHANGED_BUTTON", targetEntity.couponType + "_" + targetEntity.commonCouponId);
                showExchangeDialog(exchange);
            }
        });

        downloadAndExchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsUtil.send(v.getContext().getApplicationContext(), "TAPPED_C_COUPON_EXCHANGED_BUTTON", targetEntity.couponType + "_" + targetEntity.commonCouponId);
                showExchangeDialog(downloadAndExchange);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        checkIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsUtil.send(v.getContext().getApplicationContext(), "TAPPED_C_COUPON_CHECKIN", targetEntity.couponType + "_" + targetEntity.commonCouponId);
                // Check-in is started with an empty parameter map, and the dialog closes right
                // away without waiting for a result.
                Logic logic = new Logic(mMAActivity);
                HashMap<String, String> param = new HashMap<String, String>();
                logic.checkIn(param);
                dismiss();
            }
        });

        initButtonVisibility(download, exchange, downloadAndExchange, backButton, checkIn);
    }

    /**
     * Asks the user to confirm an exchange; the code field is attached only for exchange type 2.
     * Confirming disables the tapped button for 3000 ms. If the coupon is not downloaded yet, it
     * is downloaded first with no OK dialog, and the exchange runs from the handler once the
     * download succeeds.
     */
    private void showExchangeDialog(Button exchangeButton) {
        final EditText editText = new EditText(getContext());
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);

        editText.requestFocus();
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getOwnerActivity());
        if (targetEntity.exchangeType == 2) {
            builder.setView(editText);
        }
        builder.setMessage(mMAActivity.getResources().getString(R.string.waon_common_coupon_exchange_confirmation_text));
        // A null listener means Cancel just closes the confirmation and nothing is sent.
        builder.setNegativeButton("キャンセル", null);
        final Button button = exchangeButton;
        builder.setPositiveButton("使用する", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (button != null) {
                    button.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            button.setEnabled(true);
                        }
                    }, 3000);
                }
                // Example: with download-and-exchange on an undownloaded coupon, download stores
                // the new downloadId in targetEntity, then the handler calls actionExchange, which
                // sends that id.
                if (!targetEntity.isDownloaded()) {
                    Handler handlerDownload = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            actionExchange(editText);
                            return false;
                        }
                    });
                    download(handlerDownload, false);
                } else {
                    actionExchange(editText);
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        // ダイアログ表示と同時にキーボードを表示する.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        alertDialog.show();
    }

    /**
     * For exchange type 2 the typed code is required; an empty code shows an alert, refreshes the
     * view with no time and notifies the listener without sending anything. For other types the
     * code stays null. The download id comes from targetEntity, so a download just completed in
     * this dialog has already filled it.
     */
    private void actionExchange(EditText exchangeCodeEdit){
        String exchangeCode = null;
        if (targetEntity.exchangeType == 2) {
            exchangeCode = exchangeCodeEdit.getText().toString();
            LogUtil.e("exchange_code:" + exchangeCode);
            if (TextUtils.isEmpty(exchangeCode)) {
                DialogUtil.showAlertDialog(getOwnerActivity(), "利用番号が入力されていません");
                updateExpireVisible(null);
                mOnCouponConditionUpdateListener.onUpdated();
                return;
            }
        }
        exchange(targetEntity.downloadId, exchangeCode);
    }

    /**
     * Marks the DAO row matching the id, type and exchange id as exchanged. The boolean result is
     * only logged and does not change what the caller does next.
     */
    private void exchangeCommonCoupon(String commonCouponId, String commonCouponType, String exchangeId){
        CommonCouponDao dao = new CommonCouponDao(getContext());
        boolean result = dao.updateExchangeCommonCoupon(commonCouponId, commonCouponType, exchangeId);
        if(result){
            LogUtil.e("CC:update_Result_OK");
        }
    }

    /**
     * Records a completed download. A null or empty id from the server is stored as an empty
     * string.
     */
    private void downloadCommonCoupon(CommonCoupon entity, String downloadId){
        String storedDownloadId = (TextUtils.isEmpty(downloadId)) ? "" : downloadId;
        CommonCouponDao dao = new CommonCouponDao(getContext());
        // The entity is changed before the insert so the stored row carries the new id and status
        // 1. Because callers pass targetEntity, this also updates the object the dialog reads
        // later.
        entity.downloadId = storedDownloadId;
        entity.status = 1;
        // Deleting the row with the same id, type and exchange id before inserting keeps a
        // repeated download from leaving the earlier entry beside the new one.
        dao.deleteDLCommonCoupon(entity.commonCouponId ,entity.couponType, entity.exchangeId);
        dao.insertDLCommonCoupon(entity);
    }

    /**
     * The header colours come from app resources, the body, border and footer colours from module
     * settings. Tapping the detail area raises brightness again, but only while the barcode layout
     * is visible.
     */
    private void initColorAndText() {
        int totalImageColor = getContext().getResources().getColor(R.color.waon_coupon_primary);
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.dialog_header_common_coupon);
        headerLayout.setBackgroundColor(totalImageColor);
        TextView headerText = (TextView) findViewById(R.id.common_coupon_detail_dialog_title);
        headerText.setTextColor(getContext().getResources().getColor(R.color.waon_coupon_accent));
        LinearLayout contentsLayout = (LinearLayout) findViewById(R.id.dialog_base_linearlayout);
        contentsLayout.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_BACKGROUND));
        View view = findViewById(R.id.dialog_footer_border);
        view.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_FRAME));
        LinearLayout footerLayout = (LinearLayout) findViewById(R.id.dialog_footer_common_coupon);
        footerLayout.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_BACKGROUND));
        TextView limitText = (TextView) findViewById(R.id.common_coupon_limit);
        limitText.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_DARK_TEXT_SUB));
        View detailContents = findViewById(R.id.detail_contets);
        View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (findViewById(R.id.common_coupon_barcode_layout).getVisibility() == View.VISIBLE) {
					CoreUtil.brightnessIncrease(mMAActivity);
				}
			}
		};
		detailContents.setOnClickListener(ocl);
    }

    /**
     * The parameter is the same object as the field, passed from the constructor. An active coupon
     * shows its image, text, notice, URL and barcode. An inactive one shows the inactive image and
     * text and hides the rest. The method ends by applying the time-dependent state through
     * updateExpireVisible.
     */
    private void initContents(CommonCoupon targetEntity, DateTime now) {
        ImageView image = (ImageView) findViewById(R.id.dialog_common_coupon_image);
        image.setTag(targetEntity.commonCouponImageUrl);
        CommonCouponUtils.initCommonCouponImage(getContext(), image, (FrameLayout) findViewById(R.id.dialog_item_cover_frame), (ProgressBar) findViewById(R.id.dialog_image_load_progress),
                targetEntity);


        ImageView inactiveImage = (ImageView) findViewById(R.id.dialog_inactive_image);
        if (targetEntity.isActiveAsBoolean()) {
            image.setVisibility(View.VISIBLE);
            inactiveImage.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.GONE);
            inactiveImage.setVisibility(View.VISIBLE);
            // With no inactive image URL the bundled drawable is loaded; with a URL, that drawable
            // is used only if the load fails.
            if (TextUtils.isEmpty(targetEntity.inactiveImage)) {
                Picasso.with(getOwnerActivity())
                        .load(R.drawable.inactive_image)
                        .into(inactiveImage);
            } else {
                Picasso.with(getOwnerActivity())
                        .load(targetEntity.inactiveImage)
                        .error(R.drawable.inactive_image)
                        .into(inactiveImage);
            }
        }

        ImageView individualIconImageView = (ImageView) findViewById(R.id.common_coupon_individual_icon);
        CommonCouponUtils.initCommonCouponIndividualIcon(individualIconImageView, targetEntity);

        TextView title = (TextView) findViewById(R.id.dialog_common_coupon_title);
        CommonCouponUtils.initCommonCouponTitle(CommonCouponUtils.VIEW_TYPE_DIALOG, title, targetEntity);
        title.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT));

        TextView closeDate = (TextView) findViewById(R.id.dialog_common_coupon_close_date);
        CommonCouponUtils.initCommonCouponCloseDate(closeDate, targetEntity);
        closeDate.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT));

        TextView couponText;

        if (targetEntity.isActiveAsBoolean()) {
            couponText = insertTextViewContents(R.id.dialog_common_coupon_text, targetEntity.commonCouponText);

        } else {
            couponText = insertTextViewContents(R.id.dialog_common_coupon_text, targetEntity.inactiveText);
        }

        // The notice heading is a fixed literal. It stays visible only when the coupon is active
        // and noticeText is not empty.
        TextView noticeTitle = insertTextViewContents(R.id.dialog_common_coupon_notics_title, "ご利用条件");

        View innerBorder = findViewById(R.id.common_coupon_detaild_dialog_inner_border);
        if(innerBorder != null) {
        	innerBorder.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_BORDER));
        }
        if (TextUtils.isEmpty(targetEntity.noticeText)) {
            noticeTitle.setVisibility(View.GONE);
        } else {
            noticeTitle.setVisibility(View.VISIBLE);
        }

        if (!targetEntity.isActiveAsBoolean()) {
            innerBorder.setVisibility(View.GONE);
            noticeTitle.setVisibility(View.GONE);
        }

        TextView notice = insertTextViewContents(R.id.dialog_common_coupon_notics, targetEntity.noticeText);
        if (!targetEntity.isActiveAsBoolean()) {
            notice.setVisibility(View.GONE);
        }
        TextView couponOutline = (TextView) findViewById(R.id.dialog_common_coupon_outline);
        // The outline view is hidden here and not shown again anywhere in this class, though its
        // colour is still set below.
        couponOutline.setVisibility(View.GONE);

        TextView couponUrl = insertTextViewContents(R.id.common_coupon_url, targetEntity.url);
        if (!TextUtils.isEmpty(targetEntity.url)) {
            String url = targetEntity.url;
            Spannable t = Spannable.Factory.getInstance().newSpannable(url);
            UnderlineSpan us = new UnderlineSpan();
            // The underline spans the whole URL, from index 0 to its length.
            t.setSpan(us, 0, url.length(), t.getSpanFlags(us));
            couponUrl.setText(t, TextView.BufferType.SPANNABLE);
        }
        // The listener is attached even when the URL is empty, but insertTextViewContents has then
        // hidden the view, so it cannot be tapped.
        couponUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsUtil.send(v.getContext().getApplicationContext(), "TAPPED_C_COUPON_DETAIL_LINK", targetEntity.couponType + "_" + targetEntity.commonCouponId);
                Logic logic = new Logic(mMAActivity);
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("PARAM_KEY_OUTSIDE_URL", targetEntity.url);
                param.put("PARAM_KEY_OUTSIDE_TITLE", "");
                logic.transWebContents(param);
            }
        });
        if (!targetEntity.isActiveAsBoolean()) {
            couponUrl.setVisibility(View.GONE);
        }

        int textColor = CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT);
        couponText.setTextColor(textColor);
        couponOutline.setTextColor(textColor);
        // Exchanged coupons show the URL in the accent colour; all others use the normal text
        // colour.
        if (targetEntity.isExchanged()) {
            couponUrl.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_ACCENT));
        } else {
            couponUrl.setTextColor(textColor);
        }

        if (noticeTitle != null) {
            int noticeTextColor = CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT);
            noticeTitle.setTextColor(noticeTextColor);
            notice.setTextColor(noticeTextColor);
        }

        ImageView imageBarcode = (ImageView) findViewById(R.id.common_coupon_barcode_image);
        imageBarcode.setTag(targetEntity.barcodeImageUrl);
        CommonCouponUtils.initCommonCouponBarcode(getContext(), imageBarcode, targetEntity);
        if (!targetEntity.isActiveAsBoolean()) {
            imageBarcode.setVisibility(View.GONE);
        }
        TextView categoryName = insertTextViewContents(R.id.dialog_common_coupon_category_name, targetEntity.categoryName);
        categoryName.setTextColor(textColor);
        // Applies the state that depends on time, such as buttons, barcode and countdown, with the
        // time the caller passed in.
        updateExpireVisible(now);
    }

    /**
     * Returns the view even when it is hidden so callers can still style it. Empty or null text
     * sets GONE, while non-empty text leaves the current visibility unchanged and does not force
     * VISIBLE.
     */
    private TextView insertTextViewContents(int viewId, String insertText) {
        TextView text = (TextView) findViewById(viewId);
        if (!TextUtils.isEmpty(insertText)) {
            text.setText(insertText);
        } else {
            text.setVisibility(View.GONE);
        }
        return text;
    }

    /**
     * All user-facing texts are looked up by key in LiteralManager.
     */
    private String getStr(String key) {
        return LiteralManager.getInstance().getStr(key);
    }

    /**
     * Re-derives everything that depends on state or time; `now` may be null, as when
     * actionExchange refuses an empty code. The barcode is hidden whenever back is hidden, which
     * means an action or check-in button is on screen. It is also hidden when the coupon is
     * exchanged and either out of its window or given no time. For a fresh ECC000 exchange inside
     * its window, the barcode shows, brightness is raised and the countdown starts.
     */
    private void updateExpireVisible(DateTime now) {
        final Button download = (Button) findViewById(R.id.button_download);
        final Button exchange = (Button) findViewById(R.id.button_exchange);
        final Button downloadAndExchange = (Button) findViewById(R.id.button_download_and_exchange);
        final Button backButton = (Button) findViewById(R.id.button_back);
        final Button checkIn = (Button) findViewById(R.id.button_check_in);

        // Buttons are chosen first because the barcode rule below reads the back button's
        // visibility.
        initButtonVisibility(download, exchange, downloadAndExchange, backButton, checkIn);

        boolean inTime = CouponExchangeManager.getInstance().inTime(getContext(), targetEntity.commonCouponId, now);
        if (targetEntity.isExchanged() && !inTime) {
            findViewById(R.id.exchange_after_imageView).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the stamp's space in the layout.
            findViewById(R.id.exchange_after_imageView).setVisibility(View.INVISIBLE);
        }

        updateDownloadCount(now);
        CommonCouponUtils.updateCommonCouponImage(getContext(), findViewById(R.id.dialog_item_cover_frame), targetEntity, now);

        View barcodeLayout = findViewById(R.id.common_coupon_barcode_layout);
        if (backButton.getVisibility() != View.VISIBLE) {
            barcodeLayout.setVisibility(View.GONE);
        } else if (targetEntity.isExchanged() && (!inTime || (now == null))) {
            barcodeLayout.setVisibility(View.GONE);
        } else {
            barcodeLayout.setVisibility(View.VISIBLE);
            CoreUtil.brightnessIncrease(mMAActivity);
        }

        // The timer starts only inside the window, only when a time is known, and only if none is
        // running yet. The limit label shows `now` formatted for JST.
        if (inTime && (mCountDownTimer == null)) {
            if (now != null) {
                findViewById(R.id.common_coupon_remaining_layout).setVisibility(View.VISIBLE);

                TextView limit = (TextView) findViewById(R.id.common_coupon_limit);
                String limitText = getContext().getString(R.string.waon_coupon_limit, MADateTimeUtil.convertToJSTPresentationDateString(now));
                limit.setText(limitText);
                limit.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT));
                mCountDownTimer = createCountDownTimer(now);
                mCountDownTimer.start();
            }
        }
    }

    /**
     * INVISIBLE from the shared helper is turned into GONE so a hidden count takes no space in the
     * dialog.
     */
    private void updateDownloadCount(DateTime now) {
        TextView downloadCount = (TextView) findViewById(R.id.dialog_common_coupon_download_count);
        CommonCouponUtils.initCommonCouponDownloadCount(downloadCount, targetEntity, now);
        if (downloadCount.getVisibility() == View.INVISIBLE) {
            downloadCount.setVisibility(View.GONE);
        }
    }

    /**
     * Counts down the time CouponExchangeManager reports as remaining at `now`, ticking every 500
     * ms, so 60000 ms gives about 120 ticks. Each tick fetches the current time again and checks
     * the window against it instead of trusting only the countdown. A failed fetch skips that tick
     * and leaves the text as it was.
     */
    private CountDownTimer createCountDownTimer(final DateTime now) {
        final TextView remainingText = (TextView) findViewById(R.id.common_coupon_expire_date);
        final long remainTimeMillis = CouponExchangeManager.getInstance().getRemainTimeMillis(getContext(), targetEntity.commonCouponId, now);
        return new CountDownTimer(remainTimeMillis, 500) {
            @Override
            public void onTick(final long millisUntilFinished) {
                TrueTimeManager.getInstance().fetchTrueTime(new TrueTimeManager.TrueTimeListener() {
                    @Override
                    public void onSuccess(DateTime now) {
                        boolean inTime = CouponExchangeManager.getInstance().inTime(getContext(), targetEntity.commonCouponId, now);
                        // Once the fetched time is outside the window, the view is refreshed, the
                        // listener is notified and the timer stops; remaining ticks are not
                        // needed.
                        if (!inTime) {
                            updateExpireVisible(now);
                            mOnCouponConditionUpdateListener.onUpdated();
                            if (mCountDownTimer != null) {
                                mCountDownTimer.cancel();
                            }
                        } else {
                            // Inside the window, the text shows the countdown's own remaining
                            // milliseconds.
                            remainingText.setText(TimeUtil.getLimitTimeOut(millisUntilFinished));
                        }
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }

            @Override
            public void onFinish() {
                // The window is over, so the refresh uses its end, not the countdown's start.
                updateExpireVisible(now.plus(remainTimeMillis));
                // The listener is told so the caller can refresh its list as well.
                mOnCouponConditionUpdateListener.onUpdated();
            }
        };
    }
}
