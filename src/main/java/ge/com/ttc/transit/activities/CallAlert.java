/*
 * Builds two kinds of dialog from fields fixed at construction: a cancelable message with one
 * closing button, and a yes/no prompt whose positive button starts DatabaseDownloader from the
 * held context. The three-argument constructor leaves title and yes null, so it suits only info().
 * The five-argument one chains to it and adds those two for show().
 */
package ge.com.ttc.transit.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import ge.com.ttc.transit.R;

/**
 * Alerts shared by the screens: info() shows a message with one closing button; show() asks
 * whether to download the database, Yes opening DatabaseDownloader and No closing.
 */
public class CallAlert {

	private final Context context;
	private String title;
	private final String message;
	private String yes;
	private final String no;

	/**
	 * The close label becomes the negative button text; title and yes stay null until the longer
	 * constructor sets them.
	 */
	public CallAlert(Context context, String message, String close) {
		this.context = context;
		this.message = message;
		this.no = close;
	}

	public CallAlert(Context context, String title, String message, String yes, String no) {
		// Chaining keeps context, message and the negative label assigned in one place for both
		// forms.
		this(context, message, no);
		this.title = title;
		this.yes = yes;
	}

	public void info() {
		new AlertDialog.Builder(context, R.style.CustomDialogTheme)
				.setMessage(message)
				.setCancelable(true)
				.setNegativeButton(no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
	}

	public void show() {
		// Not cancelable, unlike info(): back or a touch outside does not close it, so one of the
		// two buttons must be pressed.
		new AlertDialog.Builder(context, R.style.CustomDialogTheme)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The activity is started from the stored context; the dialog button
						// closes the dialog itself, so no cancel is needed here.
						context.startActivity(new Intent(context, DatabaseDownloader.class));
					}
				})
				.setNegativeButton(no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
	}
}
