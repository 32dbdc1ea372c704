/*
 * Stand-in for the obfuscated Getui push SDK task manager sdk.c.a.b.d, only as far as
 * HttpRequestTask calls it: c() gives the manager, a() takes a finished request, d() runs what is
 * queued. There is no push logic here, so both do nothing.
 */
package sdk.c.a.b;

import sdk.b.a.a.e.b.c_2;

public class d {

	private static final d sInstance = new d();

	public static d c() {
		return sInstance;
	}

	public void a(c_2 request) {
	}

	public void d() {
	}
}
