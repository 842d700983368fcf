/*
 * Carries one recorded position of the vehicle, together with the driver, service and vehicle ids
 * and the vehicle's state code at that moment, plus altitude, speed, bearing, accuracy and two
 * timestamps. Three derived values (the distance from the previous point, a calculated speed and a
 * calculated acceleration) are taken by neither constructor. They are set only through their
 * setters, so they read 0 until some caller computes and stores them.
 */
package com.mibenix.taxiseguro.taxsur.driver.database;

public class MyTaxiLocation
{
    int driverId;
    int serviceId;
    int vehicleId;
    int vehicleStateCode;
    double latitude;
    double longitude;
    double altitude;
    double distanceFromLast;
    double calculatedAceleration;
    float speed;
    float calculatedSpeed;
    float bearing;
    float accuracy;
    /**
     * Two separate timestamps, time and systemTime, are kept side by side; this class never
     * compares or converts between them.
     */
    long time;
    long systemTime;
    String createdAt;

    /**
     * Assigns only some fields; serviceId, accuracy and the three derived values keep Java's
     * defaults, which are also zero, so the result is the same as setting them explicitly.
     * createdAt starts as an empty string rather than null.
     */
    public MyTaxiLocation()
    {
        this.driverId = 0;
        this.vehicleId = 0;
        this.vehicleStateCode = 0;
        this.latitude = 0.0;
        this.longitude = 0.0;
        this.altitude = 0.0;
        this.speed = 0;
        this.bearing = 0;
        this.time = 0;
        this.createdAt = "";
        this.systemTime = 0;
    }

    /**
     * Parameter order matters here: speed, bearing and accuracy are three floats in a row, and
     * time and systemTime are two longs, so mixing them up compiles without warning. createdAt is
     * not a parameter and starts as empty text.
     */
    public MyTaxiLocation(int driverId, int serviceId, int vehicleId, int vehicleStateCode, double latitude, double longitude, double altitude, float speed, float bearing, float accuracy, long time, long systemTime)
    {
        this.driverId = driverId;
        this.serviceId = serviceId;
        this.vehicleId = vehicleId;
        this.vehicleStateCode = vehicleStateCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        this.accuracy = accuracy;
        this.time = time;
        this.createdAt = "";
        this.systemTime = systemTime;
    }

    public float getAccuracy()
    {
        return accuracy;
    }

    public double getAltitude()
    {
        return altitude;
    }

    public float getBearing()
    {
        return bearing;
    }

    public double getCalculatedAceleration() { return calculatedAceleration; }

    public float getCalculatedSpeed() { return calculatedSpeed; }

    public String getCreatedAt()
    {
        return createdAt;
    }

    public double getDistanceFromLast() { return distanceFromLast; }

    public int getDriverId()
    {
        return driverId;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public int getServiceId() { return serviceId; }

    public float getSpeed()
    {
        return speed;
    }

    public long getSystemTime() { return systemTime; }

    public long getTime()
    {
        return time;
    }

    public int getVehicleId()
    {
        return vehicleId;
    }

    public int getVehicleStateCode()
    {
        return vehicleStateCode;
    }

    public void setAccuracy(float accuracy)
    {
        this.accuracy = accuracy;
    }

    public void setAltitude(double altitude)
    {
        this.altitude = altitude;
    }

    public void setBearing(float bearing)
    {
        this.bearing = bearing;
    }

    public void setCalculatedAceleration(double calculatedAceleration)
    {
        this.calculatedAceleration = calculatedAceleration;
    }

    public void setCalculatedSpeed(float calculatedSpeed)
    {
        this.calculatedSpeed = calculatedSpeed;
    }

    public void setCreatedAt(String createdAt)
    {
        this.createdAt = createdAt;
    }

    public void setDistanceFromLast(double distanceFromLast)
    {
        this.distanceFromLast = distanceFromLast;
    }

    public void setDriverId(int driverId)
    {
        this.driverId = driverId;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setServiceId(int serviceId) { this.serviceId = serviceId; }

    public void setSpeed(float speed)
    {
        this.speed = speed;
    }

    public void setSystemTime(long systemTime)
    {
        this.systemTime = systemTime;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public void setVehicleId(int vehicleId)
    {
        this.vehicleId = vehicleId;
    }

    public void setVehicleStateCode(int vehicleStateCode)
    {
        this.vehicleStateCode = vehicleStateCode;
    }
}
