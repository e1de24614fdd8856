/*
 * Runs the app in user mode and opens LoginActivity whenever the base Application asks for a
 * login.
 */
package com.ixvabex.imoce.user;

import android.app.Activity;
import android.content.Intent;

import com.ixvabex.imoce.Application;

/**
 * The car owners' app: user mode, with its own login screen.
 */
public class UserApplication extends Application {

    @Override
    public int getAppMode() {
        return AppMode_User;
    }

    @Override
    protected void shouldShowLogin(Activity context, boolean clearStack, int requestCode) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Makes the login screen the only activity in a fresh task, which is the isTaskRoot case
        // that LoginActivity checks.
        if (clearStack) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // Zero means the caller wants no result back.
        if (requestCode != 0) {
            context.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }
}
