// Stand-in for Google Play services' connection result: only the code WebGame compares with.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
