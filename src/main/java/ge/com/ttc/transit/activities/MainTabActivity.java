/*
 * Hosts the app's main screens as eight tabs, each running an activity through its intent, and
 * opens on the tab that ProjectUtils.getTabIndex returns for the optional tabSpecName extra. Five
 * tabs have visible indicators built by createTabView. The last three are added with blank
 * indicators and then hidden, so they are not reached by tapping. Selecting the Home tab, or
 * pressing back, finishes this activity with no transition animation.
 */
package ge.com.ttc.transit.activities;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.utils.ProjectUtils;

public class MainTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get Intent which we set from Previous Activity
		Intent intent = getIntent();

		// get TabSpec Name which we set from Previous Activity
		String tabSpecName = intent.getStringExtra("tabSpecName");

		// A missing extra becomes an empty name before it is passed to getTabIndex; which index
		// that gives depends on ProjectUtils.
		if(tabSpecName == null) tabSpecName = "";

		setContentView(R.layout.activity_main_tab);
		Resources ressources = getResources();
		final TabHost tabHost = getTabHost();

		// Tab -- Home
		Intent intentHome = new Intent().setClass(this, TableActivity.class);

		// tabNoShow tells the started activity whether to show the tabs or not
		intentHome.putExtra("tabNoShow", "false");
		// Initialize a TabSpec for each tab and add it to the TabHost
		View tabview = createTabView(tabHost.getContext(),getResources().getString(R.string.tab_main), R.drawable.home);
		TabSpec tabSpecHome = tabHost.newTabSpec("Home").setIndicator(tabview).setContent(intentHome);

		// Tab -- Planner
		Intent intentPlanner = new Intent().setClass(this, JourneyPlannerActivity.class);
		View tabPlannerView = createTabView(tabHost.getContext(),ressources.getString(R.string.tab_planner), R.drawable.bus);
		TabSpec tabSpecPlanner = tabHost.newTabSpec("Planner").setIndicator(tabPlannerView).setContent(intentPlanner);

		// Tab -- Bus Stop
		Intent intentBusStops = new Intent().setClass(this, BoardActivity.class);
		View tabBusView = createTabView(tabHost.getContext(),ressources.getString(R.string.tab_bus_stop), R.drawable.wifi);
		TabSpec tabSpecBusStops = tabHost.newTabSpec("BusStops").setIndicator(tabBusView).setContent(intentBusStops);

		// Tab -- Timetable
		Intent intentTimetabel = new Intent().setClass(this, ScheduleActivity.class);
		View tabTimetableView = createTabView(tabHost.getContext(),ressources.getString(R.string.tab_timetable), R.drawable.time);
		TabSpec tabSpecTimetable = tabHost.newTabSpec("Timetable").setIndicator(tabTimetableView).setContent(intentTimetabel);

		// Tab -- Favorites
		Intent intentFavorites = new Intent().setClass(this, UserFavoritesActivity.class);
		View tabFav = createTabView(tabHost.getContext(),ressources.getString(R.string.tab_fav), R.drawable.favorite);
		TabSpec tabSpecFavorites = tabHost.newTabSpec("Favorites").setIndicator(tabFav).setContent(intentFavorites);

		// Tab -- Real Time
		Intent intentBusInRealTime = new Intent().setClass(this, BusInRealtimeActivity.class);
		View tabBusInRealTime = createTabView(tabHost.getContext(), "", R.drawable.blank);
		TabSpec tabSpecBusInRealTime = tabHost.newTabSpec("BusInRealTime").setIndicator(tabBusInRealTime).setContent(intentBusInRealTime);

		// Tab -- Route on Map
		Intent intentRouteMaps = new Intent().setClass(this, RouteMapsActivity.class);
		View tabRouteMaps = createTabView(tabHost.getContext(), "", R.drawable.blank);
		TabSpec tabSpecRouteMaps = tabHost.newTabSpec("RouteMaps").setIndicator(tabRouteMaps).setContent(intentRouteMaps);

		// Tab -- Information
		Intent intentInfo = new Intent().setClass(this, InfoWithWebviewActivity.class);
		View tabInfo = createTabView(tabHost.getContext(), "", R.drawable.blank);
		TabSpec tabSpecInfo = tabHost.newTabSpec("Info").setIndicator(tabInfo).setContent(intentInfo);

		// Add Intent to TabHost
		tabHost.addTab(tabSpecHome);
		// The order of addTab calls fixes the indexes, Home 0 through Info 7, and the hiding calls
		// and the switch below depend on those indexes.
		tabHost.addTab(tabSpecPlanner);
		tabHost.addTab(tabSpecBusStops);
		tabHost.addTab(tabSpecTimetable);
		tabHost.addTab(tabSpecFavorites);
		tabHost.addTab(tabSpecBusInRealTime);
		tabHost.addTab(tabSpecRouteMaps);
		tabHost.addTab(tabSpecInfo);

		// the last three tabs are reachable only by name, their indicators stay hidden
		tabHost.getTabWidget().getChildAt(5).setVisibility(View.GONE);
		tabHost.getTabWidget().getChildAt(6).setVisibility(View.GONE);
		tabHost.getTabWidget().getChildAt(7).setVisibility(View.GONE);



		// The listener is registered before setCurrentTab, so the starting selection also goes
		// through it.
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				Log.d("onTabChanged: tab number=" + tabHost.getCurrentTab(), tabId);

				// selecting the Home tab closes this activity
				switch (tabHost.getCurrentTab()) {
				// Index 0 is Home: selecting it finishes this activity instead of showing the Home
				// content, and overridePendingTransition(0, 0) turns off the exit animation.
				case 0:
					finish();
					overridePendingTransition(0, 0);
					break;
				default:
					break;
				}

			}
		});


		// Set Current Tab By using Tab Name
		tabHost.setCurrentTab(ProjectUtils.getTabIndex(tabSpecName));

	}

	/**
	 * Inflates tabs_bg and fills its tabsText label and tabImage icon. The hidden tabs still get
	 * this view, with empty text and the blank drawable.
	 */
	private static View createTabView(final Context context, final String text, int image) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);

		ImageView img = (ImageView)view.findViewById(R.id.tabImage);
		img.setImageResource(image);
		return view;
	}


	/**
	 * Back closes this activity the same way the Home tab does, with no transition animation.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}

}
