/*
 * Translates between layout resource ids, root view tags and binding classes for eight layouts.
 * getLayoutId turns a root tag such as "layout/nearest_shop_item_0" into its layout id.
 * getDataBinder turns that id and the root view into a binding by calling the class's static bind.
 * convertBrIdToString turns a BR variable id into its name. An unknown id or tag yields null or 0
 * rather than an exception, so the caller decides what to do with it.
 */
package android.databinding;

import android.view.View;

import com.dortalor.R;
import com.dortalor.databinding.ActivityStampCardBinding;
import com.dortalor.databinding.ActivityStampRallyBinding;
import com.dortalor.databinding.ContentStampCardBinding;
import com.dortalor.databinding.ContentStampRallyBinding;
import com.dortalor.databinding.NearestShopItemBinding;
import com.dortalor.databinding.RecyclerInductionAddFavoriteBinding;
import com.dortalor.databinding.WaonActivityMemberRegisterBinding;
import com.dortalor.databinding.WaonViewMemberRegisterBinding;

/**
 * Layout id to binding class, as the data-binding compiler generates it. DataBindingUtil asks it
 * for the binding of a layout (by id, or by the root tag "layout/&lt;name&gt;_0").
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 19;

    public DataBinderMapper() {
    }

    /**
     * Each branch passes the view to the matching class's bind, which throws if the view's tag is
     * not that layout's "_0" tag. A layout id paired with a view from another layout therefore
     * fails inside bind, while any id outside the list returns null.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.activity_stamp_card) {
            return ActivityStampCardBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.activity_stamp_rally) {
            return ActivityStampRallyBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.content_stamp_card) {
            return ContentStampCardBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.content_stamp_rally) {
            return ContentStampRallyBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.nearest_shop_item) {
            return NearestShopItemBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.recycler_induction_add_favorite) {
            return RecyclerInductionAddFavoriteBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.waon_activity_member_register) {
            return WaonActivityMemberRegisterBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.waon_view_member_register) {
            return WaonViewMemberRegisterBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // No layout of this app has a <merge> root, so there is no multi-view binding.
        return null;
    }

    int getLayoutId(String tag) {
        // A null tag returns 0 before the switch, because switching on a null String throws
        // NullPointerException.
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/activity_stamp_card_0": return R.layout.activity_stamp_card;
            case "layout/activity_stamp_rally_0": return R.layout.activity_stamp_rally;
            case "layout/content_stamp_card_0": return R.layout.content_stamp_card;
            case "layout/content_stamp_rally_0": return R.layout.content_stamp_rally;
            case "layout/nearest_shop_item_0": return R.layout.nearest_shop_item;
            case "layout/recycler_induction_add_favorite_0": return R.layout.recycler_induction_add_favorite;
            case "layout/waon_activity_member_register_0": return R.layout.waon_activity_member_register;
            case "layout/waon_view_member_register_0": return R.layout.waon_view_member_register;
        }
        // Only exact tags match, so "layout/nearest_shop_item" without the "_0" suffix also ends
        // here and gives 0.
        return 0;
    }

    String convertBrIdToString(int id) {
        // Id 1 gives "shopData", while -1 or 2 fall outside the two-entry table and give null
        // instead of an ArrayIndexOutOfBoundsException.
        if (id < 0 || id >= InnerBrLookup.sKeys.length) {
            return null;
        }
        return InnerBrLookup.sKeys[id];
    }

    private static class InnerBrLookup {
        // BR ids: 0 is "_all", 1 is nearest_shop_item's variable shopData.
        static String[] sKeys = new String[]{"_all", "shopData"};
    }
}
