/*
 * Keeps a frame layout at a fixed width-to-height ratio, read from the aspectRate XML attribute or
 * set later through the setter. onMeasure checks which side the parent fixes exactly. A fixed
 * width gives the height, and a fixed height gives the width. The derived side is then passed on
 * as an exact spec to the normal frame measuring. When both sides or neither side is exact, the
 * parent's specs pass through unchanged and the ratio is ignored.
 */
package com.lv.imanara.core.model.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dortalor.R;

/**
 * 任意の比率を指定できるようにしたレイアウト<br>
 * xml指定の条件によっては正しい比率でサイズを計算できないので扱いに注意すること<br>
 * <ul>
 * <li>幅指定のみ固定値の場合、幅から比率で高さを求める</li>
 * <li>高さ指定のみ固定値の場合、高さから比率で幅を求める</li>
 * <li>上記のどれも当てはまらない場合は比率を適用しない</li>
 * </ul>
 */
public class FixedAspectRateFrameLayout extends FrameLayout {
  // 縦横比
  private float mAspectRate;

  // setter
  public void setAspectRate(float aspectRate) {
    // The new rate is used from the next measure pass; nothing here triggers one.
    mAspectRate = aspectRate;
  }

  public FixedAspectRateFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRateFrameLayout);
    // When aspectRate is missing, the rate falls back to 1, which gives a square.
    mAspectRate = typedArray.getFloat(R.styleable.FixedAspectRateFrameLayout_aspectRate, 1f);

    typedArray.recycle();
  }

  /**
   * 親からのサイズ指定に合わせて、比率からもう一方のサイズを求める
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

    if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode != MeasureSpec.EXACTLY) {
      // 幅指定でかつ高さ指定がない場合、幅を基準に高さを再計算する
      int width = MeasureSpec.getSize(widthMeasureSpec);
      // The rate is width over height, so a width of 300 with rate 1.5 gives a height of 200; the
      // int cast drops any fraction.
      int height = (int) (width / mAspectRate);
      super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    } else if (widthSpecMode != MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
      // 高さ指定でかつ幅指定がない場合、高さを基準に幅を再計算する
      int height = MeasureSpec.getSize(heightMeasureSpec);
      // A height of 200 with rate 1.5 gives a width of 300, again truncated toward zero by the
      // cast.
      int width = (int) (height * mAspectRate);
      super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    } else {
      // どれも当てはまらない場合は比率を適用しない
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

  }
}
