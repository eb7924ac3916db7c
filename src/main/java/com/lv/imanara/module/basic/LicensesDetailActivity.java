/*
 * Shows one open-source license. The library name and license text arrive as intent extras under
 * the two EXTRA_ keys. The toolbar shows a fixed title with the library name as its subtitle. Link
 * detection runs on a worker thread started in onResume, and a Handler created on the main thread
 * receives the linked text, fills the text view and swaps the progress bar for the scroll view.
 */
package com.lv.imanara.module.basic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.util.CoreUtil;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.mv.tokai.R;

public class LicensesDetailActivity extends MAActivity {

  private static final String SCREEN_NAME = "OSSライセンス詳細";

  /**
   * These are the keys the launching screen must use when it puts the library name and the license
   * text into the intent.
   */
  static final String EXTRA_LIBRARY_NAME = "EXTRA_LIBRARY_NAME";
  static final String EXTRA_LICENSE_TEXT = "EXTRA_LICENSE_TEXT";

  String mLibraryName;
  String mLicenseText;

  @Override
  public void onCreateCalled(Bundle savedInstanceState) {
    setContentView(R.layout.activity_licenses_detail);

    // ツールバー戻るボタンはOSの戻る同様、前画面に戻れるように固定で設定
    setUpButtonDestinationToTop(false);

    // ツールバーのタイトル色を変更する
    setToolbarTitleTextColor();

    // タイトルと、ライセンステキストを受け取る
    Intent intent = getIntent();
    if (intent == null) {
      finish();
    }
    mLibraryName = intent.getStringExtra(EXTRA_LIBRARY_NAME);
    mLicenseText = intent.getStringExtra(EXTRA_LICENSE_TEXT);
    if (TextUtils.isEmpty(mLibraryName) || TextUtils.isEmpty(mLicenseText)) {
      finish();
    }

    // ツールバー設定
    Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
    toolbar.setTitle("Open Source Licenses");
    toolbar.setSubtitle(mLibraryName);
    LinearLayout background = (LinearLayout) findViewById(R.id.background);
    background.setBackgroundColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_BACKGROUND));

    setSupportActionBar(toolbar);

    // ActionBar
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
  }

  @Override
  public void onResume() {
    super.onResume();

    // ライセンス文内にURLがあればリンク設定する
    final Handler handler = new Handler(new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        TextView licenseTextView = (TextView) findViewById(R.id.license_text_view);
        licenseTextView.setTextColor(CoreUtil.createColorCode(ModuleSettingManager.COLOR_NORMAL_TEXT));
        licenseTextView.setText((SpannableString) msg.obj);
        licenseTextView.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
        return false;
      }
    });

    Thread thread = new Thread(new Runnable() {
      public void run() {
        // Linkify.ALL marks web addresses, email addresses and phone numbers among other patterns;
        // this runs off the main thread, so long texts do not block the UI, and each onResume
        // repeats the work.
        SpannableString spannableString = new SpannableString(mLicenseText);
        Linkify.addLinks(spannableString, Linkify.ALL);
        Message msg = new Message();
        msg.obj = spannableString;
        handler.sendMessage(msg);
      }
    });
    thread.start();
  }

}
