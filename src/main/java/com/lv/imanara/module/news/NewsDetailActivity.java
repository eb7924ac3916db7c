/*
 * Fills the keywords of the shared HTML detail page from the selected news item. onAddingKeywords
 * reads that item from the User singleton and registers the HTML-escaped title, text and image
 * URL, a has_link flag, and the release date in display form when one is set. The toolbar is set
 * up at creation, and each start reports a screen view.
 */
package com.lv.imanara.module.news;

import android.os.Bundle;
import android.text.TextUtils;

import com.lv.imanara.core.base.logic.MACommonResourceHtmlActivity;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.MADateTimeUtil;
import com.lv.imanara.core.model.actor.User;
import com.lv.imanara.core.module.data.InfoData;

/**
 * 選択中のお知らせの詳細ページ. ページからリンク先を開く (transWebContentsOfSelectedNewsData)、
 * 共有する (showShareMenuBySelectedNewsData).
 */
public class NewsDetailActivity extends MACommonResourceHtmlActivity {

    private static final String SCREEN_NAME = "お知らせ詳細";

    @Override
    public void onCreateCalled(Bundle savedInstanceState) {
        super.onCreateCalled(savedInstanceState);
        setToolbarTitle(getStr("header_news_detail"));
        setToolbarVisible(true);
    }

    @Override
    protected void onAddingKeywords() {
        InfoData info = User.getInstance().getSelectedNewsData(this);
        if (info == null) {
            return;
        }
        addKeyword("title", TextUtils.htmlEncode(nonNull(info.getTitle())));
        // The replace runs after escaping, so the inserted <BR> tags stay markup. It matches the
        // two characters backslash and n, not a newline character; for example the literal text
        // a\nb becomes a<BR>b.
        addKeyword("text", TextUtils.htmlEncode(nonNull(info.getText())).replace("\\n", "<BR>"));
        addKeyword("image_url", TextUtils.htmlEncode(nonNull(info.getImage_url())));
        addKeyword("has_link", String.valueOf(!TextUtils.isEmpty(info.getLink_url())));
        if (!TextUtils.isEmpty(info.getRelease_date())) {
            addKeyword("release_date", MADateTimeUtil.convertToJSTPresentationDateString(
                    MADateTimeUtil.convertFromJSTyyyyMMddHHmmss(info.getRelease_date())));
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }
}
