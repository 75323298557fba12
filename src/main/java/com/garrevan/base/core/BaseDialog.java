/*
 * Each setter looks up its view by id in the inflated layout, so that layout must contain
 * tv_title, tv_message or tv_confirm before the matching setter is called. Subclasses reach the
 * wrapped Dialog through the protected field to wire extra views.
 */
package com.garrevan.base.core;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.garrevan.baseapp.R;

/**
 * A dialog built from a layout with a title and, where the layout has them, a message and
 * confirm and cancel buttons.
 */
public class BaseDialog {
    protected final Dialog dialog;

    public interface OnConfirmListener {
        void onConfirm();
    }

    protected BaseDialog(Context context, int layoutResId) {
        dialog = new Dialog(context, R.style.all_dialog);
        dialog.setContentView(layoutResId);
    }

    public void setTitle(String title) {
        ((TextView) dialog.findViewById(R.id.tv_title)).setText(title);
    }

    public void setMessage(String message) {
        ((TextView) dialog.findViewById(R.id.tv_message)).setText(message);
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setPositiveButton(String text, final OnConfirmListener listener) {
        TextView confirm = dialog.findViewById(R.id.tv_confirm);
        confirm.setText(text);
        // The click only calls the listener, and the dialog stays open unless the listener
        // dismisses it.
        confirm.setOnClickListener(v -> listener.onConfirm());
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Title, message, a confirm button and a cancel button that closes it.
     */
    public static class TipDialog extends BaseDialog {
        public TipDialog(Context context) {
            super(context, R.layout.dialog_tip);
            // Wired at construction, so cancel closes a tip dialog unless hideCancelButton has
            // removed the button.
            dialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> dismiss());
        }

        public void hideCancelButton() {
            // GONE also frees the space the button took in the layout.
            dialog.findViewById(R.id.tv_cancel).setVisibility(View.GONE);
        }
    }
}
