/*
 * Stand-in for the obfuscated Getui push SDK request description that HttpRequestTask runs:
 * URL (a_4), byte body (b_4) or stream body (c) with its length (d_3), and b() that takes the
 * answer's body. It does nothing with the answer.
 */
package sdk.b.a.a.e.b;

import java.io.InputStream;

public class c_2 {

	public String a_4;
	public byte[] b_4;
	public InputStream c;
	public long d_3;

	public void b(byte[] body) {
	}
}
