/*
 * Maps a tab's string label to its numeric position and holds an HTTP request timeout that callers
 * share.
 */
package ge.com.ttc.transit.utils;

import ge.com.ttc.transit.db.enums.TabPanelEnum;

public class ProjectUtils {

    /**
     * Thirty seconds in milliseconds; it is public and not final, so any code can change it.
     */
    public static int HTTP_REQUEST_TIMEOUT = 30 * 1000;

    /**
     * The numbers follow TabPanelEnum's declaration order; HOME and any unknown label both give 0,
     * and null throws at once.
     */
    public static int getTabIndex(String tabName) {
        if (tabName == null)
            throw new NullPointerException();
        if (tabName.equals(TabPanelEnum.PLANNER.getName()))
            return 1;
        else if (tabName.equals(TabPanelEnum.BUS_STOP.getName()))
            return 2;
        else if (tabName.equals(TabPanelEnum.TIMETABLE.getName()))
            return 3;
        else if (tabName.equals(TabPanelEnum.FAVORITES.getName()))
            return 4;
        else if (tabName.equals(TabPanelEnum.BUS_IN_REAL_TIME.getName()))
            return 5;
        else if (tabName.equals(TabPanelEnum.ROUTE_MAP.getName()))
            return 6;
        else if (tabName.equals(TabPanelEnum.INFO.getName()))
            return 7;
        else
            return 0;
    }

}
