/*
 * Gives typed access to the views of the waon_view_member_register layout: text inputs with their
 * TextInputLayouts, spinners, messages and a button, none with bound expressions. The static id
 * table places each view in a slot of a 20-entry array built by mapBindings. The constructor casts
 * each slot into a public final field. With no variables and no observed fields, the dirty flag
 * only records that a pass was requested, and executeBindings just clears it.
 * WaonActivityMemberRegisterBinding holds one of these as memberRegisterCardEdit and calls its
 * invalidateAll and hasPendingBindings, and it runs its pending bindings during its own pass.
 */
package com.dortalor.databinding;

import android.view.View;

public class WaonViewMemberRegisterBinding extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are no included layouts, so mapBindings gets null for this table.
        sIncludes = null;
        // Slot 0 is the root LinearLayout; the 19 entries below fill slots 1 to 19, and each slot
        // number must match the index read in the constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.dortalor.R.id.member_register_not_aeon_card_view, 1);
        sViewsWithIds.put(com.dortalor.R.id.member_register_card_number_input_layout, 2);
        sViewsWithIds.put(com.dortalor.R.id.member_register_card_number, 3);
        sViewsWithIds.put(com.dortalor.R.id.view_member_register_waon_point_number_message, 4);
        sViewsWithIds.put(com.dortalor.R.id.view_member_register_waon_number_message, 5);
        sViewsWithIds.put(com.dortalor.R.id.view_member_register_credit_message, 6);
        sViewsWithIds.put(com.dortalor.R.id.member_register_not_aeon_card_message, 7);
        sViewsWithIds.put(com.dortalor.R.id.member_register_security_code_input_layput, 8);
        sViewsWithIds.put(com.dortalor.R.id.member_register_security_code, 9);
        sViewsWithIds.put(com.dortalor.R.id.member_register_aeon_card_view, 10);
        sViewsWithIds.put(com.dortalor.R.id.member_register_creditcard_number_input_layout, 11);
        sViewsWithIds.put(com.dortalor.R.id.member_register_creditcard_number, 12);
        sViewsWithIds.put(com.dortalor.R.id.member_register_card_month_spinner, 13);
        sViewsWithIds.put(com.dortalor.R.id.member_register_card_year_spinner, 14);
        sViewsWithIds.put(com.dortalor.R.id.member_register_year_spinner, 15);
        sViewsWithIds.put(com.dortalor.R.id.member_register_month_spinner, 16);
        sViewsWithIds.put(com.dortalor.R.id.member_register_day_spinner, 17);
        sViewsWithIds.put(com.dortalor.R.id.member_register_register_view, 18);
        sViewsWithIds.put(com.dortalor.R.id.member_register_register_button, 19);
    }
    /**
     * All bits are set until the constructor's invalidateAll narrows the value to 0x1.
     */
    private long mDirtyFlags = -1L;
    // views
    private final android.widget.LinearLayout mboundView0;
    /**
     * Each public field is assigned once in the constructor from the slot its id maps to; for
     * example, memberRegisterAeonCardView reads slot 10.
     */
    public final android.widget.LinearLayout memberRegisterAeonCardView;
    public final android.widget.Spinner memberRegisterCardMonthSpinner;
    public final android.support.design.widget.TextInputEditText memberRegisterCardNumber;
    public final android.support.design.widget.TextInputLayout memberRegisterCardNumberInputLayout;
    public final android.widget.Spinner memberRegisterCardYearSpinner;
    public final android.support.design.widget.TextInputEditText memberRegisterCreditcardNumber;
    public final android.support.design.widget.TextInputLayout memberRegisterCreditcardNumberInputLayout;
    public final android.widget.Spinner memberRegisterDaySpinner;
    public final android.widget.Spinner memberRegisterMonthSpinner;
    public final android.widget.TextView memberRegisterNotAeonCardMessage;
    public final android.widget.LinearLayout memberRegisterNotAeonCardView;
    public final android.widget.Button memberRegisterRegisterButton;
    public final android.widget.LinearLayout memberRegisterRegisterView;
    public final android.support.design.widget.TextInputEditText memberRegisterSecurityCode;
    public final android.support.design.widget.TextInputLayout memberRegisterSecurityCodeInputLayput;
    public final android.widget.Spinner memberRegisterYearSpinner;
    public final android.widget.LinearLayout viewMemberRegisterCreditMessage;
    public final android.widget.TextView viewMemberRegisterWaonNumberMessage;
    public final android.widget.TextView viewMemberRegisterWaonPointNumberMessage;

    public WaonViewMemberRegisterBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 0 means there are no observed local fields, which is why onFieldChange has no cases.
        super(bindingComponent, root, 0);
        // The casts below assume each slot holds the view type its field declares; a layout with
        // another view type under one of these ids fails with ClassCastException.
        final Object[] bindings = mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // The root's tag is cleared here and then replaced through setRootTag, which links the
        // root view to this binding.
        this.mboundView0.setTag(null);
        this.memberRegisterAeonCardView = (android.widget.LinearLayout) bindings[10];
        this.memberRegisterCardMonthSpinner = (android.widget.Spinner) bindings[13];
        this.memberRegisterCardNumber = (android.support.design.widget.TextInputEditText) bindings[3];
        this.memberRegisterCardNumberInputLayout = (android.support.design.widget.TextInputLayout) bindings[2];
        this.memberRegisterCardYearSpinner = (android.widget.Spinner) bindings[14];
        this.memberRegisterCreditcardNumber = (android.support.design.widget.TextInputEditText) bindings[12];
        this.memberRegisterCreditcardNumberInputLayout = (android.support.design.widget.TextInputLayout) bindings[11];
        this.memberRegisterDaySpinner = (android.widget.Spinner) bindings[17];
        this.memberRegisterMonthSpinner = (android.widget.Spinner) bindings[16];
        this.memberRegisterNotAeonCardMessage = (android.widget.TextView) bindings[7];
        this.memberRegisterNotAeonCardView = (android.widget.LinearLayout) bindings[1];
        this.memberRegisterRegisterButton = (android.widget.Button) bindings[19];
        this.memberRegisterRegisterView = (android.widget.LinearLayout) bindings[18];
        this.memberRegisterSecurityCode = (android.support.design.widget.TextInputEditText) bindings[9];
        this.memberRegisterSecurityCodeInputLayput = (android.support.design.widget.TextInputLayout) bindings[8];
        this.memberRegisterYearSpinner = (android.widget.Spinner) bindings[15];
        this.viewMemberRegisterCreditMessage = (android.widget.LinearLayout) bindings[6];
        this.viewMemberRegisterWaonNumberMessage = (android.widget.TextView) bindings[5];
        this.viewMemberRegisterWaonPointNumberMessage = (android.widget.TextView) bindings[4];
        setRootTag(root);
        // Schedules a first pass, so hasPendingBindings reports true until executeBindings runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 0 (0x1) stands for no variable and only marks a full rebind.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Only the local flag is checked, because this layout contains no nested bindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
            // No variables are declared, so every id is rejected.
            return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No field is observed, so every change report returns false and never triggers a rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and reset happen under the lock; with no bound expressions nothing else is
        // applied, so the pass only clears pending state.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
    public static WaonViewMemberRegisterBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static WaonViewMemberRegisterBinding inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // Delegates to DataBindingUtil, which attaches the result to root when attachToRoot is
        // true.
        return android.databinding.DataBindingUtil.<WaonViewMemberRegisterBinding>inflate(inflater, com.dortalor.R.layout.waon_view_member_register, root, attachToRoot, bindingComponent);
    }
    public static WaonViewMemberRegisterBinding inflate(android.view.LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static WaonViewMemberRegisterBinding inflate(android.view.LayoutInflater inflater, android.databinding.DataBindingComponent bindingComponent) {
        // Inflated with no parent, so the caller must add the returned root to a view tree itself.
        return bind(inflater.inflate(com.dortalor.R.layout.waon_view_member_register, null, false), bindingComponent);
    }
    public static WaonViewMemberRegisterBinding bind(android.view.View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static WaonViewMemberRegisterBinding bind(android.view.View view, android.databinding.DataBindingComponent bindingComponent) {
        // Accepts only a root tagged as this layout; the activity layout's root, for instance,
        // carries a different tag and would throw here.
        if (!"layout/waon_view_member_register_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new WaonViewMemberRegisterBinding(bindingComponent, view);
    }
}
