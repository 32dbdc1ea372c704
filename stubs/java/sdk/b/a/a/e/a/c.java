/*
 * Stand-in for the obfuscated Getui push SDK class sdk.b.a.a.e.a.c, only as far as
 * OfflineTimeTask and Change2BackupTimeTask use it: a task bound to a Context, run by a().
 */
package sdk.b.a.a.e.a;

import android.content.Context;

public abstract class c {

	protected Context c;

	public c(Context context) {
		this.c = context;
	}

	public abstract void a();
}
