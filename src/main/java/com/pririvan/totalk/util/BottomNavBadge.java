package com.pririvan.totalk.util;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pririvan.totalk.R;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * 显示底部导航的未读消息标
 */
public class BottomNavBadge {

    /**
     * 显示底部导航未读消息角标
     */
    public static void showBadge(BottomNavigationView mBNV, int itemIndex) {
        FrameLayout itemView = getItemView(mBNV, itemIndex);
        View view = itemView.findViewById(R.id.notifications_badge);
        if (view != null) {
            //已经存在角标
            view.setVisibility(View.VISIBLE);
        } else {
            //创建角标
            LayoutInflater.from(mBNV.getContext()).inflate(R.layout.notifications_badge, itemView, true);
        }
    }

    /**
     * 定位到指定的底部导航图标
     */
    private static BottomNavigationItemView getItemView(BottomNavigationView mBNV, int itemIndex) {
        BottomNavigationMenuView mbottomNavigationMenuView = (BottomNavigationMenuView) mBNV.getChildAt(0);
        BottomNavigationItemView itemView =
                (BottomNavigationItemView) mbottomNavigationMenuView.getChildAt(itemIndex);
        return itemView;
    }

    /**
     * 返回是否存在Badge
     */
    public static Boolean hasBadge(BottomNavigationView mBNV, int itemIndex) {
        FrameLayout itemView = getItemView(mBNV, itemIndex);
        TextView view = itemView.findViewById(R.id.notifications_badge);
        if (view == null) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 设置BadgeText
     */
    public static void setBadgeText(BottomNavigationView mBNV, int itemIndex, String desc) {
        FrameLayout itemView = getItemView(mBNV, itemIndex);
        TextView view = itemView.findViewById(R.id.notifications_badge);
        if (view != null) {
            view.setText(desc);
        }
    }

    /**
     * 隐藏底部导航栏角标
     */
    public static void hideBadge(BottomNavigationView mBNV, int itemIndex) {
        FrameLayout itemView = getItemView(mBNV, itemIndex);
        View view = itemView.findViewById(R.id.notifications_badge);
        if (view != null) {
            //已经存在角标
            view.setVisibility(View.GONE);
        }
    }
}
