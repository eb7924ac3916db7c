/*
 * Shows the introduction screen from resource HTML with the toolbar and the tab bar hidden, and
 * records a screen view each time the screen starts.
 */
package com.lv.imanara.module.basic;

import android.os.Bundle;

import com.lv.imanara.core.base.logic.MACommonResourceHtmlActivity;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;

/**
 * イントロダクション画面を実装
 *
 */
public class IntroductionActivity extends MACommonResourceHtmlActivity {

  private static final String SCREEN_NAME = "イントロ画面";

  @Override
  public void onCreateCalled(Bundle savedInstanceState) {
    super.onCreateCalled(savedInstanceState);
    setToolbarVisible(false);
    hideTabBar();
  }

  @Override
  protected void onStart() {
    super.onStart();
    GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
  }

  @Override
  protected void onAddingKeywords() {
    // The first showing only sets the flag, so CALL_FROM_INFO=true is added from the second
    // showing onward.
    if (PreferencesManager.getIsIntroductionAlreadyDisplayed()) {
      // 表示済みの場合は CALL_FROM_INFO を渡す
      addKeyword("CALL_FROM_INFO", "true");
    } else {
      PreferencesManager.setIsIntroductionAlreadyDisplayed(true);
    }
  }
}
