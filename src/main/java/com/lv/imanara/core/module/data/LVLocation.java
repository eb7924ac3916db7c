/*
 * Mutable latitude and longitude pair kept as strings, which is how User stores them in
 * preferences, with double getters for numeric use.
 */
package com.lv.imanara.core.module.data;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 緯度・経度 (文字列で保持). 未設定は null で、数値としては 0.
 */
public class LVLocation implements Serializable {

    private String lat;
    private String lon;

    public LVLocation() {
    }

    public LVLocation(String lat, String lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLon(String lon) {
        this.lon = lon;
    }

    public double getLatToDouble() {
        // Only null or empty text becomes 0, so an unset value and "0" read the same. Any other
        // non-numeric text throws NumberFormatException from Double.parseDouble.
        return TextUtils.isEmpty(lat) ? 0d : Double.parseDouble(lat);
    }

    public double getLonToDouble() {
        return TextUtils.isEmpty(lon) ? 0d : Double.parseDouble(lon);
    }

    @Override
    public String toString() {
        return "LVLocation{lat=" + lat + ", lon=" + lon + "}";
    }
}
