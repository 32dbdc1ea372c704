/*
 * Stand-in for the obfuscated Getui push SDK logger sdk.c.a.c.a, as HttpRequestTask uses it.
 */
package sdk.c.a.c;

import android.util.Log;

public class a {

	public static void b(String tag, String msg) {
		Log.d(tag, msg);
	}
}
