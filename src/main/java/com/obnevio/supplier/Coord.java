/*
 * Converts map coordinates back to GPS (WGS-84): GCJ-02 is the offset system of AMap and Tencent
 * maps, BD-09 is Baidu's further offset on top of GCJ-02. WGS-84 -> GCJ-02 is the published
 * forward formula; it has no closed inverse, so gcj2wgs solves it by fixed-point iteration (to
 * well under a centimetre). Outside mainland China GCJ-02 equals WGS-84. Results are {lat, lng}.
 */
package com.obnevio.supplier;

/** 坐标换算：高德/腾讯（GCJ-02）、百度（BD-09）→ GPS（WGS-84）。返回 {纬度, 经度}。 */
public class Coord {
    private static final double A = 6378245.0;                 // 长半轴
    private static final double EE = 0.00669342162296594323;   // 第一偏心率平方
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /** GCJ-02 → WGS-84 */
    public static double[] gcj2wgs(double lat, double lng) {
        if (outOfChina(lat, lng)) return new double[]{lat, lng};
        double wLat = lat, wLng = lng;
        // 反复修正：让 wgs→gcj(w) 逼近给定的 gcj 坐标
        for (int i = 0; i < 10; i++) {
            double[] g = wgs2gcj(wLat, wLng);
            double dLat = g[0] - lat, dLng = g[1] - lng;
            wLat -= dLat; wLng -= dLng;
            if (Math.abs(dLat) < 1e-9 && Math.abs(dLng) < 1e-9) break;
        }
        return new double[]{wLat, wLng};
    }

    /** BD-09 → WGS-84（先去百度偏移得 GCJ-02，再转 GPS） */
    public static double[] bd2wgs(double lat, double lng) {
        double x = lng - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return gcj2wgs(z * Math.sin(theta), z * Math.cos(theta));
    }

    /** WGS-84 → GCJ-02（正向公式，求逆时用） */
    private static double[] wgs2gcj(double lat, double lng) {
        if (outOfChina(lat, lng)) return new double[]{lat, lng};
        double x = lng - 105.0, y = lat - 35.0;
        double dLat = offLat(x, y), dLng = offLng(x, y);
        double rad = lat / 180.0 * Math.PI;
        double s = Math.sin(rad);
        double m = 1 - EE * s * s, sm = Math.sqrt(m);
        dLat = dLat * 180.0 / ((A * (1 - EE)) / (m * sm) * Math.PI);
        dLng = dLng * 180.0 / (A / sm * Math.cos(rad) * Math.PI);
        return new double[]{lat + dLat, lng + dLng};
    }

    private static double offLat(double x, double y) {
        double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y / 30.0 * Math.PI)) * 2.0 / 3.0;
        return r;
    }

    private static double offLng(double x, double y) {
        double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        r += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        r += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        r += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return r;
    }

    /** 粗略的中国大陆范围框；框外不加偏移 */
    private static boolean outOfChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }
}
