/*
 * A route row held in six fields that are set only by the two constructors and read through
 * getters.
 */
package ge.com.ttc.transit.models;

/**
 * Route row; queries that read a single language fill nameGeo and nameEng with the same name.
 */
public class Routes {
    private Integer pId;
    private String routeId;
    private String direction;
    private String nameGeo;
    private String nameEng;
    private String routeParam;

    /**
     * Single-name form: the one name fills both language fields, while direction and routeParam
     * stay null.
     */
    public Routes(int pId, String name, String routeId) {
        this.pId = pId;
        this.nameGeo = name;
        this.nameEng = name;
        this.routeId = routeId;
    }

    public Routes(int pId, String routeId, String direction, String nameGeo, String nameEng,
            String routeParam) {
        this.pId = pId;
        this.routeId = routeId;
        this.direction = direction;
        this.nameGeo = nameGeo;
        this.nameEng = nameEng;
        this.routeParam = routeParam;
    }

    /**
     * Returns the boxed value, which both constructors fill from an int, so it is never null.
     */
    public Integer getpId() {
        return pId;
    }

    public String getRouteId() {
        return routeId;
    }

    public String getDirection() {
        return direction;
    }

    public String getNameGeo() {
        return nameGeo;
    }

    public String getNameEng() {
        return nameEng;
    }

    public String getRouteParam() {
        return routeParam;
    }
}
