/*
 * Lists the stops the user saved as favorites and lets one be selected and removed. Favorite stop
 * ids come from InternalDatabase and are resolved to Stops records through DatabaseHelper whenever
 * the list is shown or changed. A toggle button shows or hides the list, and the delete button
 * acts on the last stop clicked.
 */
package ge.com.ttc.transit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.db.DatabaseHelper;
import ge.com.ttc.transit.db.InternalDatabase;
import ge.com.ttc.transit.models.Stops;

import java.util.List;

/**
 * This activity show user favorite stops
 * and help to
 * manage user favorites
 */
public class UserFavoritesActivity extends Activity {
	
	private Context context;
	private InternalDatabase intDb;
	private DatabaseHelper db;
	private LinearLayout favoritesLayout;
	private Button showHistory, deleteBtn;
	private ListView listView;
	/**
	 * Tracks whether the favorites panel is visible, so the history button alternates between
	 * showing and hiding it.
	 */
	private boolean isShown = false;
	/**
	 * Stays null until a list item is clicked. The delete button refuses to act while it is null.
	 */
	private String selectedStopId = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barry);
        init();
	}
	
	private void init() {
		context = getApplicationContext();
		intDb = new InternalDatabase(context);
		db = new DatabaseHelper(context);
		favoritesLayout = (LinearLayout) findViewById(R.id.idShowFavoritesLayout);
		showHistory = (Button) findViewById(R.id.idShowHistoryBtn);
		deleteBtn = (Button) findViewById(R.id.idRemoveFavoriteButton);
		listView = (ListView) findViewById(R.id.idFavoritesListView);
		// Single-choice mode keeps the clicked row checked, so the user can see which stop delete
		// will remove.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("ShowToast")
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				Stops s = (Stops) parent.getItemAtPosition(position);
				selectedStopId = s.getStopId();		                    
			}
		});
		
		showHistory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Each showing reloads the list from storage, so changes made elsewhere appear.
				if (!isShown)
					showFavorites();
				else favoritesLayout.setVisibility(View.GONE);
				isShown = !isShown;
			}
		}); // end of history click listener
		
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedStopId == null)
				{
					Toast.makeText(context, getString(R.string.please_select_stop),
							Toast.LENGTH_SHORT).show();
				}
				else {
					intDb.removeFavorite(selectedStopId);
					reloadAdapter();
				}
			}
		});
	} // end of init
	
	/**
	 * Reads the saved favorite ids, looks them up in the stops table named by the localized
	 * resource string, and replaces the adapter. The ArrayAdapter shows each Stops item's toString
	 * text.
	 */
	public void reloadAdapter()
	{
		List<Stops> stopsList =	db.getFavoritesStops(getString(R.string.stops_name), intDb.getFavorites()); 
		Stops[] items = stopsList.toArray(new Stops[stopsList.size()]);
		ArrayAdapter<Stops> adapter = new ArrayAdapter<Stops>(this,
				R.layout.simple_list_item_single_choice, items);
		listView.setAdapter(adapter);
	}
	
	public void showFavorites()
	{
		favoritesLayout.setVisibility(LinearLayout.VISIBLE);
		reloadAdapter();
	}

}
