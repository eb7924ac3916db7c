/*
 * Binds content_stamp_card, whose only kept view is its NestedScrollView root; with no variables
 * or expressions, the binding tracks just one dirty bit. inflate goes through DataBindingUtil,
 * which reaches bind by way of DataBinderMapper, and bind checks the root tag before constructing.
 * The constructor maps the root, clears its tag, marks itself dirty and requests a rebind, and
 * executeBindings answers that by clearing the flag.
 */
package com.dortalor.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortalor.R;

/**
 * Binding for content_stamp_card (the stamp card body included by activity_stamp_card). It
 * declares no variables and holds no views with ids.
 */
public class ContentStampCardBinding extends ViewDataBinding {

    private final android.support.v4.widget.NestedScrollView mboundView0;

    public ContentStampCardBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Asks for one slot, with index 0 holding the tagged root; there are no includes and no id
        // table because no other view is kept.
        final Object[] bindings = mapBindings(bindingComponent, root, 1, null, null);
        this.mboundView0 = (android.support.v4.widget.NestedScrollView) bindings[0];
        // Clears the root's layout tag now that it is bound; since bind checks that tag, a later
        // bind on this same view fails and throws.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is the sole flag in the mapping below, so invalidating sets exactly that bit
                // before requestRebind schedules executeBindings.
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
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flag is the whole rebind: hasPendingBindings turns false and no view
            // changes.
            mDirtyFlags = 0;
        }
    }

    public static ContentStampCardBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ContentStampCardBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot,
            DataBindingComponent bindingComponent) {
        return (ContentStampCardBinding) DataBindingUtil.inflate(inflater, R.layout.content_stamp_card, root,
                attachToRoot, bindingComponent);
    }

    public static ContentStampCardBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ContentStampCardBinding bind(View view, DataBindingComponent bindingComponent) {
        if (!"layout/content_stamp_card_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ContentStampCardBinding(bindingComponent, view);
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
