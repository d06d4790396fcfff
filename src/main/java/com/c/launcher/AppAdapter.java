/*
 * Lists the device's launcher activities as cards for a list or grid view, with this app's own
 * entry first and the rest sorted by label. reload queries PackageManager into the full list all
 * and copies it into items, the list actually shown. setItems replaces only items, so a subset can
 * be shown while allItems still returns a copy of everything. getView binds icon, label and
 * colour, and resizes the icon to Screen.iconSide. It also drives focus styling through
 * FocusAnimator for both touch and key input and reports clicks by position to the OnCardClick
 * listener.
 */
package com.c.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppAdapter extends BaseAdapter {

    /**
     * Receives the adapter position of the clicked card; the receiver looks the app up with
     * getItem.
     */
    public interface OnCardClick { void onAppClick(int position); }

    public static class AppItem {
        public final String label;
        public final String pkg;
        public final String cls;
        public final Drawable icon;
        public AppItem(String label, String pkg, String cls, Drawable icon) {
            this.label = label; this.pkg = pkg; this.cls = cls; this.icon = icon;
        }
    }

    private final Context ctx;
    private final List<AppItem> items = new ArrayList<AppItem>();
    /**
     * Full result of the last reload; items holds what getCount and getView actually show.
     */
    private final List<AppItem> all = new ArrayList<AppItem>();
    private OnCardClick cardClick;
    /**
     * Volatile, so a value set from another thread is seen by getView on the main thread.
     */
    private volatile boolean lightBg = false;

    public AppAdapter(Context c) { this.ctx = c; reload(); }

    public void setOnCardClick(OnCardClick l) { this.cardClick = l; }

    /**
     * Does not call notifyDataSetChanged, so a caller that reloads after the adapter is attached
     * must refresh the view itself or go through setItems.
     */
    public void reload() {
        // 全程 try/catch：查询或读取 app 信息出错时，保留已收集到的部分。
        all.clear();
        try {
            PackageManager pm = ctx.getPackageManager();
            Intent main = new Intent(Intent.ACTION_MAIN, null);
            main.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = pm.queryIntentActivities(main, 0);
            for (ResolveInfo ri : apps) {
                // Entries without activity info are skipped because the package, class and icon
                // all come from it.
                if (ri.activityInfo == null) continue;
                String pkg = ri.activityInfo.packageName;
                Drawable icon = null;
                try { icon = ri.activityInfo.loadIcon(pm); } catch (Throwable ignored) {}
                // A missing or failing icon falls back to the system default activity icon, and a
                // failing label falls back to the package name, so every kept entry has both.
                if (icon == null) icon = pm.getDefaultActivityIcon();
                String label;
                try { label = ri.loadLabel(pm).toString(); } catch (Throwable t) { label = pkg; }
                all.add(new AppItem(label, pkg, ri.activityInfo.name, icon));
            }
            // 本应用排在最前，其余按名称排序（忽略大小写）
            Collections.sort(all, new Comparator<AppItem>() {
                @Override public int compare(AppItem a, AppItem b) {
                    boolean selfA = ctx.getPackageName().equals(a.pkg);
                    boolean selfB = ctx.getPackageName().equals(b.pkg);
                    // If exactly one side is this app, that alone decides the order; otherwise
                    // labels compare ignoring case, so "camera" sorts before "Clock".
                    if (selfA != selfB) return selfA ? -1 : 1;
                    return a.label.compareToIgnoreCase(b.label);
                }
            });
        } catch (Throwable t) {
        }
        // Runs even after a failure, so items shows whatever was collected before the error.
        items.clear();
        items.addAll(all);
    }

    public List<AppItem> allItems() { return new ArrayList<AppItem>(all); }

    /** 切换壁纸亮/暗以调整 label 文字颜色。 */
    public void setLightBg(boolean b) {
        // Skipping an unchanged value avoids redrawing every card on repeated calls.
        if (lightBg == b) return;
        lightBg = b;
        notifyDataSetChanged();
    }
    public boolean isLightBg() { return lightBg; }

    public void setItems(List<AppItem> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @Override public int getCount() { return items.size(); }
    @Override public AppItem getItem(int p) { return items.get(p); }
    /**
     * The position doubles as the id, so ids are not stable across setItems or reload.
     */
    @Override public long getItemId(int p) { return p; }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) v = LayoutInflater.from(ctx).inflate(R.layout.item_app, parent, false);
        AppItem info = getItem(position);
        ImageView iv = v.findViewById(R.id.ivIcon);
        TextView tv = v.findViewById(R.id.tvName);
        // icon
        if (iv != null) {
            iv.setImageDrawable(info.icon);
            int s = Screen.iconSide(parent.getContext());
            ViewGroup.LayoutParams lp = iv.getLayoutParams();
            // The layout params are rewritten only when the side differs, which avoids a layout
            // pass on every bind of a recycled view.
            if (lp != null && (lp.width != s || lp.height != s)) {
                lp.width = s; lp.height = s; iv.setLayoutParams(lp);
            }
        }
        // label
        if (tv != null) {
            tv.setText(info.label);
            // 浅色壁纸用深色字，深色壁纸用浅色字
            tv.setTextColor(lightBg ? 0xFF5A6474 : ThemeManager.TEXT_SUB);
        }
        v.setTag(R.id.tagAppName, tv);

        // 复用时复位缩放
        v.setScaleX(1f);
        v.setScaleY(1f);

        // 触屏走 ACTION_DOWN 立即进入焦点样式 + UP/CANCEL 后延迟按真实焦点恢复；
        // 物理按键走焦点变化的视觉反馈。
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                FocusAnimator.setFocusState(view, hasFocus);
            }
        });
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(final View view, MotionEvent ev) {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Touch does not move focus, so the focused style is applied by hand on
                        // press.
                        FocusAnimator.setFocusState(view, true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // 延迟后按真实焦点恢复样式
                        view.postDelayed(new Runnable() {
                            @Override public void run() {
                                FocusAnimator.setFocusState(view, view.isFocused());
                            }
                        }, 180);
                        break;
                }
                // Returning false lets the event go on to the click listener set below.
                return false;
            }
        });
        // Listeners are replaced on every bind, so position always matches the card's current
        // position, even for recycled views.
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                CLog.i("app card click pos=" + position);
                if (cardClick != null) cardClick.onAppClick(position);
            }
        });
        return v;
    }
}
