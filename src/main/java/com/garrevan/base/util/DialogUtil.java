/*
 * Builds one of the dialogs from an int type code, typed for the caller.
 */
package com.garrevan.base.util;

import android.content.Context;

import com.garrevan.base.core.BaseDialog;
import com.garrevan.base.core.ListDialog;

public class DialogUtil {
    public static final int TYPE_TIP = 1;
    public static final int TYPE_LIST = 3;

    /**
     * 1 gives a {@link BaseDialog.TipDialog}, 3 a {@link ListDialog}.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BaseDialog> T createDialog(Context context, int type) {
        // The cast is unchecked, so a T that does not match the type fails with ClassCastException
        // where the result is assigned. Any type other than 1 or 3 throws.
        switch (type) {
            case TYPE_TIP:
                return (T) new BaseDialog.TipDialog(context);
            case TYPE_LIST:
                return (T) new ListDialog(context);
            default:
                throw new IllegalArgumentException("dialog type " + type);
        }
    }
}
