/*
 * Reads transit data (stops, routes, stop_times and a version row) from a SQLite file and maps
 * each result row into Routes, Stops, Arrival, MyData or plain strings. Each query method gets the
 * readable database, builds its SQL by string concatenation, walks the cursor from moveToFirst
 * through moveToNext, closes it and returns what it collected. An empty result gives an empty
 * list, or null for the single-object lookups. The lang argument is spliced in as a column name,
 * such as name_geo or name_eng. Favorites arguments go inside IN (...) so that favourite stops
 * sort first.
 */
package ge.com.ttc.transit.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import ge.com.ttc.transit.db.enums.DatabaseEnum;
import ge.com.ttc.transit.models.Arrival;
import ge.com.ttc.transit.models.MyData;
import ge.com.ttc.transit.models.Routes;
import ge.com.ttc.transit.models.Stops;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	private static final String MYDATABASE = DatabaseEnum.DB_NAME.getName();

	public DatabaseHelper(Context context) {
		// The path is built by plain string concatenation of the files directory,
		// DATA_FILES_LOCATION and DB_NAME, so any separators between them must come from the enum
		// values.
		super(context, context.getFilesDir()
				+ DatabaseEnum.DATA_FILES_LOCATION.getName() + MYDATABASE,
				null, VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<Routes> getRoutesByStopId(String lang, int pId) {
		SQLiteDatabase db = this.getReadableDatabase();

		List<Routes> routes = new ArrayList<Routes>();
		// Each label is "name - other name": the subselect takes the name from another routes row
		// with the same route_id but a different p_id. If no such row exists, the subselect is
		// NULL and SQLite's || turns the whole label NULL. Grouping by r.p_id returns each route
		// once even when it serves the stop many times in stop_times.
		String select = " select r.p_id, r."
				+ lang
				+ "|| ' - ' || (select rs."
				+ lang
				+ " from routes rs where rs.route_id = r.route_id and rs.p_id != r.p_id), r.route_id from stop_times st "
				+ " inner join stops s on (s.p_id = st.stop_id) "
				+ " inner join routes r on (r.p_id = st.route_id ) "
				+ " where s.p_id = " + pId + " group by r.[p_id] ";

		Cursor cursor = db.rawQuery(select, null);

		Routes route;
		if (cursor.moveToFirst()) {
			do {
				route = new Routes(cursor.getInt(0), cursor.getString(1),
						cursor.getString(2));
				routes.add(route);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return routes;

	}

	public List<Stops> getStops(String lang, double latitude, double longitude,
			double radius)
			throws SQLiteException {

		final SQLiteDatabase db = this.getReadableDatabase();
		final List<Stops> stops = new ArrayList<Stops>();

		// The filter uses squared planar distance in degrees, not metres, so radius is compared
		// with a squared value. A stop 0.01 degrees off in both latitude and longitude gives
		// 0.0001 + 0.0001 = 0.0002, which passes for a radius of 0.0004 but not for 0.0001.
		String select = "select stop_id," + lang + " , latitude, longitude, "
				+ "p_id from stops where "
				+ "((latitude-"
				+ latitude
				+ ")*(latitude-"
				+ latitude
				+ ")+(longitude-"
				+ longitude
				+ ")*(longitude-"
				+ longitude
				+ "))<" + radius;

		System.out.println(select);

		Cursor cursor = db.rawQuery(select, null);
		Stops stop;
		if (cursor.moveToFirst()) {
			do {

				stop = new Stops(cursor.getString(0), cursor.getString(1),
						cursor.getDouble(2), cursor.getDouble(3),
						cursor.getInt(4));
				stops.add(stop);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return stops;

	}

	public List<Stops> getFavoritesStops(String lang, String stops) {
		final SQLiteDatabase db = this.getReadableDatabase();
		final List<Stops> stopList = new ArrayList<Stops>();

		// stops is pasted inside in(...), so it must already be a quoted, comma-separated list
		// like the one InternalDatabase.getFavorites builds, e.g. '12','34'.
		final String select = "select stop_id, " + lang
				+ " from stops where stop_id in(" + stops + ")";

		final Cursor cursor = db.rawQuery(select, null);
		Stops stop;
		if (cursor.moveToFirst()) {
			do {
				stop = new Stops(cursor.getString(0), cursor.getString(1));
				stopList.add(stop);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return stopList;

	}

	public List<Arrival> getArrivalTimes(String lang, Integer stopId,
			String currentTimeTop, String currentTimeBottom, Integer currentDay)
			throws SQLiteException {
		final SQLiteDatabase db = this.getReadableDatabase();

		final List<Arrival> arrival = new ArrayList<Arrival>();
		final String select = "select st.arrival_time, r.route_id || ' ' || r."
				+ lang + "|| ' > ' || (select rt." + lang
				+ " from routes rt where rt.route_id = r.route_id and "
				+ "rt.p_id != r.p_id), st.stop_id ";

		final String from = " from stops s, stop_times st, routes r ";
		// Arrival times are compared as text and both bounds are exclusive, so the times need a
		// fixed-width format that sorts lexicographically. With bounds "08:00" and "09:00",
		// "08:30" passes but "08:00" itself does not.
		final String where = " where s.p_id =" + stopId
				+ " and st.arrival_time > \"" + currentTimeTop
				+ "\" and st.arrival_time < \"" + currentTimeBottom
				+ "\"  and st.stop_id = s.p_id    and st.route_id = r.p_id "
				+ "   and st.day = " + currentDay;
		final String orderBy = " order by st.arrival_time ";
		final Cursor cursor = db.rawQuery(select + from + where + orderBy,
				null);
		Arrival ar;
		if (cursor.moveToFirst()) {
			do {
				ar = new Arrival(cursor.getString(0), cursor.getString(1));
				System.out.println(ar.toString());
				arrival.add(ar);
			} while (cursor.moveToNext());

		}
		cursor.close();
		return arrival;
	}

	public List<Routes> getRoutes() throws SQLiteException {

		final SQLiteDatabase db = this.getReadableDatabase();

		final List<Routes> routes = new ArrayList<Routes>();
		// Routes whose route_id starts with M are left out. Columns 3 and 4 build the paired label
		// in both name_geo and name_eng at once, since this method takes no language argument.
		String select = "select r.p_id, route_id, r.direction, r.name_geo || ' - ' "
				+ "|| (select rs.name_geo from routes rs where rs.route_id = "
				+ "r.route_id and rs.p_id != r.p_id),"
				+ " r.name_eng || ' - ' || (select rs.name_eng from routes rs where"
				+ " rs.route_id = r.route_id and rs.p_id != r.p_id),"
				+ "r.route_param from routes r where r.route_id not like 'M%'";

		final Cursor cursor = db.rawQuery(select, null);

		Routes route;
		if (cursor.moveToFirst()) {
			do {
				route = new Routes(cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5));
				routes.add(route);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return routes;
	}

	public List<Routes> getRoutesWithMetro() throws SQLiteException {

		final SQLiteDatabase db = this.getReadableDatabase();

		final List<Routes> routes = new ArrayList<Routes>();

		// Same columns as getRoutes, but M routes are kept. They all share the sort key '000001',
		// so they come together ahead of route ids that compare greater than that key.
		String select = "select r.p_id, route_id, r.direction, r.name_geo || ' - ' "
				+ "|| (select rs.name_geo from routes rs where rs.route_id = "
				+ "r.route_id and rs.p_id != r.p_id),"
				+ " r.name_eng || ' - ' || (select rs.name_eng from routes rs where"
				+ " rs.route_id = r.route_id and rs.p_id != r.p_id),"
				+ "r.route_param from routes r order by case when r.route_id like 'M%' then '000001' else r.route_id end";

		final Cursor cursor = db.rawQuery(select, null);

		Routes route;
		if (cursor.moveToFirst()) {
			do {
				route = new Routes(cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3),
						cursor.getString(4), cursor.getString(5));
				routes.add(route);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return routes;
	}

	public String getRouteType(String pId) throws SQLiteException {
		final SQLiteDatabase db = this.getReadableDatabase();
		String res = null;
		// With limit 1 the loop reads at most one row: the type of some stop on the route, or null
		// when the route has no stop_times rows. pId is inserted unquoted.
		final String select = " select s.type  from stops s, stop_times st, routes r "
				+ " where r.p_id = st.route_id and st.stop_id = s.p_id and r.p_id = "
				+ pId + " limit 1";

		final Cursor cursor = db.rawQuery(select, null);

		if (cursor.moveToFirst()) {
			do {
				res = cursor.getString(0);

			} while (cursor.moveToNext());
		}

		cursor.close();
		return res;
	}

	public Routes getRouteById(int pId, String lang) throws SQLiteException {
		final SQLiteDatabase db = this.getReadableDatabase();

		// Only moveToFirst is used, so at most one Routes is built, and the result is null when no
		// route has that p_id.
		final String select = "select r.p_id,"
				+ lang
				+ "|| ' - ' || (select rs."
				+ lang
				+ " from routes rs where rs.route_id = r.route_id and rs.p_id != r.p_id), r.route_id  from routes r where r.p_id ="
				+ pId;

		final Cursor cursor = db.rawQuery(select, null);

		Routes r = null;
		if (cursor.moveToFirst()) {

			r = new Routes(cursor.getInt(0), cursor.getString(1),
					cursor.getString(2));

		}

		cursor.close();
		return r;
	}

	/**
	 * onCreate makes no tables, so every query here depends on the tables already being in the
	 * file at the constructor's path.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	public List<String> getArrivalTimesByStopAndRoute(Integer stopId,
			int routeId, int day) throws SQLiteException {

		final SQLiteDatabase db = this.getReadableDatabase();

		// The \r\n pieces are only whitespace inside the SQL. The query returns one route's
		// arrival times at one stop on one day, sorted.
		final String sql = "select arrival_time \r\nfrom stop_times \r\nwhere \r\nroute_id = "
				+ routeId + " and stop_id =  \r\n" + stopId + " and day = "
				+ day + " order by arrival_time";
		final List<String> data = new ArrayList<String>();

		final Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			do {
				data.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}

		cursor.close();
		return data;
	}
	
	public int getCurrentDatabaseVersion() throws SQLiteException {
		int result = 0;
		final SQLiteDatabase db = this.getReadableDatabase();
		// Only the first row's p_id is read as the data version, and an empty version_table yields
		// 0.
		final String sql = "select p_id from version_table";
		final Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		
		cursor.close();
		return result;
	}

	public List<MyData> getAllStopNamesForPlanner(String lang, String favorites)
			throws SQLiteException {

		final SQLiteDatabase db = this.getReadableDatabase();

		final List<MyData> stops = new ArrayList<MyData>();
		// Stops whose stop_id is in favorites get sort key 1 and all others get 2, so favourites
		// come first. No order is set within each group.
		final String select = "select " + lang + ",  latitude, longitude, "
				+ "stop_id from stops order by case when stop_id IN ("
				+ favorites + ") THEN 1 ELSE 2 END ";

		final Cursor cursor = db.rawQuery(select, null);

		if (cursor.moveToFirst()) {
			do {

				// The second MyData value packs the name and coordinates as "name::lat,lon", e.g.
				// "X::41.7,44.8".
				stops.add(new MyData(cursor.getString(0), cursor.getString(0)
						+ "::" + cursor.getString(1) + ","
						+ cursor.getString(2), cursor.getString(3)));
			} while (cursor.moveToNext());
		}

		cursor.close();
		return stops;
	}

	public List<MyData> getAllStopNamesForChoice(String lang, String favorites)
			throws SQLiteException {
		final SQLiteDatabase db = this.getReadableDatabase();

		final List<MyData> stops = new ArrayList<MyData>();

		final String select = "select " + lang
				+ ", p_id, stop_id from stops order by case when stop_id IN ("
				+ favorites + ") THEN 1 ELSE 2 END ";

		final Cursor cursor = db.rawQuery(select, null);

		if (cursor.moveToFirst()) {
			do {

				stops.add(new MyData(cursor.getString(0), cursor.getString(1),
						cursor.getString(2)));
			} while (cursor.moveToNext());
		}

		cursor.close();
		return stops;
	}
	
	public List<MyData> getAllBusStopNamesForChoice(String lang, String favorites)
			throws SQLiteException {
		final SQLiteDatabase db = this.getReadableDatabase();

		final List<MyData> stops = new ArrayList<MyData>();

		// Same as getAllStopNamesForChoice, but only stops whose type is 'bus' are included.
		final String select = "select " + lang
				+ ", p_id, stop_id from stops where type='bus' order by case when"
				+ " stop_id IN (" + favorites + ") THEN 1 ELSE 2 END ";

		final Cursor cursor = db.rawQuery(select, null);

		if (cursor.moveToFirst()) {
			do {

				stops.add(new MyData(cursor.getString(0), cursor.getString(1),
						cursor.getString(2)));
			} while (cursor.moveToNext());
		}

		cursor.close();
		return stops;
	}

	public List<MyData> getAllStopNamesForBoard(String lang)
			throws SQLiteException {

		final SQLiteDatabase db = this.getReadableDatabase();

		final List<MyData> stops = new ArrayList<MyData>();
		final String select = "select " + lang + ",  stop_id from stops";

		final Cursor cursor = db.rawQuery(select, null);
		if (cursor.moveToFirst()) {
			do {

				stops.add(new MyData(cursor.getString(0), cursor.getString(1)));
			} while (cursor.moveToNext());
		}

		cursor.close();
		return stops;
	}

	public MyData getStopById(String pId, String lang)
			throws SQLiteException {

		final SQLiteDatabase db = this.getReadableDatabase();

		MyData stop = null;

		// Uses the same "name::lat,lon" packing as getAllStopNamesForPlanner, but for the single
		// stop with this p_id, or null if there is none.
		String select = "select " + lang + ",  latitude, longitude, stop_id from stops where "
				+ "p_id = " + pId;

		final Cursor cursor = db.rawQuery(select, null);
		if (cursor.moveToFirst()) {

			stop = new MyData(cursor.getString(0), cursor.getString(0)
					+ "::" + cursor.getString(1) + ","
					+ cursor.getString(2), cursor.getString(3));
		}

		cursor.close();
		return stop;
	}

	public List<MyData> getAllStopNamesForChoice(String lang,
			String favorites, int routeId) {

		final SQLiteDatabase db = this.getReadableDatabase();

		final List<MyData> stops = new ArrayList<MyData>();

		// Lists the stops of one route. Grouping by stop p_id makes a stop served many times
		// appear once, and favourites come first.
		final String select = "select s."
				+ lang
				+ ", s.p_id, s.stop_id from stop_times st "
				+ " inner join stops s on (s.p_id = st.stop_id)  "
				+ " inner join routes r on (r.p_id = st.route_id ) "
				+ " where r.p_id = "
				+ routeId
				+ " group by s.[p_id] "
				+ " order by case when s.stop_id IN ("
				+ favorites
				+ ") THEN 1 ELSE 2 END ";

		final Cursor cursor = db.rawQuery(select, null);

		if (cursor.moveToFirst()) {
			do {

				stops.add(new MyData(cursor.getString(0), cursor.getString(1),
						cursor.getString(2)));
			} while (cursor.moveToNext());
		}

		cursor.close();
		return stops;

	}

}
