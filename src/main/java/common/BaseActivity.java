/*
 * Base activity that subclasses call at open and at close. beforeOpen counts launches in this
 * activity's private preferences, loads an exchange dialog in the background and may show a review
 * dialog. beforeClose shows the loaded exchange dialog once, and on the next call finishes the
 * activity. The static context c is also what isOnline uses.
 */
package common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.app.ActionBarActivity;

public class BaseActivity extends ActionBarActivity {
	static AlertDialog.Builder exchange_dialog;
	static SharedPreferences sPref;
	public static Context c;
	boolean is_exchange_arleady_show;

	static final String LAUNCH_COUNT_SPKEY = "app_launch_count";
	public static int launch_count;
	
	public void beforeOpen() {
		c = this;
		
		exchange_dialog = null;
		
		is_exchange_arleady_show = false;

		sPref = getPreferences(Context.MODE_PRIVATE);
		// The count is read, incremented and saved, so the first launch stores 1.
		launch_count = sPref.getInt(LAUNCH_COUNT_SPKEY, 0);
		launch_count++;

		if (!isFinishing()) {
			sPref.edit().putInt(LAUNCH_COUNT_SPKEY, launch_count).commit();
			// -------------
			// загрузим диалог на обмен
			new CreateExchangeDialog().execute();

			// ----------------
			// проверим время показа диалога оценок
			ReviewManager rm = new ReviewManager();
			if (rm.isTimeToShow()) {
				AlertDialog.Builder review_dialog = rm.getDialog();
				review_dialog.show();
			}
		}
	}
	
	private static class CreateExchangeDialog extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			//--- время показа диалога на вход
			ExchangeManager em_launch = new ExchangeManager();
			// The dialog is kept only if it is time to show it and it built; otherwise it stays
			// null.
			if (em_launch.isTimeToShow()) {
				if (em_launch.build()) {
					exchange_dialog = em_launch.getDialog();
				}
			}
			
			return null;
		}
		
	}
	
	public static boolean isOnline() {
		// Needs c, which beforeOpen sets, to be non-null.
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
	
	public void beforeClose() {
		if (!isFinishing()) {
			// If the background load has not finished, exchange_dialog is still null and the
			// activity finishes at once.
			if (!is_exchange_arleady_show && exchange_dialog != null) {
				c = this;
				
				exchange_dialog.show();
				is_exchange_arleady_show = true;
			} else {
				finish();
			}
		}
	}
}
