/*
 * Live channel data shared by the live page and the player: CACHE holds the groups of the last
 * loaded live source (the live page fills it), each group a list of channels {name, url}. One
 * channel name may appear with several addresses (lines); urlsFor gives the player the other
 * addresses of a name, in list order, to try when the playing one fails.
 */
package com.c.launcher;

import java.util.ArrayList;
import java.util.List;

public final class LiveApi {

    public static final class Channel {
        public final String name, url;
        public Channel(String name, String url) { this.name = name; this.url = url; }
    }

    public static final class Group {
        public final String name;
        public final List<Channel> channels = new ArrayList<Channel>();
        public Group(String name) { this.name = name; }
    }

    /** 已加载的直播分组（直播页填充）。 */
    public static final List<Group> CACHE = new ArrayList<Group>();

    private LiveApi() {}

    /** 同名频道的其它线路（按列表顺序、去重），不含正在播的 url。 */
    public static String[] urlsFor(String name, String url) {
        ArrayList<String> out = new ArrayList<String>();
        for (Group g : CACHE) {
            for (Channel c : g.channels) {
                if (name == null || !name.equals(c.name) || c.url == null) continue;
                if (c.url.equals(url) || out.contains(c.url)) continue;
                out.add(c.url);
            }
        }
        return out.toArray(new String[out.size()]);
    }
}
