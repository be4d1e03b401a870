/*
 * Checks that HttpTool's GET request replaces the query already in the URI with its parameters,
 * form-encoded exactly once, and keeps the path.
 */
package pl.priraro.utils.http;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.velvarex.velvarex.StubRunner;

/** Under StubRunner the request is built with the httpclient jar, as the app's https calls are. */
@RunWith(StubRunner.class)
public class HttpToolTest {

    @Test
    public void getParametersReachTheServerEncodedOnce() throws Exception {
        HttpTool http = new HttpTool();
        http.setUri("https://taxi.test/ws/orders?old=1");
        http.setParameters(Arrays.<NameValuePair>asList(new BasicNameValuePair("street", "Nowy Świat & 5")));

        URI sent = http.createGetRequest().getURI();

        // Space becomes +, & becomes %26 and Ś becomes its UTF-8 bytes %C5%9A; encoding twice
        // would turn each % into %25.
        assertEquals("street=Nowy+%C5%9Awiat+%26+5", sent.getRawQuery());
        assertEquals("/ws/orders", sent.getRawPath());
    }
}
