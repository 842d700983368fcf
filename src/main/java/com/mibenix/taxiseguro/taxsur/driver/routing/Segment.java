/*
 * Mutable description of one route step: its start point, an instruction text, an integer length
 * and a double distance. Values enter only through setters, and copy() duplicates all four.
 */
package com.mibenix.taxiseguro.taxsur.driver.routing;

import com.google.android.gms.maps.model.LatLng;

public class Segment
{
    private double distance;
    private String instruction;
    private int length;
    private LatLng start;

    /**
     * Shallow copy: the new segment shares the same LatLng reference, and all four fields are
     * carried over.
     */
    public Segment copy(){
       Segment copy = new Segment();

       copy.start = start;
       copy.instruction = instruction;
       copy.length = length;
       copy.distance = distance;

       return copy;
    }

    public double getDistance() {
        return distance;
    }

    public String getInstruction() {
        return instruction;
    }

    public int getLength() {
        return length;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Sets the value that startPoint() returns; the getter and setter names differ.
     */
    public void setPoint(LatLng start) {
        this.start = start;
    }

    public LatLng startPoint() {
        return start;
    }

}
