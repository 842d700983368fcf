/*
 * Holds one scheduled airport trip as a plain data object: pick-up and drop-off places with their
 * helper text and coordinates, the passenger's name, phone and pick-up time, the flight id,
 * status, terminal and gate, plus type, notes and a creation time. The no-argument constructor
 * sets every text field to an empty string and every number to zero, while the full constructor
 * copies its twenty arguments as given; after that, the setters change fields one at a time.
 * getPassengerFullName is the only derived value, and toString prints the whole record.
 */
package com.mibenix.taxiseguro.taxsur.driver.database;

/**
 * No equals or hashCode is declared, so two objects with identical fields still compare unequal
 * and count as distinct keys in hash-based collections.
 */
public class MyAirportScheduledService
{
    /**
     * The fields have no access modifier, so any class in this database package can read or write
     * them directly without going through the setters.
     */
    int id;
    String startLocation;
    String startLocationHelp;
    String endLocation;
    String endLocationHelp;
    String passengerName;
    String passengerLastname;
    String passengerPickUpTime;
    String passengerMobileNumber;
    String createdAt;
    String type;
    String observations;
    /**
     * The four coordinates are plain doubles with no range check; a record built with the empty
     * constructor reports 0.0 for each, which is also a real point on the map, so a zero alone
     * does not show that no location was set.
     */
    double startLatitude;
    double startLongitude;
    double endLatitude;
    double endLongitude;
    int flightId;
    String flightStatus;
    String terminal;
    String gate;

    public MyAirportScheduledService()
    {
        // Strings start out empty rather than null, so the getters return empty text, and
        // getPassengerFullName on a fresh object returns a single space.
        this.id = 0;
        this.startLocation = "";
        this.startLocationHelp = "";
        this.endLocation = "";
        this.endLocationHelp = "";
        this.passengerName = "";
        this.passengerLastname = "";
        this.passengerPickUpTime = "";
        this.passengerMobileNumber = "";
        this.createdAt = "";
        this.type = "";
        this.observations = "";
        this.startLatitude = 0.0;
        this.startLongitude = 0.0;
        this.endLatitude = 0.0;
        this.endLongitude = 0.0;
        this.flightId = 0;
        this.flightStatus = "";
        this.terminal = "";
        this.gate = "";
    }

    /**
     * Arguments are stored without checks, so a null passed here stays null. Many neighbouring
     * parameters share a type, such as the four coordinate doubles or the run of text fields from
     * startLocation to observations, so swapping two of them compiles without warning and puts
     * values in the wrong fields.
     */
    public MyAirportScheduledService(int id, String startLocation, String startLocationHelp, String endLocation, String endLocationHelp, String passengerName, String passengerLastname, String passengerPickUpTime, String passengerMobileNumber, String createdAt, String type, String observations, double startLatitude, double startLongitude, double endLatitude, double endLongitude, int flightId, String flightStatus, String terminal, String gate)
    {
        this.id = id;
        this.startLocation = startLocation;
        this.startLocationHelp = startLocationHelp;
        this.endLocation = endLocation;
        this.endLocationHelp = endLocationHelp;
        this.passengerName = passengerName;
        this.passengerLastname = passengerLastname;
        this.passengerPickUpTime = passengerPickUpTime;
        this.passengerMobileNumber = passengerMobileNumber;
        this.createdAt = createdAt;
        this.type = type;
        this.observations = observations;
        this.startLatitude = startLatitude;
        this.startLongitude = startLongitude;
        this.endLatitude = endLatitude;
        this.endLongitude = endLongitude;
        this.flightId = flightId;
        this.flightStatus = flightStatus;
        this.terminal = terminal;
        this.gate = gate;
    }

    public String getCreatedAt()
    {
        return createdAt;
    }

    public double getEndLatitude()
    {
        return endLatitude;
    }

    public String getEndLocation()
    {
        return endLocation;
    }

    public String getEndLocationHelp()
    {
        return endLocationHelp;
    }

    public double getEndLongitude()
    {
        return endLongitude;
    }

    public int getFlightId()
    {
        return flightId;
    }

    public String getFlightStatus()
    {
        return flightStatus;
    }

    public String getGate()
    {
        return gate;
    }

    public int getId()
    {
        return id;
    }

    public String getObservations()
    {
        return observations;
    }

