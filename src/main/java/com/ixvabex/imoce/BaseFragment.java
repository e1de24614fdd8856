/*
 * Base for fragments whose layout has a title bar: a title text plus left and right buttons, each
 * looked up by id under the root view mFragment. onAttach keeps the host activity typed as T, and
 * onActivityCreated wires the two buttons to the overridable doLeft and doRight hooks. The
 * setTitle overloads set the title text and decide each button's text, icon and visibility.
 * mFragment is never assigned in this class, so a subclass must set it before onActivityCreated
 * runs, because every method here dereferences it.
 */
package com.ixvabex.imoce;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.valrivio.common.sketch.Drawables;
import com.valrivio.common.utils.StrUtil;
import com.valrivio.common.utils.Utility;

public abstract class BaseFragment <T extends Activity> extends Fragment
{
    /**
     * One empty ColorDrawable shared by every instance. It is put into all four compound-drawable
     * slots of a button to replace any icon an earlier call set.
     */
    private static Drawable mCleanDrawable = new ColorDrawable();

    protected T     mActivity = null;
    protected View  mFragment = null;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast is unchecked because T is erased, so a host of the wrong type is not caught
        // here but fails later where mActivity is used as T.
        mActivity = (T)activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached only to buttons present at this point; a button missing now never
        // triggers doLeft or doRight.
        if (mFragment.findViewById(R.id.titlebar_left_btn) != null) {
            mFragment.findViewById(R.id.titlebar_left_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doLeft(v);
                }
            });
        }

        if (mFragment.findViewById(R.id.titlebar_right_btn) != null) {
            mFragment.findViewById(R.id.titlebar_right_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doRight(v);
                }
            });
        }
    }

    public void setTitlebarColor(int color)
    {
        mFragment.findViewById(R.id.titlebar).setBackgroundColor(color);
    }

    /**
     * Only the title view is null-checked here; this overload always hides both buttons, so the
     * layout must contain them.
     */
    protected void setTitle(String title)
    {
        if (mFragment.findViewById(R.id.titlebar_title) != null)
            ((TextView)mFragment.findViewById(R.id.titlebar_title)).setText(title);
        mFragment.findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);
        mFragment.findViewById(R.id.titlebar_right_btn).setVisibility(View.GONE);
    }

    /**
     * With back true, the left button is shown with empty text and keeps whatever icon it already
     * has. The right button is always hidden.
     */
    protected void setTitle(String title, boolean back)
    {
        ((TextView)mFragment.findViewById(R.id.titlebar_title)).setText(title);
        if (back) {
            ((TextView)mFragment.findViewById(R.id.titlebar_left_btn)).setText("");
            mFragment.findViewById(R.id.titlebar_left_btn).setVisibility(View.VISIBLE);
        }
        else
            mFragment.findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);
        mFragment.findViewById(R.id.titlebar_right_btn).setVisibility(View.GONE);
    }

    protected void setTitle(String title, String right)
    {
        setTitle(title, right, 0);
    }

    /**
     * Always hides the left button. The right button shows text, an icon or both, and is hidden
     * when it would have neither.
     */
    protected void setTitle(String title, String right, int rightResId)
    {
        ((TextView)mFragment.findViewById(R.id.titlebar_title)).setText(title);
        mFragment.findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);
        if (StrUtil.isNotBlank(right))
            ((TextView)mFragment.findViewById(R.id.titlebar_right_btn)).setText(right);
        else
            ((TextView)mFragment.findViewById(R.id.titlebar_right_btn)).setText("");

        // setCompoundDrawables draws with the drawable's own bounds, so the icon is sized here to
        // an 18 dp square converted to pixels.
        if (rightResId != 0) {
            Drawable rightDrawable = getResources().getDrawable(rightResId, null);
            rightDrawable.setBounds(0, 0, Utility.dip2px(mActivity, 18), Utility.dip2px(mActivity, 18));
            ((TextView) mFragment.findViewById(R.id.titlebar_right_btn)).setCompoundDrawables(null, null, rightDrawable, null);
        }
        else
            ((TextView)mFragment.findViewById(R.id.titlebar_right_btn)).setCompoundDrawables(mCleanDrawable, mCleanDrawable, mCleanDrawable, mCleanDrawable);

        // For example, right "Save" with rightResId 0 shows the button with text only, while a
        // blank right with 0 hides it.
        if (StrUtil.isNotBlank(right) || (rightResId != 0))
            mFragment.findViewById(R.id.titlebar_right_btn).setVisibility(View.VISIBLE);
        else
            mFragment.findViewById(R.id.titlebar_right_btn).setVisibility(View.GONE);
    }

    protected void setTitle(String title, boolean back, String right)
    {
        setTitle(title, back, right, 0);
    }

    /**
     * Skips a missing title or a missing button on most paths. A non-blank right or a nonzero
     * rightResId still requires the right button to exist. The back case also puts
     * R.drawable.titlebar_back in the left slot.
     */
    protected void setTitle(String title, boolean back, String right, int rightResId)
    {
        if (mFragment.findViewById(R.id.titlebar_title) != null)
            ((TextView)mFragment.findViewById(R.id.titlebar_title)).setText(title);

        if (back) {
            ((TextView)mFragment.findViewById(R.id.titlebar_left_btn)).setText("");
            mFragment.findViewById(R.id.titlebar_left_btn).setVisibility(View.VISIBLE);

            Drawable leftDrawable = Drawables.getDrawable(mActivity, R.drawable.titlebar_back);
            ((TextView)mFragment.findViewById(R.id.titlebar_left_btn)).setCompoundDrawables(leftDrawable, null, null, null);
        }
        else if (mFragment.findViewById(R.id.titlebar_left_btn) != null)
            mFragment.findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);

        if (StrUtil.isNotBlank(right))
            ((TextView)mFragment.findViewById(R.id.titlebar_right_btn)).setText(right);
        else if (mFragment.findViewById(R.id.titlebar_right_btn) != null)
            ((TextView)mFragment.findViewById(R.id.titlebar_right_btn)).setText("");


        // The icon goes in the end slot with the other three slots cleared. No bounds are set
        // here, so its size depends on what Drawables.getDrawable returns.
        if (rightResId != 0) {
            Drawable rightDrawable = Drawables.getDrawable(mActivity, rightResId);
            ((TextView) mFragment.findViewById(R.id.titlebar_right_btn))
                    .setCompoundDrawables(mCleanDrawable, mCleanDrawable, rightDrawable, mCleanDrawable);
        }
        else if (mFragment.findViewById(R.id.titlebar_right_btn) != null) {
            ((TextView) mFragment.findViewById(R.id.titlebar_right_btn))
                    .setCompoundDrawables(mCleanDrawable, mCleanDrawable, mCleanDrawable, mCleanDrawable);
        }

        if (StrUtil.isNotBlank(right) || (rightResId != 0))
            mFragment.findViewById(R.id.titlebar_right_btn).setVisibility(View.VISIBLE);
        else if (mFragment.findViewById(R.id.titlebar_right_btn) != null)
            mFragment.findViewById(R.id.titlebar_right_btn).setVisibility(View.GONE);
    }

    /**
     * Runs the three-argument overload first, which hides the left button and settles the right
     * one. It then fills the left button and shows it again only if it has text or an icon.
     */
    protected void setTitle(String title, String left, int leftResId, String right, int rightResId)
    {
        setTitle(title, right, rightResId);
        if (StrUtil.isNotBlank(left))
            ((TextView)mFragment.findViewById(R.id.titlebar_left_btn)).setText(left);
        else
            ((TextView)mFragment.findViewById(R.id.titlebar_left_btn)).setText("");

        if (leftResId != 0) {
            Drawable leftDrawable = getResources().getDrawable(leftResId, null);
            // Same 18 dp sizing as the right icon, for the same bounds reason.
            leftDrawable.setBounds(0, 0, Utility.dip2px(mActivity, 18), Utility.dip2px(mActivity, 18));
            ((TextView) mFragment.findViewById(R.id.titlebar_left_btn)).setCompoundDrawables(leftDrawable, null, null, null);
        }
        else
            ((TextView)mFragment.findViewById(R.id.titlebar_left_btn)).setCompoundDrawables(mCleanDrawable, mCleanDrawable, mCleanDrawable, mCleanDrawable);

        if (StrUtil.isNotBlank(left) || (leftResId != 0))
            mFragment.findViewById(R.id.titlebar_left_btn).setVisibility(View.VISIBLE);
        else
            mFragment.findViewById(R.id.titlebar_left_btn).setVisibility(View.GONE);
    }

    /**
     * Empty hook called by the left button's listener; subclasses override it to react to the tap.
     */
    public void doLeft(View btn)
    {
    }

    /**
     * Empty hook for the right button, wired the same way.
     */
    public void doRight(View btn)
    {
    }
}
