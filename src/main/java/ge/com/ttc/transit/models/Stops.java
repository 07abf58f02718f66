/*
 * A stop row held in five fields that are set by one of two constructors and read through getters.
 */
package ge.com.ttc.transit.models;

/**
 * Stop row; toString() is the name, which is what a list of stops shows.
 */
public class Stops {
    private String stopId;
    private String name;
    private double latitude;
    private double longitude;
    private Integer pId;

    public Stops(String stopId, String name, double latitude, double longitude, int pId) {
        this.stopId = stopId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.pId = pId;
    }

    /**
     * Short form: latitude and longitude stay 0.0 and pId stays null, so getpId() returns null for
     * these objects.
     */
    public Stops(String stopId, String name) {
        this.stopId = stopId;
        this.name = name;
    }

    public String getStopId() {
        return stopId;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Integer getpId() {
        return pId;
    }

    @Override
    public String toString() {
        return name;
    }
}
