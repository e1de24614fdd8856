/*
 * Screen helpers for status bar colouring, date text and dialogs built from a layout. Both dialog
 * factories go through build, which inflates the layout, lets the caller fill it, and then routes
 * clicks on the listed ids to one listener. Each factory then sizes and places the window.
 */
package com.ixvabex.imoce.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixvabex.imoce.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /**
     * Called once with the inflated content, before any click listener is attached.
     */
    public interface OnSettingDialogListener {
        void onSettingDialog(View contentView);
    }

    /**
     * Receives the dialog too, so the listener decides whether to dismiss it; build never
     * dismisses on a click.
     */
    public interface OnDialogItemClickedListener {
        void onClick(Dialog dialog, View contentView, View clickedView);
    }

    /**
     * The title bar carries the screen's colour, so the status bar takes the same colour.
     */
    public static void setupStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // setStatusBarColor has no effect unless the window draws its system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(activity.getResources().getColor(R.color.titlebar, null));
    }

    public static String formatDate(long millis) {
        // Creates a new formatter per call and uses the device's default time zone. For example, 0
        // gives "1970-01-01 08:00" at UTC+8.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    public static Dialog createDialog(Activity activity, int layoutId, OnSettingDialogListener settingListener,
                                      int[] clickIds, OnDialogItemClickedListener clickListener) {
        // Width defaults to wrap content.
        return createDialog(activity, layoutId, settingListener, clickIds, clickListener,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public static Dialog createDialog(Activity activity, int layoutId, OnSettingDialogListener settingListener,
                                      int[] clickIds, OnDialogItemClickedListener clickListener, int width) {
        Dialog dialog = build(new Dialog(activity), layoutId, settingListener, clickIds, clickListener);
        // Sizing is applied after the content is set, and the height always wraps the content.
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    public static Dialog createBottomDialog(Activity activity, int layoutId, OnSettingDialogListener settingListener,
                                            int[] clickIds, OnDialogItemClickedListener clickListener) {
        // Anchored to the bottom at full screen width, with its own style and enter/exit
        // animation.
        Dialog dialog = build(new Dialog(activity, R.style.BottomDialog), layoutId, settingListener, clickIds, clickListener);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.DialogBottomAnimate);
        return dialog;
    }

    private static Dialog build(final Dialog dialog, int layoutId, OnSettingDialogListener settingListener,
                                int[] clickIds, final OnDialogItemClickedListener clickListener) {
        // Must come before setContentView, which is called two lines later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View content = dialog.getLayoutInflater().inflate(layoutId, null);
        dialog.setContentView(content);
        if (settingListener != null) {
            settingListener.onSettingDialog(content);
        }
        if (clickIds != null) {
            for (int id : clickIds) {
                // Every id in clickIds must exist in the inflated layout, because a null from
                // findViewById would throw here.
                content.findViewById(id).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a null click listener, the listed views stay clickable but do
                        // nothing.
                        if (clickListener != null) {
                            clickListener.onClick(dialog, content, v);
                        }
                    }
                });
            }
        }
        return dialog;
    }
}
