/*
 * Keeps user settings in a separate SQLite file: one chosen language and a list of favourite stop
 * ids. onCreate creates both tables the first time the file is opened, and the other methods read
 * or change them with single statements. getFavorites turns the stored ids into a quoted,
 * comma-separated string for the IN (...) clauses of the DatabaseHelper queries.
 */
package ge.com.ttc.transit.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import ge.com.ttc.transit.db.enums.DatabaseEnum;

import java.util.ArrayList;
import java.util.List;

public class InternalDatabase extends SQLiteOpenHelper{

	private static final int VERSION = 1;
	private static final String languagesTable = "languages";
	private static final String MYDATABASE = DatabaseEnum.DB_INTERNAL_NAME.getName();
	private static final String favoritesTable = "favorites";
	
	public InternalDatabase(Context context) {
		super(context, context.getFilesDir() + DatabaseEnum.DATA_FILES_LOCATION.getName() + MYDATABASE,
				null, VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + " " + languagesTable + " " 
                + "(p_id" + " " + "INTEGER PRIMARY KEY AUTOINCREMENT, " 
                + "language " + "TEXT" + ")"); 	
		
		db.execSQL("CREATE TABLE " + " " + favoritesTable + " " 
                + "(p_id" + " " + "INTEGER PRIMARY KEY, " 
                + "stop_id " + "TEXT" + ")"); 
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void insertLanguage(String lang) throws SQLiteException{
		final SQLiteDatabase db = this.getReadableDatabase();
		
		// Deleting every row before the insert keeps at most one language row, which getLanguage
		// reads back; it returns null before any language is set.
		db.execSQL("DELETE FROM " + languagesTable); 
		db.execSQL("INSERT INTO " + languagesTable + "(language) "
				+ "values(?)", new Object[] { String.valueOf(lang) }); 
	}
	
	public void insertFavorite(String stopId) throws SQLiteException{
		final SQLiteDatabase db = this.getReadableDatabase();
		
		// stop_id has no unique constraint, so adding one stop twice stores two rows.
		// checkFavorite still reports true, and removeFavorite deletes both rows.
		db.execSQL("INSERT INTO " + favoritesTable + "(stop_id) "
				+ "values(?)", new Object[] { String.valueOf(stopId) }); 
	}
	
	public String getLanguage() throws SQLiteException{
		String lang = null;
		final SQLiteDatabase db = this.getReadableDatabase();
		final String select = "select language from " + languagesTable;
		final Cursor cursor = db.rawQuery(select, null);
		if (cursor.moveToFirst()) {
			lang = cursor.getString(0);
		}
		cursor.close();
		
		return lang;
	}
	
	public String getFavorites() throws SQLiteException{
		
		final SQLiteDatabase db = this.getReadableDatabase();
		
		final List<String> stopsList = new ArrayList<String>();

		final String select = "select stop_id from " + favoritesTable;

		final Cursor cursor = db.rawQuery(select, null);

		if (cursor.moveToFirst()) {
			do {

				stopsList.add(cursor.getString(0));

			} while (cursor.moveToNext());
		}
		cursor.close();
		
		String favs = "";
		
		// Each id is wrapped in single quotes and followed by a comma, and then the trailing comma
		// is cut. ["12","34"] gives "'12','34',", trimmed to "'12','34'"; with no favourites the
		// result is "".
		for (int i = 0; i < stopsList.size(); i++) {
			favs += "\'" + stopsList.get(i) + "\',";
		}
		
		if (favs.length() > 0) {
			favs = favs.substring(0, favs.length() - 1);
		}
		
		return favs;
	}
	
	public boolean checkFavorite(String stopId) throws SQLiteException{
		
		
		final SQLiteDatabase db = this.getReadableDatabase();
		final String select = "select stop_id from " + favoritesTable 
		+ " where stop_id = ?";
		// The id is bound as a parameter, so quotes in it cannot break the query. Only whether any
		// row exists matters.
		final Cursor cursor = db.rawQuery(select, new String[] { String.valueOf(stopId) });
		final boolean found = cursor.moveToFirst();
		cursor.close();
		return found;
	}
	
	public void removeFavorite(String stopId) throws SQLiteException {
		
		final SQLiteDatabase db = this.getReadableDatabase();
		
		db.delete(favoritesTable, "stop_id=?", new String[] { String.valueOf(stopId) });
		
	}

}