    /**
     * Joins the first and last name with one space and does no trimming: names A and B give "A B",
     * an empty last name gives "A " with a trailing space, and a null part is printed as the word
     * null.
     */
    public String getPassengerFullName() { return this.getPassengerName() + " " + this.getPassengerLastname(); }

    public String getPassengerLastname()
    {
        return passengerLastname;
    }

    public String getPassengerMobileNumber()
    {
        return passengerMobileNumber;
    }

    public String getPassengerName()
    {
        return passengerName;
    }

    /**
     * The pick-up time, like createdAt, is kept as text exactly as supplied; nothing in this class
     * parses it or checks its format.
     */
    public String getPassengerPickUpTime()
    {
        return passengerPickUpTime;
    }

    public double getStartLatitude()
    {
        return startLatitude;
    }

    public String getStartLocation()
    {
        return startLocation;
    }

    public String getStartLocationHelp()
    {
        return startLocationHelp;
    }

    public double getStartLongitude()
    {
        return startLongitude;
    }

    public String getTerminal()
    {
        return terminal;
    }

    public String getType()
    {
        return type;
    }

    public void setCreatedAt(String createdAt)
    {
        this.createdAt = createdAt;
    }

    public void setEndLatitude(double endLatitude)
    {
        this.endLatitude = endLatitude;
    }

    public void setEndLocation(String endLocation)
    {
        this.endLocation = endLocation;
    }

    public void setEndLocationHelp(String endLocationHelp)
    {
        this.endLocationHelp = endLocationHelp;
    }

    public void setEndLongitude(double endLongitude)
    {
        this.endLongitude = endLongitude;
    }

    public void setFlightId(int flightId)
    {
        this.flightId = flightId;
    }

    public void setFlightStatus(String flightStatus)
    {
        this.flightStatus = flightStatus;
    }

    public void setGate(String gate)
    {
        this.gate = gate;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setObservations(String observations)
    {
        this.observations = observations;
    }

    public void setPassengerLastname(String passengerLastname)
    {
        this.passengerLastname = passengerLastname;
    }

    public void setPassengerMobileNumber(String passengerMobileNumber)
    {
        this.passengerMobileNumber = passengerMobileNumber;
    }

    public void setPassengerName(String passengerName)
    {
        this.passengerName = passengerName;
    }

    public void setPassengerPickUpTime(String passengerPickUpTime)
    {
        this.passengerPickUpTime = passengerPickUpTime;
    }

    public void setStartLatitude(double startLatitude)
    {
        this.startLatitude = startLatitude;
    }

    public void setStartLocation(String startLocation)
    {
        this.startLocation = startLocation;
    }

    public void setStartLocationHelp(String startLocationHelp)
    {
        this.startLocationHelp = startLocationHelp;
    }

    public void setStartLongitude(double startLongitude)
    {
        this.startLongitude = startLongitude;
    }

    public void setTerminal(String terminal)
    {
        this.terminal = terminal;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    /**
     * Lists all twenty fields in declaration order and wraps text fields in single quotes, so an
     * empty value shows as '' and a null one as 'null'; numbers print unquoted, giving for example
     * id=0 and startLatitude=0.0 for a fresh object.
     */
    @Override
    public String toString()
    {
        return "MyAirportScheduledService{" +
                "id=" + id +
                ", startLocation='" + startLocation + '\'' +
                ", startLocationHelp='" + startLocationHelp + '\'' +
                ", endLocation='" + endLocation + '\'' +
                ", endLocationHelp='" + endLocationHelp + '\'' +
                ", passengerName='" + passengerName + '\'' +
                ", passengerLastname='" + passengerLastname + '\'' +
                ", passengerPickUpTime='" + passengerPickUpTime + '\'' +
                ", passengerMobileNumber='" + passengerMobileNumber + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", type='" + type + '\'' +
                ", observations='" + observations + '\'' +
                ", startLatitude=" + startLatitude +
                ", startLongitude=" + startLongitude +
                ", endLatitude=" + endLatitude +
                ", endLongitude=" + endLongitude +
                ", flightId=" + flightId +
                ", flightStatus='" + flightStatus + '\'' +
                ", terminal='" + terminal + '\'' +
                ", gate='" + gate + '\'' +
                '}';
    }
}
