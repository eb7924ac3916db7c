/*
 * Data binding for the activity_stamp_card layout. The constructor maps ten views into fields in
 * one pass, including a ContentStampCardBinding for the included content layout. It declares no
 * variables, so its dirty flags only record whole invalidation and changes reported by the
 * included binding. executeBindings just runs that child's pending work. Instances come from the
 * inflate overloads or from bind, which checks the root's tag first.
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

public class ActivityStampCardBinding extends ViewDataBinding {
    
    /**
     * Ten binding slots. The view in slot 1 contains the include of content_stamp_card, and that
     * include's binding is stored at slot 2.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(10);
        sIncludes.setIncludes(1, 
            new String[] {"content_stamp_card"},
            new int[] {2},
            new int[] {R.layout.content_stamp_card});
        // Views that have an ID but no binding expression, mapped to slots 3 through 9; slots 0
        // and 1 are the tagged root and coordinator.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.base_linear_stampcard, 3);
        sViewsWithIds.put(R.id.app_bar, 4);
        sViewsWithIds.put(R.id.toolbar_layout, 5);
        sViewsWithIds.put(R.id.header_image, 6);
        sViewsWithIds.put(R.id.tool_bar, 7);
        sViewsWithIds.put(R.id.fab, 8);
        sViewsWithIds.put(R.id.ah_bottom_navigation, 9);
    }

    public final com.aurelhubert.ahbottomnavigation.AHBottomNavigation ahBottomNavigation;
    public final android.support.design.widget.AppBarLayout appBar;
    public final android.widget.LinearLayout baseLinearStampcard;
    public final ContentStampCardBinding content;
    public final android.support.design.widget.FloatingActionButton fab;
    public final android.widget.ImageView headerImage;
    private final android.widget.FrameLayout mboundView0;
    public final android.support.design.widget.CoordinatorLayout stampCardCoordinator;
    public final android.support.v7.widget.Toolbar toolBar;
    public final android.support.design.widget.CollapsingToolbarLayout toolbarLayout;

    public ActivityStampCardBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The last argument is the count of observed local fields. The only one, local field 0, is
        // the included content binding.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.ahBottomNavigation = (com.aurelhubert.ahbottomnavigation.AHBottomNavigation) bindings[9];
        this.appBar = (android.support.design.widget.AppBarLayout) bindings[4];
        this.baseLinearStampcard = (android.widget.LinearLayout) bindings[3];
        this.content = (ContentStampCardBinding) bindings[2];
        // Marks the included binding as contained by this one, so its bindings are run from
        // executeBindingsOn below.
        setContainedBinding(this.content);
        this.fab = (android.support.design.widget.FloatingActionButton) bindings[8];
        this.headerImage = (android.widget.ImageView) bindings[6];
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // Clears the marker tag on the bound root. Once the root's tag is null, calling bind on
        // this same view again fails its tag check.
        this.mboundView0.setTag(null);
        this.stampCardCoordinator = (android.support.design.widget.CoordinatorLayout) bindings[1];
        this.stampCardCoordinator.setTag(null);
        this.toolBar = (android.support.v7.widget.Toolbar) bindings[7];
        this.toolbarLayout = (android.support.design.widget.CollapsingToolbarLayout) bindings[5];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets flag 1 (0x2). Any nonzero value keeps hasPendingBindings true until
                // executeBindings clears it, and the included binding is invalidated as well.
                mDirtyFlags = 0x2L;
        }
        content.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the included layout counts as pending here too.
        if (content.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables are declared, so every variable ID is rejected.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local field 0 is the included content binding, per the flag mapping at the end
                // of the class.
                return onChangeContent((ContentStampCardBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeContent(ContentStampCardBinding ContentStampCard, int fieldId) {
        switch (fieldId) {
            // all fields
            case 0: {
                synchronized(this) {
                        // Field ID 0 means all fields of the child changed. Setting flag 0 (0x1)
                        // and returning true asks the framework to rebind.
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
        synchronized(this) {
            // Copy and clear the flags under the lock, so a change arriving during this pass sets
            // fresh flags and causes another rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        executeBindingsOn(content);
    }

    public static ActivityStampCardBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityStampCardBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot,
            DataBindingComponent bindingComponent) {
        return (ActivityStampCardBinding) DataBindingUtil.inflate(inflater, R.layout.activity_stamp_card, root,
                attachToRoot, bindingComponent);
    }

    public static ActivityStampCardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityStampCardBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates with no parent, so the root's layout params are not resolved against one, then
        // applies the tag check in bind.
        return bind(inflater.inflate(R.layout.activity_stamp_card, null, false), bindingComponent);
    }

    public static ActivityStampCardBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityStampCardBinding bind(View view, DataBindingComponent bindingComponent) {
        // Only the root of this layout as prepared for data binding carries this tag. Any other
        // view, or a root that was already bound, is rejected with a RuntimeException.
        if (!"layout/activity_stamp_card_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityStampCardBinding(bindingComponent, view);
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): content
        flag 1 (0x2L): null
    flag mapping end*/
}
