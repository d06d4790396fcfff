/*
 * The media page's cards on the home grid: video, live, music (type audio), radio, settings and
 * library (favourites and history), each an icon and a name (item_media). typeAt tells
 * MainActivity which screen a position opens; a tap on a card reports its position and type to the
 * OnCardClick listener, the D-pad's OK goes through the grid's own item click. columns is the
 * grid's column count on this page.
 */
package com.c.launcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MediaAdapter extends BaseAdapter {

    public interface OnCardClick { void onCardClick(int pos, String type); }

    // 卡片：类型 / 名称 / 图标（系统图标）
    private static final String[] TYPES = {"video", "live", "audio", "radio", "settings", "library"};
    private static final int[] NAMES = {R.string.vod_title, R.string.live_title, R.string.media_music,
            R.string.radio_title, R.string.settings_card, R.string.library_title};
    private static final int[] ICONS = {android.R.drawable.ic_media_play,
            android.R.drawable.presence_video_online, android.R.drawable.ic_lock_silent_mode_off,
            android.R.drawable.presence_audio_online, android.R.drawable.ic_menu_preferences,
            android.R.drawable.ic_menu_recent_history};

    private final Context ctx;
    private OnCardClick cardClick;

    public MediaAdapter(Context c) { this.ctx = c; }

    public void setOnCardClick(OnCardClick l) { this.cardClick = l; }

    /** 该位置卡片的类型；越界时为 null（MainActivity 按点播处理）。 */
    public String typeAt(int pos) {
        return (pos >= 0 && pos < TYPES.length) ? TYPES[pos] : null;
    }

    // 六张卡片排成两行
    public int columns() { return 3; }

    @Override public int getCount() { return TYPES.length; }
    @Override public Object getItem(int p) { return TYPES[p]; }
    @Override public long getItemId(int p) { return p; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) v = LayoutInflater.from(ctx).inflate(R.layout.item_media, parent, false);
        ((ImageView) v.findViewById(R.id.ivMediaIcon)).setImageResource(ICONS[position]);
        ((TextView) v.findViewById(R.id.tvMediaName)).setText(NAMES[position]);
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                CLog.i("media card click pos=" + position);
                if (cardClick != null) cardClick.onCardClick(position, typeAt(position));
            }
        });
        return v;
    }
}
