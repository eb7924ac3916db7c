/*
 * Binds recycler_induction_add_favorite and exposes its message TextView and RecyclerView as
 * public fields for callers to fill in. The static id table tells mapBindings which slot each
 * id-bearing view goes to. The constructor then casts the slots into the fields, clears the root
 * tag and marks itself dirty. There are two inflate paths: with a parent, through DataBindingUtil
 * and DataBinderMapper, and without one, by inflating directly and calling bind. Either way, bind
 * insists on the root tag "layout/recycler_induction_add_favorite_0".
 */
package com.dortalor.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortalor.R;

/**
 * Binding for recycler_induction_add_favorite (the favourite-shop suggestion dialog body). It
 * declares no variables; it only holds the message text and the list of nearby shops.
 */
public class RecyclerInductionAddFavoriteBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Built once for the class, and read by every instance in mapBindings.
        sViewsWithIds = new SparseIntArray();
        // 3 slots: 0 is the root layout (found by its tag), 1 the message and 2 the list.
        sViewsWithIds.put(R.id.dialog_message, 1);
        sViewsWithIds.put(R.id.induction_add_favorite_recycler, 2);
    }

    public final android.widget.TextView dialogMessage;
    public final android.support.v7.widget.RecyclerView inductionAddFavoriteRecycler;
    private final android.widget.LinearLayout mboundView0;

    public RecyclerInductionAddFavoriteBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // The count 3 must be the highest slot in the table (2) plus one, and the casts below rely
        // on the views landing in those slots.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.dialogMessage = (android.widget.TextView) bindings[1];
        this.inductionAddFavoriteRecycler = (android.support.v7.widget.RecyclerView) bindings[2];
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clearing the root's tag means a later bind on this same view throws.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The only flag bit is 0x1, so this marks the binding dirty, and requestRebind
                // schedules executeBindings.
                mDirtyFlags = 0x1L;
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
        // No variables are declared in this layout.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are watched, so no change ever marks the binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // No expressions to bind.
    }

    public static RecyclerInductionAddFavoriteBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static RecyclerInductionAddFavoriteBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot,
            DataBindingComponent bindingComponent) {
        return (RecyclerInductionAddFavoriteBinding) DataBindingUtil.inflate(inflater, R.layout.recycler_induction_add_favorite,
                root, attachToRoot, bindingComponent);
    }

    public static RecyclerInductionAddFavoriteBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static RecyclerInductionAddFavoriteBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates with no parent and attachToRoot false, then binds directly instead of going
        // through DataBindingUtil. The new root must still carry the layout's tag, or bind throws.
        return bind(inflater.inflate(R.layout.recycler_induction_add_favorite, null, false), bindingComponent);
    }

    public static RecyclerInductionAddFavoriteBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static RecyclerInductionAddFavoriteBinding bind(View view, DataBindingComponent bindingComponent) {
        // A null or foreign tag fails equals and throws with that tag in the message.
        if (!"layout/recycler_induction_add_favorite_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new RecyclerInductionAddFavoriteBinding(bindingComponent, view);
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
