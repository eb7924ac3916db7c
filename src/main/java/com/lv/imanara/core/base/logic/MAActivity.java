/*
 * Base activity that every screen extends. onCreate sets orientation, content transitions and the
 * window id, lets the subclass build its layout through onCreateCalled, then locks the drawer and
 * sets up the toolbar up button. Which helpers are created depends on the screen's place in the
 * tab-bar settings: the first tab's base screen gets badge, location, member attribute and
 * favorite shop senders and runs any pending push or URL-scheme command, while TopActivity also
 * fetches the current point. onResume starts those helpers and onPause stops them. Location and
 * camera permission requests are queued so several callers share one system request, and activity
 * results are passed on to the code and receipt readers.
 */
package com.lv.imanara.core.base.logic;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.transition.Explode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.lv.imanara.core.base.manager.ApiConnectManager;
import com.lv.imanara.core.base.manager.IfLiteral;
import com.lv.imanara.core.base.manager.LVWindowManager;
import com.lv.imanara.core.base.manager.LiteralManager;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.FCMUtil;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.lv.imanara.core.base.util.SharedPreferencesUtil;
import com.lv.imanara.core.maapi.result.MaBaasApiGetPointHistoryTotalResult;
import com.lv.imanara.core.module.data.TabBarItemData;
import com.lv.imanara.module.basic.OpeningActivity;
import com.lv.imanara.module.basic.SettingActivity;
import com.lv.imanara.module.basic.TopActivity;
import com.lv.imanara.module.benefits.BenefitsListActivity;
import com.lv.imanara.module.codereader.CodeReader;
import com.lv.imanara.module.reciptocr.ReceiptOCRReader;
import com.lv.imanara.module.stamp.ExplicitCheckInExecutor;
import com.mv.tokai.R;
import com.mv.tokai.memberregister.PointParam;
import com.mv.tokai.memberregister.api.ApiTask;
import com.mv.tokai.memberregister.api.GetPointEntity;
import com.mv.tokai.util.TokenUtil;
import com.mv.tokai.util.WaonDialogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public abstract class MAActivity extends AppCompatActivity implements IfLiteral, NavigationView.OnNavigationItemSelectedListener,
		BadgeUpdater.OnBadgeUpdatedListener, CurrentLocationSender.OnLocationFoundListener, CurrentPointFetcher.OnCurrentPointFetchedListener {

	/**
	 * Key for the card flag in the map passed to executeJavaScriptFunction, next to the point
	 * balance key below.
	 */
	protected static final String HAS_CARD = "has_card";

	private static final String WAON_POINT = "WAON_POINT";

	public TabBarController tabBarController;
	/**
	 * Starts empty and is set from LVWindowManager in onCreate before any tab-bar lookup. The
	 * tab-bar checks compare it with each item's base window id.
	 */
	private String windowId = "";

	private boolean upButtonDestinationToTop = false;

	private View mSnackBarParent;

	/**
	 * Falls back to the toolbar when no parent was set, so the result is null if the layout also
	 * lacks R.id.tool_bar.
	 */
	public View getSnackBarParent() {
		return mSnackBarParent == null ? findViewById(R.id.tool_bar) : mSnackBarParent;
	}

	public void setSnackBarParent(View snackBarParent) {
		mSnackBarParent = snackBarParent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtil.d("MAActivity onCreate class：" + getClass());
		super.onCreate(savedInstanceState);

		// OpeningActivity以外は設定に応じて画面の向きを決める
		if (!(this instanceof OpeningActivity)) {
			// The string resource must be exactly "true" to allow free rotation; any other value
			// locks the screen to portrait.
			if ("true".equals(getString(R.string.screen_orientation_unspecified))) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		// requestFeature has to run before any content is set, so it comes before onCreateCalled,
		// where the subclass sets its layout.
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setExitTransition(new Explode());
		}

		// Created before onCreateCalled because the permission request methods and
		// onActivityResult add to or read these lists.
		mAccessFineLocationPermissionsCallBacks = new ArrayList<>();
		mCameraPermissionsCallbacks = new ArrayList<>();
		mMaOnActivityResultCallbacks = new ArrayList<>();

		if (this instanceof OpeningActivity) {
			Intent intent = getIntent();
			// For a link whose host is "shop" and path is "/detail/12", the stored command becomes
			// "shop:detail12".
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				LogUtil.d("スキーマ起動");

				Uri uri = intent.getData();
				if (uri != null) {
					((MAApplication) getApplicationContext()).setLaunchedByURLScheme(true);
					// host:path（スラッシュ除去）の形式でコマンドとして保持する
					((MAApplication) getApplicationContext()).setFcmCommand(uri.getHost() + ":" + uri.getPath().replace("/", ""));
				}
			}

			FCMUtil.initFCMMessage(this);
		}

		// The window id must be set here, because every tab-bar check below compares against it.
		setWindowId(LVWindowManager.getWindowId(getClass()));
		ApiConnectManager.getInstance().initErrorHandler();

		tabBarController = new TabBarController(this);

		// The subclass builds its layout here. lockDrawer and initToolbarUpButtonVisibility run
		// after it because they look up views in that layout.
		onCreateCalled(savedInstanceState);

		lockDrawer();
		initToolbarUpButtonVisibility();

		if (isTabBar1BaseActivity()) {

			Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);

			if (toolbar != null) {
				toolbar.setTitle("");
			}

			mBadgeUpdater = new BadgeUpdater(this);
			mBadgeUpdater.setOnBadgeUpdatedListener(this);

			mCurrentLocationSender = new CurrentLocationSender(this);
			mCurrentLocationSender.setOnLocationFoundListener(this);

			mMemberAttributeSender = new MemberAttributeSender(this);
			mMemberAttributeSender.start();

			mFavoriteShopSender = new FavoriteShopSender(this);
			mFavoriteShopSender.start();

			// A pending command returns early. This skips the point fetcher, the code and receipt
			// readers and the landscape overlay, so onActivityResult has no receivers on this
			// instance.
			if (((MAApplication) getApplicationContext()).getFcmCommand() != null) {
				initGcmCommandTranslate();
				return;
			}
		} else if (this instanceof TopActivity || this instanceof SettingActivity) {
			mBadgeUpdater = new BadgeUpdater(this);
			mBadgeUpdater.setOnBadgeUpdatedListener(this);
		}

		// A TopActivity that is also the first tab's base screen gets a fresh location sender
		// here, replacing the one created above.
		if (this instanceof TopActivity) {
			mCurrentLocationSender = new CurrentLocationSender(this);
			mCurrentLocationSender.setOnLocationFoundListener(this);

			mCurrentPointFetcher = new CurrentPointFetcher(this);
			mCurrentPointFetcher.setOnCurrentPointFetchedListener(this);
		}

		// Registering these readers lets onActivityResult pass results on to them.
		mCodeReader = new CodeReader();
		mMaOnActivityResultCallbacks.add(mCodeReader);
		mReceiptOCRReader = new ReceiptOCRReader();
		mMaOnActivityResultCallbacks.add(mReceiptOCRReader);

		// 横画面のときは会員証のViewを表示する
		if ("true".equals(getString(R.string.screen_orientation_unspecified))) {
			// When free rotation is allowed, the overlay matches the starting orientation. When
			// the screen is locked to portrait, the overlay stays as the layout defines it.
			toggleMemberShipCardOverlay();
		}
	}

	/**
	 * GCMコマンドを解釈（Push通知もしくはURLスキーマ経由で起動された場合）
	 */
	private void initGcmCommandTranslate() {
		LogUtil.d("MAActivity initGcmCommandTranslate");
		String gcmCommand;
		gcmCommand = ((MAApplication) getApplicationContext()).getFcmCommand();

		boolean launchedByURLScheme = ((MAApplication) getApplicationContext()).isLaunchedByURLScheme();
		LogUtil.d("initGcmCommandTranslate param: " + gcmCommand);

		// The analytics event name depends on whether the command came from a URL-scheme launch or
		// a push notification.
		if (launchedByURLScheme) {
			GoogleAnalyticsUtil.send(getApplicationContext(), "ACTION_BOOT_FROM_URL_SCHEME", gcmCommand);
		} else {
			GoogleAnalyticsUtil.send(getApplicationContext(), "BOOT_FROM_PUSH_NOTIFICATION", gcmCommand);
		}

		((MAApplication) getApplicationContext()).setFcmCommand(null);

		// The command was cleared just above, so a later onCreate of the first tab screen finds
		// null and does not run it again.
		new Logic(this).gcmCommandTranslate(gcmCommand, false, launchedByURLScheme);
	}

	/**
	 * タブの筆頭か
	 */
	private boolean isTabBar1BaseActivity() {
		// Only the first configured item is compared. With a null list the result is false.
		List<TabBarItemData> tabBarItemDataList = ModuleSettingManager.getInstance().getTabBarItemDataList();
		if (null != tabBarItemDataList) {
			TabBarItemData tbid1 = tabBarItemDataList.get(0);
			if (getWindowId().equals(tbid1.getBaseWindowId())) {
				LogUtil.d("MAActivity isTabBar1BaseActivity true");
				return true;
			}
		}

		LogUtil.d("MAActivity isTabBar1BaseActivity false");
		return false;
	}

	/**
	 * True when any tab item's base window id equals this screen's id; a null list gives false.
	 */
	public boolean isIncludedInTabBar() {
		List<TabBarItemData> tabBarItemDataList = ModuleSettingManager.getInstance().getTabBarItemDataList();
		if (null != tabBarItemDataList) {
			for (TabBarItemData tbid : tabBarItemDataList) {
				if (getWindowId().equals(tbid.getBaseWindowId())) {
					LogUtil.d("MAActivity isIncludedInTabBar true");
					return true;
				}
			}
		}

		LogUtil.d("MAActivity isIncludedInTabBar false");
		return false;
	}

	/**
	 * Returns -1 when the list is null or nothing matches. The loop does not stop at a match, so
	 * if several items match, the last one's order is returned.
	 */
	public int getCurrentOrderOfTabBar() { // タブの順番

		int order = -1;

		List<TabBarItemData> tabBarItemDataList = ModuleSettingManager.getInstance().getTabBarItemDataList();
		if (null != tabBarItemDataList) {
			for (TabBarItemData tbid : tabBarItemDataList) {
				if (getWindowId().equals(tbid.getBaseWindowId())) {
					order = tbid.getOrder();
				}
			}
		}

		LogUtil.d("MAActivity getCurrentOrderOfTabBar: " + order);
		return order;
	}

	@Override
	public void onBadgeUpdated() {
		// バッジの表示更新(MAActivity）
		LogUtil.d("MAActivity onBadgeUpdated");
		// Guards against callbacks arriving when no controller exists.
		if (tabBarController != null) {
			tabBarController.refreshAllTabBarBadge();
		}
	}

	private DrawerLayout mDrawerLayout;

	/**
	 * Locked closed, the drawer cannot be opened by swiping. Layouts without a drawer skip this.
	 */
	private void lockDrawer() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	public String getStr(String key) {
		return LiteralManager.getInstance().getStr(key);
	}

	abstract protected void onCreateCalled(Bundle savedInstanceState);

	private BadgeUpdater mBadgeUpdater;

	private CurrentLocationSender mCurrentLocationSender;
	private CurrentPointFetcher mCurrentPointFetcher;
	private InductionAddFavorites mInductionAddFavorites;
	private FavoriteShopSender mFavoriteShopSender;
	private MemberAttributeSender mMemberAttributeSender;

	private AppCompatDialog mFloatingAdDialog;

	public String getWindowId() {
		return windowId;
	}

	public void setWindowId(String windowId) {
		this.windowId = windowId;
	}

	public String getUserAgent() {
		return CoreUtil.getUserAgent(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// In landscape, Back is consumed and shows a toast asking to return to portrait. In
		// portrait, the activity finishes and the event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
				Toast.makeText(this, "端末を縦画面に戻してください", Toast.LENGTH_SHORT).show();
				return true;
			} else {
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public void addTabBar() {
		if (tabBarController != null) tabBarController.addTabBar();
	}

	public void hideTabBar() {
		if (tabBarController != null) tabBarController.hideTabBar();
	}

	/*
	ツールバーの色設定
	 */
	public void setToolbarTitleTextColor() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		if (toolbar == null) {
			return;
		}
		// Both colors come from fixed ModuleSettingManager keys converted by
		// CoreUtil.createColorCode; a missing toolbar leaves nothing to color.
		toolbar.setTitleTextColor(
				CoreUtil.createColorCode(
						ModuleSettingManager.COLOR_MAIN_TEXT
				)
		);
		toolbar.setBackgroundColor(
				CoreUtil.createColorCode(
						ModuleSettingManager.COLOR_MAIN_BACKGROUND
				)
		);
	}

	public void setUpButtonDestinationToTop(boolean state) {
		// 戻るボタンの行き先がTopか
		upButtonDestinationToTop = state;
	}

	public void initToolbarUpButtonVisibility() {
		// タブにあるときには戻るボタンは消しておく
		if (isIncludedInTabBar()) {
			enableToolbarUpButton(false);
			setUpButtonDestinationToTop(true);
		} else {
			enableToolbarUpButton(true);
		}
	}

	public void enableToolbarUpButton(boolean enable) {
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		if (toolbar == null) {
			return;
		}

		// Copied into a final local so the anonymous listener can capture it. The listener is only
		// attached when it is true.
		final boolean visible = enable;


		if (visible) {
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (visible) {
						finish();
					}
				}
			});
		} else {
			// 戻るボタンを非表示にする
			toolbar.setNavigationIcon(null);
		}
	}

	/**
	 * Returns true at the first tab item whose reflection method name equals the argument; a null
	 * list gives false.
	 */
	private boolean existsReflectionMethodInTabBarSettings(String reflectionMethodName) {

		boolean existsReflectionMethod = false;

		List<TabBarItemData> tbidList = ModuleSettingManager.getInstance().getTabBarItemDataList();
		if (tbidList != null) {
			for (TabBarItemData tabBarItemData : tbidList) {
				if (tabBarItemData.getReflectionMethodName().equals(reflectionMethodName)) {
					existsReflectionMethod = true;
					break;
				}
			}
		}

		return existsReflectionMethod;
	}

	/**
	 * Hook for subclasses; the base version only logs.
	 */
	public void onReloadContents() {
		LogUtil.d("MAActivity onReloadContents");
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer != null) {
			drawer.closeDrawer(GravityCompat.START);
		}
		// Returning true marks the item as handled after the drawer closes.
		return true;
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back first closes an open drawer and only otherwise goes to the normal back handling.
		if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	public ExplicitCheckInExecutor mExplicitCheckInExecutor = null;

	@Override
	public void onLocationFound(Location location) {
		LogUtil.d("MAActivity onLocationFound");

		// Only the first tab's base screen uses a found location, building a new
		// InductionAddFavorites for each search.
		if (isTabBar1BaseActivity()) {
			mInductionAddFavorites = new InductionAddFavorites(this);
			mInductionAddFavorites.searchShops(location);
		}
	}

	@Override
	public void onCurrentPointFetched(MaBaasApiGetPointHistoryTotalResult result) {
		LogUtil.d("MAActivity onCurrentPointFetched");
	}

	/**
	 * Set on denial and never reset in this class, so onResume stops asking for location for the
	 * rest of this instance's life.
	 */
	public boolean mLocationPermissionDenied = false;
	private ArrayList<PermissionsCallback> mAccessFineLocationPermissionsCallBacks;
	/**
	 * Runs when location is granted. It answers every queued callback, which includes the
	 * parameter because the request method queues it before dispatching. It then clears the queue
	 * so the next request starts a new round. It is synchronized with the request method so the
	 * queue is not changed during the flush.
	 */
	@NeedsPermission({ Manifest.permission.ACCESS_FINE_LOCATION})
	synchronized void onNeedsAccessFineLocation(PermissionsCallback callback) {
		if (mAccessFineLocationPermissionsCallBacks != null) {
			for(PermissionsCallback queuedCallback: mAccessFineLocationPermissionsCallBacks) {
				LogUtil.d("PermissionsCallback onPermitted");
				queuedCallback.onPermitted();
			}
			mAccessFineLocationPermissionsCallBacks.clear();
		}
	}

	@NeedsPermission({ Manifest.permission.RECORD_AUDIO })
	void onNeedsRecordAudio(PermissionsCallback callback) {
		if (callback != null) {
			callback.onPermitted();
		}
	}

	private ArrayList<PermissionsCallback> mCameraPermissionsCallbacks;
	protected boolean mCameraPermissionDenied = false;
	public CodeReader mCodeReader = null;
	private ReceiptOCRReader mReceiptOCRReader;
	/**
	 * Same queue flush as for location, for camera callbacks.
	 */
	@NeedsPermission(Manifest.permission.CAMERA)
	synchronized void onNeedsCamera(PermissionsCallback callback) {
		if (mCameraPermissionsCallbacks != null) {
			for(PermissionsCallback queuedCallback: mCameraPermissionsCallbacks) {
				LogUtil.d("PermissionsCallback onPermitted");
				queuedCallback.onPermitted();
			}
			mCameraPermissionsCallbacks.clear();
		}
	}

	@OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION})
	void onDeniedAccessFineLocation() {
		LogUtil.d("OnPermissionDenied called");
		mLocationPermissionDenied = true;
		if (!PermissionUtils.shouldShowRequestPermissionRationale(
				this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			MAToast.makeText(this,
					"現在、位置情報取得の許可はオフになっています。現在位置情報を利用するには設定画面から位置情報取得の許可をオンにしてください。",
					Toast.LENGTH_LONG).show();
		}

		if (mAccessFineLocationPermissionsCallBacks != null) {
			for(PermissionsCallback queuedCallback: mAccessFineLocationPermissionsCallBacks) {
				queuedCallback.onDenied();
			}
		}
		mAccessFineLocationPermissionsCallBacks.clear();
	}

	@OnPermissionDenied({Manifest.permission.RECORD_AUDIO})
	void onDeniedRecordAudio() {
		if (PermissionUtils.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
			MAToast.makeText(this,
					"チェックインするにはマイクの許可が必要です。",
					Toast.LENGTH_LONG).show();
		} else {
			MAToast.makeText(this,
					"現在、マイクの許可はオフになっています。チェックインするには設定画面からマイクを許可してください。",
					Toast.LENGTH_LONG).show();
		}
	}

	@OnPermissionDenied({Manifest.permission.CAMERA})
	void onDeniedCamera() {
		LogUtil.d("OnPermissionDenied called");
		mCameraPermissionDenied = true;
		mCameraPermissionsCallbacks.clear();
		if (!PermissionUtils.shouldShowRequestPermissionRationale(
				this, Manifest.permission.CAMERA)) {
			MAToast.makeText(this,
					"現在、カメラの許可はオフになっています。カメラを利用するには設定画面からカメラの許可をオンにしてください。",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the first caller starts a system request. While it is pending, later callers only join
	 * the queue. For example, with two calls the first sees size 1 and dispatches, the second sees
	 * size 2 and waits, and both are answered by the one result.
	 */
	public synchronized void requestAccessFineLocationPermissionWithCheck(final PermissionsCallback callback) {
		mAccessFineLocationPermissionsCallBacks.add(callback);
		if (mAccessFineLocationPermissionsCallBacks.size() < 2) {
			MAActivityPermissionsDispatcher.onNeedsAccessFineLocationWithPermissionCheck(this, callback);
		}
	}

	protected void requestRecordAudioPermissionWithCheck(final PermissionsCallback callback) {
		MAActivityPermissionsDispatcher.onNeedsRecordAudioWithPermissionCheck(this, callback);
	}

	protected synchronized void requestCameraPermissionWithCheck(final PermissionsCallback callback) {
		mCameraPermissionsCallbacks.add(callback);
		if (mCameraPermissionsCallbacks.size() < 2) {
			MAActivityPermissionsDispatcher.onNeedsCameraWithPermissionCheck(this, callback);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 結果が空のときは何もしない
		if (grantResults.length >= 1) {
			MAActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
		}
	}

	@Override
	protected void onResume() {
		LogUtil.d("MAActivity onResume class：" + getClass());
		super.onResume();

		if (isTabBar1BaseActivity()) {
			// A stored user id of 0 skips the point balance request.
			int userId = SharedPreferencesUtil.getInt("user_id");
			if (userId != 0) {
				updateWaonPoint();
			}
		}

		if (mBadgeUpdater != null) {
			mBadgeUpdater.start();
		}
		if (tabBarController != null) {
			tabBarController.refreshAllTabBarBadge();
			if (isIncludedInTabBar()) {
				// The tab matching this screen's window id gets focus. isIncludedInTabBar already
				// ensured the list is not null.
				for (TabBarItemData tabBarItemData: ModuleSettingManager.getInstance().getTabBarItemDataList()) {
					if (getWindowId().equals(tabBarItemData.getBaseWindowId())) {
						tabBarController.setFocus(tabBarItemData);
					}
				}
			}
		}

		if (mCurrentPointFetcher != null) {
			mCurrentPointFetcher.start();
		}

		if (isTabBar1BaseActivity()) {

			LogUtil.d("MAActivity onResume isTabBar1BaseActivity");
			// A new instance is made on each resume and is used both by the callbacks below and by
			// the floating ad check.
			mInductionAddFavorites = new InductionAddFavorites(this);
			// Only a screen that owns a location sender asks for location. Other first-tab screens
			// show the floating ad when the favorites prompt is not needed.
			if (mCurrentLocationSender != null) {
				if (!mLocationPermissionDenied) {
					requestAccessFineLocationPermissionWithCheck(
					new PermissionsCallback() {
						@Override
						public void onPermitted() {
							// 位置情報の設定がオフの場合はお気に入り登録誘導ダイアログを表示する
							try {
								// From KitKat on, a location mode of off shows the favorites
								// prompt instead of starting the sender. Older versions need both
								// GPS and network providers on. Settings.Secure.getInt without a
								// default throws SettingNotFoundException, which is only logged.
								if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
									if (Settings.Secure.getInt(getApplicationContext().getContentResolver(),
											Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF) {
										if (isTabBar1BaseActivity()) {
											mInductionAddFavorites.showInductionAddFavoritesDialog(null);
										}
									} else {
										if (mCurrentLocationSender != null) {
											mCurrentLocationSender.start();
										}
									}

								} else {
									LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
									if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
										if (mCurrentLocationSender != null) {
											mCurrentLocationSender.start();
										}
									} else {
										if (mInductionAddFavorites != null) {
											mInductionAddFavorites.showInductionAddFavoritesDialog(null);
										}
									}
								}
							} catch (Settings.SettingNotFoundException e) {
								LogUtil.d("onPermitted: " + e);
							}
						}

						@Override
						public void onDenied() {
							if (isTabBar1BaseActivity()) {
								mInductionAddFavorites.showInductionAddFavoritesDialog(null);
							}
						}
					});
				}
			} else {
				if (!mInductionAddFavorites.shouldShowInductionAddFavoritesDialog()) {
					// お気に入り登録誘導ダイアログを表示しない場合のみフローティング広告を表示する
					showFloatingDialog();
				}
			}
		}
	}

	/**
	 * Any dialog still showing is dismissed first, so only one floating ad is ever up. The helper
	 * decides whether a new one appears.
	 */
	public void showFloatingDialog() {
		if (mFloatingAdDialog != null) {
			mFloatingAdDialog.dismiss();
		}
		mFloatingAdDialog = FloatingAdvertisement.showFloatingAdvertisementIfNeeded(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.d("MAActivity onPause class：" + getClass());

		// Each helper started in onResume is stopped or cancelled here, and open dialogs are
		// dismissed, so the next onResume starts from a clean state.
		if (mExplicitCheckInExecutor != null) {
			mExplicitCheckInExecutor.stop();
		}
		if (mBadgeUpdater != null) {
			mBadgeUpdater.stop();
		}
		if (mCurrentLocationSender != null) {
			mCurrentLocationSender.stop();
		}
		if (mFloatingAdDialog != null) {
			mFloatingAdDialog.dismiss();
		}
		if (mInductionAddFavorites != null) {
			mInductionAddFavorites.cancel();
		}

		if (mCurrentPointFetcher != null) {
			mCurrentPointFetcher.cancel();
		}
	}

	private ArrayList<MAOnActivityResultCallback> mMaOnActivityResultCallbacks;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.d("MAActivity onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
		// Each registered receiver gets every result, whatever its request code.
		super.onActivityResult(requestCode, resultCode, data);

		if (mMaOnActivityResultCallbacks != null) {
			for(MAOnActivityResultCallback callback: mMaOnActivityResultCallbacks) {
				callback.onActivityResult(requestCode, resultCode, data, this);
			}
		}
	}

	/**
	 * The retry button of the failure dialog sends the same point balance request again.
	 */
	private DialogInterface.OnClickListener onWaonGetFailedClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			updateWaonPoint();
		}
	};

	/**
	 * Called only from onCreate. In landscape the overlay is shown with a click listener that
	 * swallows taps on the screen behind it. In portrait it is hidden.
	 */
	private void toggleMemberShipCardOverlay() {
		LogUtil.d("sato onConfigurationChanged");

		View overlay = findViewById(R.id.members_card_overlay);

		if (null != overlay) {

			if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {

				overlay.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 背面へのタップを遮るだけで何もしない
							}
						}
				);
				overlay.setVisibility(View.VISIBLE);
			} else {
				overlay.setVisibility(View.GONE);
			}
		}
	}

	private void updateWaonPoint() {

		// The stored integer user id is sent as a string to the API base URL plus "/pointinfo".
		String userId = String.valueOf(SharedPreferencesUtil.getInt("user_id"));
		PointParam param = new PointParam();
		param.putUserId("user_id", userId);

		ApiTask task = new ApiTask(this);
		String url = getString(R.string.aeon_kyushu_api_url) + "/pointinfo";
		task.getResponseAuthPost(
				url,
				param,
				new Handler(
						new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								// The response body arrives as msg.obj. A parse result of null
								// shows a retry dialog. A parsed result with an empty message
								// counts as success and updates the benefits toolbar or calls the
								// HTML screen's JavaScript. A non-empty message does nothing.
								// Returning true marks the message as handled.
								String responseBody = (String) msg.obj;
								GetPointEntity point = GetPointEntity.parseGetPointEntity(responseBody);

								if (null != point) {
									LogUtil.d(MAActivity.class.getSimpleName(), point.toString());

									if (TextUtils.isEmpty(point.getMessage())) {
										if (MAActivity.this instanceof BenefitsListActivity) {
											final BenefitsListActivity activity = (BenefitsListActivity) MAActivity.this;
											activity.updateToolbar(point.getRiyoukanouPoint());
										} else if (MAActivity.this instanceof MACommonResourceHtmlActivity) {
											final MACommonResourceHtmlActivity activity = (MACommonResourceHtmlActivity) MAActivity.this;
											Map<String, Object> keyValueMap = new HashMap<>();
											keyValueMap.put(WAON_POINT, point.getRiyoukanouPoint());
											keyValueMap.put(HAS_CARD, TokenUtil.hasCard());
											activity.executeJavaScriptFunction(keyValueMap);
										}
									}
								} else {
									WaonDialogUtil.showRetryCancelDialog(
											MAActivity.this,
											getString(R.string.aeon_kyushu_network_error_dialog_message),
											onWaonGetFailedClickListener,
											null
									);
								}

								return true;
							}
						}
				)
		);
	}
}
