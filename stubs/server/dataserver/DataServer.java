/*
 * Stand-in for the company's data server, which cannot be had here. It builds the transit
 * database from transit-data.sql with sqlite-jdbc and answers the app's requests from that data,
 * the request and its clock:
 *   /mobapp/version              the database version
 *   /mobapp/data-<version>.zip   the zipped database (ttc_dbm.db)
 *   /mobapp/board?stopId=        the stop's next arrivals today (HTML table)
 *   /mobapp/realtime?routeNumber=&forward=   the route's stops, where a bus is due (HTML table)
 *   /mobapp/routemap?type=&routeNumber=&forward=   the route's shape and stops (XML)
 *   /mobapp/plan?fromPlace=&toPlace=&...   itineraries between two places (XML)
 * Started by main (port 80 unless given) or by the tests in-process.
 */
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataServer {

    private static final DateTimeFormatter XML_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final double WALK_SPEED = 1.2; // metres a second

    private final Clock clock;
    private final Connection db;
    private final byte[] zip;
    private final int version;
    private final HttpServer http;

    public DataServer(int port, Clock clock) throws IOException, SQLException {
        this.clock = clock;
        File file = File.createTempFile("ttc_dbm", ".db");
        file.deleteOnExit();
        db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        String script = new String(Files.readAllBytes(Paths.get("stubs/server/transit-data.sql")),
                StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
        try (Statement st = db.createStatement()) {
            for (String sql : script.split(";\\s*\n")) {
                if (!sql.trim().isEmpty()) {
                    st.executeUpdate(sql);
                }
            }
        }
        version = Integer.parseInt(one("select p_id from version_table"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("ttc_dbm.db"));
            out.write(Files.readAllBytes(file.toPath()));
            out.closeEntry();
        }
        zip = bytes.toByteArray();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/mobapp/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
        try {
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        new DataServer(port, Clock.systemDefaultZone());
        System.out.println("Data server stand-in on http://127.0.0.1:" + port + "/mobapp/");
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String type = "text/html; charset=UTF-8";
        byte[] body;
        try {
            synchronized (db) {
                if (path.equals("/mobapp/version")) {
                    body = String.valueOf(version).getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                } else if (path.equals("/mobapp/data-" + version + ".zip")) {
                    body = zip;
                    type = "application/zip";
                } else if (path.equals("/mobapp/board")) {
                    body = board(query.get("stopId"));
                } else if (path.equals("/mobapp/realtime")) {
                    body = realtime(query.get("routeNumber"), query.get("forward"));
                } else if (path.equals("/mobapp/routemap")) {
                    body = routeMap(query.get("type"), query.get("routeNumber"), query.get("forward"));
                    type = "application/xml; charset=UTF-8";
                } else if (path.equals("/mobapp/plan")) {
                    body = plan(query);
                    type = "application/xml; charset=UTF-8";
                } else {
                    body = null;
                }
            }
        } catch (SQLException | RuntimeException e) {
            e.printStackTrace();
            body = null;
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String raw) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private List<String[]> rows(String sql, Object... params) throws SQLException {
        List<String[]> rows = new ArrayList<String[]>();
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    String[] row = new String[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private String one(String sql, Object... params) throws SQLException {
        List<String[]> rows = rows(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    static int dayType(LocalDate date) {
        DayOfWeek d = date.getDayOfWeek();
        return d == DayOfWeek.SATURDAY ? 2 : d == DayOfWeek.SUNDAY ? 3 : 1;
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    private static String hhmm(LocalTime t) {
        return String.format("%02d:%02d", t.getHour(), t.getMinute());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The stop's next ten arrivals today: route, where it goes, minutes to go. */
    private byte[] board(String stopId) throws SQLException {
        if (stopId == null || one("select p_id from stops where stop_id = ?", stopId) == null) {
            return null;
        }
        LocalDateTime now = LocalDateTime.now(clock);
        StringBuilder html = new StringBuilder("<table class=\"arrivalTimesTable\"><tr>"
                + "<td class=\"arrivalTableRouteNumberHeader\">#</td>"
                + "<td class=\"arrivalTableStopNameHeader\">Destination</td>"
                + "<td class=\"arrivalTableArrivalTimeHeader\">Min</td></tr>\n\n");
        for (String[] r : rows("select r.route_id, (select o.name_eng from routes o where o.route_id = r.route_id"
                + " and o.p_id != r.p_id), st.arrival_time from stop_times st"
                + " join stops s on s.p_id = st.stop_id join routes r on r.p_id = st.route_id"
                + " where s.stop_id = ? and st.day = ? and st.arrival_time >= ?"
                + " order by st.arrival_time limit 10",
                stopId, dayType(now.toLocalDate()), hhmm(now.toLocalTime()))) {
            int due = minutes(r[2]) - (now.getHour() * 60 + now.getMinute());
            html.append("<tr><td class=\"arrivalTableRouteNumber\">").append(esc(r[0]))
                    .append("</td><td class=\"arrivalTableStopName\">").append(esc(r[1]))
                    .append("</td><td class=\"arrivalTableArrivalTime\">").append(due)
                    .append("</td></tr>\n");
        }
        return html.append("</table>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private String routePid(String column, String value, String forward) throws SQLException {
        return one("select p_id from routes where " + column + " = ? and direction = ?",
                value, "1".equals(forward) ? "A" : "B");
    }

    /** Stops of one route direction in order: p_id, stop_id, name, latitude, longitude, type. */
    private List<String[]> routeStops(String routePid) throws SQLException {
        return rows("select s.p_id, s.stop_id, s.name_eng, s.latitude, s.longitude, s.type"
                + " from stop_times st join stops s on s.p_id = st.stop_id where st.route_id = ?"
                + " group by s.p_id order by min(st.arrival_time)", routePid);
    }

    /** One row a stop, full.png where a bus of the route is due within 3 minutes. */
    private byte[] realtime(String routeNumber, String forward) throws SQLException {
        String route = routePid("route_id", routeNumber, forward);
        if (route == null) {
            return null;
        }
        LocalDateTime now = LocalDateTime.now(clock);
        String from = hhmm(now.toLocalTime());
        String to = hhmm(now.toLocalTime().plusMinutes(3));
        StringBuilder html = new StringBuilder("<table class=\"schemeTable\">\n\n"
                + "<tr><td><img src=\"images/header.png\"/></td><td></td></tr>\n");
        for (String[] stop : routeStops(route)) {
            boolean due = one("select 1 from stop_times where route_id = ? and stop_id = ? and day = ?"
                    + " and arrival_time >= ? and arrival_time <= ?",
                    route, stop[0], dayType(now.toLocalDate()), from, to.compareTo(from) < 0 ? "23:59" : to) != null;
            html.append("<tr><td><img src=\"images/").append(due ? "full.png" : "empty.png")
                    .append("\"/></td><td class=\"schemeTableStopName\" title=\"").append(esc(stop[2]))
                    .append("\" onclick=\"showStop(").append(stop[0]).append(")\"></td></tr>\n");
        }
        return html.append("<tr><td><img src=\"images/footer.png\"/></td><td></td></tr>\n</table>\n")
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The route direction's line as lon:lat pairs and its stops. */
    private byte[] routeMap(String type, String routeNumber, String forward) throws SQLException {
        String route = routePid("route_param", routeNumber, forward);
        if (route == null) {
            return null;
        }
        StringBuilder shape = new StringBuilder();
        StringBuilder stops = new StringBuilder();
        for (String[] s : routeStops(route)) {
            if (type != null && !type.isEmpty() && !type.equals(s[5])) {
                continue;
            }
            shape.append(shape.length() > 0 ? "," : "").append(s[4]).append(':').append(s[3]);
            stops.append("<RouteStops><Lat>").append(s[3]).append("</Lat><Lon>").append(s[4])
                    .append("</Lon><Name>").append(esc(s[2])).append("</Name><StopId>").append(s[1])
                    .append("</StopId></RouteStops>");
        }
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<RouteMap><Shape>" + shape + "</Shape>"
                + stops + "</RouteMap>").getBytes(StandardCharsets.UTF_8);
    }

    /** A place of the query: name::lat,lon or lat,lon. */
    private static final class Place {
        final String name;
        final double lat;
        final double lon;

        Place(String name, double lat, double lon) {
            this.name = name;
            this.lat = lat;
            this.lon = lon;
        }

        static Place of(String value) {
            String name = "";
            int sep = value.indexOf("::");
            if (sep >= 0) {
                name = value.substring(0, sep);
                value = value.substring(sep + 2);
            }
            String[] ll = value.split(",");
            return new Place(name, Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
        }

        String xml(String tag) {
            return "<" + tag + "><name>" + esc(name) + "</name><lon>" + lon + "</lon><lat>" + lat
                    + "</lat></" + tag + ">";
        }

        String street() {
            int dash = name.lastIndexOf(" - ");
            return dash >= 0 ? name.substring(dash + 3) : name.isEmpty() ? "path" : name;
        }
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static long walkMillis(Place a, Place b) {
        return Math.round(metres(a.lat, a.lon, b.lat, b.lon) / WALK_SPEED) * 1000;
    }

    /** The stop nearest to a place: p_id, stop_id, name, latitude, longitude. */
    private String[] nearestStop(Place place, String onlyType) throws SQLException {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] s : rows("select p_id, stop_id, name_eng, latitude, longitude from stops"
                + " where ? is null or type = ?", onlyType, onlyType)) {
            double d = metres(place.lat, place.lon, Double.parseDouble(s[3]), Double.parseDouble(s[4]));
            if (d < bestDistance) {
                bestDistance = d;
                best = s;
            }
        }
        return best;
    }

    private static Place stopPlace(String[] stop) {
        return new Place(stop[2], Double.parseDouble(stop[3]), Double.parseDouble(stop[4]));
    }

    private byte[] plan(Map<String, String> q) throws SQLException {
        Place from = Place.of(q.get("fromPlace"));
        Place to = Place.of(q.get("toPlace"));
        boolean busOnly = q.get("mode").contains("BUSISH");
        boolean railOnly = q.get("mode").contains("TRAINISH");
        String onlyType = busOnly ? "bus" : railOnly ? "metro" : null;
        boolean arriveBy = "true".equals(q.get("arriveBy"));
        double maxWalk = Double.parseDouble(q.get("maxWalkDistance"));
        ZoneId zone = clock.getZone();
        LocalDateTime when = LocalDate.parse(q.get("date")).atTime(
                LocalTime.of(Integer.parseInt(q.get("time").split(":")[0]),
                        Integer.parseInt(q.get("time").split(":")[1])));
        int day = dayType(when.toLocalDate());

        String[] boardStop = nearestStop(from, onlyType);
        String[] alightStop = nearestStop(to, onlyType);
        Place board = stopPlace(boardStop);
        Place alight = stopPlace(alightStop);
        long walkIn = walkMillis(from, board);
        long walkOut = walkMillis(alight, to);

        List<String> itineraries = new ArrayList<String>();
        for (String[] r : rows("select r.p_id, r.route_id from routes r where"
                + " (select min(arrival_time) from stop_times where route_id = r.p_id and stop_id = ?)"
                + " < (select min(arrival_time) from stop_times where route_id = r.p_id and stop_id = ?)",
                boardStop[0], alightStop[0])) {
            boolean metro = r[1].startsWith("M");
            if (busOnly && metro || railOnly && !metro) {
                continue;
            }
            LocalDateTime ride;
            LocalDateTime off;
            if (!arriveBy) {
                String t = one("select min(arrival_time) from stop_times where route_id = ? and stop_id = ?"
                        + " and day = ? and arrival_time >= ?", r[0], boardStop[0], day,
                        hhmm(when.plusSeconds(walkIn / 1000).toLocalTime()));
                if (t == null || when.plusSeconds(walkIn / 1000).toLocalDate().isAfter(when.toLocalDate())) {
                    continue;
                }
                ride = when.toLocalDate().atTime(LocalTime.parse(t));
                String a = one("select min(arrival_time) from stop_times where route_id = ? and stop_id = ?"
                        + " and day = ? and arrival_time > ?", r[0], alightStop[0], day, t);
                if (a == null) {
                    continue;
                }
                off = when.toLocalDate().atTime(LocalTime.parse(a));
            } else {
                LocalDateTime latest = when.minusSeconds(walkOut / 1000);
                String a = one("select max(arrival_time) from stop_times where route_id = ? and stop_id = ?"
                        + " and day = ? and arrival_time <= ?", r[0], alightStop[0], day, hhmm(latest.toLocalTime()));
                if (a == null || latest.toLocalDate().isBefore(when.toLocalDate())) {
                    continue;
                }
                off = when.toLocalDate().atTime(LocalTime.parse(a));
                String t = one("select max(arrival_time) from stop_times where route_id = ? and stop_id = ?"
                        + " and day = ? and arrival_time < ?", r[0], boardStop[0], day, a);
                if (t == null) {
                    continue;
                }
                ride = when.toLocalDate().atTime(LocalTime.parse(t));
            }
            List<double[]> line = new ArrayList<double[]>();
            boolean on = false;
            for (String[] s : routeStops(r[0])) {
                on = on || s[0].equals(boardStop[0]);
                if (on) {
                    line.add(new double[] {Double.parseDouble(s[3]), Double.parseDouble(s[4])});
                }
                if (s[0].equals(alightStop[0])) {
                    break;
                }
            }
            LocalDateTime start = ride.minusSeconds(walkIn / 1000);
            LocalDateTime end = off.plusSeconds(walkOut / 1000);
            itineraries.add(itinerary(start, end, zone,
                    walkLeg(from, board, start, ride, zone)
                    + "<leg mode=\"" + (metro ? "SUBWAY" : "BUS") + "\" route=\"" + esc(r[1]) + "\">"
                    + board.xml("from") + alight.xml("to") + times(ride, off, zone)
                    + "<legGeometry><points>" + esc(polyline(line)) + "</points></legGeometry></leg>"
                    + walkLeg(alight, to, off, end, zone)));
        }
        if (itineraries.isEmpty() && metres(from.lat, from.lon, to.lat, to.lon) <= maxWalk) {
            long walk = walkMillis(from, to);
            LocalDateTime start = arriveBy ? when.minusSeconds(walk / 1000) : when;
            LocalDateTime end = start.plusSeconds(walk / 1000);
            itineraries.add(itinerary(start, end, zone, walkLeg(from, to, start, end, zone)));
        }
        String body;
        if (itineraries.isEmpty()) {
            body = "<error><msg>No trip found between these places: no route serves both, and they are"
                    + " more than " + Math.round(maxWalk) + " metres apart.</msg></error>";
        } else {
            StringBuilder all = new StringBuilder();
            for (String it : itineraries) {
                all.append(it);
            }
            body = "<plan><date>" + XML_TIME.format(when.atZone(zone)) + "</date>" + from.xml("from")
                    + to.xml("to") + "<itineraries>" + all + "</itineraries></plan>";
        }
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<response>" + body + "</response>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String times(LocalDateTime start, LocalDateTime end, ZoneId zone) {
        return "<startTime>" + XML_TIME.format(start.atZone(zone)) + "</startTime><endTime>"
                + XML_TIME.format(end.atZone(zone)) + "</endTime>";
    }

    private static String itinerary(LocalDateTime start, LocalDateTime end, ZoneId zone, String legs) {
        return "<itinerary><duration>" + java.time.Duration.between(start, end).toMillis() + "</duration>"
                + times(start, end, zone) + "<legs>" + legs + "</legs></itinerary>";
    }

    /** A walk along the start's street, then on along the end's street when that differs. */
    private static String walkLeg(Place a, Place b, LocalDateTime start, LocalDateTime end, ZoneId zone) {
        List<double[]> line = new ArrayList<double[]>();
        line.add(new double[] {a.lat, a.lon});
        line.add(new double[] {b.lat, b.lon});
        String steps = "<step><streetName>" + esc(a.street()) + "</streetName></step>";
        if (!a.street().equals(b.street())) {
            steps += "<step><streetName>" + esc(b.street()) + "</streetName>"
                    + "<relativeDirection>CONTINUE</relativeDirection></step>";
        }
        return "<leg mode=\"WALK\" route=\"\">" + a.xml("from") + b.xml("to") + times(start, end, zone)
                + "<legGeometry><points>" + esc(polyline(line)) + "</points></legGeometry><steps>"
                + steps + "</steps></leg>";
    }

    /** Encoded polyline: each coordinate in 1e-5 degrees as a delta from the one before. */
    static String polyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            encode(lat - lastLat, out);
            encode(lon - lastLon, out);
            lastLat = lat;
            lastLon = lon;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
