// Stand-in for SwipeMenuListView (baoyz): a ListView whose rows are the adapter's view followed by
// the row's menu (from the SwipeMenuCreator), hidden until the row is swiped left or smoothOpenMenu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * Wraps the adapter so each row is the adapter's view beside a menu strip that the creator fills
 * anew on every binding. Touches are watched so a row swiped left shows its menu. At most one menu
 * is open, the one at mOpenPosition, and a touch on any other row closes it.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;
    private int mOpenPosition = INVALID_POSITION, mSwipePosition = INVALID_POSITION;
    private float mDownX, mDownY;
    private final int mSlop;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /**
     * The menu appears or vanishes at once by visibility, and only on rows now on screen; the
     * library slides the row instead. INVALID_POSITION closes every menu.
     */
    public void smoothOpenMenu(int position) {
        mOpenPosition = position;
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof MenuRow) {
                MenuRow row = (MenuRow) getChildAt(i);
                row.menuView.setVisibility(row.position == position ? VISIBLE : GONE);
            }
    }

    private MenuRow rowAt(int position) {
        View v = getChildAt(position - getFirstVisiblePosition());
        return v instanceof MenuRow ? (MenuRow) v : null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwipePosition = INVALID_POSITION;
            if (mOpenPosition != INVALID_POSITION && pointToPosition((int) mDownX, (int) mDownY) != mOpenPosition)
                smoothOpenMenu(INVALID_POSITION);
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = ev.getX() - mDownX;
            if (mSwipePosition == INVALID_POSITION && Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                int position = pointToPosition((int) mDownX, (int) mDownY);
                if (position != INVALID_POSITION && rowAt(position) != null) {
                    mSwipePosition = position;
                    if (mOnSwipeListener != null)
                        mOnSwipeListener.onSwipeStart(position);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
            }
            if (mSwipePosition != INVALID_POSITION)
                return true;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mSwipePosition != INVALID_POSITION) {
                int position = mSwipePosition;
                mSwipePosition = INVALID_POSITION;
                if (ev.getX() < mDownX)
                    smoothOpenMenu(position);
                else if (position == mOpenPosition)
                    smoothOpenMenu(INVALID_POSITION);
                if (mOnSwipeListener != null)
                    mOnSwipeListener.onSwipeEnd(position);
                return true;
            }
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private static class MenuRow extends LinearLayout {
        View content;
        final LinearLayout menuView;
        SwipeMenu menu;
        int position;

        MenuRow(Context context) {
            super(context);
            menuView = new LinearLayout(context);
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }

    private View createItemView(final MenuRow row, SwipeMenuItem item, final int index) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackground(item.getBackground());
        if (item.getIcon() != null) {
            ImageView icon = new ImageView(getContext());
            icon.setImageDrawable(item.getIcon());
            layout.addView(icon);
        }
        if (item.getTitle() != null) {
            TextView title = new TextView(getContext());
            title.setText(item.getTitle());
            title.setGravity(Gravity.CENTER);
            title.setTextSize(item.getTitleSize());
            title.setTextColor(item.getTitleColor());
            layout.addView(title);
        }
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean keepOpen = mOnMenuItemClickListener != null
                        && mOnMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
                if (!keepOpen)
                    smoothOpenMenu(INVALID_POSITION);
            }
        });
        return layout;
    }

    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : new MenuRow(getContext());
            View content = mAdapter.getView(position, row.content, parent);
            if (content != row.content) {
                if (row.content != null)
                    row.removeView(row.content);
                if (content.getParent() instanceof ViewGroup)
                    ((ViewGroup) content.getParent()).removeView(content);
                ViewGroup.LayoutParams lp = content.getLayoutParams();
                row.addView(content, 0, new LinearLayout.LayoutParams(0,
                        lp != null ? lp.height : LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                row.content = content;
            }
            // The menu is built for every binding, so a recycled row never keeps another type's menu.
            row.position = position;
            row.menu = new SwipeMenu(getContext());
            row.menu.setViewType(mAdapter.getItemViewType(position));
            if (mMenuCreator != null)
                mMenuCreator.create(row.menu);
            row.menuView.removeAllViews();
            List<SwipeMenuItem> items = row.menu.getMenuItems();
            for (int i = 0; i < items.size(); i++)
                row.menuView.addView(createItemView(row, items.get(i), i),
                        new LinearLayout.LayoutParams(items.get(i).getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
            row.menuView.setVisibility(position == mOpenPosition ? VISIBLE : GONE);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
