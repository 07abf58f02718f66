/*
 * Shows one route on a MapQuest map, using the XML, route number, label and type passed in the
 * starting Intent. The XML's first Shape element holds comma-separated coordinate pairs split on
 * ':', which are drawn as a red line with the map centred on the middle pair. Each RouteStops
 * element becomes a marker, and tapping it shows the stop name. The header shows the route number
 * and the two ends taken from the label.
 */
package ge.com.ttc.transit.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.mapquest.android.maps.DefaultItemizedOverlay;
import com.mapquest.android.maps.GeoPoint;
import com.mapquest.android.maps.LineOverlay;
import com.mapquest.android.maps.MapActivity;
import com.mapquest.android.maps.MapView;
import com.mapquest.android.maps.Overlay;
import com.mapquest.android.maps.OverlayItem;

import ge.com.ttc.transit.R;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RouteSchemeMapActivity extends MapActivity {

	private MapView map;
	private String xml;

	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_scheme_map);
		context = getApplicationContext();
		Intent intent = getIntent();
		xml = intent.getStringExtra("xml");
		// init parses the XML and builds the overlays before the header text is set.
		init();

		// The label must contain " - "; for "12 Alpha - Beta", ends holds "12 Alpha" and "Beta".
		String[] ends = intent.getStringExtra("spinnerText").split(" - ");
		String routeName = intent.getStringExtra("routeNumber");
		String type = intent.getStringExtra("type");

		TextView line = (TextView) findViewById(R.id.textRouteNum);
		TextView routeOne = (TextView) findViewById(R.id.textRouteOne);
		TextView routeTwo = (TextView) findViewById(R.id.textRouteTwo);
		line.setText(routeName);
		// A type of "metro" swaps in the metro background for the number badge.
		if(type.equals("metro")){
			line.setBackgroundResource(R.drawable.backgroud_radius_for_metro);
		}

		// Searching from index 1 skips a leading space; for "12 Alpha" the space at index 2 gives
		// "Alpha", and with no space, indexOf returns -1 so the whole string is kept.
		routeOne.setText(ends[0].substring(ends[0].indexOf(' ', 1)+1));
		routeTwo.setText(ends[1]);
	}

	private void init() {
		map = (MapView) findViewById(R.id.idMapForRouteScheme);
		map.getController().setZoom(15);
		map.setBuiltInZoomControls(true);
		addRoutePlann();
	}


	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void addRoutePlann() {

		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			InputSource is = new InputSource(new StringReader(xml));
			Document doc = dBuilder.parse(is);

			doc.getDocumentElement().normalize();

			// seperate each string and parse to doubles after splitting by ':'
			String line[] = doc.getElementsByTagName("Shape").item(0).getTextContent().split(",");

			if(line.length > 0){
				// Centres on the middle pair, so with 7 pairs index 3 is used; part 1 of the pair
				// is passed first, in the place where the stop code passes latitude.
				map.getController().setCenter(new GeoPoint(Double.valueOf(line[line.length/2].split(":")[1]), Double.valueOf(line[line.length/2].split(":")[0])));
				map.getController().setZoom(14);
			}

			Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
			pnt.setColor(Color.RED);
			// An alpha of 100 out of 255 lets the map show through the line.
			pnt.setAlpha(100);
			pnt.setStyle(Paint.Style.STROKE);
			pnt.setStrokeJoin(Paint.Join.ROUND);
			pnt.setStrokeCap(Paint.Cap.ROUND);
			pnt.setStrokeWidth(5f);

			List<GeoPoint> lineList = new ArrayList<GeoPoint>();
			for (int i = 0; i < line.length; i++) {
				lineList.add(new GeoPoint(Double.valueOf(line[i]
						.split(":")[1]), Double.valueOf(line[i]
								.split(":")[0])));


			}

			NodeList routeStops = doc.getElementsByTagName("RouteStops");

			Drawable icon = getResources().getDrawable(R.drawable.bus_marker);
			final DefaultItemizedOverlay stopsOverlay = new DefaultItemizedOverlay(icon);

			for(int i = 0; i<routeStops.getLength(); i++){
				Element el = (Element) routeStops.item(i);
				// Each RouteStops element must contain Lat, Lon, Name and StopId children, and the
				// first of each is used.
				double latitude = Double.valueOf(el.getElementsByTagName("Lat").item(0).getTextContent());
				double longitude = Double.valueOf(el.getElementsByTagName("Lon").item(0).getTextContent());
				String stopName = el.getElementsByTagName("Name").item(0).getTextContent();
				String stopId = el.getElementsByTagName("StopId").item(0).getTextContent();

				// The stop id becomes the item title and the stop name its snippet, which is what
				// a tap shows.
				stopsOverlay.addItem(new OverlayItem(new GeoPoint(latitude, longitude), stopId, stopName));


			}

			stopsOverlay.setTapListener(new Overlay.OverlayTapListener() {
				@Override
				public void onTap(GeoPoint pt, MapView mapView) {
					int lastTouchedIndex = stopsOverlay.getLastFocusedIndex();
					// A value of -1 means no item has focus, so no toast is shown.
					if (lastTouchedIndex > -1) {
						OverlayItem tapped = stopsOverlay.getItem(lastTouchedIndex);
						Toast.makeText(context, tapped.getSnippet(), Toast.LENGTH_SHORT).show();
					}
				}
			});

			
			LineOverlay overlay = new LineOverlay(pnt);
			overlay.setData(lineList);
			overlay.setKey("");
			// The line is added before the stops overlay, so the markers are drawn on top of it.
			map.getOverlays().add(overlay);
			
			map.getOverlays().add(stopsOverlay);

			map.invalidate();
		} 
		catch (ParserConfigurationException e) {
			e.printStackTrace();
		} 
		catch (SAXException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (DOMException e) {
			e.printStackTrace();
		}

	}

}
