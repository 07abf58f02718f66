/*
 * Runs the journey planner screen: the user picks an origin and a destination, sets route options,
 * a date and a time, and asks a server for route choices. A place comes from the autocomplete
 * list, from SimpleContentActivity through onActivityResult, or for the origin from GPS. The
 * chosen values are kept in fields, most of them static, and each widget listener writes its own
 * field. The plan button checks those fields and the network, then starts JourneyPlanningTask.
 * That task sends one HTTP GET, parses the XML reply on the UI thread, and either shows the
 * server's error message or opens JourneyPlannerChoiceActivity with the raw XML.
 */
package ge.com.ttc.transit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ge.com.ttc.transit.R;
import ge.com.ttc.transit.db.DatabaseHelper;
import ge.com.ttc.transit.db.InternalDatabase;
import ge.com.ttc.transit.models.MyData;
import ge.com.ttc.transit.utils.ProjectUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Journey Planner Activity to get Route choices
 * 
 * @mode .................. is for choice of transport (can be set in spinner,
 *       that allows to choose)
 * @maxWalkDistance ..... value that can be set in spinner as maximum walking
 *       distance (in meters)
 * @arriveBy ................. true/false option, which is for choice of date
 *       time (when to reach) and false would be (when to leave)
 * @currentBool ..... true/false if current point is set, it will be true when
 *       "Use my current location" button is pressed
 * @manager ..... is from type LocationManager and can be used to get current
 *          location
 * 
 */

public class JourneyPlannerActivity extends Activity {

