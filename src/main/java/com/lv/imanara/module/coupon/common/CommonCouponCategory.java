/*
 * Value object for one coupon category, holding id, display name and sort order, with equality
 * over all three fields and Parcelable support for passing it through a Parcel.
 */
package com.lv.imanara.module.coupon.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 共通クーポンのカテゴリ（タブ1つ分）.
 * id "0" は既定カテゴリ、id "-1" はダウンロード済み一覧の擬似カテゴリ。
 * 値で等しいかを判定するので、クーポンごとに作っても distinct() でカテゴリ1件にまとまる。
 */
public class CommonCouponCategory implements Parcelable {

    private final String id;
    private final String name;
    private final int order;

    public CommonCouponCategory(String id, String name, int order) {
        this.id = id;
        this.name = name;
        this.order = order;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them (id, name, order); the two must
     * change together.
     */
    protected CommonCouponCategory(Parcel in) {
        id = in.readString();
        name = in.readString();
        order = in.readInt();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CommonCouponCategory)) return false;
        CommonCouponCategory that = (CommonCouponCategory) o;
        // Two categories with the same id but a different name or order are not equal.
        return order == that.order && eq(id, that.id) && eq(name, that.name);
    }

    /**
     * Null-safe string equality: two nulls are equal.
     */
    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal categories hash alike. Example: null id,
        // null name and order 3 give 31*(31*0+0)+3 = 3.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return 31 * result + order;
    }

    @Override
    public String toString() {
        return "CommonCouponCategory{id=" + id + ", name=" + name + ", order=" + order + "}";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(order);
    }

    /**
     * Parcelable needs this static field to rebuild instances and arrays.
     */
    public static final Creator<CommonCouponCategory> CREATOR = new Creator<CommonCouponCategory>() {
        @Override
        public CommonCouponCategory createFromParcel(Parcel in) {
            return new CommonCouponCategory(in);
        }

        @Override
        public CommonCouponCategory[] newArray(int size) {
            return new CommonCouponCategory[size];
        }
    };
}
