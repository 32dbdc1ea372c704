/*
 * Stand-in for the obfuscated Getui push SDK task base sdk.c.a.e.d, only as far as
 * HttpRequestTask extends it: run step a_(), hooks e(), d() and f(), type b(), stop flag z.
 */
package sdk.c.a.e;

public abstract class d {

	protected boolean z;

	public d(int type) {
	}

	public void a_() throws Exception {
	}

	protected abstract void e();

	public void d() {
	}

	public void f() {
	}

	public int b() {
		return 0;
	}
}
