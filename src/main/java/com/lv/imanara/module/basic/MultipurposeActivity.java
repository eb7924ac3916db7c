package com.lv.imanara.module.basic;

import com.lv.imanara.core.base.logic.MACommonResourceHtmlActivity;

/**
 * 多目的画面1〜5の共通の親. 各画面は共通リソースの multipurpose1〜5 のページを表示し、
 * タイトルは設定の multipurpose1〜5 の title.
 */
public abstract class MultipurposeActivity extends MACommonResourceHtmlActivity {
}
