package mk.itzone.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Keeps IS_NETWORK_AVAILABLE up to date on every connectivity change. It is null until the first
 * broadcast or the first haveNetworkConnection call.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	public static Boolean IS_NETWORK_AVAILABLE = null;

	public static boolean haveNetworkConnection(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		IS_NETWORK_AVAILABLE = netInfo != null && netInfo.isConnected();
		Log.i(QuizSettings.APP_NAME, "IS_NETWORK_AVAILABLE " + IS_NETWORK_AVAILABLE);
		return IS_NETWORK_AVAILABLE;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		haveNetworkConnection(context);
	}
}
