/*
 * Runs one HTTP request through Apache HttpClient, built from the fields of a c_2 object, and
 * passes the response body back into that object. The request is a GET when c_2 carries neither a
 * byte array nor a stream; otherwise it is a POST whose body is the stream, with its given length,
 * or the byte array. f() aborts a request in flight and drops the client. Any failure in a_(),
 * including a non-200 status, reaches the caller unchanged.
 */
package sdk.b.a.a.e.b;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import sdk.c.a.c.a;
import sdk.c.a.e.d;

public class HttpRequestTask extends d {

    public c_2 requestInfo;
    public HttpRequestBase httpRequest;
    public HttpClient httpClient;

    public HttpRequestTask(c_2 requestInfo) {
        super(0);
        this.requestInfo = requestInfo;
    }

    @Override
    public final void a_() throws IOException, InterruptedException {
        try {
            super.a_();
            // Priority 10 is Android's background thread priority, which keeps network work below
            // foreground threads.
            android.os.Process.setThreadPriority(10);

            // With no c_2, or no URL in a_4, the method does nothing and returns normally.
            if (requestInfo != null) {
                if (requestInfo.a_4 != null) {
                    a.b("GexinSdk", "-----------" + requestInfo.a_4 + "-----------");
                    httpClient = new DefaultHttpClient();
                    HttpResponse response = null;
                    if (requestInfo.b_4 == null && requestInfo.c == null) { // get请求
                        httpRequest = new HttpGet(URI.create(requestInfo.a_4));
                        response = httpClient.execute((HttpGet) httpRequest);
                    } else { // post请求
                        httpRequest = new HttpPost(URI.create(requestInfo.a_4));
                        // The stream wins over b_4 when both are set, and d_3 is passed as the
                        // entity length.
                        if (requestInfo.c != null) {
                            InputStream fileStream = requestInfo.c;
                            InputStreamEntity inputStreamEntity = new InputStreamEntity(fileStream, requestInfo.d_3);
                            ((HttpPost) httpRequest).setEntity(inputStreamEntity);
                        } else {
                            InputStream binStream = new ByteArrayInputStream(requestInfo.b_4);
                            InputStreamEntity inputStreamEntity = new InputStreamEntity(binStream, requestInfo.b_4.length);
                            ((HttpPost) httpRequest).setEntity(inputStreamEntity);
                        }
                        response = httpClient.execute((HttpPost) httpRequest);
                    }

                    // Any status other than 200 becomes an exception, so the body is read and
                    // handed on only for successful responses.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        throw new Exception("Http response code is : " + response.getStatusLine().getStatusCode());
                    }
                    // The whole body is read into memory before requestInfo.b receives it.
                    requestInfo.b(EntityUtils.toByteArray(response.getEntity()));
                    sdk.c.a.b.d.c().a(requestInfo);
                    sdk.c.a.b.d.c().d();
                }
            }
        } catch (Throwable thrown) {
            // 原样抛出，包括未声明的受检异常
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected void e() {
    }

    @Override
    public void d() {
        this.z = true;
    }

    @Override
    public void f() {
        super.f();
        // httpRequest stays null until a_() builds it, so calling f() earlier only clears the
        // client.
        if (httpRequest != null) {
            httpRequest.abort();
        }
        httpClient = null;
    }

    @Override
    public final int b() {
        return -2147483639;
    }

    /**
     * The cast to the inferred unchecked type lets checked exceptions be rethrown without a
     * declaration; because the cast is erased, the original Throwable is what gets thrown, and the
     * method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
