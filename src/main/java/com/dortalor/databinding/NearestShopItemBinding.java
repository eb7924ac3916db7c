/*
 * Data binding for the nearest_shop_item layout, which shows a shop's name and distance from an
 * InductionAddFavoritesData variable. setShopData stores the object, watches it for changes and
 * marks flag 0. invalidateAll marks flag 1. executeBindings reads both strings once per pass and
 * writes them into two TextViews when either flag is set. The icon view is only exposed and never
 * written.
 */
package com.dortalor.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lv.imanara.core.base.logic.InductionAddFavoritesData;
import com.dortalor.R;

public class NearestShopItemBinding extends ViewDataBinding {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only the icon has an ID without a binding expression. Slots 0 to 2 hold the tagged
        // layout root, name and distance views.
        sViewsWithIds.put(R.id.distance_icon, 3);
    }
    // variables
    private InductionAddFavoritesData mShopData;

    public final android.widget.TextView distance;
    public final android.widget.ImageView distanceIcon;
    public final android.widget.LinearLayout nearestShopLayout;
    public final android.widget.TextView nearestShopName;

    public NearestShopItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // One observed local field: the shop data object, at local field 0.
        super(bindingComponent, root, 1);
        // Four slots, indexed by the ID table above and by the tags on bound views.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.distance = (android.widget.TextView) bindings[2];
        this.distance.setTag(null);
        this.distanceIcon = (android.widget.ImageView) bindings[3];
        this.nearestShopLayout = (android.widget.LinearLayout) bindings[0];
        this.nearestShopLayout.setTag(null);
        this.nearestShopName = (android.widget.TextView) bindings[1];
        this.nearestShopName.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 1 (0x2) forces the next pass to rewrite both texts even when no shop data
                // was set.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch(variableId) {
            // ShopData
            case 1 :
                // Variable ID 1 is ShopData. A value of any other type throws ClassCastException
                // at this cast.
                setShopData((InductionAddFavoritesData) variable);
                return true;
        }
        return false;
    }

    public void setShopData(InductionAddFavoritesData ShopData) {
        // Moves the change listener from the previous shop data object to this one, so later
        // changes arrive in onFieldChange as local field 0. Passing null only removes the
        // listener.
        updateRegistration(0, ShopData);
        this.mShopData = ShopData;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Tells listeners of this binding that property ID 1, ShopData, changed.
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    public InductionAddFavoritesData getShopData() {
        return mShopData;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeShopData((InductionAddFavoritesData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeShopData(InductionAddFavoritesData ShopData, int fieldId) {
        switch (fieldId) {
            // all fields
            case 0: {
                synchronized(this) {
                        // Any field change on the shop data sets flag 0, which executeBindings
                        // tests below.
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        String shopDataShopDistance = null;
        String shopDataShopName = null;
        synchronized(this) {
            // Snapshot and reset under the lock. A set call arriving mid-pass marks new flags and
            // gets its own rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        InductionAddFavoritesData shopData = mShopData;

        // 0x3 covers flag 0 and flag 1. After invalidateAll the snapshot is 0x2, and 0x2 & 0x3 =
        // 2, so the texts are refreshed; the initial all-ones value passes as well.
        if ((dirtyFlags & 0x3L) != 0) {



                // With no shop data both strings stay null, and both TextViews are given null.
                if (shopData != null) {
                    // read shopData.ShopDistance
                    shopDataShopDistance = shopData.getShopDistance();
                    // read shopData.ShopName
                    shopDataShopName = shopData.getShopName();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The adapter skips setText when the new text equals the current one.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.distance, shopDataShopDistance);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.nearestShopName, shopDataShopName);
        }
    }

    public static NearestShopItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static NearestShopItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot,
            DataBindingComponent bindingComponent) {
        return (NearestShopItemBinding) DataBindingUtil.inflate(inflater, R.layout.nearest_shop_item, root,
                attachToRoot, bindingComponent);
    }

    public static NearestShopItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static NearestShopItemBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.nearest_shop_item, null, false), bindingComponent);
    }

    public static NearestShopItemBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static NearestShopItemBinding bind(View view, DataBindingComponent bindingComponent) {
        // Rejects any view that is not a freshly inflated root of this layout, including one
        // already bound, since the constructor clears that tag.
        if (!"layout/nearest_shop_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new NearestShopItemBinding(bindingComponent, view);
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): ShopData
        flag 1 (0x2L): null
    flag mapping end*/
}
