/*
 * Records one named taximeter measurement: a metric label and its double value, tied to the driver
 * and vehicle and to the service through its unique string id, local id, remote id, type code and
 * a JSON text of the service. The empty constructor sets ids and numbers to zero and text fields
 * to empty strings; the full constructor copies its ten arguments unchecked, nulls included.
 */
package com.mibenix.taxiseguro.taxsur.driver.database;

public class MyTaximeterTracking
{
    /**
     * These ids are long, while MyTaxiLocation keeps driverId and vehicleId as int, so copying
     * from that class widens without a cast, but copying back needs an explicit narrowing cast
     * that can cut off large values.
     */
    long driverId;
    long vehicleId;
    String serviceUniqueId;
    long localServiceId;
    long remoteServiceId;
    /**
     * The service is held as raw JSON text; this class neither parses nor validates it, so its
     * shape is whatever the caller wrote.
     */
    String jsonService;
    int serviceTypeCode;
    String metric;
    double value;
    String createdAt;

    public MyTaximeterTracking()
    {
        this.driverId = 0;
        this.vehicleId = 0;
        this.serviceUniqueId = "";
        this.localServiceId = 0;
        this.remoteServiceId = 0;
        this.jsonService = "";
        this.serviceTypeCode = 0;
        this.metric = "";
        this.value = 0;
        this.createdAt = "";
    }

    /**
     * driverId, vehicleId, localServiceId and remoteServiceId are four longs, with only
     * serviceUniqueId between the second and third, so swapped arguments compile unnoticed.
     */
    public MyTaximeterTracking(long driverId, long vehicleId, String serviceUniqueId, long localServiceId, long remoteServiceId, String jsonService, int serviceTypeCode, String metric, double value, String createdAt)
    {
        this.driverId = driverId;
        this.vehicleId = vehicleId;
        this.serviceUniqueId = serviceUniqueId;
        this.localServiceId = localServiceId;
        this.remoteServiceId = remoteServiceId;
        this.jsonService = jsonService;
        this.serviceTypeCode = serviceTypeCode;
        this.metric = metric;
        this.value = value;
        this.createdAt = createdAt;
    }

    public String getCreatedAt()
    {
        return createdAt;
    }

    public long getDriverId()
    {
        return driverId;
    }

    public String getJsonService()
    {
        return jsonService;
    }

    public long getLocalServiceId()
    {
        return localServiceId;
    }

    public String getMetric()
    {
        return metric;
    }

    public long getRemoteServiceId()
    {
        return remoteServiceId;
    }

    public int getServiceTypeCode()
    {
        return serviceTypeCode;
    }

    public String getServiceUniqueId() {
        return serviceUniqueId;
    }

    public double getValue()
    {
        return value;
    }

    public long getVehicleId()
    {
        return vehicleId;
    }

    public void setCreatedAt(String createdAt)
    {
        this.createdAt = createdAt;
    }

    public void setDriverId(long driverId)
    {
        this.driverId = driverId;
    }

    public void setJsonService(String jsonService)
    {
        this.jsonService = jsonService;
    }

    public void setLocalServiceId(long localServiceId)
    {
        this.localServiceId = localServiceId;
    }

    public void setMetric(String metric)
    {
        this.metric = metric;
    }

    public void setRemoteServiceId(long remoteServiceId)
    {
        this.remoteServiceId = remoteServiceId;
    }

    public void setServiceTypeCode(int serviceTypeCode)
    {
        this.serviceTypeCode = serviceTypeCode;
    }

    public void setServiceUniqueId(String serviceUniqueId) {
        this.serviceUniqueId = serviceUniqueId;
    }

    public void setValue(double value)
    {
        this.value = value;
    }

    public void setVehicleId(long vehicleId)
    {
        this.vehicleId = vehicleId;
    }
}
