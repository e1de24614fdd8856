/*
 * Base activity that wraps every content layout in a custom title bar and sends its left and right
 * button clicks to doLeft and doRight, which subclasses can override. It also reports resume and
 * pause to the analytics SDK and hides the soft keyboard on touches no view handles. Each setTitle
 * overload sets the title text and decides, from the text and icon it is given, which title bar
 * buttons show. They depend on setContentView having installed the title bar first.
 */
package com.ixvabex.imoce;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valrivio.common.sketch.Drawables;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;
import com.ixvabex.imoce.utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends FragmentActivity {

    /**
     * Shared empty drawable used to clear a button's compound drawables on all four sides when no
     * icon is given.
     */
    private static Drawable mCleanDrawable = new ColorDrawable();

    @Override
    public void setContentView(int layoutResID) {
        // Routes every plain setContentView call through the default title bar layout.
        setContentView(layoutResID, R.layout.layout_titlebar);
    }

    public void setContentView(int layoutResID, int titlebarResId) {
        // Android requires window features to be requested before content is added, so this must
        // precede super.setContentView.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.setContentView(layoutResID);
        Utils.setupStatusBar(this);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, titlebarResId);

        // The buttons are optional in a title bar layout, so listeners are attached only to those
        // that exist.
        if (findViewById(R.id.titlebar_left_btn) != null) {
            findViewById(R.id.titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doLeft(view);
                }
            });
        }

        if (findViewById(R.id.titlebar_right_btn) != null) {
            findViewById(R.id.titlebar_right_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doRight(view);
                }
            });
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Requires the current title bar layout to contain a view with id titlebar.
     */
    public void setTitlebarColor(int color) {
        findViewById(R.id.titlebar).setBackgroundColor(color);
    }

    /**
     * Title only: both side buttons are hidden.
     */
    protected void setTitle(String title) {
        if (findViewById(R.id.titlebar_title) != null)
            ((TextView) findViewById(R.id.titlebar_title)).setText(title);

        if (findViewById(R.id.titlebar_left_btn) != null)
            findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);

        if (findViewById(R.id.titlebar_right_btn) != null)
            findViewById(R.id.titlebar_right_btn).setVisibility(View.GONE);
    }

    protected void setTitle(String title, boolean backBtn) {
        if (findViewById(R.id.titlebar_title) != null)
            ((TextView) findViewById(R.id.titlebar_title)).setText(title);

        // The back button branch does not check for the view, so a title bar without a left button
        // fails here when backBtn is true.
        if (backBtn) {
            ((TextView) findViewById(R.id.titlebar_left_btn)).setText("");
            findViewById(R.id.titlebar_left_btn).setVisibility(View.VISIBLE);
            Drawable d = Drawables.getDrawable(this, R.drawable.titlebar_back);
            ((TextView) findViewById(R.id.titlebar_left_btn)).setCompoundDrawables(d, null, null, null);
        } else {
            if (findViewById(R.id.titlebar_left_btn) != null)
                findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);
        }

        if (findViewById(R.id.titlebar_right_btn) != null)
            findViewById(R.id.titlebar_right_btn).setVisibility(View.GONE);
    }

    protected void setTitle(String title, String rightBtn) {
        setTitle(title, rightBtn, 0);
    }

    /**
     * Configures only the right button and hides the left one. Blank rightBtn leaves the previous
     * text in place, but the button is then hidden unless an icon is given.
     */
    protected void setTitle(String title, String rightBtn, int rightBtnIcon) {
        if (findViewById(R.id.titlebar_title) != null)
            ((TextView) findViewById(R.id.titlebar_title)).setText(title);

        if (findViewById(R.id.titlebar_left_btn) != null)
            findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);

        if (StrUtil.isNotBlank(rightBtn))
            ((TextView) findViewById(R.id.titlebar_right_btn)).setText(rightBtn);

        // The icon goes on the right side of the button text; zero clears any icon set earlier.
        if (rightBtnIcon != 0) {
            Drawable d = Drawables.getDrawable(this, rightBtnIcon);
            ((TextView) findViewById(R.id.titlebar_right_btn)).setCompoundDrawables(null, null, d, null);
        } else if (findViewById(R.id.titlebar_right_btn) != null) {
            ((TextView) findViewById(R.id.titlebar_right_btn)).setCompoundDrawables(mCleanDrawable, mCleanDrawable, mCleanDrawable, mCleanDrawable);
        }

        // Example: ("Orders", "Save", 0) shows a right button reading "Save" with no icon, while
        // ("Orders", null, 0) hides it.
        if (StrUtil.isNotBlank(rightBtn) || rightBtnIcon != 0) {
            findViewById(R.id.titlebar_right_btn).setVisibility(View.VISIBLE);
        } else {
            if (findViewById(R.id.titlebar_right_btn) != null)
                findViewById(R.id.titlebar_right_btn).setVisibility(View.GONE);
        }
    }

    protected void setTitle(String title, boolean leftBtn, String rightBtn) {
        setTitle(title, leftBtn, rightBtn, 0);
    }

    /**
     * Unlike the three-argument right-button variant, a blank rightBtn here clears the old text to
     * an empty string.
     */
    protected void setTitle(String title, boolean leftBtn, String rightBtn, int rightBtnIcon) {
        if (findViewById(R.id.titlebar_title) != null)
            ((TextView) findViewById(R.id.titlebar_title)).setText(title);

        if (leftBtn) {
            ((TextView) findViewById(R.id.titlebar_left_btn)).setText("");
            findViewById(R.id.titlebar_left_btn).setVisibility(View.VISIBLE);
            Drawable d = Drawables.getDrawable(this, R.drawable.titlebar_back);
            ((TextView) findViewById(R.id.titlebar_left_btn)).setCompoundDrawables(d, null, null, null);
        } else {
            if (findViewById(R.id.titlebar_left_btn) != null)
                findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);
        }

        if (StrUtil.isNotBlank(rightBtn))
            ((TextView) findViewById(R.id.titlebar_right_btn)).setText(rightBtn);
        else if (findViewById(R.id.titlebar_right_btn) != null)
            ((TextView) findViewById(R.id.titlebar_right_btn)).setText("");

        if (rightBtnIcon != 0) {
            Drawable d = Drawables.getDrawable(this, rightBtnIcon);
            ((TextView) findViewById(R.id.titlebar_right_btn)).setCompoundDrawables(mCleanDrawable, mCleanDrawable, d, mCleanDrawable);
        } else if (findViewById(R.id.titlebar_right_btn) != null) {
            ((TextView) findViewById(R.id.titlebar_right_btn)).setCompoundDrawables(mCleanDrawable, mCleanDrawable, mCleanDrawable, mCleanDrawable);
        }

        if (StrUtil.isNotBlank(rightBtn) || rightBtnIcon != 0) {
            findViewById(R.id.titlebar_right_btn).setVisibility(View.VISIBLE);
        } else {
            if (findViewById(R.id.titlebar_right_btn) != null)
                findViewById(R.id.titlebar_right_btn).setVisibility(View.GONE);
        }
    }

    /**
     * The delegated call hides the left button and sets up the right one; the code below then
     * rebuilds the left button from leftBtn and leftBtnIcon. Example: ("Orders", "", 0, "Save", 0)
     * leaves the left button hidden and shows "Save" on the right.
     */
    protected void setTitle(String title, String leftBtn, int leftBtnIcon, String rightBtn, int rightBtnIcon) {
        //无论有无，都会赋值
        setTitle(title, rightBtn, rightBtnIcon);

        if (StrUtil.isNotBlank(leftBtn))
            ((TextView) findViewById(R.id.titlebar_left_btn)).setText(leftBtn);
        else if (findViewById(R.id.titlebar_left_btn) != null)
            ((TextView) findViewById(R.id.titlebar_left_btn)).setText("");

        if (leftBtnIcon != 0) {
            Drawable d = Drawables.getDrawable(this, leftBtnIcon);
            ((TextView) findViewById(R.id.titlebar_left_btn)).setCompoundDrawables(d, mCleanDrawable, mCleanDrawable, mCleanDrawable);
        } else if (findViewById(R.id.titlebar_left_btn) != null) {
            ((TextView) findViewById(R.id.titlebar_left_btn)).setCompoundDrawables(mCleanDrawable, mCleanDrawable, mCleanDrawable, mCleanDrawable);
        }

        if (StrUtil.isNotBlank(leftBtn) || leftBtnIcon != 0) {
            findViewById(R.id.titlebar_left_btn).setVisibility(View.VISIBLE);
        } else {
            if (findViewById(R.id.titlebar_left_btn) != null)
                findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Activity.onTouchEvent only receives touches that no child view consumed, so tapping
        // empty space closes the keyboard.
        Utility.hideSoftKeyboard(this);
        return super.onTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed so the closing activity leaves with the push-left-in
        // and push-right-out animations.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The default left title bar action behaves like the system back key, including its exit
     * animation.
     */
    public void doLeft(View view) {
        onBackPressed();
    }

    /**
     * Empty by default; a subclass overrides it to react to the right title bar button.
     */
    public void doRight(View view) {

    }
}
