/*
 * Holds a stop's id, its two names and the other routes that pass through it, built by splitting a
 * comma-separated route list and dropping the current route.
 */
package ge.com.ttc.transit.models;

import java.util.ArrayList;
import java.util.List;

public class SchemaModel {
    private long pId;
    private String stopGeo;
    private String stopEng;
    private List<String> routes = new ArrayList<>();

    /**
     * routes must not be null, or the split throws a NullPointerException.
     */
    public SchemaModel(long pId, String stopGeo, String stopEng, String routes, String currentRouteName){
        this.pId = pId;
        this.stopGeo = stopGeo;
        this.stopEng = stopEng;

        // Items are not trimmed, e.g. "4,12,31" with current "12" leaves [4, 31], but "4, 12"
        // keeps " 12" because it does not equal "12".
        String[] itemList = routes.split(",");
        for (String item : itemList){
            // Every copy of the current route is dropped, and a null currentRouteName keeps all
            // items.
            if (!item.equals(currentRouteName))
                this.routes.add(item);
        }

    }

    public String getStopGeo() {
        return stopGeo;
    }


    public void setStopGeo(String stopGeo) {
        this.stopGeo = stopGeo;
    }

    public String getStopEng() {
        return stopEng;
    }

    public void setStopEng(String stopEng) {
        this.stopEng = stopEng;
    }

    /**
     * Returns the live list, so changes made by a caller alter this object.
     */
    public List<String> getRoutes() {
        return routes;
    }

    public void setRoutes(List<String> routes) {
        this.routes = routes;
    }

    public long getpId() {
        return pId;
    }

    public void setpId(long pId) {
        this.pId = pId;
    }
}
