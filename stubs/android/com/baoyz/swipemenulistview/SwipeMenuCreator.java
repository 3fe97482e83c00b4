// Stand-in for SwipeMenuListView (baoyz): fills the menu of a row of the given view type.
package com.baoyz.swipemenulistview;

/**
 * Fills one row's menu.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
