package ge.com.ttc.transit.models;

/**
 * Spinner item for a route that also carries its route number and direction.
 */
public class RoutesData extends MyData {
    private String routeId;
    private String direction;

    /**
     * routeId and direction are kept exactly as given, null included.
     */
    public RoutesData(String spinnerText, String value, String routeId, String direction) {
        super(spinnerText, value);
        this.routeId = routeId;
        this.direction = direction;
    }

    public String getRouteId() {
        return routeId;
    }

    public String getDirection() {
        return direction;
    }
}
