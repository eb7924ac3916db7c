/*
 * Data binding for the activity_stamp_rally layout. It maps ten views into public fields and wraps
 * the included content_stamp_rally layout in a ContentStampRallyBinding. With no variables of its
 * own, the dirty flags track only full invalidation and field changes reported by the child. Each
 * binding pass is delegated to that child. Instances are made by the inflate overloads or by bind
 * after a tag check on the root.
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

public class ActivityStampRallyBinding extends ViewDataBinding {
    
    /**
     * Ten slots in total. The include of content_stamp_rally sits inside the slot 1 view, and its
     * binding occupies slot 2.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(10);
        sIncludes.setIncludes(1, 
            new String[] {"content_stamp_rally"},
            new int[] {2},
            new int[] {R.layout.content_stamp_rally});
        // Slots 3 to 9 hold views found by ID that take no binding expressions; slot 0 is the root
        // and slot 1 the coordinator.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.base_linear_stamprally, 3);
        sViewsWithIds.put(R.id.app_bar, 4);
        sViewsWithIds.put(R.id.toolbar_layout, 5);
        sViewsWithIds.put(R.id.header_image, 6);
        sViewsWithIds.put(R.id.tool_bar, 7);
        sViewsWithIds.put(R.id.fab, 8);
        sViewsWithIds.put(R.id.ah_bottom_navigation, 9);
    }

    public final com.aurelhubert.ahbottomnavigation.AHBottomNavigation ahBottomNavigation;
    public final android.support.design.widget.AppBarLayout appBar;
    public final android.widget.LinearLayout baseLinearStamprally;
    public final ContentStampRallyBinding content;
    public final android.support.design.widget.FloatingActionButton fab;
    public final android.widget.ImageView headerImage;
    private final android.widget.FrameLayout mboundView0;
    public final android.support.design.widget.CoordinatorLayout stampRallyCoordinator;
    public final android.support.v7.widget.Toolbar toolBar;
    public final android.support.design.widget.CollapsingToolbarLayout toolbarLayout;

    public ActivityStampRallyBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // One observed local field, number 0: the included content binding.
        super(bindingComponent, root, 1);
        // Walks the view tree once and fills a ten-element array indexed by the two tables above.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.ahBottomNavigation = (com.aurelhubert.ahbottomnavigation.AHBottomNavigation) bindings[9];
        this.appBar = (android.support.design.widget.AppBarLayout) bindings[4];
        this.baseLinearStamprally = (android.widget.LinearLayout) bindings[3];
        this.content = (ContentStampRallyBinding) bindings[2];
        // Registers the child as contained in this binding, so executeBindingsOn can drive its
        // pass from here.
        setContainedBinding(this.content);
        this.fab = (android.support.design.widget.FloatingActionButton) bindings[8];
        this.headerImage = (android.widget.ImageView) bindings[6];
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // Removes the root's marker tag after mapping. A later bind call on this same view would
        // then see a null tag and throw.
        this.mboundView0.setTag(null);
        this.stampRallyCoordinator = (android.support.design.widget.CoordinatorLayout) bindings[1];
        this.stampRallyCoordinator.setTag(null);
        this.toolBar = (android.support.v7.widget.Toolbar) bindings[7];
        this.toolbarLayout = (android.support.design.widget.CollapsingToolbarLayout) bindings[5];
        // Stores this binding on the root view so DataBindingUtil can find it from the view later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only flag 1 (0x2) is set here. Any nonzero value makes hasPendingBindings return
                // true, and the child is invalidated too.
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
        // Reports pending work if the included binding still has some, even when this binding's
        // flags are clear.
        if (content.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist in this layout, so any variable ID gets false.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // The included binding is local field 0; other IDs are ignored.
                return onChangeContent((ContentStampRallyBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeContent(ContentStampRallyBinding ContentStampRally, int fieldId) {
        switch (fieldId) {
            // all fields
            case 0: {
                synchronized(this) {
                        // Field ID 0 stands for a change in any of the child's fields. Flag 0 is
                        // set, and true is returned so the framework rebinds.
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
            // Snapshot and reset under the lock; changes made during the pass then set new flags
            // and trigger their own rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        executeBindingsOn(content);
    }

    public static ActivityStampRallyBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityStampRallyBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot,
            DataBindingComponent bindingComponent) {
        // Lets DataBindingUtil inflate the layout and create the binding, attaching to root only
        // if attachToRoot is true.
        return (ActivityStampRallyBinding) DataBindingUtil.inflate(inflater, R.layout.activity_stamp_rally, root,
                attachToRoot, bindingComponent);
    }

    public static ActivityStampRallyBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityStampRallyBinding inflate(LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates without a parent, then passes the view through bind and its tag check.
        return bind(inflater.inflate(R.layout.activity_stamp_rally, null, false), bindingComponent);
    }

    public static ActivityStampRallyBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityStampRallyBinding bind(View view, DataBindingComponent bindingComponent) {
        // A view whose tag is not this layout's root marker, including a root already bound once,
        // causes a RuntimeException.
        if (!"layout/activity_stamp_rally_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityStampRallyBinding(bindingComponent, view);
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): content
        flag 1 (0x2L): null
    flag mapping end*/
}
