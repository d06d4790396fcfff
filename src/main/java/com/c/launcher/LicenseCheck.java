package com.c.launcher;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LicenseCheck — remote-controlled auth gate against a small JSON token
 * document fetched over HTTP. Tokens are RSA-SHA256 signed; the app embeds
 * the matching public key and uses it to verify every token before
 * trusting it.
 *
 * Behaviour summary:
 *   • Cached, valid, non-expired tokens short-circuit immediately — no
 *     network round-trip.
 *   • On cache miss / fetch, GET the endpoint (2.5s connect, 3s read timeout).
 *   • HTTP succeeded but token invalid/expired → onDenied (LOCK).
 *   • HTTP failed (non-2xx, DNS, timeout) → onLicensed with sentinel cid=offline.
 */
public final class LicenseCheck {

    public interface Callback {
        /** @param cid licensee id (or {@code "offline"} when endpoint unreachable) */
        void onLicensed(String cid, String scope);
        void onDenied(String reason); // "expired" / "denied" / "tamper"
    }

    // RSA public key (X.509 SubjectPublicKeyInfo, base64-of-DER) used ONLY to
    // VERIFY signatures of tokens from the license endpoint.
    private static final String PUB_KEY_B64 =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzzbg" +
        "WmzR5g2qr37acM9r0s0IH+21CHoPE1Lr8b33nH48xPrJcDsW" +
        "i6JmY8ZY28a8oZrNEs0guzuULuLJF1iZ/Gc7JKM46uCtJmWg" +
        "NMqcO8b/xvQC54Ef21/Vz7R5YdELiyd21/C0PFzq/Td/nrgg" +
        "OJyvjlCiQB7mVBQOOSVWDsUsZDHgWaf5EegD9wZzTlEJaFiB" +
        "uVIfWVO5shyFq+GlzWzN27sA04yr5TKexVUVdTjsaxUpF74G" +
        "xxsBKMBOaYBDZ7yOAy88Lx+6IaIBDV3JJk/mQPPyUWRDROAG" +
        "x2eXFjVNotyQhMQjStmzW8Ktif5Nlj34lNVEn6XZhvkuoyi6" +
        "JwIDAQAB";

    // where we fetch the token from.
    private static final String LICENSE_ENDPOINT =
        "https://license.example/beta/" +
        "license_server_url.txt";

    // 7 days grace: a token with a good signature and matching fp is still
    // accepted until exp + grace.
    private static final long GRACE_MS = 7L * 24 * 3600 * 1000;

    private LicenseCheck() {}

