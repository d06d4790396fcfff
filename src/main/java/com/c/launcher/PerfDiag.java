/*
 * Collects seven device checks, each producing a Check with a status, a detail text and, for WARN
 * or BAD, a suggestion, and folds them into one Report with a score. diagnose runs the checks in a
 * fixed order on the caller's thread, including a 1 MB file write and a system service query, and
 * subtracts points per status. Hardware data comes from sysfs and procfs through readFile,
 * readLong and parseKb, which turn any read failure into empty or zero so the check becomes
 * UNKNOWN. Startup timing spans calls: markStart stores a timestamp, recordStartup turns it into
 * an elapsed value, and checkStartup reads that value back, all through one SharedPreferences
 * file.
 */
package com.c.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 厂商性能限制诊断 —— 读取 Linux sysfs / procfs 及系统服务状态收集设备性能信息，
 * 对比硬件上限与当前限制值，识别厂商性能限制并给出优化建议。
 */
public class PerfDiag {

    /**
     * Preferences file holding the start timestamp (startup_ms), the measured duration
     * (startup_ms_elapsed) and the startup_ms_done flag.
     */
    private static final String PREF_STARTUP = "perf";
    private static final String KEY_STARTUP_MS = "startup_ms";

    // ---- 状态枚举 ----
    public static final int STATUS_OK = 0;
    /**
     * scoreAdjust deducts 8 for WARN and 15 for BAD; OK and UNKNOWN cost nothing.
     */
    public static final int STATUS_WARN = 1;
    public static final int STATUS_BAD = 2;
    public static final int STATUS_UNKNOWN = 3;

    /**
     * suggestion stays null for OK and UNKNOWN results, since only the WARN and BAD branches set
     * it.
     */
    public static class Check {
        public String name;
        public int status;
        public String detail;
        public String suggestion;
    }

    /**
     * score starts at 100, drops by each check's deduction and is clamped at 0.
     */
    public static class Report {
        public List<Check> checks = new ArrayList<>();
        public int score;           // 0-100
    }

