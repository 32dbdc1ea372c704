/*
 * Stand-in for the obfuscated Getui push SDK class sdk.b.a.a.c.h, only as far as
 * OfflineTimeTask and Change2BackupTimeTask use it: the SDK core with its last offline (r) and
 * last change-to-backup (s) times. It keeps nothing and sends nothing.
 */
package sdk.b.a.a.c;

import android.content.Context;

public class h {

	private static final h sInstance = new h();

	static long r;
	static long s;

	static h a() {
		return sInstance;
	}

	static void access$3900(h core, Context context, int code, String name, String value) {
	}
}
