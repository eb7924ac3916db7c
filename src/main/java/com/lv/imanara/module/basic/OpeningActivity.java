/*
 * Runs the startup screen. It normalizes the install ID, checks the app version and may download
 * common resources. It then starts FCM job registration, the member info refresh, the floating
 * advertisement fetch and the benefit fetch, and finally opens the next screen. Each asynchronous
 * step reports completion by setting one boolean flag, and a background thread started from
 * onResume polls those flags every 500 ms instead of the callbacks chaining to navigation. The
 * flags are saved across recreation, onPause cancels the running tasks and stops the poller, and
 * allProcessFinished keeps routing from happening twice; screens opened for a result return
 * through onActivityResult.
 */
package com.lv.imanara.module.basic;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.lv.imanara.core.base.logic.CommonResourceUpdater;
import com.lv.imanara.core.base.logic.FloatingAdvertisementFetcher;
import com.lv.imanara.core.base.logic.InstallIdNormalizer;
import com.lv.imanara.core.base.logic.Logic;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.logic.MAToast;
import com.lv.imanara.core.base.logic.MemberInfoMultiListUpdater;
import com.lv.imanara.core.base.logic.TabBarController;
import com.lv.imanara.core.base.logic.VersionChecker;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.manager.ShopSearchConditionUtil;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.DialogUtil;
import com.lv.imanara.core.base.util.FCMUtil;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.model.view.component.LVProgressDialog;
import com.lv.imanara.core.module.data.LVLocation;
import com.lv.imanara.core.module.data.ModuleSettingData;
import com.lv.imanara.core.module.data.ShopSearchCondition;
import com.lv.imanara.module.benefits.BenefitRepository;
import com.lv.imanara.module.benefits.BenefitRepositoryImpl;
import com.dortalor.MAFCMRegistrationJobService;
import com.mv.tokai.R;
import com.mv.tokai.memberregister.MemberRegisterActivity;
import com.mv.tokai.util.TokenUtil;

import java.util.HashMap;

/** 起動画面 */
public class OpeningActivity extends MAActivity {
    /**
     * Screen name sent to Google Analytics from onStart on every start of this screen.
     */
    private static final String SCREEN_NAME = "起動画面";

    /**
     * Bundle keys, one per flag, written in onSaveInstanceState and read in both onCreateCalled
     * and onRestoreInstanceState; a key changed on only one side makes its flag restore as false.
     */
    private static final String STATE_BENEFIT_FETCH_FINISHED = "STATE_BENEFIT_FETCH_FINISHED";
    private static final String STATE_CONNECT_FINISHED = "STATE_CONNECT_FINISHED";
    private static final String STATE_CM_CONNECT_FINISHED = "STATE_CM_CONNECT_FINISHED";
    private static final String STATE_MEMBER_INFO_MULTI_CONNECT_FINISHED = "STATE_MEMBER_INFO_MULTI_CONNECT_FINISHED";
    private static final String STATE_DIALOG_SHOWN = "STATE_DIALOG_SHOWN";
    private static final String STATE_THREAD_STOPPED = "STATE_THREAD_STOPPED";
    private static final String STATE_ALL_PROCESS_FINISHED = "STATE_ALL_PROCESS_FINISHED";
    private static final String STATE_BACK_KEY_PRESSED = "STATE_BACK_KEY_PRESSED";

    /**
     * Each task is kept in a field so that onPause and a repeated start can cancel the running
     * instance before a new one replaces it.
     */
    private InstallIdNormalizer mInstallIdNormalizer;
    private VersionChecker mVersionChecker;
    private CommonResourceUpdater mCommonResourceUpdater;
    private FloatingAdvertisementFetcher mFloatingAdvertisementFetcher;

    private MemberInfoMultiListUpdater mMemberInfoMultiFetcher;

    /**
     * Set by the benefit fetch callback; the poller only waits on it while the benefit repository
     * reports a pending all-fetch listener.
     */
    private boolean mBenefitFetchFinished = false;

