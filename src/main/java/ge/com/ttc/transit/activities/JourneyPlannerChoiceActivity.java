/*
 * Parses a journey-planning XML string from the starting intent and builds, in code, a list of
 * tappable itinerary cards under a date row and a four-column header. onCreate stores the XML in
 * the xml field and then calls generateHtml. generateHtml reads the date and the origin and
 * destination labels, then builds one card per child of the itineraries element: start and end
 * time, leg count, duration, and a row of mode icons with route numbers. Tapping a card starts
 * SimpleContentActivity with the card's index and the same XML, so the detail screen parses it
 * again.
 */
package ge.com.ttc.transit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import ge.com.ttc.transit.R;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JourneyPlannerChoiceActivity extends Activity {

	private String xml;

	private String from;
	private String to;

	private LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.journey_planner_choice_layout);

		// A missing extra leaves xml null, and new StringReader(null) then throws a
		// NullPointerException that generateHtml does not catch.
		xml = getIntent().getStringExtra("xml");
		generateHtml();
	}

	@SuppressLint("SimpleDateFormat")
	public void generateHtml() {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			InputSource is = new InputSource(new StringReader(xml));
			Document doc = dBuilder.parse(is);
			doc.getDocumentElement().normalize();

			// The Z pattern expects an offset such as +0400, so every timestamp read below must
			// match this exact form or parse throws ParseException, which is caught at the end.
			final SimpleDateFormat sdt = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssZ");
			// Only the first date element in document order is read, wherever it sits.
			Date viewDate = sdt.parse(doc.getElementsByTagName("date").item(0)
					.getTextContent());
			int dur;
			String durationString;

			LayoutParams pars = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// This one pars object is shared by headerDate, layout, header and every itinerary
			// card, so changing its margins changes all of them.
			pars.setMargins(10, 0, 10, 5);

			LinearLayout headerDate = new LinearLayout(getApplicationContext());
			headerDate.setLayoutParams(pars);
			headerDate.setBackgroundColor(Color.TRANSPARENT);

			TextView dateView = (TextView) getLayoutInflater().inflate(
					R.layout.header_text_with_style, null);
			dateView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			dateView.setBackgroundColor(Color.TRANSPARENT);
			dateView.setTypeface(Typeface.DEFAULT_BOLD);
			dateView.setText(R.string.date);

			TextView dateText = (TextView) getLayoutInflater().inflate(
					R.layout.header_text_with_style, null);
			dateText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT));
			dateText.setBackgroundColor(Color.TRANSPARENT);
			dateText.setTextColor(Color.BLUE);
			// Shows dd.MM.yyyy with zero-padded day and month. getMonth is zero-based and getYear
			// counts from 1900, hence the +1 and +1900; day 5 of month index 0 shows as 05.01.
			dateText.setText((viewDate.getDate()< 10?"0"+viewDate.getDate():viewDate.getDate()) + "."
					+ (viewDate.getMonth()+1<10?"0"+(viewDate.getMonth()+1):(viewDate.getMonth()+1)) + "." + (viewDate.getYear() + 1900));

			headerDate.addView(dateView);
			headerDate.addView(dateText);

			// Only the first from element is read. If its name is empty, the label becomes lon and
			// lat joined with no separator; a missing name, lon or lat child makes item(0) null
			// and throws an uncaught NullPointerException.
			Element fromEl = (Element) doc.getElementsByTagName("from").item(0);
			if (fromEl.getElementsByTagName("name").item(0).getTextContent()
					.equals(""))
				from = fromEl.getElementsByTagName("lon").item(0)
						.getTextContent()
						+ fromEl.getElementsByTagName("lat").item(0)
								.getTextContent();
			else
				from = fromEl.getElementsByTagName("name").item(0)
						.getTextContent();
			// Same fallback as for from: a coordinate label when the name is empty.
			Element toEl = (Element) doc.getElementsByTagName("to").item(0);
			if (toEl.getElementsByTagName("name").item(0).getTextContent()
					.equals(""))
				to = toEl.getElementsByTagName("lon").item(0).getTextContent()
						+ toEl.getElementsByTagName("lat").item(0)
								.getTextContent();
			else
				to = toEl.getElementsByTagName("name").item(0).getTextContent();
			
			Log.e("to", to);

			// Every child node of the first itineraries element is cast to Element in the loop
			// below, so the loop expects element children only.
			NodeList itineraries = doc.getElementsByTagName("itineraries")
					.item(0).getChildNodes();

			layout = new LinearLayout(getApplicationContext());
			layout.setLayoutParams(pars);

			layout.setOrientation(LinearLayout.VERTICAL);

			LinearLayout header = new LinearLayout(getApplicationContext());
			header.setLayoutParams(pars);
			header.setBackgroundColor(Color.TRANSPARENT);

			// A width of 0 with weight 1 gives each of the four header and row cells an equal
			// share of the width. TableRow.LayoutParams extends LinearLayout.LayoutParams, so it
			// fits these LinearLayouts.
			LayoutParams params = new TableRow.LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 1.0f);

			String[] names = { getString(R.string.dep), getString(R.string.Arr),
					getString(R.string.Ch), getString(R.string.Dur) };

			for (int i = 0; i < names.length; i++) {
				TextView headerText = (TextView) getLayoutInflater().inflate(
						R.layout.header_text_with_style, null);
				headerText.setLayoutParams(params);
				headerText.setBackgroundColor(Color.TRANSPARENT);
				headerText.setText(names[i]);
				headerText.setTypeface(Typeface.DEFAULT_BOLD);
				// Column 2 is the changes column; it is right-aligned to line up with the
				// leg-count cell set the same way below.
				if (i == 2){
					headerText.setGravity(Gravity.RIGHT);
				} else {
					headerText.setGravity(Gravity.LEFT);
				}

				header.addView(headerText);
			}

			layout.addView(headerDate);
			layout.addView(header);

			// i is both the card's position in layout and its view id, which the click handler
			// sends as the itinerary index.
			for (int i = 0; i < itineraries.getLength(); i++) {
				Element itenary = (Element) itineraries.item(i);
				// The children of the first legs element are this itinerary's legs; their count is
				// shown as "Nx".
				NodeList legs = itenary.getElementsByTagName("legs").item(0)
						.getChildNodes();

				LinearLayout itLayout = new LinearLayout(getApplicationContext());
				// This sets the same margins again on the shared pars, so the values set earlier
				// stay in force.
				pars.setMargins(10, 0, 10, 5);
				itLayout.setLayoutParams(pars);
				itLayout.setOrientation(LinearLayout.VERTICAL);
				itLayout.setBackgroundResource(R.drawable.button);

				LinearLayout headerLayout = new LinearLayout(
						getApplicationContext());
				headerLayout.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				headerLayout.setBackgroundColor(Color.TRANSPARENT);

				Date startDate = sdt.parse(itenary.getElementsByTagName(
						"startTime").item(0).getTextContent());
				Date endtDate = sdt.parse(itenary
						.getElementsByTagName("endTime").item(0)
						.getTextContent());

				String startTime, endTime;

				// The Date getters use the device's default time zone. Hours are not padded and
				// minutes are, so 8 h 5 min shows as "8:05".
				startTime = startDate.getHours() + ":";
				if (startDate.getMinutes() < 10) {
					startTime += "0" + startDate.getMinutes();
				} else {
					startTime += startDate.getMinutes();
				}
				endTime = endtDate.getHours() + ":";
				if (endtDate.getMinutes() < 10) {
					endTime += "0" + endtDate.getMinutes();
				} else {
					endTime += endtDate.getMinutes();
				}

				// duration is given in milliseconds
				dur = Integer.valueOf(itenary.getElementsByTagName("duration")
						.item(0).getTextContent());
				// After this division dur is whole minutes, with seconds truncated. The minutes
				// part of the output has two digits: 3,900,000 ms gives 65 minutes and shows as
				// "1:05".
				dur /= 60000;
				durationString = String.format("%d:%02d", dur / 60, dur % 60);

				// The cell order must match the header names: departure, arrival, leg count,
				// duration.
				String[] dates = { startTime, endTime, legs.getLength() + "x",
						durationString };

				for (int k = 0; k < dates.length; k++) {
					TextView headerText = (TextView) getLayoutInflater()
							.inflate(R.layout.header_text_with_style, null);
					headerText.setLayoutParams(params);
					headerText.setBackgroundColor(Color.TRANSPARENT);
					headerText.setText(dates[k]);

					if (k == 2){
						headerText.setGravity(Gravity.RIGHT);
					} else {
						headerText.setGravity(Gravity.LEFT);
					}

					headerLayout.addView(headerText);
				}
				itLayout.addView(headerLayout);

				LinearLayout imagesLayout = new LinearLayout(
						getApplicationContext());
				imagesLayout.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				imagesLayout.setBackgroundColor(Color.TRANSPARENT);

				ImageView img;
				String routeNumber;
				// Each leg adds one icon. BUS and SUBWAY legs also add their route attribute as a
				// black label; any other mode adds an ImageView with no background.
				for (int j = 0; j < legs.getLength(); j++) {
					Element leg = (Element) legs.item(j);
					img = new ImageView(getApplicationContext());
					// This reset keeps a walking leg from showing the route number of the leg
					// before it.
					routeNumber = null;
					if (leg.getAttribute("mode").equals("WALK")) {
						img.setBackgroundResource(R.drawable.walk);
					} else if (leg.getAttribute("mode").equals("BUS")) {
						img.setBackgroundResource(R.drawable.bus_old);
						routeNumber = leg.getAttribute("route");
					} else if (leg.getAttribute("mode").equals("SUBWAY")) {
						img.setBackgroundResource(R.drawable.subway_old);
						routeNumber = leg.getAttribute("route");
					}
					imagesLayout.addView(img);

					if (routeNumber != null) {
						TextView textView = new TextView(
								getApplicationContext());
						textView.setText(routeNumber);
						textView.setTextColor(Color.BLACK);
						imagesLayout.addView(textView);
					}

					// Arrows go only between legs, so 3 legs get 2 arrows.
					if (j != legs.getLength() - 1) {
						ImageView rightArrow = new ImageView(
								getApplicationContext());
						rightArrow.setBackgroundResource(R.drawable.right);
						imagesLayout.addView(rightArrow);
					}
				}
				itLayout.addView(imagesLayout);

				// the view id carries the itinerary index to the detail screen
				itLayout.setId(i);
				// The handler reads the index from v.getId() instead of i, because the anonymous
				// class cannot capture the changing loop variable.
				itLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								JourneyPlannerChoiceActivity.this,
								SimpleContentActivity.class);
						intent.putExtra("itenary", v.getId());
						// The whole XML is passed on so the detail screen can find the itinerary
						// at the given index.
						intent.putExtra("planning", xml);
						startActivity(intent);
					}
				});
				layout.addView(itLayout);
			}

			// The from and to labels and the generated list are attached only after every
			// itinerary has been built.
			TextView fromView = (TextView) findViewById(R.id.idFromText);
			fromView.setText(from);
			TextView toView = (TextView) findViewById(R.id.idToText);
			toView.setText(to);

			LinearLayout mainLayout = (LinearLayout) findViewById(R.id.idMainLayout);
			mainLayout.addView(layout);

			System.out.println();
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

}
