/*
 * Lists the names of open source libraries read from licenses.json in assets, and opens
 * LicensesDetailActivity with the tapped library's name and license text. Gson maps the file's
 * array into LicenseItem objects. The names are copied into a string list for an ArrayAdapter,
 * while the item list is kept so that a tapped position maps back to its item. onStart sends a
 * screen view to Google Analytics each time the screen becomes visible.
 */
package com.lv.imanara.module.basic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.lv.imanara.core.base.logic.MAActivity;
import com.lv.imanara.core.base.util.GoogleAnalyticsUtil;
import com.lv.imanara.core.base.util.LogUtil;
import com.mv.tokai.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * アプリが使うオープンソースライブラリの一覧 (assets の licenses.json). タップでライセンス詳細へ.
 */
public class LicensesActivity extends MAActivity {

  private static final String SCREEN_NAME = "OSSライセンス一覧";

  static final String LICENSES_FILE = "licenses.json";

  @Override
  public void onCreateCalled(Bundle savedInstanceState) {
    setContentView(R.layout.list_screen);
    setToolbarTitleTextColor();
    Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
    toolbar.setTitle("Open Source Licenses");
    setSupportActionBar(toolbar);

    // items is final because the click listener captures it. Positions in names and items line up
    // because names is built from items in the same order.
    final List<LicenseItem> items = loadLicenseItems();
    List<String> names = new ArrayList<>();
    for (LicenseItem item : items) {
      names.add(item.getLibraryName());
    }
    ListView listView = (ListView) findViewById(R.id.list);
    listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(LicensesActivity.this, LicensesDetailActivity.class);
        intent.putExtra(LicensesDetailActivity.EXTRA_LIBRARY_NAME, items.get(position).getLibraryName());
        intent.putExtra(LicensesDetailActivity.EXTRA_LICENSE_TEXT, items.get(position).getLicenseText());
        startActivity(intent);
      }
    });
  }

  private List<LicenseItem> loadLicenseItems() {
    try (Reader reader = new InputStreamReader(getAssets().open(LICENSES_FILE), "UTF-8")) {
      // Only IOException, such as a missing or unreadable asset, is caught; it yields an empty
      // list and leaves the screen with no rows.
      return Arrays.asList(new Gson().fromJson(reader, LicenseItem[].class));
    } catch (IOException e) {
      LogUtil.e(e.toString());
      return new ArrayList<>();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    GoogleAnalyticsUtil.sendScreen(getApplicationContext(), SCREEN_NAME);
  }
}
