/*
 * Gives each tab panel a string label, which ProjectUtils.getTabIndex compares to find the tab's
 * position.
 */
package ge.com.ttc.transit.db.enums;

public enum TabPanelEnum {
    HOME("Home"),
    PLANNER("Planner"),
    BUS_STOP("BusStop"),
    TIMETABLE("Timetable"),
    FAVORITES("Favorites"),
    BUS_IN_REAL_TIME("BusInRealTime"),
    ROUTE_MAP("RouteMap"),
    INFO("Info");

    private final String name;

    TabPanelEnum(final String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }
}
