/*
 * Value object for one benefit tab holding an ID, name and display order. It is Parcelable so it
 * can travel in Intents or Bundles. isShopBenefitCategory compares the ID with the shop benefit
 * constant from BenefitRepositoryImpl. equals and hashCode cover all three fields, so two
 * categories with the same ID but a different name or order are not equal.
 */
package com.lv.imanara.module.benefits;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 特典一覧のカテゴリー（タブ1つ分）.
 * id "0" はアプリ特典、BenefitRepositoryImpl.CATEGORY_ID_SHOP_BENEFIT は店舗特典のカテゴリー。
 */
public class BenefitCategory implements Parcelable {

    private final String id;
    private final String name;
    private final int order;

    public BenefitCategory(String id, String name, int order) {
        this.id = id;
        this.name = name;
        this.order = order;
    }

    /**
     * Reads fields in the order writeToParcel writes them (id, name, order); changing one side
     * without the other mixes up the values.
     */
    protected BenefitCategory(Parcel in) {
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

    /**
     * 店舗特典のカテゴリーか
     */
    public boolean isShopBenefitCategory() {
        // Calls equals on the constant, so a null id simply gives false.
        return BenefitRepositoryImpl.CATEGORY_ID_SHOP_BENEFIT.equals(id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BenefitCategory)) return false;
        BenefitCategory that = (BenefitCategory) o;
        return order == that.order && (id == null ? that.id == null : id.equals(that.id))
                && (name == null ? that.name == null : name.equals(that.name));
    }

    @Override
    public int hashCode() {
        // Combines id, name and order with multiplier 31, with null fields counting as 0, so
        // objects that are equal get equal hashes.
        return 31 * (31 * (id != null ? id.hashCode() : 0) + (name != null ? name.hashCode() : 0)) + order;
    }

    @Override
    public String toString() {
        return "BenefitCategory{id=" + id + ", name=" + name + ", order=" + order + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(order);
    }

    public static final Creator<BenefitCategory> CREATOR = new Creator<BenefitCategory>() {
        @Override
        public BenefitCategory createFromParcel(Parcel in) {
            return new BenefitCategory(in);
        }

        @Override
        public BenefitCategory[] newArray(int size) {
            return new BenefitCategory[size];
        }
    };
}
