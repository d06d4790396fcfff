/*
 * Holds the play queue as parallel url and title lists with a current index and a play mode, and
 * computes which entry comes next without starting playback. Callers load entries with set, ask
 * nextIndex, autoNextIndex or prevIndex for a candidate, then commit it with setIndex; the query
 * methods never move index themselves. Shuffle mode walks a permutation kept in shuffleOrder. A
 * forward wrap sets reshufflePending, which the next setIndex consumes to build a fresh
 * permutation that starts at the entry it commits. An index of -1 means no entry is current, and
 * every navigation call then answers 0.
 */
package com.c.launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 播放列表 + 播放模式，纯数据、无系统依赖。
 * 模式：顺序(MODE_SEQUENCE, 播完即停) / 单曲循环(MODE_SINGLE) / 列表循环(MODE_LOOP, 默认) / 随机(MODE_SHUFFLE).
 * 重要语义：{@link #nextIndex()} 是「手动切歌」，单曲循环也不锁住；
 * 只有 {@link #autoNextIndex()}（自然播完）才按单曲循环留在当前条目。
 */
public final class PlayQueue {
    /** 顺序：播放到尾停止，不回头。 */
    public static final int MODE_SEQUENCE = 0;
    /** 单曲循环：自然播完(auto)重播当前；手动切换仍按列表前后走。 */
    public static final int MODE_SINGLE = 1;
    /** 列表循环：顺序播放并在尾部回到开头；为默认模式。 */
    public static final int MODE_LOOP = 2;
    /** 随机：按打乱后的顺序播放一轮，一轮走完后在下次定位时重洗。 */
    public static final int MODE_SHUFFLE = 3;
    public static final int MODE_COUNT = 4;

    /**
     * urls and titles always have the same length, because set adds exactly one title per url and
     * pads missing titles with "".
     */
    private final List<String> urls = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private int index = -1;
    private int mode = MODE_LOOP;
    private boolean live = false;
    /**
     * A permutation of 0..size-1, rebuilt whenever the content, the mode or the random source
     * changes.
     */
    private int[] shuffleOrder = new int[0];
    /**
     * Only a forward wrap in shuffleStep sets this; set, setMode and setIndex clear it.
     */
    private boolean reshufflePending = false;
    private Random random = new Random();

    /** 装入播放队列：index 归 -1，模式不变，重建乱序表。 */
    public void set(List<String> u, List<String> t, boolean isLive) {
        urls.clear();
        titles.clear();
        if (u != null) {
            for (int i = 0; i < u.size(); i++) {
                urls.add(u.get(i) == null ? "" : u.get(i));
                titles.add(t != null && i < t.size() && t.get(i) != null ? t.get(i) : "");
            }
        }
        live = isLive;
        index = -1;
        reshufflePending = false;
        rebuildShuffle();
    }

    /** 把 index 对齐到给定 url；找不到不动。 */
    public void syncTo(String url) {
        // indexOf takes the first match, so with duplicate urls index always lands on the earliest
        // copy.
        int found = url == null ? -1 : urls.indexOf(url);
        if (found >= 0) index = found;
    }

    /** 队列中是否已有这条 url。 */
    public boolean contains(String url) {
        return url != null && urls.contains(url);
    }

    /** 解除与队列的关联：index 归 -1。 */
    public void detach() {
        index = -1;
    }

    public int size() { return urls.size(); }
    public int index() { return index; }
    public boolean live() { return live; }
    public int mode() { return mode; }
    /** 设当前模式（非法值回落到 MODE_LOOP），并重洗乱序表。 */
    public void setMode(int m) {
        // An out-of-range value is not rejected; for example setMode(7) leaves the queue in
        // MODE_LOOP.
        mode = (m < 0 || m >= MODE_COUNT) ? MODE_LOOP : m;
        reshufflePending = false;
        rebuildShuffle();
    }
    /** 下一个模式（按 0→1→2→3→... 环绕）。 */
    public int nextMode() { return (mode + 1) % MODE_COUNT; }
    /** 是否为列表循环模式。 */
    public boolean loop() { return mode == MODE_LOOP; }
    /** setLoop(true) → MODE_LOOP；setLoop(false) → MODE_SEQUENCE。 */
    public void setLoop(boolean on) { setMode(on ? MODE_LOOP : MODE_SEQUENCE); }
    /**
     * Reshuffles at once, so a seeded Random installed after set gives a repeatable order.
     */
    public void setRandom(Random r) { random = r == null ? new Random() : r; rebuildShuffle(); }

    /** 直接定位到任意下标（越界静默忽略）；若随机一轮已走完，则重洗乱序表。 */
    public void setIndex(int i) {
        if (i >= 0 && i < urls.size()) index = i;
        // This runs even when i was rejected, so any setIndex call after a finished round starts a
        // new permutation; the current entry is swapped to its front, so the round skips none.
        if (reshufflePending) {
            reshufflePending = false; rebuildShuffle();
            int p = shufflePosition(index), t = shuffleOrder[0];
            shuffleOrder[0] = shuffleOrder[p]; shuffleOrder[p] = t;
        }
    }
    public String urlAt(int i) { return (i < 0 || i >= urls.size()) ? "" : urls.get(i); }
    public String titleAt(int i) { return (i < 0 || i >= titles.size()) ? "" : titles.get(i); }

    /** 顺序模式播到尾为 false；其他模式在队列非空时恒 true。 */
    public boolean hasNext() {
        // Example in sequence mode with 3 entries: index 2 gives false, while index -1 gives true
        // because -1 < 2.
        return !urls.isEmpty() && (mode != MODE_SEQUENCE || index < urls.size() - 1);
    }
    /** 对称 [hasNext] 语义。 */
    public boolean hasPrev() {
        return !urls.isEmpty() && (mode != MODE_SEQUENCE || index > 0);
    }

    /** 手动下一首：循环模式环绕；顺序模式越界返回 -1；随机按轮洗牌；单曲循环仍按列表前进（不锁住）。 */
    public int nextIndex() {
        return nextIndex(false);
    }

    /** 自然播完(auto)：单曲循环才停留当前条目；其余与 {@link #nextIndex()} 同。 */
    public int autoNextIndex() {
        return nextIndex(true);
    }

    private int nextIndex(boolean auto) {
        if (urls.isEmpty()) return -1;
        // With no current entry every mode starts at entry 0, including shuffle, which does not
        // begin at shuffleOrder[0].
        if (index < 0) return 0;
        if (mode == MODE_SINGLE && auto) return index;
        if (mode == MODE_SHUFFLE) return shuffleStep(1);
        if (mode == MODE_SEQUENCE) return index + 1 < urls.size() ? index + 1 : -1;
        // Loop mode, and single mode on a manual skip; for example with 3 entries, index 2 gives
        // 0.
        return (index + 1) % urls.size();
    }

    /** 上一首：单曲循环按列表前退（不锁住）；顺序模式越界返回 -1；随机按轮逆序取；其余环绕。 */
    public int prevIndex() {
        if (urls.isEmpty()) return -1;
        if (index < 0) return 0;
        if (mode == MODE_SHUFFLE) return shuffleStep(-1);
        if (mode == MODE_SEQUENCE) return index - 1 >= 0 ? index - 1 : -1;
        // Adding size before the modulo keeps the result non-negative; for example index 0 of 3
        // gives (0-1+3)%3 = 2.
        return (index - 1 + urls.size()) % urls.size();
    }

    /** 乱序表走一步：dir=+1 下一个、-1 上一个；向前走过尾部时标记 reshufflePending，下次 setIndex 重洗。 */
    private int shuffleStep(int dir) {
        int n = shuffleOrder.length;
        // With zero or one entries, stepping stays on the current index.
        if (n <= 1) return index;
        int p = shufflePosition(index);
        int next = p + dir;
        // Example: shuffleOrder {2,0,1} with index 1 at position 2; a forward step wraps to
        // position 0, returns 2 and marks a reshuffle. A backward wrap on the next line jumps to
        // the last position without marking one.
        if (next >= n) { next = 0; reshufflePending = dir > 0; }
        if (next < 0) next = n - 1;
        return shuffleOrder[next];
    }

    /** 找 index 在 shuffleOrder 里的位置；找不到视作 0 重起（避免抛异常）。 */
    private int shufflePosition(int target) {
        for (int i = 0; i < shuffleOrder.length; i++) if (shuffleOrder[i] == target) return i;
        // With the fallback position 0, a forward step returns shuffleOrder[1].
        return 0;
    }

    /** 重建：生成 0..n-1 的 Fisher-Yates 打乱序。 */
    private void rebuildShuffle() {
        int n = urls.size();
        shuffleOrder = new int[n];
        for (int i = 0; i < n; i++) shuffleOrder[i] = i;
        // Fisher-Yates
        for (int i = n - 1; i > 0; i--) {
            // nextInt(i + 1) draws from 0..i inclusive, so every permutation is equally likely
            // when the Random is uniform.
            int j = random.nextInt(i + 1);
            int t = shuffleOrder[i];
            shuffleOrder[i] = shuffleOrder[j];
            shuffleOrder[j] = t;
        }
    }
}