    /**
     * These flags belong to this screen, as its fields and GPS listener do; expanded starts true,
     * so the first click on the collapse row shows the options panel.
     */
    private boolean currentBool = false, expanded = true;
    /**
     * Fetched again on every press of the current-location button. setCurrentPosition and the GPS
     * branch of the plan handler rely on it already being set, and that holds because currentBool
     * only turns true after such a press.
     */
    private LocationManager manager;
    /**
     * The single GPS listener in use, or null before the first current-location press;
     * setCurrentPosition replaces it and onDestroy removes it.
     */
    private LocationListener onLocationChange;
    /**
     * Place strings sent as fromPlace and toPlace, null until chosen. Each holds one of three
     * things: a stop value from MyData.getValue, the raw p_id returned for a map point, or, for
     * the origin only, "lat,lon" taken from GPS at plan time.
     */
    private String fromPoint, toPoint;
    /**
     * options is the optimize parameter, QUICK or TRANSFERS, and the favorite strings are the keys
     * passed to intDb when the stars are toggled. Being static, these values are shared by every
     * instance in the process and outlive a recreated activity.
     */
    private static String options = "QUICK", fromFavoriteString, toFavoriteString;
    /**
     * Mirror the star icons: true means the current key is stored in intDb, so the next star click
     * removes it instead of inserting it.
     */
    private static boolean isFavoriteFrom, isFavoriteTo;
    private ImageButton fromFavoriteBtn, toFavoriteBtn;
    /**
     * Sent verbatim as request parameters: the walk distance in meters, the mode list, arriveBy as
     * the text "true" or "false", timePicker as unpadded "H:m" and datePicker as "yyyy-MM-dd".
     */
    private static String maxWalkDistance = "500", mode = "TRANSIT,WALK", arriveBy = "false", timePicker,
        datePicker;
    /**
     * Display-only labels; the request reads timePicker and datePicker, never the text of these
     * views.
     */
    TextView timePickerView, datePickerView;
    /**
     * Assigned in init after addAutoComplete has wired the same two widgets through local
     * variables; onActivityResult writes chosen stops into them.
     */
    MyEditText fromPointView, toPointView;
    /**
     * Show the label of each spinner's current choice on its clickable row.
     */
    private TextView prioritySpinnerValue, typeSpinnerValue, walkingSpinnerValue;
    private DatabaseHelper db;
    /**
     * Response body written by doInBackground on the worker thread and read by onPostExecute on
     * the UI thread.
     */
    private static String xmlPlan;
    /**
     * A new progress dialog is built for each task, and onCancelled or onPostExecute dismisses it.
     */
    private ProgressDialog mDialog;
    private Spinner walkSpinner;
    /**
     * intDb holds the favorite keys and db holds the stop data; both are created in onCreate
     * before init, because the adapters and listeners use them.
     */
    private InternalDatabase intDb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout is inflated with it.
        setTheme(R.style.DefaultTextTheme);
        setContentView(R.layout.journey_planner_layout);
        db = new DatabaseHelper(getApplicationContext());
        intDb = new InternalDatabase(getApplicationContext());
        init();
    }

    @Override
    protected void onDestroy() {
        // onLocationChange is only non-null after setCurrentPosition, and by then manager has been
        // set.
        if (onLocationChange != null) {
            manager.removeUpdates(onLocationChange);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * initialization of all views on this screen
     * 
     */
    public void init() {
        // The buttons are created first, so the favorite buttons exist before any autocomplete
        // listener can fire.
        addButtons();
        addSpinners();
        addAutoComplete();
        addPickers();

        fromPointView = (MyEditText) this.findViewById(R.id.idStartPointAutoCompleteTextView);
        toPointView = (MyEditText) this.findViewById(R.id.idEndPointAutoCompleteTextView);

    }

    private void addPickers() {
        timePickerView = (TextView) this.findViewById(R.id.plannerTimePicker);
        datePickerView = (TextView) this.findViewById(R.id.plannerDatePicker);

        // One Calendar snapshot feeds both the time and the date values, so they describe the same
        // moment.
        final Calendar c = Calendar.getInstance();
        // The request value has no padding: 9 hours and 5 minutes give "9:5".
        timePicker = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);

        // The label pads only the minute, so the same 9:05 is shown as "9:05" and an hour under 10
        // keeps one digit.
        String time = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
        if (c.get(Calendar.MINUTE) < 10) {
            time += ":0" + c.get(Calendar.MINUTE);
        } else {
            time += ":" + c.get(Calendar.MINUTE);
        }

            //format for 00:00 zero added not ":5"
        timePickerView.setText(time);

        // Calendar.MONTH is zero-based, hence the +1. MONTH 2 with day 7 gives "-03-07" after the
        // year, and padding keeps both parts two digits wide.
        datePicker =
            c.get(Calendar.YEAR) + "-"
                + (c.get(Calendar.MONTH) + 1 < 10 ? "0" + (c.get(Calendar.MONTH) + 1) : c.get(Calendar.MONTH) + 1) + "-"
                + (c.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + c.get(Calendar.DAY_OF_MONTH) : c.get(Calendar.DAY_OF_MONTH));

        // The label uses day.month.year order, for example "07.03." followed by the year, while
        // the request uses year-month-day.
        datePickerView.setText((c.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + c.get(Calendar.DAY_OF_MONTH) : c
            .get(Calendar.DAY_OF_MONTH)) + "." + (c.get(Calendar.MONTH) + 1 < 10 ? "0" + (c.get(Calendar.MONTH) + 1) : c.get(Calendar.MONTH) + 1)+"."+c.get(Calendar.YEAR));
        timePickerView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog always opens at the current clock time, not at the time last picked.
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker =
                    new TimePickerDialog(JourneyPlannerActivity.this, R.style.CustomDialogTheme, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // The request value stays unpadded while the label pads both parts:
                            // hour 7 and minute 3 give timePicker "7:3" and label "07:03".
                            timePicker = hourOfDay + ":" + minute;

                            String time = "";
                            if (hourOfDay < 10) {
                                time += "0" + hourOfDay;
                            } else {
                                time += hourOfDay;
                            }
                            if (minute < 10) {
                                time += ":0" + minute;
                            } else {
                                time += ":" + minute;
                            }

                                //format for 00:00 zero added not ":5"
                            timePickerView.setText(time);
                        }
                    }, hour, minute, true);// Yes 24 hour time
                // Both buttons are relabelled, and each reuses the dialog's own click handling;
                // onTimeSet is what updates the fields.
                mTimePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), mTimePicker);

                mTimePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.close), mTimePicker);
                mTimePicker.show();
            }
        });

        datePickerView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Calendar mcurrentDate = Calendar.getInstance();

                int mYear = mcurrentDate.get(Calendar.YEAR);

                int mMonth = mcurrentDate.get(Calendar.MONTH);

                int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

                // The dialog takes a zero-based month, so mMonth is passed unchanged, and
                // onDateSet gets it back zero-based as selectedmonth.
                DatePickerDialog mDatePicker = new DatePickerDialog(JourneyPlannerActivity.this, R.style.CustomDialogTheme, new DatePickerDialog.OnDateSetListener() {

                        public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {

                            // Same format as in the initial setup: selectedmonth 0 and selectedday
                            // 15 give "-01-15" after the year.
                            datePicker = selectedyear + "-" + (selectedmonth + 1 < 10 ? "0" + (selectedmonth + 1) : selectedmonth + 1) + "-"
                                + (selectedday < 10 ? "0" + selectedday : selectedday);

                            datePickerView.setText((selectedday < 10 ? "0" + selectedday : selectedday) + "." + (selectedmonth + 1 < 10 ? "0" + (selectedmonth + 1)

                            : selectedmonth + 1) + "." + selectedyear);

                        }
                    }, mYear, mMonth, mDay);
                mDatePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), mDatePicker);

                mDatePicker.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.close), mDatePicker);
                mDatePicker.show();

            }
        });

    }

    /**
     * This method is needed to fill the autocomplete text view with data.
     * 
     * @param view
     */
    @SuppressLint("NewApi")
    public void addAdapterToAutoCompleteTextView(MyEditText view) {
        // Starts as an empty list, so if the query fails the adapter still gets built, just with
        // zero items.
        List<MyData> data = new ArrayList<MyData>();
        // Favorites are read here only. The list is built once per onCreate, so a star toggled
        // later on this screen reaches the query only when the screen is created again.
        String favs = intDb.getFavorites();
        try {
            data = db.getAllStopNamesForPlanner(getString(R.string.stops_name), favs);
        } catch (SQLiteException e) {
            e.printStackTrace();
            // On a database error the field gets an empty suggestion list and the user is told the
            // database is corrupted.
            new CallAlert(this,getString(R.string.error),getString(R.string.database_is_corrupted),getString(R.string.yes),getString(R.string.no)).show();
        }

        MyData[] items = data.toArray(new MyData[data.size()]);

        FilterWholeText<MyData> adapter = new FilterWholeText<MyData>(this, R.layout.routes_list_view, items);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        view.setAdapter(adapter);
    }

    /**
     * method defines all spinner views for default project
     * 
     */
    private void addSpinners() {
        // The array sizes match the entries filled in below: 3 travel types, 5 walk distances and
        // 2 priorities.
        final MyData[] type = new MyData[3];
        final MyData[] walk = new MyData[5];
        final MyData[] priority = new MyData[2];

        // The localization resource picks the label language. Both branches hold the same value
        // codes in the same positions, so the request parameters do not depend on language.
        if (getString(R.string.localization).equals("geo")) {

            priority[0] = new MyData("სწრაფი", "QUICK");
            priority[1] = new MyData("ცოტა გადაჯდომა", "TRANSFERS");
            walk[0] = new MyData("100 მეტრი", "100");
            walk[1] = new MyData("250 მეტრი", "250");
            walk[2] = new MyData("500 მეტრი", "500");
            walk[3] = new MyData("750 მეტრი", "750");
            // The unlimited entry sends 100000 meters rather than leaving the parameter out.
            walk[4] = new MyData("შეუზღუდავი", "100000");
            type[0] = new MyData("ავტობუსით და მეტროთი", "TRANSIT,WALK");
            type[1] = new MyData("მხოლოდ ავტობუსით", "BUSISH,WALK");
            type[2] = new MyData("მხოლოდ მეტროთი", "TRAINISH,WALK");
        } else {

            priority[0] = new MyData("Quick trip", "QUICK");
            priority[1] = new MyData("Fewest transfers", "TRANSFERS");
            walk[0] = new MyData("100 meters", "100");
            walk[1] = new MyData("250 meters", "250");
            walk[2] = new MyData("500 meters", "500");
            walk[3] = new MyData("750 meters", "750");
            // Same code as the localized branch: a very large walk limit rather than no limit.
            walk[4] = new MyData("Unlimited", "100000");
            type[0] = new MyData("Transit", "TRANSIT,WALK");
            type[1] = new MyData("Bus only", "BUSISH,WALK");
            type[2] = new MyData("Subway only", "TRAINISH,WALK");
        }
        // Each adapter shows its closed state with journey_planner_list and its open list with the
        // platform dropdown row; the visible label is the separate TextView set below.
        final ArrayAdapter<MyData> typeAdapter = new ArrayAdapter<MyData>(this, R.layout.journey_planner_list, type);

        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final ArrayAdapter<MyData> priorityAdapter = new ArrayAdapter<MyData>(this, R.layout.journey_planner_list, priority);
        priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final ArrayAdapter<MyData> walkAdapter = new ArrayAdapter<MyData>(this, R.layout.journey_planner_list, walk);
        walkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner typeSpinner = (Spinner) findViewById(R.id.idTravelTypeSpinner);
        typeSpinner.setAdapter(typeAdapter);
        final Spinner prioritySpinner = (Spinner) findViewById(R.id.idPrioritySpinner);
        prioritySpinner.setAdapter(priorityAdapter);
        walkSpinner = (Spinner) findViewById(R.id.idWalkingSpinner);
        walkSpinner.setAdapter(walkAdapter);
        // Index 2 is the 500 meter entry, which matches the initial maxWalkDistance of "500".
        walkSpinner.setSelection(walkAdapter.getPosition(walk[2]));
        // Tapping anywhere on the row opens the spinner's list through performClick.
        View typeView = findViewById(R.id.idTravelTypeView);
        typeView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                typeSpinner.performClick();
            }
        });
        typeSpinnerValue = (TextView) findViewById(R.id.idTravelTypeSpinnerValue);
        // The label starts at the first entry, which matches the first travel type and the initial
        // mode value.
        typeSpinnerValue.setText(typeAdapter.getItem(0).getSpinnerText());
        typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                view.clearFocus();
                MyData d = (MyData) parent.getItemAtPosition(position);
                // The chosen code, for example "BUSISH,WALK", becomes the mode parameter of the
                // next request.
                mode = d.getValue();
                typeSpinnerValue.setText(d.getSpinnerText());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        View priorityView = findViewById(R.id.idPriorityView);
        priorityView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                prioritySpinner.performClick();
            }
        });
        prioritySpinnerValue = (TextView) findViewById(R.id.idPrioritySpinnerValue);
        // The label starts at the first priority, Quick, which matches the initial options value.
        prioritySpinnerValue.setText(priorityAdapter.getItem(0).getSpinnerText());
        prioritySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                view.clearFocus();
                MyData d = (MyData) parent.getItemAtPosition(position);
                // options becomes QUICK or TRANSFERS and is sent as the optimize parameter.
                options = d.getValue();
                prioritySpinnerValue.setText(d.getSpinnerText());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
        View walkView = findViewById(R.id.idWalkingView);
        walkView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                walkSpinner.performClick();
            }
        });
        walkingSpinnerValue = (TextView) findViewById(R.id.idWalkingSpinnerValue);
        // The label starts from the first entry even though index 2 is selected above; it is
        // replaced whenever the spinner reports a selection to the listener below.
        walkingSpinnerValue.setText(walkAdapter.getItem(0).getSpinnerText());
        walkSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                view.clearFocus();
                MyData d = (MyData) parent.getItemAtPosition(position);
                // The string of meters, for example "750", is sent as maxWalkDistance.
                maxWalkDistance = d.getValue();
                walkingSpinnerValue.setText(d.getSpinnerText());

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    /**
     * All Autocomplete textviews are initialized here
     */
    public void addAutoComplete() {

        // This local shadows the field of the same name, which init assigns to the same widget
        // afterwards.
        final MyEditText fromPointView = (MyEditText) this.findViewById(R.id.idStartPointAutoCompleteTextView);
        addAdapterToAutoCompleteTextView(fromPointView);
        fromPointView.setOnItemClickListener(new OnItemClickListener() {

            @SuppressLint("ShowToast")
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getApplicationContext(), R.string.please_select_route, 1000).show();
                fromPoint = null;
                currentBool = false;
                fromFavoriteBtn.setEnabled(false);
                fromFavoriteBtn.setImageResource(R.drawable.btn_star_big_off);
                isFavoriteFrom = false;
                fromFavoriteString = null;
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.clearFocus();
                // Clearing currentBool means a picked stop is used as it is and is not overwritten
                // with GPS coordinates at plan time.
                currentBool = false;
                MyData d = (MyData) parent.getItemAtPosition(position);
                fromFavoriteBtn.setEnabled(true);
                // The star reflects whether this stop's key is already saved, so the next star
                // click either inserts or removes it.
                if (intDb.checkFavorite(d.getExtra())) {
                    fromFavoriteBtn.setImageResource(R.drawable.btn_star_big_on);
                    isFavoriteFrom = true;
                } else {
                    fromFavoriteBtn.setImageResource(R.drawable.btn_star_big_off);
                    isFavoriteFrom = false;
                }
                fromFavoriteString = d.getExtra();
                // The value, not the visible label, is what is sent as fromPlace.
                fromPoint = d.getValue();

                // The keyboard is hidden once a suggestion is picked, so the rest of the form is
                // visible.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

            }
        });
        // The focus listener is attached from the view's message queue, so it is in place only
        // after the current setup pass; from then on, focusing the field opens the suggestions
        // without any typing.
        fromPointView.post(new Runnable() {

            @Override
            public void run() {
                fromPointView.setOnFocusChangeListener(new OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            fromPointView.showDropDown();
                        }
                    }
                });
            }
        });
        fromPointView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only an emptied field resets the star icon, the flag and the key; the button
                // stays enabled and fromPoint keeps its value.
                if (s.length() == 0) {

                    fromFavoriteBtn.setImageResource(R.drawable.btn_star_big_off);

                    isFavoriteFrom = false;
                    fromFavoriteString = null;

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Same wiring as the origin, except currentBool is never touched, since GPS only ever
        // fills the origin.
        final MyEditText toPointView = (MyEditText) this.findViewById(R.id.idEndPointAutoCompleteTextView);
        addAdapterToAutoCompleteTextView(toPointView);
        toPointView.setOnItemClickListener(new OnItemClickListener() {

            @SuppressLint("ShowToast")
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(getApplicationContext(), R.string.please_select_route, 1000).show();
                toPoint = null;
                toFavoriteBtn.setEnabled(false);
                toFavoriteBtn.setImageResource(R.drawable.btn_star_big_off);
                isFavoriteTo = false;
                toFavoriteString = null;
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.clearFocus();
                MyData d = (MyData) parent.getItemAtPosition(position);
                toFavoriteBtn.setEnabled(true);
                // The star shows whether the destination key is saved in intDb.
                if (intDb.checkFavorite(d.getExtra())) {
                    toFavoriteBtn.setImageResource(R.drawable.btn_star_big_on);
                    isFavoriteTo = true;
                } else {
                    toFavoriteBtn.setImageResource(R.drawable.btn_star_big_off);
                    isFavoriteTo = false;
                }
                toFavoriteString = d.getExtra();
                // The value becomes the toPlace parameter.
                toPoint = d.getValue();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

            }
        });
        // The listener is attached after the setup pass, as for the origin field.
        toPointView.post(new Runnable() {

            @Override
            public void run() {
                toPointView.setOnFocusChangeListener(new OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            toPointView.showDropDown();
                        }
                    }
                });
            }
        });
        toPointView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An emptied destination resets only the star state and its key.
                if (s.length() == 0) {

                    toFavoriteBtn.setImageResource(R.drawable.btn_star_big_off);
                    isFavoriteTo = false;
                    toFavoriteString = null;

                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * all buttons are initialized here
     * 
     */
    public void addButtons() {
        /** these are to open stops and locations on map variables * */
        Button fromStop = (Button) this.findViewById(R.id.idFromStopMapButton);
        Button toStop = (Button) this.findViewById(R.id.idToStopMapButton);
        Button plannJourney = (Button) this.findViewById(R.id.idPlanningJourneyButton);
        Button currentPosition = (Button) this.findViewById(R.id.plannMyPointBtn);
        Button departureButton = (Button) this.findViewById(R.id.idDepartureButton);
        Button arrivalButton = (Button) this.findViewById(R.id.idArrivalButton);
        // The three request buttons, the location button and the two mode buttons are looked up
        // here; each gets its listener below.
        Button nowButton = (Button) this.findViewById(R.id.idNowButton);

        nowButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                // Resets the request time and date and their labels to the present, in the same
                // formats as addPickers.
                timePicker = c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
                String time = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
                if (c.get(Calendar.MINUTE) < 10) {
                    time += ":0" + c.get(Calendar.MINUTE);
                } else {
                    time += ":" + c.get(Calendar.MINUTE);
                }

                    //format for 00:00 zero added not ":5"
                timePickerView.setText(time);

                datePicker =
                    c.get(Calendar.YEAR) + "-"
                        + (c.get(Calendar.MONTH) + 1 < 10 ? "0" + (c.get(Calendar.MONTH) + 1) : c.get(Calendar.MONTH) + 1) + "-"
                        + (c.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + c.get(Calendar.DAY_OF_MONTH) : c.get(Calendar.DAY_OF_MONTH));

                datePickerView.setText((c.get(Calendar.DAY_OF_MONTH) < 10 ? "0" + c.get(Calendar.DAY_OF_MONTH) : c
                    .get(Calendar.DAY_OF_MONTH)) + "." + (c.get(Calendar.MONTH) + 1 < 10 ? "0" + (c.get(Calendar.MONTH) + 1) : c.get(Calendar.MONTH) + 1)+"."+c.get(Calendar.YEAR));
            }
        });

        // arriveBy is static, so the mode chosen earlier survives a recreated screen. The disabled
        // button marks the active choice: departure while arriveBy is "false", arrival otherwise.
        if (arriveBy.equals("false"))
            departureButton.setEnabled(false);
        else
            arrivalButton.setEnabled(false);

        departureButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Choosing departure sends arriveBy=false and swaps which button is enabled, so
                // exactly one of the two stays clickable.
                arriveBy = "false";
                departureButton.setEnabled(false);
                arrivalButton.setEnabled(true);
            }
        });

        arrivalButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Choosing arrival sends arriveBy=true, meaning the time is when to reach the
                // destination.
                arriveBy = "true";
                arrivalButton.setEnabled(false);
                departureButton.setEnabled(true);
            }
        });

        currentPosition.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The manager has to be set here, before setCurrentPosition runs, because that
                // method and the plan handler both use it.
                manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                // With GPS off the user is offered the location settings; otherwise tracking
                // starts at once.
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    buildAlertMessageNoGps();
                } else {
                    setCurrentPosition();
                }
            }
        });

        fromFavoriteBtn = (ImageButton) this.findViewById(R.id.idFromStopFavoriteBtn);
        // Kept disabled until a stop is picked, since until then there is no key to save.
        fromFavoriteBtn.setEnabled(false);
        fromFavoriteBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Inserts or removes the current key according to the flag, then flips the flag,
                // so repeated clicks alternate the two.
                if (!isFavoriteFrom) {
                    fromFavoriteBtn.setImageResource(R.drawable.btn_star_big_on);
                    intDb.insertFavorite(fromFavoriteString);
                } else {
                    fromFavoriteBtn.setImageResource(R.drawable.btn_star_big_off);
                    intDb.removeFavorite(fromFavoriteString);
                }

                isFavoriteFrom = !isFavoriteFrom;

            }
        });

        toFavoriteBtn = (ImageButton) this.findViewById(R.id.idToStopFavoriteBtn);
        toFavoriteBtn.setEnabled(false);
        toFavoriteBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same toggle as the origin star, applied to the destination key.
                if (!isFavoriteTo) {
                    toFavoriteBtn.setImageResource(R.drawable.btn_star_big_on);
                    intDb.insertFavorite(toFavoriteString);
                } else {
                    toFavoriteBtn.setImageResource(R.drawable.btn_star_big_off);
                    intDb.removeFavorite(toFavoriteString);
                }
                isFavoriteTo = !isFavoriteTo;

            }
        });

        fromStop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both map buttons use request code 1; onActivityResult tells them apart by
                // matching the returned field extra against these same fromStop and toStop values.
                Intent intent = new Intent(JourneyPlannerActivity.this, SimpleContentActivity.class);
                intent.putExtra("stops", "fromStop");
                startActivityForResult(intent, 1);

            }
        });

        toStop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JourneyPlannerActivity.this, SimpleContentActivity.class);
                intent.putExtra("stops", "toStop");
                startActivityForResult(intent, 1);

            }
        });

        plannJourney.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A destination is required, and an origin unless currentBool is set, because then
                // fromPoint is filled from GPS below.
                if (fromPoint == null && !currentBool || toPoint == null) {
                    new CallAlert(JourneyPlannerActivity.this, getString(R.string.please_select_stop), getString(R.string.close)).info();
                } else {
                    // The same-stop check runs only when fromPoint is set; a GPS origin with no
                    // earlier stop skips it, and the coordinates filled in below never equal a
                    // stop value chosen through the list.
                    if (fromPoint != null && fromPoint.equals(toPoint)) {
                        new CallAlert(JourneyPlannerActivity.this, getString(R.string.choose_different_stops), getString(R.string.close)).info();
                    } else {
                        if (currentBool) {
                            // Only the last known GPS fix is read; the listener registered in
                            // setCurrentPosition exists so that this fix is kept fresh.
                            Location lastLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (lastLocation == null) {

                                new CallAlert(JourneyPlannerActivity.this, getString(R.string.couldnt_find_location), getString(R.string.close)).info();
                                return;
                            } else {
                                // Latitude 12.5 and longitude 34.25 become "12.5,34.25".
                                // currentBool stays true, so each later press replaces fromPoint
                                // with a newer fix.
                                fromPoint = lastLocation.getLatitude() + "," + lastLocation.getLongitude();
                            }
                        }

                        // The task starts only with a connected network; the request itself is
                        // built from fields at the time it runs.
                        if (isNetworkAvailable()) {
                            new JourneyPlanningTask().execute("");
                        } else {
                            new CallAlert(JourneyPlannerActivity.this, getString(R.string.no_network), getString(R.string.close)).info();
                        }
                    }
                }
            }
        });

        LinearLayout collapseLayout = (LinearLayout) this.findViewById(R.id.idCollapseClickLayout);
        // One listener serves both the arrow button and the whole row, so a tap on either toggles
        // the options panel and flips expanded once.
        OnClickListener click = new OnClickListener() {

            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                ImageButton btn = (ImageButton) findViewById(R.id.idExpandCollapseImageButton);
                TextView text = (TextView) findViewById(R.id.idExpandTextView);
                LinearLayout layout = (LinearLayout) findViewById(R.id.idExpandibleLayout);
                if (expanded) {
                    // The row background changes with the state: the inset top style while open,
                    // the plain button inset while closed.
                    collapseLayout.setBackgroundResource(R.drawable.exp_top_member_inset);
                    btn.setImageResource(R.drawable.collapse);
                    text.setText(getString(R.string.collapse));
                    layout.setVisibility(View.VISIBLE);
                } else {
                    btn.setImageResource(R.drawable.expand);
                    text.setText(getString(R.string.expand));
                    layout.setVisibility(View.GONE);

                    collapseLayout.setBackgroundResource(R.drawable.button_inset);
                }
                expanded = !expanded;
            }
        };
        ImageButton btn = (ImageButton) this.findViewById(R.id.idExpandCollapseImageButton);
        btn.setOnClickListener(click);
        collapseLayout.setOnClickListener(click);
    }

    /**
     * method is for getting the stop or point chosen in SimpleContentActivity;
     * if data received fields are set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both map buttons use this code, so the returned field extra decides whether the origin
        // or the destination is filled.
        final int PICK_FROM_MAP_REQUEST = 1;
        if (requestCode == PICK_FROM_MAP_REQUEST) {
            if (resultCode == RESULT_OK) {
                String field = data.getStringExtra("field");
                String pId = data.getStringExtra("p_id");
                String loc = data.getStringExtra("location");
                Toast.makeText(this, pId, Toast.LENGTH_LONG);
                // For a stop, p_id is looked up in the stop table to get its value, favorite key
                // and label; a database error shows an alert and leaves both places unchanged.
                if (field != null && pId != null && loc != null && loc.equals("stop")) {
                    MyData result = null; 
                    try {
                        result = db.getStopById(pId, getString(R.string.stops_name));
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        new CallAlert(this,getString(R.string.error),getString(R.string.database_is_corrupted),getString(R.string.yes),getString(R.string.no)).show();
                        return;
                    }

                    if (field.equals("fromStop")) {
                        fromPoint = result.getValue();
                       
                       
                        // A stop picked on the map replaces any GPS origin, as a list pick does.
                        currentBool = false;
                        fromFavoriteBtn.setEnabled(true);
                        // The star state is refreshed from intDb for the returned stop, just as a
                        // list pick refreshes it.
                        if (intDb.checkFavorite(result.getExtra())) {
                            fromFavoriteBtn.setImageResource(R.drawable.btn_star_big_on);
                            isFavoriteFrom = true;
                        } else {
                            fromFavoriteBtn.setImageResource(R.drawable.btn_star_big_off);
                            isFavoriteFrom = false;
                        }
                        fromFavoriteString = result.getExtra();
                        // The non-empty text does not trigger the star reset in the text watcher,
                        // and dismissDropDown closes any suggestion list the text change opened.
                        fromPointView.setText(result.getSpinnerText());
                        fromPointView.dismissDropDown();
                    } else if (field.equals("toStop")) {
                        toPoint = result.getValue();
                         
                        toFavoriteBtn.setEnabled(true);
                        if (intDb.checkFavorite(result.getExtra())) {
                            toFavoriteBtn.setImageResource(R.drawable.btn_star_big_on);
                            isFavoriteTo = true;
                        } else {
                            toFavoriteBtn.setImageResource(R.drawable.btn_star_big_off);
                            isFavoriteTo = false;
                        }
                        toFavoriteString = result.getExtra();
                        toPointView.setText(result.getSpinnerText());
                        toPointView.dismissDropDown();
                    }
                }else if (field != null && pId != null && loc != null && loc.equals("points")){
                    if (field.equals("fromStop")) {
                        fromPoint = pId;
                        currentBool = false;
                        fromPointView.setText(pId);
                    } else if (field.equals("toStop")) {
                        toPoint = pId;
                        toPointView.setText(pId);
                    }
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.CustomDialogTheme);
        // The dialog cannot be dismissed by tapping outside it, so the user has to answer yes or
        // no.
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?").setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // setCurrentPosition runs as soon as the settings screen is started, not when the
                // user returns from it.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                setCurrentPosition();
            }
        }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /** method sets current position to the view and starts listening for changes */
    public void setCurrentPosition() {
        // currentBool tells the plan handler to read GPS at plan time; the field only shows a
        // placeholder label until then.
        currentBool = true;
        final AutoCompleteTextView fromPointView = (AutoCompleteTextView) this.findViewById(R.id.idStartPointAutoCompleteTextView);
        fromPointView.setText(getString(R.string.current_position));

        // The listener does nothing. Registering it only keeps GPS active so that
        // getLastKnownLocation has a recent fix; it replaces the one of an earlier press, and
        // onDestroy removes it.
        if (onLocationChange != null) {
            manager.removeUpdates(onLocationChange);
        }
        onLocationChange = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        };

        /**
         * listens to gps with a minimum of 14 seconds and 100 meters between updates
         */
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 14000, 100, onLocationChange);
    }

    /**
     * checks for Network availability
     * @return true/false
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Reports false both when there is no active network and when the active one is not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * journey planning connection to the server
     *
     */
    class JourneyPlanningTask extends AsyncTask<String, String, String> {

        /**
         * The progress dialog is not cancelable, so the screen stays blocked until onCancelled or
         * onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog = new ProgressDialog(JourneyPlannerActivity.this);

            mDialog.setMessage(getString(R.string.loading));
            mDialog.setCancelable(false);
            mDialog.setIndeterminate(true);
            mDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty unless the status is 200, in which case xmlPlan becomes "".
            StringBuilder sb = new StringBuilder();
            try {

                /** connection is done here * */
                HttpParams httpParams = new BasicHttpParams();
                // A slow connection or response ends the request after the timeout.
                HttpConnectionParams.setConnectionTimeout(httpParams, ProjectUtils.HTTP_REQUEST_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParams, ProjectUtils.HTTP_REQUEST_TIMEOUT);
                HttpClient client = new DefaultHttpClient(httpParams);
                HttpGet request = new HttpGet();
                // Asks the server for an XML reply, which onPostExecute parses with a DOM parser.
                request.setHeader("Accept", "application/xml");
                // The parameters are appended directly after the journey_planning_link text,
                // starting with toPlace=, so that link has to end where a query parameter can
                // begin. Each value is URL-encoded: "TRANSIT,WALK" becomes "TRANSIT%2CWALK" and a
                // timePicker of "9:5" becomes "9%3A5".
                request.setURI(new URI(getString(R.string.journey_planning_link) + "toPlace=" + URLEncoder.encode(toPoint, "UTF-8") + "&fromPlace=" + URLEncoder.encode(fromPoint, "UTF-8") + "&maxWalkDistance="
                    + URLEncoder.encode(maxWalkDistance, "UTF-8") + "&optimize=" + URLEncoder.encode(options, "UTF-8") + "&mode=" + URLEncoder.encode(mode, "UTF-8") + "&arriveBy="
                    + URLEncoder.encode(arriveBy, "UTF-8") + "&date=" + URLEncoder.encode(datePicker, "UTF-8") + "&time=" + URLEncoder.encode(timePicker, "UTF-8")));
                HttpResponse response = client.execute(request);
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader buf = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                // Only a 200 reply is read. Any other status leaves xmlPlan empty, and parsing
                // that empty text in onPostExecute ends in the general error alert.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String s = "";
                    while ((s = buf.readLine()) != null) {
                        // Lines are joined with no separator, which XML parsing tolerates between
                        // tags.
                        sb.append(s);
                    }

                }
                buf.close();
                inputStream.close();
                // Stored in the static field, because the task's return value is not used to pass
                // the body on.
                xmlPlan = sb.toString();

            } catch (URISyntaxException e) {
                e.printStackTrace();
                // cancel(true) makes AsyncTask call onCancelled on the UI thread instead of
                // onPostExecute, so a failed request never reaches the parser.
                cancel(true);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                cancel(true);
            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            }

            // The result is always null; onPostExecute reads xmlPlan instead.
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Runs on the UI thread after a failed request; it alerts the user and then releases
            // the progress dialog.
            new CallAlert(JourneyPlannerActivity.this, getString(R.string.could_not_reach_server), getString(R.string.close)).info();
            mDialog.dismiss();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Intent intent = new Intent(JourneyPlannerActivity.this, JourneyPlannerChoiceActivity.class);
            // The dialog is dismissed before parsing, so any alert below is shown on an unblocked
            // screen.
            mDialog.dismiss();
            try {

                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(xmlPlan));
                Document doc = dBuilder.parse(is);
                //optional, but recommended
                doc.getDocumentElement().normalize();
                // A reply with an error element shows its first msg text. If that element has no
                // msg, no alert appears and no screen opens.
                if (doc.getElementsByTagName("error").getLength() > 0) {
                    Element er = (Element) doc.getElementsByTagName("error").item(0);
                    if (er.getElementsByTagName("msg").getLength() > 0) {
                        new CallAlert(JourneyPlannerActivity.this, er.getElementsByTagName("msg").item(0).getTextContent(), getString(R.string.close)).info();
                    }
                } else {
                    // A reply without an error element is passed on whole as the xml extra;
                    // JourneyPlannerChoiceActivity receives the raw text, not the parsed document.
                    intent.putExtra("xml", xmlPlan);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse or handling failure, including an empty body from a non-200 reply,
                // ends in the general error alert.
                new CallAlert(JourneyPlannerActivity.this, getString(R.string.error_message_general), getString(R.string.close)).info();
            }
        }
    }
}
