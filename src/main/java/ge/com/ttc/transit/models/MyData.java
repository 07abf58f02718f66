/*
 * Holds one selectable item: the text shown to the user, a value behind it, and an optional extra
 * and stop id. toString returns the shown text, so anything that renders items through toString
 * shows it.
 */
package ge.com.ttc.transit.models;

public class MyData {
    private String spinnerText;
    private String value;
    private String extra;

    private String stopId;

    /**
     * Leaves extra and stopId null.
     */
    public MyData(String spinnerText, String value) {
        this.setSpinnerText(spinnerText);
        this.setValue(value);
    }

    public MyData(String spinnerText, String value, String extra) {
        this.setSpinnerText(spinnerText);
        this.setValue(value);
        this.setExtra(extra);
        // The third argument fills both extra and stopId.
        this.stopId = extra;
    }

    /**
     * Puts the number before the name, e.g. pId 7, name "Central", stopNum "12" gives text "12
     * Central", value "12" and stopId "7"; extra stays null.
     */
    public MyData(Integer pId, String name, String stopNum){
        this.stopId = String.valueOf(pId);
        this.spinnerText = stopNum + " " + name;
        this.value = stopNum;
    }

    public String getSpinnerText() {
        return spinnerText;
    }

    public void setSpinnerText(String spinnerText) {
        this.spinnerText = spinnerText;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return spinnerText;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getStopId() {
        return stopId;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }
}
