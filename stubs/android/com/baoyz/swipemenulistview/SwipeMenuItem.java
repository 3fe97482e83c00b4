// Stand-in for SwipeMenuListView (baoyz): one button of a row's swipe menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Holds one menu button's title, colors, sizes and drawables.
 */
public class SwipeMenuItem {

    private final Context mContext;
    private String title;
    private Drawable icon, background;
    private int titleColor, titleSize, width;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(int resId) {
        icon = mContext.getDrawable(resId);
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(int resId) {
        background = mContext.getDrawable(resId);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