    /**
     * Returns the SHA-256 of the APK's signing-cert as hex. A re-signed APK
     * has a different fp, so tokens are bound to it: t.fp must equal
     * signatureFp(ctx) before a token is trusted. Empty string on failure.
     */
    public static String signatureFp(Context ctx) {
        try {
            android.content.pm.PackageInfo pi = ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(),
                                android.content.pm.PackageManager.GET_SIGNATURES);
            if (pi == null || pi.signatures == null || pi.signatures.length == 0) return "";
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] fp = md.digest(pi.signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder(fp.length * 2);
            for (byte b : fp) {
                int u = b & 0xFF;
                if (u < 0x10) sb.append('0');
                sb.append(Integer.toHexString(u));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Synchronous check. Uses cache only — no network round-trip.
     *
     * Also re-verifies the RSA signature and the signature-fp binding so
     * tampering with the local cache can't bypass.
     */
    public static boolean isCachedLicensed(Context ctx) {
        Token t = loadCached(ctx);
        if (t == null) return false;
        String expected = signatureFp(ctx);
        if (!expected.equals(t.fp)) return false;
        if (!verifySig(t)) return false;
        long now = System.currentTimeMillis();
        return now < t.expMs + GRACE_MS;
    }

    /**
     * Asynchronous license check.
     *
     * Order of operations:
     *   1. Read cache. If present, signature-verified and fp-matched:
     *      - not past exp → call back immediately, no network;
     *      - past exp but within grace → call back immediately, THEN kick
     *        off a background network refresh, which calls back again.
     *   2. If cache missing/invalid/past grace → go straight to network.
     *      If network reaches the endpoint but token is invalid/expired →
     *      onDenied. If network fails entirely → onLicensed("offline", "full").
     *
     * Token JSON shape:
     *   { "cid":..., "exp":unix-seconds, "scope":..., 
     *     "fp":"hex-sha256", "sig":"base64(rsa-sha256)" }
     * signed message = cid + "|" + exp + "|" + scope + "|" + fp.
     */
    public static void ensure(final Context ctx, final Callback cb) {
        final String myfp = signatureFp(ctx);
        Token t = loadCached(ctx);
        if (t != null && myfp.equals(t.fp) && verifySig(t)) {
            long now = System.currentTimeMillis();
            if (now < t.expMs) {
                // fresh cache, fully valid — return immediately, no network
                cb.onLicensed(t.cid, t.scope);
                return;
            }
            if (now < t.expMs + GRACE_MS) {
                // grace window: cached token still passes verify, allow boot
                // AND refresh in background (non-blocking).
                cb.onLicensed(t.cid, t.scope);
                fetchAsync(ctx, myfp, cb);
                return;
            }
        }
        // no cache or cache past grace — network-only path
        fetchAsync(ctx, myfp, cb);
    }

    /** Wipe cached token. */
    public static void clear(Context ctx) {
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        } catch (Throwable ignore) {}
    }

    // ----------------------------------------------------------------
    // internals
    // ----------------------------------------------------------------

    private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Fetches the token on a background thread and delivers the result
     * through {@code cb} on the main thread.
     */
    private static final int HTTP_CONNECT_MS = 2500;
    private static final int HTTP_READ_MS = 3000;

    private static void fetchAsync(final Context ctx, final String myfp, final Callback cb) {
        new Thread(new Runnable() {
            public void run() {
                final FetchResult r = fetch(ctx, myfp);
                MAIN.post(new Runnable() {
                    public void run() {
                        // an empty fp means the signing certificate could
                        // not be read → treat as tampered.
                        if (myfp.length() == 0) {
                            cb.onDenied("tamper");
                            return;
                        }
                        if (!r.reachable) {
                            // Network unreachable: allow launch.
                            CLog.i("license endpoint unreachable, fail-open allowing launch");
                            cb.onLicensed("offline", "full");
                            return;
                        }
                        Token t = r.token;
                        if (t == null || !verifySig(t)) {
                            cb.onDenied(t == null ? "denied" : "tamper");
                            return;
                        }
                        if (!myfp.equals(t.fp)) {
                            cb.onDenied("tamper");
                            return;
                        }
                        long now = System.currentTimeMillis();
                        if (now >= t.expMs + GRACE_MS) {
                            cb.onDenied("expired");
                            return;
                        }
                        saveCached(ctx, t);
                        cb.onLicensed(t.cid, t.scope);
                    }
                });
            }
        }).start();
    }

    /** result of one fetch attempt. token==null means "no valid token" →
     *  the caller maps that to onDenied. reachable shows whether the
     *  endpoint HTTP request returned a 2xx response body. */
    private static final class FetchResult {
        final boolean reachable;
        final Token token;
        FetchResult(boolean reachable, Token token) {
            this.reachable = reachable;
            this.token = token;
        }
    }

    /** fetch endpoint synchronously; token is null if the body doesn't parse. */
    private static FetchResult fetch(Context ctx, String myfp) {
        String body = httpGet(LICENSE_ENDPOINT + "?fp=" + myfp);
        if (body == null) return new FetchResult(false, null);
        return new FetchResult(true, parse(body, myfp));
    }

    /** parse the JSON token. returns null on malformed or missing fields. */
    private static Token parse(String jsonText, String myfp) {
        try {
            JSONObject j = new JSONObject(jsonText.trim());
            Token t = new Token();
            t.cid = optStr(j, "cid");
            t.exp = optLong(j, "exp");
            t.scope = optStr(j, "scope");
            t.fp = optStr(j, "fp");
            t.sig = optStr(j, "sig");
            if (t.cid.length() == 0 || t.exp <= 0 || t.fp.length() == 0 || t.sig.length() == 0) return null;
            t.expMs = t.exp * 1000L;
            return t;
        } catch (JSONException e) {
            return null;
        }
    }

    /** RSA-SHA256 verify of the token. */
    private static boolean verifySig(Token t) {
        try {
            byte[] der = android.util.Base64.decode(PUB_KEY_B64, android.util.Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(der);
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(spec);
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(pub);
            String msg = t.cid + "|" + t.exp + "|" + t.scope + "|" + t.fp;
            s.update(msg.getBytes("UTF-8"));
            byte[] sigBytes = android.util.Base64.decode(t.sig, android.util.Base64.DEFAULT);
            return s.verify(sigBytes);
        } catch (Throwable e) {
            CLog.e("license verify failed: " + e);
            return false;
        }
    }

    // ----- cache (SharedPreferences) -----
    private static final String PREFS = "cdesk_license";
    private static final String KEY_CID = "cid";
    private static final String KEY_EXP = "exp";
    private static final String KEY_SCOPE = "scope";
    private static final String KEY_FP = "fp";
    private static final String KEY_SIG = "sig";

    private static Token loadCached(Context ctx) {
        try {
            android.content.SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String cid = p.getString(KEY_CID, null);
            if (cid == null) return null;
            Token t = new Token();
            t.cid = cid;
            t.exp = p.getLong(KEY_EXP, 0L);
            t.scope = p.getString(KEY_SCOPE, "");
            t.fp = p.getString(KEY_FP, "");
            t.sig = p.getString(KEY_SIG, "");
            t.expMs = t.exp * 1000L;
            return t;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void saveCached(Context ctx, Token t) {
        try {
            android.content.SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            p.edit()
                .putString(KEY_CID, t.cid)
                .putLong(KEY_EXP, t.exp)
                .putString(KEY_SCOPE, t.scope)
                .putString(KEY_FP, t.fp)
                .putString(KEY_SIG, t.sig)
                .putLong("fetch_ts", System.currentTimeMillis())
                .apply();
        } catch (Throwable ignore) {}
    }

    private static final class Token {
        String cid = ""; long exp = 0; String scope = ""; String fp = ""; String sig = ""; long expMs = 0;
    }

    // ----- JSON helpers (missing key → "" / 0) -----
    private static String optStr(JSONObject j, String k) {
        Object o = j.opt(k);
        return o == null ? "" : o.toString();
    }

    private static long optLong(JSONObject j, String k) {
        Object o = j.opt(k);
        if (o == null) return 0L;
        try { return Long.parseLong(o.toString()); } catch (NumberFormatException e) { return 0L; }
    }

    // ----- HTTPURLConnection GET with timeouts -----
    private static String httpGet(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(HTTP_CONNECT_MS);
            c.setReadTimeout(HTTP_READ_MS);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "CDesk-license");
            c.setRequestProperty("Accept", "*/*");
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
                if (bo.size() > 1 << 16) break;  // cap at 64KB
            }
            in.close();
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
