/*
 * Holds typed references to the views of the waon_activity_member_register layout and keeps them
 * in step with the WaonViewMemberRegisterBinding included inside it. The static tables tell
 * mapBindings which slot of a 13-entry array each view lands in. The constructor reads its fields
 * out of that array, then calls invalidateAll so a first pass is scheduled. Bits in mDirtyFlags
 * are set by invalidateAll or by a change reported from the nested binding. executeBindings clears
 * them and then runs the nested binding's pending work. Instances come from the inflate overloads
 * or from bind, which only accepts a root whose tag names this layout.
 */
package com.dortalor.databinding;

import android.view.View;

public class WaonActivityMemberRegisterBinding extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slot 1, the LinearLayout mboundView1, hosts one included layout,
        // waon_view_member_register, and the binding for that include is placed in slot 2 of the
        // array.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(13);
        sIncludes.setIncludes(1,
            new String[] {"waon_view_member_register"},
            new int[] {2},
            new int[] {com.dortalor.R.layout.waon_view_member_register});
        // Views that have ids but no bound expressions fill slots 3 to 12; slots 0 to 2 are the
        // root, the include host and the include itself, and each number here must match the index
        // the constructor reads.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.dortalor.R.id.tool_bar, 3);
        sViewsWithIds.put(com.dortalor.R.id.member_register_waonpoint_card, 4);
        sViewsWithIds.put(com.dortalor.R.id.member_register_waonpoint_check, 5);
        sViewsWithIds.put(com.dortalor.R.id.member_register_waon_card, 6);
        sViewsWithIds.put(com.dortalor.R.id.member_register_waon_check, 7);
        sViewsWithIds.put(com.dortalor.R.id.member_register_aeon_card, 8);
        sViewsWithIds.put(com.dortalor.R.id.member_register_aeon_check, 9);
        sViewsWithIds.put(com.dortalor.R.id.member_register_card_message_0, 10);
        sViewsWithIds.put(com.dortalor.R.id.member_register_skip, 11);
        sViewsWithIds.put(com.dortalor.R.id.member_register_space, 12);
    }
    /**
     * Starts with every bit set; the constructor's invalidateAll replaces it with 0x2, and
     * executeBindings resets it to 0.
     */
    private long mDirtyFlags = -1L;
    // views
    private final android.widget.RelativeLayout mboundView0;
    private final android.widget.LinearLayout mboundView1;
    public final android.widget.LinearLayout memberRegisterAeonCard;
    public final android.widget.ImageView memberRegisterAeonCheck;
    public final com.dortalor.databinding.WaonViewMemberRegisterBinding memberRegisterCardEdit;
    public final android.widget.LinearLayout memberRegisterCardMessage0;
    public final android.widget.Button memberRegisterSkip;
    public final android.widget.Space memberRegisterSpace;
    public final android.widget.LinearLayout memberRegisterWaonCard;
    public final android.widget.ImageView memberRegisterWaonCheck;
    public final android.widget.LinearLayout memberRegisterWaonpointCard;
    public final android.widget.ImageView memberRegisterWaonpointCheck;
    public final android.support.v7.widget.Toolbar toolBar;

    public WaonActivityMemberRegisterBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 1 reserves one observed local field, id 0, which onFieldChange maps to
        // memberRegisterCardEdit.
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.memberRegisterAeonCard = (android.widget.LinearLayout) bindings[8];
        this.memberRegisterAeonCheck = (android.widget.ImageView) bindings[9];
        this.memberRegisterCardEdit = (com.dortalor.databinding.WaonViewMemberRegisterBinding) bindings[2];
        // Ties the nested binding to this one as its container, so the included form is managed
        // together with this layout.
        setContainedBinding(this.memberRegisterCardEdit);
        this.memberRegisterCardMessage0 = (android.widget.LinearLayout) bindings[10];
        this.memberRegisterSkip = (android.widget.Button) bindings[11];
        this.memberRegisterSpace = (android.widget.Space) bindings[12];
        this.memberRegisterWaonCard = (android.widget.LinearLayout) bindings[6];
        this.memberRegisterWaonCheck = (android.widget.ImageView) bindings[7];
        this.memberRegisterWaonpointCard = (android.widget.LinearLayout) bindings[4];
        this.memberRegisterWaonpointCheck = (android.widget.ImageView) bindings[5];
        this.toolBar = (android.support.v7.widget.Toolbar) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is flag 1, which has no variable behind it and marks the whole layout for
                // rebinding; the nested binding is invalidated too so both refresh in one pass.
                mDirtyFlags = 0x2L;
        }
        memberRegisterCardEdit.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending work in either this binding or the nested one counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (memberRegisterCardEdit.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
            // The layout declares no variables, so every variableId is refused with false.
            return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Only local field 0 exists; any other id falls through to false.
                return onChangeMemberRegisterCardEdit((com.dortalor.databinding.WaonViewMemberRegisterBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeMemberRegisterCardEdit(com.dortalor.databinding.WaonViewMemberRegisterBinding MemberRegisterCardEdit, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        // Field id 0 sets flag 0 (0x1), and the true result reports that a rebind
                        // is needed; any other field id leaves the flags unchanged.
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
        // Flags are copied and zeroed under the same lock the setters use, so a change arriving
        // during this pass sets fresh bits for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Running the nested binding here executes the included form's bindings in the same pass
        // as this layout.
        executeBindingsOn(memberRegisterCardEdit);
    }
    /* flag mapping
        flag 0 (0x1L): memberRegisterCardEdit
        flag 1 (0x2L): null
    flag mapping end*/
    public static WaonActivityMemberRegisterBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static WaonActivityMemberRegisterBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<WaonActivityMemberRegisterBinding>inflate(inflater, com.dortalor.R.layout.waon_activity_member_register, root, attachToRoot, bindingComponent);
    }
    public static WaonActivityMemberRegisterBinding inflate(android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static WaonActivityMemberRegisterBinding inflate(android.view.LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        // Inflates with no parent and without attaching, then checks the root through bind.
        return bind(inflater.inflate(com.dortalor.R.layout.waon_activity_member_register, null, false), bindingComponent);
    }
    public static WaonActivityMemberRegisterBinding bind(android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static WaonActivityMemberRegisterBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // The tag names the layout the view came from; a view from any other layout, or one with
        // no tag, throws.
        if (!"layout/waon_activity_member_register_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new WaonActivityMemberRegisterBinding(bindingComponent, view);
    }
}
