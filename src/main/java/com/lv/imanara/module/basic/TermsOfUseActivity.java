/*
 * Shows the terms of use with one agree button and no way up: the toolbar up button is disabled
 * and the tab bar hidden. Tapping the button records consent in PreferencesManager, returns
 * RESULT_OK to the caller and closes the screen, while each start reports a Google Analytics
 * screen view.
 */
package com.lv.imanara.module.basic;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.manager.PreferencesManager;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.mv.tokai.R;

public class TermsOfUseActivity extends MAActivity {
    /**
     * Google Analytics screen name
     */
    private static final String SCREEN_NAME = "利用規約";

    /**
     * Public request code 2000 for starting this screen for a result.
     */
    public static int REQUEST_CODE = 2000;

    private Button mAgreeButton;
    private TextView mTextView;

    @Override
    public void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.activity_terms_of_use);

        setToolbarTitleTextColor();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle(getStr("header_terms_of_use"));
        setSupportActionBar(toolbar);

        // Disable back button on terms of use activity
        enableToolbarUpButton(false);
        hideTabBar();

        mTextView = (TextView) findViewById(R.id.textView);

        SpannableString s = new SpannableString(getStr("terms_of_use_content"));

        mTextView.setText(s);

        mAgreeButton = (Button) findViewById(R.id.agree_button);

        mAgreeButton.setText(getStr("terms_of_use_agree_button_text"));

        mAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Store the user's consent in the preferences
                PreferencesManager.setAgreeToTerms(true);

                // The result must be set before finish() to reach the caller; this button is the
                // only place here that sets RESULT_OK.
                setResult(RESULT_OK);

                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Done again after super.onResume(), not only in onCreateCalled, so the up button is
        // disabled each time the screen comes back.
        enableToolbarUpButton(false);
    }
}
