/*
 * When a() runs, it hands h.a(), c, 18, the name "lastOfflineTime" and h.r as text to
 * h.access$3900.
 */
package sdk.b.a.a.c;

import android.content.Context;

final class OfflineTimeTask extends sdk.b.a.a.e.a.c {

    OfflineTimeTask(Context context) {
        super(context);
    }

    @Override
    public void a() {
        h.access$3900(h.a(), c, 18, "lastOfflineTime", String.valueOf(h.r));
    }

}
