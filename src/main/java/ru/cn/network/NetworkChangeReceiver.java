/*
 * Detects when the device moves to a different network. On a change it notifies a listener, stores
 * the new identity, and triggers cache and ad refresh. onReceive reads the active network, turns
 * it into a name string with buildNetworkName, and compares it with the name last stored in
 * private SharedPreferences under the key networkName. The first broadcast, which finds no stored
 * name, only stores it. Later broadcasts act only when the name differs.
 */
package ru.cn.network;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import ru.cn.ad.AdsManager;

public final class NetworkChangeReceiver extends BroadcastReceiver {
	private NetworkChangeListener listener;

	/**
	 * Builds a string that changes when the network changes. Wi-Fi gives the SSID plus BSSID,
	 * Ethernet gives a fixed word, and mobile gives the operator name, plus the cell area when
	 * coarse location is granted. Every other type yields "unknown", so moving between two such
	 * networks never counts as a change.
	 */
	private String buildNetworkName(Context context, NetworkInfo netInfo) {
		String networkName = "unknown";

		if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				// Adding the BSSID means two access points that share one SSID still give
				// different names.
				networkName = wifiInfo.getSSID() + " (" + wifiInfo.getBSSID() + ")";
			}
		} else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
			networkName = "ethernet";
		} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			TelephonyManager manager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			StringBuilder builder = new StringBuilder();
			// StringBuilder appends a null operator name as the text "null", so the result is
			// never null.
			builder.append(manager.getNetworkOperatorName()); // may be null

			// With the permission, an underscore and the GSM location area code or CDMA network id
			// follow, e.g. operator "Op" with LAC 1234 gives "Op_1234". A null or other cell
			// location leaves a trailing underscore.
			if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
				builder.append("_");
				CellLocation location = manager.getCellLocation();
				if (location instanceof GsmCellLocation) {
					int lac = ((GsmCellLocation)location).getLac();
					builder.append(lac);
				} else if (location instanceof CdmaCellLocation) {
					int net = ((CdmaCellLocation)location).getNetworkId();
					builder.append(net);
				}
			}

			networkName = builder.toString();
		}

		return networkName;
	}

	/**
	 * Returns null until the first save, which onReceive treats as the first observation.
	 */
	private String getSavedNetworkName(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("NetworkChangeReceiver", Context.MODE_PRIVATE);
		return preferences.getString("networkName", null);
	}

	private void saveNetworkName(Context context, String networkName) {
		SharedPreferences.Editor editor = context.getSharedPreferences("NetworkChangeReceiver", Context.MODE_PRIVATE).edit();
		editor.putString("networkName", networkName);
		// apply writes to disk asynchronously, but later reads in this process see the new value
		// at once.
		editor.apply();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("NetworkChangeReceiver", "onReceive");

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

		// With no active network nothing is stored, so losing connectivity and returning to the
		// same network triggers nothing.
		if (netInfo != null) {
			String networkName = buildNetworkName(context, netInfo);
			String saved = getSavedNetworkName(context);
			// First observation only records a baseline and is not treated as a change.
			if (saved == null) {
				saveNetworkName(context, networkName);
			} else if (!networkName.equals(saved)) {
				// The listener runs before the new name is saved.
				if (listener != null) {
					listener.onNetworkChange();
				}

				saveNetworkName(context, networkName);

				Log.d("NetworkChangeReceiver", "Network name: " + networkName);

				Uri.Builder uriBuilder = new Uri.Builder();
				uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
				uriBuilder.authority("ru.cn.api.tw");
				uriBuilder.appendPath("clear_cache");
				context.getContentResolver().delete(uriBuilder.build(), null, null);

				AdsManager.setNeedsUpdate();

			}
		} else {
			Log.d("NetworkChangeReceiver", "No active network available");
		}
	}

	/**
	 * Only one listener is held. A later call replaces it, and null removes it.
	 */
	public void setListener(NetworkChangeListener listener) {
		this.listener = listener;
	}

	public interface NetworkChangeListener {

		void onNetworkChange();

	}

}