    /**
     * Set when the version path ends: after a failed check, when no resource update is needed, or
     * when the download succeeds or fails. It stays false after a forced version-up or a failed
     * install ID normalization, so the poller keeps waiting in those cases.
     */
    private boolean mConnectFinished = false;
    /**
     * Set when the advertisement fetcher reports it has finished; getFloatingAdvertisement clears
     * it again before each fetch.
     */
    private boolean mCMConnectFinished = false;
    /**
     * Set only on member info success; on failure the end dialog is shown and this stays false,
     * holding the poller.
     */
    private boolean mMemberInfoMultiConnectFinished = false;
    /**
     * False while a version-up or error dialog waits for the user, true otherwise, so it starts
     * true and holds the poller only while such a dialog is open.
     */
    private boolean mDialogShown = true;
    /**
     * Set by onPause; the poller checks it after each sleep and returns without routing.
     */
    private boolean mThreadStopped = false;
    /** 現在の待機スレッド. 置き換えられた古いスレッドは遷移せずに終了する */
    private volatile Thread mWaitingThread;
    /**
     * Set just before the first routing, so later pollers and resumes of this instance do not
     * route again; onActivityResult only acts once it is true.
     */
    private boolean allProcessFinished = false;
    /**
     * Set by the back key during startup; when waiting ends the poller finishes this screen
     * instead of routing.
     */
    private boolean backKeyPressed = false;

    /**
     * Progress dialog for the common resource download, created anew for each download; onPause
     * hides it if one exists.
     */
    private LVProgressDialog mLVProgressDialog;

