/*
 * Static helpers. getWebServiceBaseUrl reads the base URL setting and falls back to
 * DEFAULT_WEBSERVICE, and setOwnerId copies two owner-id settings into mutable static fields.
 * isConnectedToNetwork asks ConnectivityManager about the active network, and isConnectedToServer
 * probes the host by opening a plain TCP socket on a background thread.
 */
package com.valvotec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Web service address and connectivity checks.
 */
public class ConnectionUtil {

	/** Vendor web service, used while the setting "WebServiceBaseUrl" is not set. */
	public static final String DEFAULT_WEBSERVICE = "http://webservices.example/service/";

	/** Owner ids of the CyntrX and Vecima provider accounts (settings of the same name). */
	public static String CYNTRX_OWNERID = "";
	/**
	 * Both stay empty until setOwnerId runs, and each call re-reads them from the settings.
	 */
	public static String VECIMA_OWNERID = "";

	/**
	 * Returns the web service base URL, always ending with "/".
	 */
	public static String getWebServiceBaseUrl(Context context) {
		String url = SharedPrefUtil.getSetting(context, "WebServiceBaseUrl", DEFAULT_WEBSERVICE);
		return url.endsWith("/") ? url : url + "/";
	}

	public static void setOwnerId(Context context) {
		CYNTRX_OWNERID = SharedPrefUtil.getSetting(context, "CYNTRX_OWNERID", "");
		VECIMA_OWNERID = SharedPrefUtil.getSetting(context, "VECIMA_OWNERID", "");
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean isConnectedToNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the host of the web service accepts a connection.
	 */
	public static boolean isConnectedToServer(Context context) {
		return isConnectedToServer(getWebServiceBaseUrl(context));
	}

	/**
	 * True when the host of the given URL accepts a connection within 5 seconds. The check runs
	 * on its own thread, so it may also be called from the UI thread.
	 */
	public static boolean isConnectedToServer(final String url) {
		FutureTask<Boolean> check = new FutureTask<Boolean>(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				URL u = new URL(url);
				// A URL with no explicit port uses the scheme's default, 80 for http and 443 for
				// https.
				int port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
				Socket socket = new Socket();
				try {
					// Only tests whether host:port accepts TCP within 5 s; no HTTP request is
					// made.
					socket.connect(new InetSocketAddress(u.getHost(), port), 5000);
					return true;
				} finally {
					socket.close();
				}
			}
		});
		new Thread(check).start();
		try {
			// The caller blocks for up to 6 s, one second more than the connect timeout. Any
			// exception, such as a timeout, a malformed URL or a refused connection, returns
			// false.
			return check.get(6, TimeUnit.SECONDS);
		} catch (Exception e) {
			return false;
		}
	}
}
