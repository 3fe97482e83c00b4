// Stand-in for SlidingMenu's SlidingFragmentActivity: an Activity (framework fragments) whose
// content view sits in a SlidingMenu beside the behind (menu) view.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends Activity {

    private SlidingMenu mSlidingMenu;

    @Override
    public void setContentView(int layoutResID) {
        // The library attaches the menu in onPostCreate and throws unless a behind view was set;
        // this stub attaches here and never checks.
        getSlidingMenu().setContent(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
        if (mSlidingMenu.getParent() == null)
            super.setContentView(mSlidingMenu);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
    }

    public void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null)
            mSlidingMenu = new SlidingMenu(this);
        return mSlidingMenu;
    }

    public void showMenu() {
        getSlidingMenu().showMenu();
    }

    @Override
    public <T extends View> T findViewById(int id) {
        T v = super.findViewById(id);
        if (v == null && mSlidingMenu != null)
            v = mSlidingMenu.findViewById(id);
        return v;
    }
}
