package com.ixvabex.imoce.self;

import android.content.Intent;
import android.os.Bundle;

import com.valrivio.common.utils.LoadIndicator;
import com.ixvabex.imoce.BaseActivity;

/**
 * Profile screen base: subclasses set their view in onCreate and load the profile in loadData,
 * which runs once the view is set and again after the nickname editor (request 101) saved.
 */
public abstract class AccountActivity extends BaseActivity {

    protected abstract void loadData();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate follows the subclass's onCreate, so the views loadData fills already exist.
        LoadIndicator.showLoading(this);
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit returns something other than RESULT_OK and keeps the shown profile.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            LoadIndicator.showLoading(this);
            loadData();
        }
    }
}
