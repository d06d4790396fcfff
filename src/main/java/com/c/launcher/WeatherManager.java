/*
 * The home screen's weather line. fetch asks the weather service (its address is a setting,
 * cdesk_settings / weather_url) for the current weather at the manual city's coordinates or, on
 * auto, at the place the service finds for the caller, and answers one line: the city, the
 * weather_* word for the service's weather code (WMO codes) and the temperature, or weather_na on
 * failure. The answer comes on a background thread. The manual city (name, latitude, longitude)
 * is kept in prefs cdesk_weather; setAutoCity drops it.
 * The service answers JSON {"city": name, "code": WMO weather code, "temp": degrees C}.
 */
package com.c.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;


public final class WeatherManager {

    /** 天气服务地址：设置 cdesk_settings / weather_url，未设时用这个。 */
    public static final String DEFAULT_URL = "https://weather.example/now";
    private static final String PREFS = "cdesk_weather";

    public interface Callback {
        void onResult(String line);
    }

    private WeatherManager() {}

    public static void fetch(final Context ctx, final Callback cb) {
        String base = ctx.getSharedPreferences("cdesk_settings", Context.MODE_PRIVATE)
                .getString("weather_url", DEFAULT_URL);
        final String city = manualCityName(ctx);
        final double[] ll = manualLatLng(ctx);
        final boolean manual = city != null && ll != null;
        // 手动城市带经纬度；自动时不带，由服务按来访者定位
        final String url = !manual ? base
                : base + (base.indexOf('?') < 0 ? "?" : "&") + "lat=" + ll[0] + "&lon=" + ll[1];
        new Thread(new Runnable() {
            @Override public void run() {
                String line;
                try {
                    JSONObject j = new JSONObject(SourceApi.get(url));
                    int word = word(j.getInt("code"));
                    line = (manual ? city : j.optString("city", ""))
                            + " " + (word == 0 ? "" : ctx.getString(word) + " ")
                            + Math.round(j.getDouble("temp")) + "°C";
                } catch (Exception e) {
                    CLog.e("weather: " + e);
                    line = ctx.getString(R.string.weather_na);
                }
                cb.onResult(line);
            }
        }, "weather").start();
    }

    /** WMO 天气代码 → weather_* 文字；认不出的给 0。 */
    static int word(int code) {
        if (code == 0) return R.string.weather_clear;
        if (code == 1) return R.string.weather_partly;
        if (code == 2) return R.string.weather_cloudy;
        if (code == 3) return R.string.weather_overcast;
        if (code == 45 || code == 48) return R.string.weather_fog;
        if (code >= 51 && code <= 57) return R.string.weather_drizzle;
        if (code >= 61 && code <= 67) return R.string.weather_rain;
        if ((code >= 71 && code <= 77) || code == 85 || code == 86) return R.string.weather_snow;
        if (code >= 80 && code <= 82) return R.string.weather_showers;
        if (code >= 95 && code <= 99) return R.string.weather_thunder;
        return 0;
    }

    /** 自动定位：清掉手动城市。 */
    public static void setAutoCity(Context ctx) {
        prefs(ctx).edit().clear().apply();
    }

    public static void setManualCity(Context ctx, String city, double lat, double lon) {
        prefs(ctx).edit().putString("city", city)
                .putString("lat", String.valueOf(lat))
                .putString("lon", String.valueOf(lon)).apply();
    }

    /** 手动城市名；自动时为 null。 */
    public static String manualCityName(Context ctx) {
        return prefs(ctx).getString("city", null);
    }

    /** 手动城市的 {lat, lon}；未保存时为 null。 */
    public static double[] manualLatLng(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String lat = p.getString("lat", null), lon = p.getString("lon", null);
        if (lat == null || lon == null) return null;
        return new double[]{Double.parseDouble(lat), Double.parseDouble(lon)};
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
