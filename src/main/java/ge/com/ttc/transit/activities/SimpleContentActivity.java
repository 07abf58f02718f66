/*
 * Shows a map screen that runs in one of two modes, picked from the launching intent. Without a
 * planning extra, it centres a map and rebuilds stop markers from the local database after every
 * move or zoom. A tapped stop then either opens a bubble of upcoming arrivals or, when the caller
 * asked for a stop field, is returned as the result; a double-tapped point can be returned the
 * same way. With a planning extra, it parses that XML trip plan twice: once to draw one chosen
 * itinerary on the map, and once to build a step-by-step itinerary list that a button and the back
 * key toggle against the map.
 */
package ge.com.ttc.transit.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mapquest.android.maps.AnnotationView;
import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.LineOverlay;
import com.mapquest.android.maps.MapActivity;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.MyLocationOverlay;
import com.mapquest.android.maps.Overlay;
import com.mapquest.android.maps.OverlayItem;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.db.DatabaseHelper;
import ge.com.ttc.transit.models.Arrival;
import ge.com.ttc.transit.models.Stops;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SimpleContentActivity extends MapActivity {
	/**
	 * Highest zoom that the stop search radius in addOverlay counts down from; at this level the
	 * search area is smallest.
	 */
	private static final int MAX_ZOOM_LEVEL = 18;
	Context context;
	/**
	 * At or below this zoom, addOverlay draws small stop dots from a fixed radius; above it, it
	 * draws full markers with a radius that depends on zoom.
	 */
	private static final int ICON_CHANGE_ZOOM_LVL = 14;

	protected MyLocationOverlay myLocationOverlay;
	protected ImageButton followMeButton;
	protected MapView map;
	private RelativeLayout customInnerView;

	private AnnotationView annotation;
	private TextView customTitle;
	private TextView customText;
	/**
	 * Name of the caller's field, echoed back by selectStop; when set, stop taps return a result
	 * and TouchOverlay accepts double taps.
	 */
	private String forStops;
	/**
	 * Trip plan XML from the intent; null selects the stop-map mode in onCreate.
	 */
	private String forPlanning;
	/**
	 * When true, tapping a stop returns it to the caller even if forStops is null.
	 */
	private boolean forStopId;
	private DatabaseHelper db;
	/**
	 * Starts true because planning mode opens on the itinerary list; the map button and
	 * onBackPressed flip it.
	 */
	private boolean isItineraryShown = true;
	/**
	 * Index into the child nodes of the itineraries element; -1 when the extra is missing.
	 */
	private int itenary;

	/**
	 * Double-tap state shared with TouchOverlay: whether a first tap is pending, and when that tap
	 * ended in milliseconds.
	 */
	private boolean firstTouch = false;
	private long doubleTapTime;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		context = getApplicationContext();
		followMeButton = (ImageButton) findViewById(R.id.followMeButton);
		followMeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The location is null until the first fix arrives, so the button does nothing
				// before then.
				if (myLocationOverlay.getMyLocation() != null) {
					map.getController().setCenter(
							myLocationOverlay.getMyLocation());
				}
			}
		});

		db = new DatabaseHelper(getApplicationContext());

		Intent intent = getIntent();
		forStops = intent.getStringExtra("stops");
		forPlanning = intent.getStringExtra("planning");
		forStopId = intent.getBooleanExtra("stopId", false);
		// Both branches call setupMyLocation, so myLocationOverlay exists before onResume uses it.
		if (forPlanning == null) {
			init();
		} else {
			// Read only in planning mode, because addRoutePlann and generateHtml both select the
			// itinerary with it.
			itenary = intent.getIntExtra("itenary", -1);
			planningInit();
		}
	}

	protected void init() {
		// Zoom 15 is one above ICON_CHANGE_ZOOM_LVL, so once addOverlay runs the stops show as
		// full tappable markers.
		setupMapView(new GeoPoint(41.7f, 44.8f), ICON_CHANGE_ZOOM_LVL + 1);
		setupMyLocation();
		// The bubble must exist before any stop tap reaches showCustomAnnotation, which writes
		// into customTitle and customText.
		addAnnotation();
	}

	protected void planningInit() {
		// Planning mode skips setupMapView, so no move or zoom listener is attached and stop
		// markers are never drawn; addRoutePlann sets the centre and zoom instead.
		map = (MapView) findViewById(R.id.map);
		map.setBuiltInZoomControls(true);
		setupMyLocation();
		showItineraryButton();
		addRoutePlann();
		generateHtml();
	}

	public void showItineraryButton() {
		// The list is shown first with the map hidden; the button reverses this and clears
		// isItineraryShown, so that onBackPressed can bring the list back.
		findViewById(R.id.mapLayout).setVisibility(View.GONE);
		findViewById(R.id.itineraryLayout).setVisibility(View.VISIBLE);
		Button mapButton = (Button) findViewById(R.id.showMapButton);
		mapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
				mapLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.itineraryLayout).setVisibility(View.GONE);
				isItineraryShown = false;
			}

		});
	}

	private void addAnnotation() {
		annotation = new AnnotationView(map);
		final float scale = map.getContext().getResources()
				.getDisplayMetrics().density;
		// Converts 12 density-independent pixels to pixels, adding 0.5 to round to the nearest; at
		// density 1.5 this is 18.5, cast to 18.
		int radius = (int) (12 * scale + 0.5f);
		annotation.setBubbleRadius(radius);
		annotation.setAnimated(false);
		// Inflated without a parent; setInnerView below places it inside the annotation bubble.
		customInnerView = (RelativeLayout) ((LayoutInflater) map.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.custom_inner_view, null);
		customTitle = (TextView) customInnerView.findViewById(R.id.title);
		customText = (TextView) customInnerView.findViewById(R.id.text);
		annotation.setInnerView(customInnerView);
	}

	protected void setupMapView(GeoPoint pt, int zoom) {
		map = (MapView) findViewById(R.id.map);
		map.getController().setZoom(zoom);
		map.getController().setCenter(pt);
		map.setBuiltInZoomControls(true);
		// Only moveEnd and zoomEnd act; each rebuilds the stop overlay for the new centre and
		// zoom.
		map.addMapViewEventListener(new MapView.MapViewEventListener() {

			@Override
			public void longTouch(MapView mapView) {
			}

			@Override
			public void mapLoaded(MapView mapView) {

			}

			@Override
			public void move(MapView mapView) {
			}

			@Override
			public void moveEnd(MapView mapView) {
				addOverlay();
			}

			@Override
			public void moveStart(MapView mapView) {

			}

			@Override
			public void touch(MapView mapView) {

			}

			@Override
			public void zoomEnd(MapView mapView) {
				addOverlay();
			}

			@Override
			public void zoomStart(MapView mapView) {

			}

		});
	}

	protected void setupMyLocation() {
		myLocationOverlay = new MyLocationOverlay(this, map);
		myLocationOverlay.enableMyLocation();

		// Runs once a fix is known: it pans to the user, sets zoom 15 and adds the location
		// overlay. TouchOverlay is added only when a stop field was requested, as in addOverlay.
		myLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				GeoPoint currentLocation = myLocationOverlay.getMyLocation();
				map.getController().animateTo(currentLocation);
				map.getController().setZoom(ICON_CHANGE_ZOOM_LVL + 1);
				map.getOverlays().add(myLocationOverlay);
				if (forStops != null) {
					map.getOverlays().add(new TouchOverlay());
				}
				myLocationOverlay.setFollowing(false);
			}
		});

	}

	protected int getLayoutId() {
		return R.layout.map_layout;
	}

	/**
	 * Returns the typed text, or the hint when the field is empty, so an untouched field yields
	 * its hint value.
	 */
	public String getText(EditText editText) {
		String res;
		res = editText.getText().toString();
		if ("".equals(res)) {
			res = editText.getHint().toString();
		}
		return res;
	}

	public void hideSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void addOverlay() {
		// Clears every overlay, including the location and touch overlays, which is why both are
		// re-added below after the stop overlay.
		map.getOverlays().removeAll(map.getOverlays());
		DefaultItemizedOverlay overlay;
		int currentZoomLevel = map.getZoomLevel();
		// Radius step per zoom level passed to getStops. At zoom 15, (18.01 - 15) * 0.00015 =
		// 0.0004515; at zoom 17 it is 0.0001515, so the search area shrinks as the user zooms in,
		// and the 0.01 keeps it above zero at zoom 18.
		double r = 0.00015;
		if (currentZoomLevel <= ICON_CHANGE_ZOOM_LVL) {
			overlay = addPoints();
		} else {
			overlay = addBusStops((MAX_ZOOM_LEVEL + 0.01 - currentZoomLevel)
					* r);
		}

		map.getOverlays().add(overlay);

		map.getOverlays().add(myLocationOverlay);
		if (forStops != null) {
			map.getOverlays().add(new TouchOverlay());
		}
		map.invalidate();
	}

	public DefaultItemizedOverlay addPoints() {
		// Small dots use a fixed 0.001 radius; their items have no title or snippet and no tap
		// listener, so they cannot be selected.
		Drawable icon = getResources().getDrawable(R.drawable.bus_stop_small_1);
		DefaultItemizedOverlay overlay = new DefaultItemizedOverlay(icon);
		GeoPoint g = map.getMapCenter();

		try {
			List<Stops> stops = db.getStops(getString(R.string.stops_name),
					g.getLatitude(), g.getLongitude(), 0.001);

			OverlayItem item;
			for (Stops stop : stops) {
				item = new OverlayItem(new GeoPoint(stop.getLatitude(),
						stop.getLongitude()), null, null);
				overlay.addItem(item);
			}
			return overlay;
		} catch (SQLiteException e) {
			e.printStackTrace();
			CallAlert callAlert = new CallAlert(this,
					getString(R.string.error),
					getString(R.string.database_is_corrupted),
					getString(R.string.yes), getString(R.string.no));
			callAlert.show();
		}
		return overlay;
	}

	public DefaultItemizedOverlay addBusStops(double r) {
		Drawable icon = getResources().getDrawable(R.drawable.bus_marker);
		final DefaultItemizedOverlay overlay = new DefaultItemizedOverlay(icon);
		GeoPoint g = map.getMapCenter();

		try {
			List<Stops> stops = db.getStops(getString(R.string.stops_name),
					g.getLatitude(), g.getLongitude(), r);

			OverlayItem item;

			for (Stops stop : stops) {
				// The title is the stop name shown in the bubble; the snippet holds the stop id as
				// text, which showCustomAnnotation parses and selectStop returns as p_id.
				item = new OverlayItem(new GeoPoint(stop.getLatitude(),
						stop.getLongitude()), stop.getName(), stop.getpId().toString());
				overlay.addItem(item);
			}
			overlay.setTapListener(new Overlay.OverlayTapListener() {
				public void onTap(GeoPoint pt, MapView mapView) {
					// The index is -1 when the tap hit no item, and then nothing happens.
					int lastTouchedIndex = overlay.getLastFocusedIndex();
					if (lastTouchedIndex > -1) {
						OverlayItem tapped = overlay.getItem(lastTouchedIndex);
						// In selection mode the stop is returned and the screen finishes;
						// otherwise the arrivals bubble opens and the map pans to the tap.
						if (forStops != null || forStopId) {
							selectStop(tapped, "stop");
						} else {
							showCustomAnnotation(tapped);
							mapView.getController().animateTo(pt);
						}
					}
				}
			});
			return overlay;
		} catch (SQLiteException e) {
			e.printStackTrace();
			CallAlert callAlert = new CallAlert(this,
					getString(R.string.error),
					getString(R.string.database_is_corrupted),
					getString(R.string.yes), getString(R.string.no));
			callAlert.show();
		}
		return overlay;
	}

	/**
	 * Fills the bubble for a tapped stop with arrivals in the next ten minutes, then shows it
	 * anchored to that item.
	 */
	@SuppressLint("SimpleDateFormat")
	protected void showCustomAnnotation(final OverlayItem item) {
		runOnUiThread(new Runnable() {
			@SuppressLint("ShowToast")
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
						getString(R.string.please_wait), 1000).show();
				customTitle.setText(item.getTitle());
				// The window runs from now to ten minutes ahead, as HH:mm:ss strings passed to
				// getArrivalTimes.
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

				String fromTime = sdf.format(cal.getTime());
				cal.add(Calendar.MINUTE, 10);
				String toTime = sdf.format(cal.getTime());
				Integer week;
				// The day is read after the ten-minute shift, so 23:55 on a Saturday is looked up
				// as a Sunday. The code maps Sunday to 3, Saturday to 2 and every other day to 1.
				int day = cal.get(Calendar.DAY_OF_WEEK);
				if (day == Calendar.SUNDAY) {
					week = 3;
				} else if (day == Calendar.SATURDAY) {
					week = 2;
				} else {
					week = 1;
				}
				String text = "";
				try {

					// The snippet is parsed back to the stop id, and each arrival goes on its own
					// line; with no arrivals the text stays empty but the bubble still opens.
					List<Arrival> arrivals = db.getArrivalTimes(
							getString(R.string.routes_name),
							Integer.valueOf(item.getSnippet()), fromTime,
							toTime, week);

					for (Arrival arrival : arrivals) {
						text += arrival.toString() + "\n";
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
					CallAlert callAlert = new CallAlert(
							SimpleContentActivity.this,
							getString(R.string.error),
							getString(R.string.database_is_corrupted),
							getString(R.string.yes), getString(R.string.no));
					callAlert.show();
				}
				customText.setText(text);

				annotation.showAnnotationView(item);
			}
		});
	}

	/**
	 * The extras are: field echoes forStops; location is "stop" or "points"; p_id is the snippet,
	 * either a stop id or "lat,lon" text. finish hands control back to the caller.
	 */
	private void selectStop(OverlayItem tapped, String location) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("field", forStops);
		returnIntent.putExtra("location", location);
		returnIntent.putExtra("p_id", tapped.getSnippet());
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	@Override
	protected void onResume() {
		// Location and compass are turned on here and off in onPause, so updates stop while the
		// screen is hidden.
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		myLocationOverlay.disableCompass();
		myLocationOverlay.disableMyLocation();
	}

	/**
	 * Draws the chosen itinerary: one marker per leg at its start point, with a leg-mode icon, and
	 * one red line through all legs.
	 */
	public void addRoutePlann() {

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// never load external entities
			dBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			InputSource is = new InputSource(new StringReader(forPlanning));
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			// itenary counts child nodes of the first itineraries element, and the child at that
			// index is cast to Element.
			Element itinerary = (Element) doc.getElementsByTagName(
					"itineraries").item(0).getChildNodes().item(itenary);
			// The first from element in document order is used only to centre the map.
			Element fromStart = (Element) doc.getElementsByTagName(
					"from").item(0);

			map.getController().setCenter(
					new GeoPoint(Double.valueOf(fromStart
							.getElementsByTagName("lat").item(0)
							.getTextContent()), Double
							.valueOf(fromStart
									.getElementsByTagName("lon").item(0)
									.getTextContent())));

			map.getController().setZoom(ICON_CHANGE_ZOOM_LVL);

			// Semi-transparent red (alpha 100 of 255), with a 5 px round-ended stroke.
			Paint lp = new Paint(Paint.ANTI_ALIAS_FLAG);
			lp.setColor(Color.RED);
			lp.setAlpha(100);
			lp.setStyle(Paint.Style.STROKE);
			lp.setStrokeJoin(Paint.Join.ROUND);
			lp.setStrokeCap(Paint.Cap.ROUND);
			lp.setStrokeWidth(5);
			NodeList legs = itinerary.getElementsByTagName("legs").item(0)
					.getChildNodes();
			List<GeoPoint> lineList = new ArrayList<GeoPoint>();
			for (int j = 0; j < legs.getLength(); j++) {
				Element leg = (Element) legs.item(j);
				Drawable icon = null;
				// WALK, BUS and SUBWAY get icons; any other mode leaves the icon null.
				if (leg.getAttribute("mode").equals("WALK")) {
					icon = getResources().getDrawable(R.drawable.walk);
				} else if (leg.getAttribute("mode").equals("BUS")) {
					icon = getResources().getDrawable(R.drawable.bus_old);
				} else if (leg.getAttribute("mode").equals("SUBWAY")) {
					icon = getResources().getDrawable(R.drawable.subway_old);
				}
				DefaultItemizedOverlay overlay = new DefaultItemizedOverlay(
						icon);

				Element from = (Element) leg.getElementsByTagName("from")
						.item(0);
				Element to = (Element) leg.getElementsByTagName("to").item(0);

				double latitude = Double.valueOf(from
						.getElementsByTagName("lat").item(0).getTextContent());
				double longitude = Double.valueOf(from
						.getElementsByTagName("lon").item(0).getTextContent());

				OverlayItem item = new OverlayItem(new GeoPoint(latitude,
						longitude), from.getElementsByTagName(
						"name").item(0).getTextContent(), "");
				// For each leg, its start point goes into the line first, followed by its decoded
				// geometry.
				lineList.add(new GeoPoint(latitude, longitude));
				List<GeoPoint> list = decodePoly(((Element) leg
						.getElementsByTagName("legGeometry").item(0))
						.getElementsByTagName("points").item(0)
						.getTextContent());
				lineList.addAll(list);
				latitude = Double.valueOf(to.getElementsByTagName(
						"lat").item(0).getTextContent());
				longitude = Double.valueOf(to.getElementsByTagName(
						"lon").item(0).getTextContent());

				// Only the last leg's end point is appended, so the line ends at the destination;
				// earlier legs contribute no separate end point.
				if (j == legs.getLength() - 1) {
					lineList.add(new GeoPoint(latitude, longitude));
				}
				overlay.addItem(item);
				// One overlay per leg, each holding a single start marker.
				map.getOverlays().add(overlay);

			}

			LineOverlay line = new LineOverlay(lp);
			line.setData(lineList);
			line.setKey("");
			map.getOverlays().add(line);
			map.invalidate();

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		}
	}

	// Decodes an encoded polyline string into map points.
	public List<GeoPoint> decodePoly(String encoded) {

		// Each point is stored as a latitude delta followed by a longitude delta; lat and lng
		// accumulate running totals in units of 1e-5 degree.
		List<GeoPoint> poly = new ArrayList<GeoPoint>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				// Each character minus 63 gives a 6-bit chunk: the low five bits are data,
				// appended least significant first, and 0x20 means another chunk follows. For
				// example, '_' is 95, and 95 minus 63 is 32: data 0, with the continue bit set.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The low bit marks a negative value: result 3 gives ~(1) = -2, while result 4 gives
			// 2.
			int dlat = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			lng += dlng;
			// Dividing by 1E5 and multiplying by 1E6 scales by ten into millionths of a degree; a
			// total of 4170000 becomes 41700000, which is 41.7 degrees.
			GeoPoint p = new GeoPoint((int) (lat / 1E5 * 1E6),
					(int) (lng / 1E5 * 1E6));
			poly.add(p);
		}

		return poly;
	}

	/**
	 * Builds the itinerary list as views appended to idMainLayout: a header row (start time, point
	 * A icon, origin name), one row per leg, and a footer row (end time, point B icon, destination
	 * name). It also fills in the date and duration fields.
	 */
	@SuppressLint({ "DefaultLocale", "SimpleDateFormat",
			"SetJavaScriptEnabled" })
	public void generateHtml() {

		try {
			// Z parses numeric zone offsets such as +0400; the times shown come from Date getters
			// in the device's default time zone.
			SimpleDateFormat sdt = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssZ");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// never load external entities
			dBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			InputSource is = new InputSource(new StringReader(forPlanning));
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			Element itinerary = (Element) doc.getElementsByTagName(
					"itineraries").item(0).getChildNodes().item(itenary);
			Element fromStart = (Element) doc.getElementsByTagName(
					"from").item(0);

			Date startDate = sdt.parse(itinerary
					.getElementsByTagName("startTime").item(0)
					.getTextContent());

			String startTime = "";
			// Builds dd.MM.yyyy by hand. getMonth is zero-based, hence the < 9 test and the +1,
			// and getYear counts from 1900. Day 5 in month index 2 gives "05.03." followed by the
			// year.
			if (startDate.getDate() < 10) {
				startTime += "0" + startDate.getDate() + ".";
			} else {
				startTime += startDate.getDate() + ".";
			}

			if (startDate.getMonth() < 9) {
				startTime += "0" + (startDate.getMonth() + 1);
			} else {
				startTime += (startDate.getMonth() + 1);
			}
			startTime += "." + (startDate.getYear() + 1900);

			TextView date = (TextView) findViewById(R.id.idDateText);
			date.setText(startTime);

			int dur = Integer.valueOf(itinerary
					.getElementsByTagName("duration").item(0)
					.getTextContent());
			// The duration is in milliseconds; it is cut to whole minutes, then shown as h:mm. For
			// example, 5400000 gives 90 minutes and "1:30", and leftover seconds are dropped.
			dur /= 60 * 1000;
			String durationString = String.format("%d:%02d", dur / 60, dur % 60);
			((TextView) findViewById(R.id.idDurationText))
					.setText(durationString);

			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.idMainLayout);

			LinearLayout headLayout = new LinearLayout(getApplicationContext());
			LinearLayout.LayoutParams pars = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// pars is shared by the header, every leg row and the footer: full width with a 2 px
			// gap below.
			pars.setMargins(0, 0, 0, 2);
			headLayout.setLayoutParams(pars);
			headLayout.setOrientation(LinearLayout.HORIZONTAL);
			headLayout.setBackgroundResource(R.drawable.exp_top_member);

			Date travelDate = sdt.parse(itinerary
					.getElementsByTagName("startTime").item(0)
					.getTextContent());

			ImageView image = new ImageView(getApplicationContext());
			image.setBackgroundResource(R.drawable.point_a);
			LinearLayout.LayoutParams imagePars = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// imagePars is shared by almost every child view: a 5 px margin on the left and
			// bottom.
			imagePars.setMargins(5, 0, 0, 5);
			image.setLayoutParams(imagePars);

			TextView aText = (TextView) getLayoutInflater().inflate(
					R.layout.header_text_with_style, null);
			aText.setLayoutParams(imagePars);
			aText.setBackgroundColor(Color.TRANSPARENT);
			aText.setTextColor(Color.BLACK);
			aText.setText(fromStart.getElementsByTagName("name")
					.item(0).getTextContent());
			aText.setTypeface(Typeface.DEFAULT_BOLD);

			TextView aTime = new TextView(getApplicationContext());
			aTime.setLayoutParams(imagePars);
			// Hours are unpadded while minutes are padded, so 9 hours 5 minutes shows as 9:05.
			aTime.setText(travelDate.getHours()
					+ ":"
					+ (travelDate.getMinutes() < 10 ? "0"
							+ travelDate.getMinutes() : travelDate.getMinutes()));
			aTime.setTypeface(Typeface.DEFAULT_BOLD);
			aTime.setTextColor(Color.BLACK);
			aTime.setBackgroundColor(Color.TRANSPARENT);

			headLayout.addView(aTime);
			headLayout.addView(image);
			headLayout.addView(aText);

			mainLayout.addView(headLayout);

			NodeList legs = itinerary.getElementsByTagName("legs").item(0)
					.getChildNodes();

			for (int j = 0; j < legs.getLength(); j++) {
				Element leg = (Element) legs.item(j);

				LinearLayout mLayout = new LinearLayout(getApplicationContext());
				mLayout.setLayoutParams(pars);
				mLayout.setOrientation(LinearLayout.HORIZONTAL);
				mLayout.setBackgroundResource(R.drawable.exp_member);
				// A walk row is an icon, then a text column: the destination first, then one line
				// per step.
				if (leg.getAttribute("mode").equals("WALK")) {
					ImageView iw = new ImageView(getApplicationContext());
					iw.setLayoutParams(imagePars);
					iw.setBackgroundResource(R.drawable.walk);
					mLayout.addView(iw);

					List<String> textList = new ArrayList<String>();
					textList.add(getString(R.string.to)
							+ " "
							+ ((Element) leg.getElementsByTagName("to").item(0))
									.getElementsByTagName("name").item(0)
									.getTextContent());
					NodeList walk_steps = leg.getElementsByTagName(
							"steps").item(0).getChildNodes();
					for (int l = 0; l < walk_steps.getLength(); l++) {
						Element walk_step = (Element) walk_steps.item(l);
						boolean direction = false;
						// With a relativeDirection, the line is the localized direction plus the
						// street; without one, it is "walk on" plus the street. For example, LEFT
						// resolves to the resource left_direction through getStringName.
						if (walk_step.getElementsByTagName(
								"relativeDirection").getLength() > 0)
							direction = true;

						textList.add(direction ? getStringName((walk_step
								.getElementsByTagName("relativeDirection")
								.item(0).getTextContent().toLowerCase())
								+ "_direction")
								+ " "
								+ walk_step.getElementsByTagName("streetName")
										.item(0).getTextContent()
								: getString(R.string.walk)
										+ " "
										+ getString(R.string.on)
										+ " "
										+ walk_step
												.getElementsByTagName(
														"streetName").item(0)
												.getTextContent());
					}

					LinearLayout timesLayout = new LinearLayout(
							getApplicationContext());
					timesLayout.setLayoutParams(imagePars);
					timesLayout.setOrientation(LinearLayout.VERTICAL);
					timesLayout.setBackgroundColor(Color.TRANSPARENT);

					for (int k = 0; k < textList.size(); k++) {
						TextView text = new TextView(getApplicationContext());
						text.setLayoutParams(imagePars);
						text.setTypeface(Typeface.DEFAULT_BOLD);
						text.setText(textList.get(k));
						text.setTextColor(Color.BLACK);
						timesLayout.addView(text);
					}
					mLayout.addView(timesLayout);

				} else if (leg.getAttribute("mode").equals("BUS")
						|| leg.getAttribute("mode").equals("SUBWAY")) {
					boolean bus = false;
					String number = leg.getAttribute("route");
					if (leg.getAttribute("mode").equals("BUS")) {
						bus = true;
					}

					Date mStartDate = sdt.parse(leg
							.getElementsByTagName("startTime").item(0)
							.getTextContent());

					Date mStartEnd = sdt
							.parse(leg
									.getElementsByTagName("endTime").item(0)
									.getTextContent());

					LinearLayout timesLayout = new LinearLayout(
							getApplicationContext());
					timesLayout.setLayoutParams(imagePars);
					timesLayout.setOrientation(LinearLayout.VERTICAL);
					timesLayout.setBackgroundColor(Color.TRANSPARENT);

					String[] times = new String[2];
					times[0] = (mStartDate.getHours() + ":" + (mStartDate
							.getMinutes() < 10 ? "0" + mStartDate.getMinutes()
							: mStartDate.getMinutes()));
					times[1] = (mStartEnd.getHours() + ":" + (mStartEnd
							.getMinutes() < 10 ? "0" + mStartEnd.getMinutes()
							: mStartEnd.getMinutes()));

					for (int k = 0; k < times.length; k++) {
						TextView text = new TextView(getApplicationContext());
						text.setLayoutParams(imagePars);
						text.setTypeface(Typeface.DEFAULT_BOLD);
						text.setText(times[k]);
						text.setTextColor(Color.BLACK);
						timesLayout.addView(text);
					}
					mLayout.addView(timesLayout);

					ImageView iw = new ImageView(getApplicationContext());
					iw.setLayoutParams(imagePars);
					if (bus) {
						iw.setBackgroundResource(R.drawable.bus_old);
					} else {
						iw.setBackgroundResource(R.drawable.subway_old);
					}
					mLayout.addView(iw);

					String[] from_to = new String[2];
					from_to[0] = "["
							+ number
							+ "] "
							+ getString(R.string.depart)
							+ " "
							+ ((Element) leg.getElementsByTagName("from").item(
									0)).getElementsByTagName("name").item(0)
									.getTextContent();
					from_to[1] = getString(R.string.arrive)
							+ " "
							+ ((Element) leg.getElementsByTagName("to").item(0))
									.getElementsByTagName("name").item(0)
									.getTextContent();

					LinearLayout fromToLayout = new LinearLayout(
							getApplicationContext());
					fromToLayout.setLayoutParams(imagePars);
					fromToLayout.setOrientation(LinearLayout.VERTICAL);
					fromToLayout.setBackgroundColor(Color.TRANSPARENT);

					for (int k = 0; k < from_to.length; k++) {
						TextView text = new TextView(getApplicationContext());
						text.setLayoutParams(imagePars);
						text.setTypeface(Typeface.DEFAULT_BOLD);
						text.setText(from_to[k]);
						text.setTextColor(Color.BLACK);
						fromToLayout.addView(text);
					}
					mLayout.addView(fromToLayout);
				}
				mainLayout.addView(mLayout);
			}

			// The first to element in document order supplies the footer's destination name.
			Element toStart = (Element) doc.getElementsByTagName(
					"to").item(0);

			LinearLayout bottomLayout = new LinearLayout(getApplicationContext());
			bottomLayout.setLayoutParams(pars);
			bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
			bottomLayout.setBackgroundResource(R.drawable.exp_last_member);

			Date endTravelDate = sdt.parse(itinerary
					.getElementsByTagName("endTime").item(0).getTextContent());

			ImageView bimage = new ImageView(getApplicationContext());
			bimage.setBackgroundResource(R.drawable.point_b);
			bimage.setLayoutParams(imagePars);

			TextView bText = (TextView) getLayoutInflater().inflate(
					R.layout.header_text_with_style, null);
			bText.setLayoutParams(imagePars);
			bText.setBackgroundColor(Color.TRANSPARENT);
			bText.setText(toStart.getElementsByTagName("name")
					.item(0).getTextContent());
			bText.setTypeface(Typeface.DEFAULT_BOLD);
			bText.setTextColor(Color.BLACK);

			TextView bTime = new TextView(getApplicationContext());
			bTime.setLayoutParams(imagePars);
			bTime.setText(endTravelDate.getHours()
					+ ":"
					+ (endTravelDate.getMinutes() < 10 ? "0"
							+ endTravelDate.getMinutes() : endTravelDate
							.getMinutes()));
			bTime.setTypeface(Typeface.DEFAULT_BOLD);
			bTime.setBackgroundColor(Color.TRANSPARENT);
			bTime.setTextColor(Color.BLACK);

			bottomLayout.addView(bTime);
			bottomLayout.addView(bimage);
			bottomLayout.addView(bText);

			mainLayout.addView(bottomLayout);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Resolves a string resource from its field name, such as left_direction, by reflection on
	 * R.string, then passes the field's int id to getString.
	 */
	public String getStringName(String name) {
		Class<R.string> aClass = R.string.class;
		Integer value = null;
		try {
			Field field = aClass.getField(name);
			value = (Integer) field.get(null);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return getString(value);
	}

	// A double tap on the map picks that point instead of a stop.
	private class TouchOverlay extends Overlay {
		/**
		 * Reacts only to ACTION_UP. A second up within 300 ms of the first converts the touch to
		 * map coordinates and returns them. A later up starts a new pair: ups at 0 and 250 ms
		 * select a point, while ups at 0 and 400 ms make the second the new first tap.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {
			if (e.getAction() == MotionEvent.ACTION_UP) {
				if (firstTouch
						&& (System.currentTimeMillis() - doubleTapTime) <= 300) {

					GeoPoint p = mapView.getProjection().fromPixels(
							(int) e.getX(), (int) e.getY());
					firstTouch = false;

					OverlayItem it = new OverlayItem(p, "", p.getLatitude()
							+ "," + p.getLongitude());

					selectStop(it, "points");

				} else {
					firstTouch = true;
					doubleTapTime = System.currentTimeMillis();
					Log.e("** SINGLE  TAP**", " First Tap time  "
							+ doubleTapTime);
				}
			}
			// Returning false leaves the event to the map, so panning and zooming still work.
			return false;
		}

	}

	@Override
	public void onBackPressed() {
		// In planning mode with the map visible, back returns to the itinerary list instead of
		// leaving the screen.
		if (forPlanning != null && !isItineraryShown) {
			findViewById(R.id.mapLayout).setVisibility(View.GONE);
			findViewById(R.id.itineraryLayout).setVisibility(View.VISIBLE);
			isItineraryShown = true;
		} else {
			super.onBackPressed();
		}
	}
}
