package com.mibenix.taxiseguro.taxsur.driver.routing;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One route of a directions reply: its texts for distance and duration, the points of the path
 * in order and one Segment per step.
 */
public class Route
{
    private String distanceText;
    private String durationText;
    private final List<LatLng> points = new ArrayList<LatLng>();
    private final List<Segment> segments = new ArrayList<Segment>();

    public String getDistanceText() {
        return distanceText;
    }

    public void setDistanceText(String distanceText) {
        this.distanceText = distanceText;
    }

    public String getDurationText() {
        return durationText;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void addPoints(List<LatLng> points) {
        this.points.addAll(points);
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public void addSegment(Segment segment) {
        segments.add(segment);
    }
}
