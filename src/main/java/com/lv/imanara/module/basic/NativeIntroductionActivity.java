/*
 * Sets the introduction message and start button text from getStr, and finishes with RESULT_OK
 * when the button is pressed. NativeIntroductionUtil starts this screen for a result with its
 * REQUEST_CODE.
 */
package com.lv.imanara.module.basic;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lv.imanara.core.base.logic.MAActivity;
import com.mv.tokai.R;

/**
 * アプリ内のイントロダクション. 「はじめる」で RESULT_OK を返して閉じる.
 */
public class NativeIntroductionActivity extends MAActivity {

    @Override
    protected void onCreateCalled(Bundle savedInstanceState) {
        setContentView(R.layout.activity_native_introduction);
        ((TextView) findViewById(R.id.native_introduction_message)).setText(getStr("native_introduction_message"));
        Button start = (Button) findViewById(R.id.native_introduction_start);
        start.setText(getStr("native_introduction_start"));
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving with the back key instead gives the caller the default RESULT_CANCELED,
                // so the result tells the two ways of leaving apart.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}