    /** @inheritDoc */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set layout
        setContentView(R.layout.activity_opening);
    }

    /** @inheritDoc */
    @Override
    public void onCreateCalled(Bundle savedInstanceState) {
        LogUtil.d("OpeningActivity onCreateCalled");

        // ファーストタッチで渡ってくる本Activityの生成時に戻るボタンが表示されないように、初期表示では戻るボタンを非表示にする.
        enableToolbarUpButton(false);
        // タブバーも非表示
        hideTabBar();

        // On recreation the flags are restored here as well as in onRestoreInstanceState, but
        // onResume resets all wait flags and the back key flag unless allProcessFinished came back
        // true.
        if (savedInstanceState != null) {
            LogUtil.d("OpeningActivity onCreateCalled savedInstanceState not null");
            mBenefitFetchFinished = savedInstanceState.getBoolean(STATE_BENEFIT_FETCH_FINISHED);
            mConnectFinished = savedInstanceState.getBoolean(STATE_CONNECT_FINISHED);
            mCMConnectFinished = savedInstanceState.getBoolean(STATE_CM_CONNECT_FINISHED);
            mMemberInfoMultiConnectFinished
                    = savedInstanceState.getBoolean(STATE_MEMBER_INFO_MULTI_CONNECT_FINISHED);
            mDialogShown = savedInstanceState.getBoolean(STATE_DIALOG_SHOWN);
            mThreadStopped = savedInstanceState.getBoolean(STATE_THREAD_STOPPED);
            allProcessFinished = savedInstanceState.getBoolean(STATE_ALL_PROCESS_FINISHED);
            backKeyPressed = savedInstanceState.getBoolean(STATE_BACK_KEY_PRESSED);
        }
    }

    /** @inheritDoc */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // onResumeより先に呼ばれるので、このメソッド内の処理でnullチェックが必ず先にくるように注意すること
        super.onRestoreInstanceState(savedInstanceState);
        LogUtil.d("OpeningActivity onRestoreInstanceState");
        // Same reads as in onCreateCalled; getBoolean yields false for any key that was never
        // saved.
        if (savedInstanceState != null) {
            mBenefitFetchFinished = savedInstanceState.getBoolean(STATE_BENEFIT_FETCH_FINISHED);
            mConnectFinished = savedInstanceState.getBoolean(STATE_CONNECT_FINISHED);
            mCMConnectFinished = savedInstanceState.getBoolean(STATE_CM_CONNECT_FINISHED);
            mMemberInfoMultiConnectFinished
                    = savedInstanceState.getBoolean(STATE_MEMBER_INFO_MULTI_CONNECT_FINISHED);
            mDialogShown = savedInstanceState.getBoolean(STATE_DIALOG_SHOWN);
            mThreadStopped = savedInstanceState.getBoolean(STATE_THREAD_STOPPED);
            allProcessFinished = savedInstanceState.getBoolean(STATE_ALL_PROCESS_FINISHED);
            backKeyPressed = savedInstanceState.getBoolean(STATE_BACK_KEY_PRESSED);
        }
    }

    /** @inheritDoc */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil.d("OpeningActivity onSaveInstanceState");

        // All eight flags are written so that either restore path sees the state at the moment of
        // saving.
        outState.putBoolean(STATE_BENEFIT_FETCH_FINISHED, mBenefitFetchFinished);
        outState.putBoolean(STATE_CONNECT_FINISHED, mConnectFinished);
        outState.putBoolean(STATE_CM_CONNECT_FINISHED, mCMConnectFinished);
        outState.putBoolean(STATE_MEMBER_INFO_MULTI_CONNECT_FINISHED, mMemberInfoMultiConnectFinished);
        outState.putBoolean(STATE_DIALOG_SHOWN, mDialogShown);
        outState.putBoolean(STATE_THREAD_STOPPED, mThreadStopped);
        outState.putBoolean(STATE_ALL_PROCESS_FINISHED, allProcessFinished);
        outState.putBoolean(STATE_BACK_KEY_PRESSED, backKeyPressed);
    }

    /** @inheritDoc */
    @Override
    protected void onStart() {
        super.onStart();
        // GoogleAnalyticsにスクリーンを送信.
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }

    /** @inheritDoc */
    @Override
    protected void onResume() {
        // Once routing has happened, the reset and the startup chain are skipped and only a new
        // poller starts; with the flags still complete it leaves its loop at once, finishing this
        // screen only if back was pressed.
        super.onResume();

        // 全処理完了済み(allProcessFinished = true)の場合は初期化と第1段階の処理をスキップする.

        if (!allProcessFinished) {
            // 各メンバ変数初期化
            mBenefitFetchFinished = false;
            mConnectFinished = false;
            mCMConnectFinished = false;
            mMemberInfoMultiConnectFinished = false;
            mDialogShown = true;
            mThreadStopped = false;
            backKeyPressed = false;

            startFirstStageProcesses();
        }
        // Started on every resume because onPause stopped the previous poller through
        // mThreadStopped.
        startWaitingProcesses();
    }

    /** @inheritDoc */
    @Override
    public void onPause() {
        // Cancels the benefit fetch and each task that exists and hides the progress dialog; the
        // next onResume restarts the whole chain if routing had not yet happened.
        super.onPause();

        // 起動中のスレッドは停止させておきたいので、ここでキャンセルしておく

        BenefitRepositoryImpl.getInstance(this).cancel();

        if (mInstallIdNormalizer != null) {
            mInstallIdNormalizer.cancel();
        }
        if (mVersionChecker != null) {
            mVersionChecker.cancel();
        }
        if (mCommonResourceUpdater != null) {
            mCommonResourceUpdater.cancel();
        }
        if (mFloatingAdvertisementFetcher != null) {
            mFloatingAdvertisementFetcher.cancel();
        }
        if (mMemberInfoMultiFetcher != null) {
            mMemberInfoMultiFetcher.cancel();
        }
        if (mLVProgressDialog != null) {
            mLVProgressDialog.hide();
        }

        mThreadStopped = true;
    }

    /** 起動画面表示初回時に行うプロセス */
    private void startFirstStageProcesses() {
        LogUtil.d("OpeningActivity startFirstStageProcesses");
        // InstallIDを正規化.
        normalizeInstallId();

        // ユーザ情報初期化
        User.getInstance().saveCenterPositionOfShopSearchMap(new LVLocation());
        // Together with the map centre reset, the temporary search condition is replaced by a new
        // one and copied over the current one, and both saved view states are cleared, so each
        // startup begins with default shop search state.
        ShopSearchConditionUtil.setTemporaryShopSearchCondition(new ShopSearchCondition());
        ShopSearchConditionUtil.overwriteCurrentShopSearchConditionByTemporaryShopSearchCondition();
        User.getInstance().setSavedCurrentStateOfShopSearchConditionView(false);
        User.getInstance().setSavedCurrentStateOfShopSearchResultView(false);
    }

    /** InstallIDを正規化する. */
    private void normalizeInstallId() {
        LogUtil.d("OpeningActivity normalizeInstallId");
        // A previous normalizer is cancelled first so only one set of callbacks can drive the
        // chain.
        if (mInstallIdNormalizer != null) {
            mInstallIdNormalizer.cancel();
        }

        // Success clears the version-up-first preference and continues to the version check;
        // failure only shows an alert, so mConnectFinished stays false and the poller waits until
        // the screen is paused.
        mInstallIdNormalizer = new InstallIdNormalizer(this, new InstallIdNormalizer.InstallIdNormalizeListener() {

            @Override
            public void onSucceeded() {
                LogUtil.d("OpeningActivity InstallIdNormalizer onSucceeded");
                // 正規化成功時
                PreferencesManager.setVersionUpFirst(false);
                getVersionUp();
            }

            @Override
            public void onFailed() {
                // 正規化失敗時はエラーダイアログを表示
                LogUtil.d("OpeningActivity InstallIdNormalizer onFailed");
                DialogUtil.showAlertDialog(OpeningActivity.this, getStr("app_initialize_ng"), false);
            }
        });
        mInstallIdNormalizer.execute();
    }

    /** Versionチェックを行う. */
    private void getVersionUp() {
        LogUtil.d("OpeningActivity getVersionUp");
        if (mVersionChecker != null) {
            mVersionChecker.cancel();
        }

        // Of the four outcomes, only the normal and failed checks start the second stage directly;
        // after a newer version is offered it starts when the user chooses to continue, and after
        // a required version-up it does not start.
        mVersionChecker = new VersionChecker(this, new VersionChecker.VersionCheckListener() {
            @Override
            public void onChecked(final boolean shouldCommonResourceUpdate) {
                LogUtil.d("OpeningActivity VersionChecker onChecked shouldCommonResourceUpdate: " + shouldCommonResourceUpdate);
                // The second stage starts before the common resource download. mConnectFinished
                // becomes true when no update is needed or the download ends, whether it succeeds
                // or fails.
                startSecondStageProcesses();
                // Example: with shouldCommonResourceUpdate true, the download runs while member
                // info, advertisement and benefits are already being fetched, and mConnectFinished
                // waits for the download callback.
                if (shouldCommonResourceUpdate) {
                    getCommonResource();
                } else {
                    mConnectFinished = true;
                }
            }

            @Override
            public void onNewerVersionAvailable(final boolean shouldCommonResourceUpdate) {
                LogUtil.d("OpeningActivity VersionChecker onNewerVersionAvailable shouldCommonResourceUpdate: " + shouldCommonResourceUpdate);
                // The dialog clears mDialogShown, so the poller waits for the user even if the
                // download ends first; the second stage starts from the dialog's continue button.
                showNormalVersionUpDialog();
                if (shouldCommonResourceUpdate) {
                    getCommonResource();
                } else {
                    mConnectFinished = true;
                }
            }

            @Override
            public void onMustVersionUp(final boolean shouldCommonResourceUpdate) {
                LogUtil.d("OpeningActivity VersionChecker onMustVersionUp shouldCommonResourceUpdate: " + shouldCommonResourceUpdate);
                // Neither button of the forced dialog continues and mConnectFinished is left
                // false, so the poller never routes; both buttons send the task to the back.
                showForceVersionUpDialog();
            }

            @Override
            public void onCheckFailed() {
                LogUtil.d("OpeningActivity VersionChecker onCheckFailed");
                // A failed check still lets startup continue, with the common resources left as
                // they are.
                mConnectFinished = true;
                startSecondStageProcesses();
            }
        });
        mVersionChecker.check();
    }

    /** 共通リソース情報を取得する.  */
    private void getCommonResource() {
        LogUtil.d("OpeningActivity getCommonResource");
        // A new dialog replaces the field on each download; the listener below advances and hides
        // this instance.
        mLVProgressDialog = new LVProgressDialog(
                this, getStr("lbl_update_progress"), null, 100, 50);
        mLVProgressDialog.show();

        if (mCommonResourceUpdater != null) {
            mCommonResourceUpdater.cancel();
        }

        mCommonResourceUpdater = new CommonResourceUpdater(
                this, new CommonResourceUpdater.CommonResourceFetchedListener() {
            @Override
            public void onProceed() {
                LogUtil.d("OpeningActivity CommonResourceUpdater onProceed");
                // Called as the download progresses, advancing the dialog by one step per call.
                mLVProgressDialog.proceed();
            }

            @Override
            public void onSucceeded() {
                LogUtil.d("OpeningActivity CommonResourceUpdater onSucceeded");
                mLVProgressDialog.hide();
                mConnectFinished = true;
            }

            @Override
            public void onFailed(Throwable throwable) {
                LogUtil.d("OpeningActivity CommonResourceUpdater onFailed" + throwable);

                mLVProgressDialog.hide();

                // The throwable's text is appended to the message when one is given; a null
                // throwable adds nothing.
                MAToast.makeText(OpeningActivity.this,
                        getStr("dlg_update_data_false") + ((throwable != null) ? throwable.toString() : ""),
                        Toast.LENGTH_LONG).show();
                // 更新に失敗しても、展開済みの共通リソースのまま起動を続ける
                mConnectFinished = true;
            }
        });
        mCommonResourceUpdater.execute();
    }

    /** 起動画面処理開始時に行う第2段階プロセス */
    private void startSecondStageProcesses() {
        // Called from the normal and failed version checks and from the continue button of the
        // newer-version dialog; each call cancels and replaces the running member info and
        // advertisement tasks and schedules the FCM job again.
        LogUtil.d("OpeningActivity startSecondStageProcesses");
        registerFCM();
        getMemberInfoMulti();
        getFloatingAdvertisement();

        showLogEnabledToast();

        // 特典情報を取得する.
        BenefitRepositoryImpl.getInstance(this).fetchAll(new BenefitRepository.OnAllFetchFinishListener() {
            @Override
            public void onAllFetchFinished(boolean isSuccess) {
                LogUtil.d("OpeningActivity BenefitFetch finished:" + isSuccess);
                mBenefitFetchFinished = true;
            }
        }, this);
    }

    private void registerFCM() {
        LogUtil.d("OpeningActivity registerFCM");
        // Google Play Servicesが利用可能な端末のみFCM登録ジョブを登録する.
        if (FCMUtil.isGooglePlayServicesAvailable(OpeningActivity.this)) {
            // mustSchedule is used, so a scheduling failure surfaces as an exception from the
            // dispatcher rather than as a returned result code.
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(getApplicationContext()));
            Job job = dispatcher.newJobBuilder()
                    .setService(MAFCMRegistrationJobService.class)
                    .setTag("MAFCMRegistrationJobService")
                    .build();

            dispatcher.mustSchedule(job);
        }
    }

    /** 会員状態情報を取得する */
    private void getMemberInfoMulti() {
        LogUtil.d("OpeningActivity getMemberInfoMulti");
        // 会員属性アップデート
        if (mMemberInfoMultiFetcher != null) {
            mMemberInfoMultiFetcher.cancel();
        }
        // Only success releases the poller; failure shows the end dialog, whose button sends the
        // task to the back, so startup does not continue.
        mMemberInfoMultiFetcher = new MemberInfoMultiListUpdater(this, new MemberInfoMultiListUpdater.MemberInfoMultiListUpdateListener() {
            @Override
            public void onSucceeded() {
                LogUtil.d("OpeningActivity getMemberInfoMulti MemberInfoMultiListUpdater onSucceeded");
                mMemberInfoMultiConnectFinished = true;
            }

            @Override
            public void onFailed() {
                LogUtil.d("OpeningActivity getMemberInfoMulti MemberInfoMultiListUpdater onFailed");
                showAppFinishDialog();
            }
        });
        mMemberInfoMultiFetcher.start();
    }

    /** フローティング広告を取得する  */
    private void getFloatingAdvertisement() {
        LogUtil.d("OpeningActivity getMemberInfoMulti getFloatingAdvertisement");
        // フローティングAD情報GET処理
        mCMConnectFinished = false;

        if (mFloatingAdvertisementFetcher != null) {
            mFloatingAdvertisementFetcher.cancel();
        }

        // The listener has only a finished callback, and that callback sets the flag.
        mFloatingAdvertisementFetcher = new FloatingAdvertisementFetcher(this,
                new FloatingAdvertisementFetcher.FloatingAdvertisementFetchedListener() {
                    @Override
                    public void onFetchFinished() {
                        LogUtil.d("OpeningActivity FloatingAdvertisementFetcher onFetchFinished");
                        mCMConnectFinished = true;
                    }
                });
        mFloatingAdvertisementFetcher.fetch();
    }

    private void showLogEnabledToast() {
    }

    /** 問題発生ダイアログの表示 */
    private void showAppFinishDialog() {
        // Clearing mDialogShown holds the poller; the OK button sets it back, but startup still
        // does not continue because the member info flag remains false.
        mDialogShown = false;
        DialogUtil.showAlertDialog(this, null, getStr("app_initialize_ng"),
                "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mDialogShown = true;
                dialogInterface.dismiss();

                OpeningActivity.this.moveTaskToBack(true);
            }
        }, null, null, null, null, false);
    }

    /** 通常バージョンアップダイアログの表示 */
    private void showNormalVersionUpDialog() {
        mDialogShown = false;
        // The first listener calls CoreUtil.startGooglePlay and sends the task to the back; the
        // second dismisses and starts the second stage, after which the poller can route once the
        // fetches and any download end.
        DialogUtil.showNormalVersionUpDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CoreUtil.startGooglePlay(OpeningActivity.this);
                OpeningActivity.this.moveTaskToBack(true);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialogShown = true;
                dialog.dismiss();
                startSecondStageProcesses();
            }
        });
    }

    /** 強制バージョンアップダイアログの表示 */
    private void showForceVersionUpDialog() {
        mDialogShown = false;
        // Both buttons send the task to the back, so the user cannot continue past a required
        // version-up from this screen.
        DialogUtil.showForceVersionUpDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CoreUtil.startGooglePlay(OpeningActivity.this);
                OpeningActivity.this.moveTaskToBack(true);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialogShown = true;
                dialog.dismiss();
                OpeningActivity.this.moveTaskToBack(true);
            }
        });
    }

    /** 全ての起動処理が終了するまで待機し、最後に次の画面への遷移を開始する. */
    private void startWaitingProcesses() {
        // Example: connect, advertisement and member info done, no dialog open, but the benefit
        // repository still has its listener and mBenefitFetchFinished is false, so the thread
        // keeps sleeping until the benefit callback sets the flag.
        Runnable startRun = new Runnable() {
            @Override
            public void run() {
                LogUtil.e("待ち処理:" + mConnectFinished + ":" + mDialogShown + ":"
                        + mCMConnectFinished + ":" + mMemberInfoMultiConnectFinished + ":" + mBenefitFetchFinished);
                // The benefit flag only holds the loop while the repository still reports an
                // all-fetch listener; when it reports none, the benefit flag is not waited on.
                while (!mConnectFinished || !mCMConnectFinished || !mDialogShown
                        || !mMemberInfoMultiConnectFinished
                        || (BenefitRepositoryImpl.getInstance(OpeningActivity.this).hasOnAllFetchFinishListener()
                        && !mBenefitFetchFinished)) {
                    LogUtil.e("次の画面遷移処理:" + mConnectFinished + ":" + mDialogShown + ":"
                            + mCMConnectFinished + ":" + mMemberInfoMultiConnectFinished + ":" + mBenefitFetchFinished);
                    try {
                        Thread.sleep(500);
                        // Checked after every 500 ms sleep. Once onPause has set it, or the next
                        // onResume has started a new thread in its place, this thread returns
                        // without moving to the next screen.
                        if (mThreadStopped || mWaitingThread != Thread.currentThread()) {
                            // 画面停止時は遷移せずに待機を終了する
                            return;
                        }
                    } catch (InterruptedException e) { /*NOP*/ }
                }

                // A back press during startup takes priority over routing; otherwise
                // allProcessFinished is set before routing so a later poller of this instance
                // cannot route a second time.
                if (backKeyPressed) {
                    finish();
                } else if (!allProcessFinished) {
                    // 無限起動ループを行わないようにallProcessFinishedの値をチェック
                    allProcessFinished = true;
                    transNextActivity();
                }

            }
        };
        // Assigned before start, so the new thread sees itself as current; an older poller still
        // sleeping sees a different thread after its next sleep and returns.
        mWaitingThread = new Thread(startRun);
        mWaitingThread.start();
    }

    /** 次画面の起動処理. ModuleSettingの設定と表示済み状態に応じて、
     *   チュートリアル、利用規約、会員属性入力、会員登録、メイン画面のいずれかへ遷移する.
     *   ・showIntroductionの値が"native"の場合はAPP側のネイティブのチュートリアルを開く
     *   ・showIntroductionの値が"commonResource"の場合は共通リソースのチュートリアルを開く
     *   ・show_termsが有効で未同意の場合は利用規約画面を開く.    */
    private void transNextActivity() {
        // Routing order is: unseen introduction by the opening setting, terms not yet agreed,
        // member attribute input not yet shown, member registration when TokenUtil reports it is
        // needed, else the first tab. Each opened screen returns to onActivityResult, which calls
        // this again, so the checks run from the top each time.
        boolean isShowIntroduction = false;
        // チュートリアルをまだ表示していない場合
        if (!PreferencesManager.getIsIntroductionAlreadyDisplayed()) {
            isShowIntroduction = true;
        }
        // getIntroductionType yields none when the opening setting is absent, and equals on the
        // literals also handles a null value. Example: native and not yet displayed opens the
        // native introduction; none falls through to the terms check.
        if ("native".equals(getIntroductionType()) && isShowIntroduction) {
            // アプリ内に自作チュートリアルActivityを実装して表示する
            NativeIntroductionUtil.startNativeIntroduction(this);
        } else if ("commonResource".equals(getIntroductionType()) && isShowIntroduction) {
            // 共通リソースに含まれるチュートリアルのActivityを表示する
            Intent intent = new Intent(this, IntroductionActivity.class);
            startActivityForResult(intent, NativeIntroductionUtil.REQUEST_CODE);
        } else if (shouldShowSettingTerms() && !PreferencesManager.isAgreedToTerms()) {
            // 利用規約画面の起動処理
            Intent intent = new Intent(this, TermsOfUseActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, TermsOfUseActivity.REQUEST_CODE);
        } else if (shouldShowRegisterMember() && !PreferencesManager.getIsRegisterMemberAlreadyDisplayed()) {
            // 会員登録初期処理(属性の入力)画面の起動処理
            runOnUiThread(() -> {
                HashMap<String, String> memberAttributeEditorParams = new HashMap<>();
                memberAttributeEditorParams.put("KEY_CALL_FROM_OPENING", "true");
                new Logic(this).transMemberAttributeEditor(memberAttributeEditorParams);
                finish();
            });
        } else if (TokenUtil.needMemberRegister()) {
            // トークンが登録されていない場合
            Intent intent = new Intent(this, MemberRegisterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("key_from_opening", true);
            startActivityForResult(intent, MemberRegisterActivity.REQUEST_CODE);
        } else {
            // 起動画面からMAIN画面へ遷移
            TabBarController.onTappedBottomNavigationItem(
                    ModuleSettingManager.getInstance().getTabBarItemDataList().get(0),
                    this);
            // The first tab bar item from the module settings has been opened as the main screen;
            // this screen is then removed.
            finish();
        }
    }

    /** ModuleSettingから起動時のチュートリアルの表示方法を取得する */
    private String getIntroductionType() {
        // none is the fallback when the opening module setting is absent.
        String showIntroduction = "none";
        ModuleSettingData moduleSettingData = ModuleSettingManager.getInstance().getOpening();
        if (moduleSettingData != null) {
            showIntroduction = moduleSettingData.getString("showIntroduction");
        }
        return showIntroduction;
    }

    /** ModuleSettingから利用規約の表示可否を取得する */
    private boolean shouldShowSettingTerms() {
        // False when the opening module setting is absent; otherwise the show_terms value decides.
        boolean showSettingTerms = false;
        ModuleSettingData moduleSettingData = ModuleSettingManager.getInstance().getOpening();
        if (moduleSettingData != null) {
            showSettingTerms = moduleSettingData.getBoolean("show_terms");
        }
        return showSettingTerms;
    }

    /** ModuleSettingから会員登録の表示可否を取得する */
    private boolean shouldShowRegisterMember() {
        // Reads from the same opening setting as the other checks; without it the member attribute
        // step is skipped.
        ModuleSettingData moduleSettingData = ModuleSettingManager.getInstance().getOpening();
        if (moduleSettingData == null) {
            return false;
        }
        return moduleSettingData.getBoolean("regist_member_attribute");
    }

    /** @inheritDoc */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only records the key press; the base class still handles it, and the poller acts on the
        // flag once waiting ends.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 起動中にバックキーを押した時のイベントを拾う処理
            backKeyPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** @inheritDoc */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LogUtil.d("OpeningActivity onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Results are ignored until routing has begun, and request codes other than the three
        // below are ignored.
        if (allProcessFinished) {
            if (requestCode == NativeIntroductionUtil.REQUEST_CODE) {
                // チュートリアル表示済みとセットする.
                PreferencesManager.setIsIntroductionAlreadyDisplayed(true);
                // The introduction is marked displayed whatever the result, so the next routing
                // skips it; OK continues routing and any other result finishes this screen.
                if (resultCode == Activity.RESULT_OK) {
                    LogUtil.d("Tutorial finished");
                    transNextActivity();
                } else {
                    finish();
                }
            } else if (requestCode == TermsOfUseActivity.REQUEST_CODE) {
                // OK re-runs routing from the top; any other result finishes this screen without
                // opening another.
                if (resultCode == Activity.RESULT_OK) {
                    LogUtil.d("TermOfUse finished");
                    transNextActivity();
                } else {
                    finish();
                }
            } else if (requestCode == MemberRegisterActivity.REQUEST_CODE) {
                // Same handling for member registration: OK moves on through the routing checks,
                // and any other result finishes this screen.
                if (resultCode == Activity.RESULT_OK) {
                    LogUtil.d("MemberRegister finished");
                    transNextActivity();
                } else {
                    finish();
                }
            }
        }
    }
}
