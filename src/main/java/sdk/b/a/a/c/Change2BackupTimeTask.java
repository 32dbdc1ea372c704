/*
 * When a() runs, it hands h.a(), c, 19, the name "lastChange2BackupTime" and h.s as text to
 * h.access$3900.
 */
package sdk.b.a.a.c;

import android.content.Context;

final class Change2BackupTimeTask extends sdk.b.a.a.e.a.c {

    Change2BackupTimeTask(Context context) {
        super(context);
    }

    @Override
    public void a() {
        h.access$3900(h.a(), c, 19, "lastChange2BackupTime", String.valueOf(h.s));
    }

}
