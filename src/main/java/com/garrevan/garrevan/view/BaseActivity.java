/*
 * Base for screens that fixes the set-up order, hooks each screen into message delivery for its
 * lifetime, and offers one timed loading dialog. Subclasses fill in the abstract steps. The dialog
 * and its timeout share dialogHandler, so closing the dialog clears both.
 */
package com.garrevan.garrevan.view;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.garrevan.base.core.HandlerWrapper;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.util.LogUtil;
import com.garrevan.baseapp.R;
import com.gyf.barlibrary.ImmersionBar;

/**
 * The screens' frame: onCreate runs loadViewLayout, initImmersionBar, findViewById, setListener,
 * then processLogic; messages of the MessageCenter reach handleMsg while the screen lives.
 */
public abstract class BaseActivity extends RootActivity {
    protected ImmersionBar mImmersionBar;
    private Dialog loadingDialog;
    private final Handler dialogHandler = new Handler(Looper.getMainLooper());
    /**
     * Every message the wrapper receives is passed to handleMsg and reported as handled.
     */
    private final HandlerWrapper handlerWrapper = new HandlerWrapper(msg -> {
        handleMsg(msg);
        return true;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadViewLayout();
        initImmersionBar();
        findViewById();
        setListener();
        // Registered before processLogic, so messages posted during it already reach handleMsg;
        // onDestroy removes the wrapper again.
        handlerWrapper.addSelf(handlerWrapper);
        // A failing processLogic is logged and not rethrown, so the screen still opens with what
        // the earlier steps built.
        try {
            processLogic();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(getClass().getSimpleName(), "processLogic()出现了异常 " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handlerWrapper.removeSelf(handlerWrapper);
        closeDialog();
        if (mImmersionBar != null) {
            mImmersionBar.destroy();
        }
    }

    protected abstract void loadViewLayout();

    protected abstract void initImmersionBar();

    protected abstract void findViewById();

    protected abstract void setListener();

    protected abstract void processLogic() throws Exception;

    protected abstract void handleMsg(Message msg);

    /**
     * A loading dialog with the message, closed after the given seconds or by closeDialog().
     */
    protected void showDialog(String message, int seconds, boolean cancelable) {
        // Closing first cancels an older dialog and its pending timeout, so only one dialog and
        // one timer exist at a time.
        closeDialog();
        loadingDialog = new Dialog(this, R.style.all_dialog);
        loadingDialog.setContentView(R.layout.dialog_loading);
        ((TextView) loadingDialog.findViewById(R.id.tv_message)).setText(message);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
        // The long multiplier keeps large values from overflowing; with seconds 3, the close runs
        // 3000 ms later.
        dialogHandler.postDelayed(this::closeDialog, seconds * 1000L);
    }

    protected void closeDialog() {
        // Clears every pending post on dialogHandler, which only the timeout uses, so a manual
        // close also stops the timer.
        dialogHandler.removeCallbacksAndMessages(null);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }
}
