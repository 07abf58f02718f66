/*
 * Holds one route name and its arrival time as plain strings, for display as a single line.
 */
package ge.com.ttc.transit.models;

public class Arrival {
    private String route_name;
    private String arrival_time;

    /**
     * item1 is stored as the route name and item2 as the arrival time.
     */
    public Arrival(String item1, String item2){
        this.route_name = item1;
        this.arrival_time = item2;
    }

    public String getRoute_name() {
        return route_name;
    }

    public void setRoute_name(String route_name) {
        this.route_name = route_name;
    }

    public String getArrival_time() {
        return arrival_time;
    }

    public void setArrival_time(String arrival_time) {
        this.arrival_time = arrival_time;
    }

    @Override
    public String toString() {
        // Five spaces separate the two values, e.g. route 12 at 14:05 prints as "12     14:05".
        return getRoute_name() + "     " + getArrival_time();
    }
}
