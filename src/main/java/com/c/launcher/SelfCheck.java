/*
 * Decides whether the running APK is signed with the expected key. isOfficial hashes the first
 * signing certificate with SHA-256 and renders it as lowercase hex. It then compares that string
 * with configuredOfficial. configuredOfficial prefers a value stored in the "cdesk_signcheck"
 * preferences and otherwise rebuilds a built-in string from four int segments. Every failure path
 * yields false from isOfficial.
 */
package com.c.launcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

/** Self-check: compares the SHA-256 of the running APK's first signing
 *  certificate with the official signature hash. The expected hash is
 *  stored XOR-obfuscated; the local config "official_signature"
 *  overrides it when set. */
public final class SelfCheck {

    private SelfCheck() {}

    /**
     * A stored value under KEY_OFFICIAL in this preferences file replaces the built-in expected
     * hash.
     */
    private static final String CONFIG_PREFS   = "cdesk_signcheck";
    private static final String KEY_OFFICIAL   = "official_signature";

    // Official signature hash, XOR-obfuscated in four segments.
    private static final int[] OBF_SEG0 = {
        59,   56,   104,  107,  98,   98,   108,  59,   99,
        62,   59,   56,  59,   60,   111,  106,  
    };
    private static final int[] OBF_SEG1 = {
        4,   8,   8,   15,  5,   88,  12,  89,  89,
        10,   8,   9,   15,  11,  5,   5,  
    };
    private static final int[] OBF_SEG2 = {
        28,   76,   79,   76,   71,   24,   72,   78,   76,
        72,   70,   70,  29,  28,   29,   27,  
    };
    private static final int[] OBF_SEG3 = {
        26,   31,   31,   77,   29,   77,   31,   76,  25,
        22,  23,  31,  29,  29,   77,  24,  
    };
    private static final int[] OBF_KEYS = {
        90,   60,   126,  47,  
    };

    /**
     * Each segment i is XORed entry by entry with OBF_KEYS[i]. OBF_KEYS must therefore have one
     * key per segment. Four 16-entry segments give 64 characters, the same length as the hex
     * string built in isOfficial.
     */
    private static String officialHash() {
        // XOR each segment with its own key to recover the hex hash.
        int[][] segs = { OBF_SEG0, OBF_SEG1, OBF_SEG2, OBF_SEG3 };
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0; i < segs.length; i++) {
            int[] arr = segs[i];
            int k = OBF_KEYS[i];
            for (int j = 0; j < arr.length; j++) {
                sb.append((char)(arr[j] ^ k));
            }
        }
        return sb.toString();
    }

    /** True when the running APK is signed with the official key. */
    public static boolean isOfficial(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(
                    c.getPackageName(), PackageManager.GET_SIGNATURES);
            if (pi == null || pi.signatures == null
                    || pi.signatures.length == 0) return false;
            // Only signatures[0] is hashed, so any further signing certificates never affect the
            // result.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(pi.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // Masking turns the signed byte into 0–255. Padding keeps two characters per byte:
                // 0x0A becomes "0a", not "a". So 32 digest bytes always give 64 characters.
                int v = b & 0xFF;
                if (v < 16) sb.append('0');
                sb.append(Integer.toHexString(v));
            }
            String got = sb.toString();
            CLog.i("apk signature " + got);
            String sig = configuredOfficial(c);
            // The comparison is exact and case-sensitive. Integer.toHexString emits lowercase, so
            // a configured override must be lowercase hex to ever match.
            return sig.equals(got);
        } catch (Throwable t) {
            // Any exception, including a missing SHA-256 provider or package lookup failure, is
            // logged and reported as not official.
            CLog.e("signature check failed: " + t);
            return false;
        }
    }

    /**
     * Returns the stored override when the key exists, and the built-in string when it is absent
     * or reading preferences throws.
     */
    private static String configuredOfficial(Context c) {
        try {
            SharedPreferences p = c.getSharedPreferences(CONFIG_PREFS,
                    Context.MODE_PRIVATE);
            String v = p.getString(KEY_OFFICIAL, null);
            return v == null ? officialHash() : v;
        } catch (Throwable e) {
            return officialHash();
        }
    }
}