    // ---- 启动耗时记录：使用 SharedPreferences 持久化 ----
    public static void markStart(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF_STARTUP, Context.MODE_PRIVATE);
        // Until recordStartup sets the done flag, each call overwrites the timestamp, so the
        // latest markStart before the first recordStartup is the one measured.
        if (!sp.getBoolean("startup_ms_done", false)) {   // 只记录第一次
            sp.edit().putLong(KEY_STARTUP_MS, System.currentTimeMillis()).apply();
        }
    }

    /** 记录自 markStart 起的耗时，并标记启动记录已完成 */
    public static void recordStartup(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF_STARTUP, Context.MODE_PRIVATE);
        long start = sp.getLong(KEY_STARTUP_MS, 0);
        // Without a prior markStart the stored start is 0, so nothing is written and the done flag
        // stays unset.
        if (start > 0) {
            long elapsed = System.currentTimeMillis() - start;
            sp.edit()
                    .putLong(KEY_STARTUP_MS + "_elapsed", elapsed)
                    .putBoolean("startup_ms_done", true)
                    .apply();
        }
    }

    private static long getStartupElapsed(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(PREF_STARTUP, Context.MODE_PRIVATE);
        // Returns 0 when no duration has been recorded yet, which checkStartup treats as UNKNOWN.
        return sp.getLong(KEY_STARTUP_MS + "_elapsed", 0);
    }

    // ---- 主诊断入口 ----
    public static Report diagnose(Context ctx) {
        Report r = new Report();
        r.score = 100;

        // 1. CPU 频率
        Check cpuFreq = checkCpuFreq();
        r.checks.add(cpuFreq);
        r.score = scoreAdjust(r.score, cpuFreq);

        // 2. CPU 核心
        Check cpuCores = checkCpuCores();
        r.checks.add(cpuCores);
        r.score = scoreAdjust(r.score, cpuCores);

        // 3. 内存
        Check mem = checkMemory(ctx);
        r.checks.add(mem);
        r.score = scoreAdjust(r.score, mem);

        // 4. 存储
        Check storage = checkStorage(ctx);
        r.checks.add(storage);
        r.score = scoreAdjust(r.score, storage);

        // 5. 启动速度
        Check startup = checkStartup(ctx);
        r.checks.add(startup);
        r.score = scoreAdjust(r.score, startup);

        // 6. 后台存活（探测 SpeedService 是否还在跑）
        Check bg = checkBackground(ctx);
        r.checks.add(bg);
        r.score = scoreAdjust(r.score, bg);

        // 7. 电池优化
        Check battery = checkBattery(ctx);
        r.checks.add(battery);
        r.score = scoreAdjust(r.score, battery);

        // Seven BAD results would give 100 − 7 × 15 = −5, which this clamps to 0.
        if (r.score < 0) r.score = 0;
        return r;
    }

    /**
     * Example: one BAD and two WARN results give 100 − 15 − 8 − 8 = 69.
     */
    private static int scoreAdjust(int score, Check c) {
        if (c.status == STATUS_BAD) return score - 15;
        if (c.status == STATUS_WARN) return score - 8;
        // OK 和 UNKNOWN(无数据) 不扣分
        return score;
    }

    // ---- 各项诊断 ----

    private static Check checkCpuFreq() {
        Check c = new Check();
        c.name = "CPU 频率";

        try {
            String maxPath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
            String scalingPath = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";

            long hwMax = readLong(maxPath);
            long limit = readLong(scalingPath);

            // 文件不存在或读不到 → 标记未知，不扣分
            if (hwMax <= 0 || limit <= 0) {
                c.status = STATUS_UNKNOWN;
                c.detail = "当前系统未开放 cpufreq 文件";
                return c;
            }

            // Example: limit 1800000 and hardware 2400000 give 0.75, shown as 75% and rated WARN;
            // below 0.7 is BAD, 0.9 and above is OK.
            double ratio = (double) limit / hwMax;
            // cpufreq 文件的单位是 kHz
            c.detail = String.format(Locale.US, "上限 %d MHz / 硬件 %d MHz（%d%%）",
                    limit / 1000, hwMax / 1000, Math.round(ratio * 100));

            if (ratio < 0.7) {
                c.status = STATUS_BAD;
                c.suggestion = "CPU 上限被锁至硬件的 " + Math.round(ratio * 100) + "%，"
                        + "可尝试关闭厂商的「性能模式限制」或省电策略";
            } else if (ratio < 0.9) {
                c.status = STATUS_WARN;
                c.suggestion = "CPU 上限低于硬件峰值，检查是否启用了省电模式";
            } else {
                c.status = STATUS_OK;
            }
        } catch (Throwable t) {
            c.status = STATUS_UNKNOWN;
            c.detail = "无法读取 cpufreq";
        }
        return c;
    }

    private static Check checkCpuCores() {
        Check c = new Check();
        c.name = "CPU 核心";

        int available = Runtime.getRuntime().availableProcessors();
        c.detail = "可用核心 " + available + " / 逻辑核心 " + available;

        // 检查是否有核心被下线
        try {
            // Only cpu0 through cpuN−1 are read, N being availableProcessors; a file that cannot
            // be read returns "" and counts as offline.
            int total = available;
            int online = 0;
            for (int i = 0; i < total; i++) {
                String p = "/sys/devices/system/cpu/cpu" + i + "/online";
                String val = readFile(p).trim();
                if ("1".equals(val)) online++;
            }
            if (online > 0) {
                c.detail = "在线物理核心 " + online + " / 逻辑核心 " + total;
                // Example: 8 logical cores with 3 online gives 3 < 4 and warns; with 2 or fewer
                // logical cores this never warns.
                if (online < total / 2 && total > 2) {
                    c.status = STATUS_WARN;
                    c.suggestion = "部分 CPU 核心被下线，检查厂商的省电核心策略";
                } else {
                    c.status = STATUS_OK;
                }
            } else {
                c.status = STATUS_UNKNOWN;
                c.detail = "无法读取核心 online 状态";
            }
        } catch (Throwable t) {
            c.status = STATUS_UNKNOWN;
            c.detail = "无法读取核心状态";
        }
        return c;
    }

    private static Check checkMemory(Context ctx) {
        Check c = new Check();
        c.name = "内存可用";

        try {
            // readFile returns at most 4096 bytes, so both fields must appear within that prefix;
            // a missing MemAvailable line leaves 0 and yields UNKNOWN.
            String meminfo = readFile("/proc/meminfo");
            long total = 0, available = 0;
            for (String line : meminfo.split("\n")) {
                if (line.startsWith("MemTotal:")) {
                    total = parseKb(line);
                } else if (line.startsWith("MemAvailable:")) {
                    available = parseKb(line);
                }
            }
            // 无数据（空文件/权限被拒）→ 标记未知，不扣分
            if (total <= 0 || available <= 0) {
                c.status = STATUS_UNKNOWN;
                c.detail = "无法读取内存信息";
                return c;
            }
            // Example: 700000 kB available of 3798152 kB gives 0.18, shown as 683 MB / 3709 MB
            // (18%) and rated WARN; below 0.15 is BAD, 0.25 and above is OK.
            double ratio = (double) available / total;
            c.detail = String.format(Locale.US, "可用 %d MB / 总计 %d MB（%d%%）",
                    available / 1024, total / 1024, Math.round(ratio * 100));

            if (ratio < 0.15) {
                c.status = STATUS_BAD;
                c.suggestion = "可用内存极低，厂商可能在压内存或清理后台，建议关闭其他后台应用";
            } else if (ratio < 0.25) {
                c.status = STATUS_WARN;
                c.suggestion = "可用内存偏低，建议清理后台释放内存";
            } else {
                c.status = STATUS_OK;
            }
        } catch (Throwable t) {
            c.status = STATUS_UNKNOWN;
            c.detail = "无法读取内存信息";
        }
        return c;
    }

    private static Check checkStorage(Context ctx) {
        Check c = new Check();
        c.name = "存储速度";

        // Written into the app cache directory; finally closes the stream and deletes the file,
        // even after a failed or partial write.
        File test = new File(ctx.getCacheDir(), "perfdiag_bench.bin");
        FileOutputStream fos = null;
        try {
            // 写 1MB 测试，统计耗时估算速度
            long start = System.nanoTime();
            fos = new FileOutputStream(test);
            byte[] buf = new byte[65536];
            for (int i = 0; i < buf.length; i++) buf[i] = (byte) (i & 0xff);
            for (int i = 0; i < 16; i++) {        // 16 × 64KB = 1MB
                fos.write(buf);
            }
            fos.flush();
            fos.close();
            long elapsed = System.nanoTime() - start;
            // One megabyte divided by elapsed seconds: 50,000,000 ns is 0.05 s, giving 20 MB/s and
            // WARN; below 10 is BAD, 30 and above is OK.
            double mbPerSec = 1.0 / (elapsed / 1e9);

            c.detail = String.format(Locale.US, "写入 %.1f MB/s", mbPerSec);

            if (mbPerSec < 10) {
                c.status = STATUS_BAD;
                c.suggestion = "存储写入极慢，厂商可能对 I/O 降速，检查是否启用了省电或后台限制";
            } else if (mbPerSec < 30) {
                c.status = STATUS_WARN;
                c.suggestion = "存储写入偏慢，检查存储模式或后台限制";
            } else {
                c.status = STATUS_OK;
            }
        } catch (Throwable t) {
            c.status = STATUS_UNKNOWN;
            c.detail = "无法完成存储测速";
        } finally {
            try { if (fos != null) fos.close(); } catch (Throwable x) { /* ignore */ }
            try { test.delete(); } catch (Throwable x) { /* ignore */ }
        }
        return c;
    }

    private static Check checkStartup(Context ctx) {
        Check c = new Check();
        c.name = "启动耗时";

        long ms = getStartupElapsed(ctx);  // 由 recordStartup 记录的耗时
        if (ms <= 0) {
            c.status = STATUS_UNKNOWN;
            c.detail = "暂无启动记录（首次启动后自动记录）";
            return c;
        }

        c.detail = String.format(Locale.US, "冷启动 %d ms", ms);
        // Example: 1500 ms is WARN, exactly 1000 ms is OK and exactly 2000 ms is still WARN.
        if (ms > 2000) {
            c.status = STATUS_BAD;
            c.suggestion = "冷启动过慢，厂商可能在拖启动或限制后台初始化";
        } else if (ms > 1000) {
            c.status = STATUS_WARN;
            c.suggestion = "启动偏慢，检查是否有后台限制";
        } else {
            c.status = STATUS_OK;
        }
        return c;
    }

    private static Check checkBackground(Context ctx) {
        Check c = new Check();
        c.name = "后台存活";

        try {
            ActivityManager am = (ActivityManager)
                    ctx.getSystemService(Context.ACTIVITY_SERVICE);
            boolean running = false;
            if (am != null) {
                // Scans at most 64 running services and matches SpeedService by fully qualified
                // class name. A null ActivityManager leaves running false and rates the check BAD,
                // not UNKNOWN.
                for (ActivityManager.RunningServiceInfo si : am.getRunningServices(64)) {
                    if (SpeedService.class.getName().equals(si.service.getClassName())) {
                        running = true; break;
                    }
                }
            }
            if (running) {
                c.status = STATUS_OK;
                c.detail = "网速悬浮窗服务运行中";
            } else {
                c.status = STATUS_BAD;
                c.detail = "网速悬浮窗服务未运行，可能被厂商杀后台";
                c.suggestion = "前往守护页开启电池优化豁免，或将应用加入后台白名单";
            }
        } catch (Throwable t) {
            c.status = STATUS_UNKNOWN;
            c.detail = "无法读取服务状态";
        }
        return c;
    }

    private static Check checkBattery(Context ctx) {
        Check c = new Check();
        c.name = "省电豁免";

        try {
            String pn = ctx.getPackageName();
            Object pm = ctx.getSystemService(Context.POWER_SERVICE);
            // Resolved by reflection, so a platform without this method, a null service or a
            // failed call lands in the catch as UNKNOWN.
            boolean ignoring = (Boolean) pm.getClass()
                    .getMethod("isIgnoringBatteryOptimizations", String.class)
                    .invoke(pm, pn);
            if (ignoring) {
                c.status = STATUS_OK;
                c.detail = "已豁免电池优化";
            } else {
                c.status = STATUS_BAD;
                c.detail = "未豁免电池优化，省电策略会限制后台";
                c.suggestion = "前往守护页申请电池优化豁免";
            }
        } catch (Throwable t) {
            c.status = STATUS_UNKNOWN;
            c.detail = "无法查询电池优化状态";
        }
        return c;
    }

    // ---- 工具 ----

    private static String readFile(String path) {
        // One read of up to 4096 bytes, trimmed; any exception or an empty file gives "".
        try (RandomAccessFile raf = new RandomAccessFile(path, "r")) {
            byte[] buf = new byte[4096];
            int n = raf.read(buf);
            return new String(buf, 0, n > 0 ? n : 0).trim();
        } catch (Throwable t) {
            return "";
        }
    }

    private static long readLong(String path) {
        try {
            // An empty or non-numeric string makes parseLong throw, so the caller gets 0.
            return Long.parseLong(readFile(path));
        } catch (Throwable t) {
            return 0;
        }
    }

    private static long parseKb(String line) {
        // "MemTotal:       3798152 kB"
        String[] parts = line.split(":");
        if (parts.length < 2) return 0;
        // The text after the first colon is trimmed and split on whitespace; the first token is
        // the number, the unit is dropped and the value stays in kB.
        String[] nums = parts[1].trim().split("\\s+");
        try {
            return Long.parseLong(nums[0]);
        } catch (Throwable t) {
            return 0;
        }
    }
}
