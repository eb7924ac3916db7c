/*
 * Shows multipurpose screen 4 with its parent's shared behavior, a visible toolbar, and no extra
 * keywords.
 */
package com.lv.imanara.module.basic;

import android.os.Bundle;

import com.lv.imanara.core.base.manager.ModuleSettingManager;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;

/**
 * 多目的画面を実装<br>
 * ツールバーにタイトルが表示される
 *
 */
public class Multipurpose4Activity extends MultipurposeActivity {

  private static final String SCREEN_NAME = "多目的画面4";

  @Override
  public void onCreateCalled(Bundle savedInstanceState) {
    super.onCreateCalled(savedInstanceState);

    // The title is read from the multipurpose4 settings under the key title.
    setToolbarTitle(ModuleSettingManager.getInstance().getMultipurpose4().getString("title"));
    setToolbarVisible(true);
  }

  @Override
  protected void onAddingKeywords() {
    // 追加のキーワードはない
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Passes the screen name and the multipurpose4 key to the conditional analytics call.
    GoogleAnalyticsUtil.sendIfNeededCustomScreen(getApplicationContext(), SCREEN_NAME, "multipurpose4");
  }

}
