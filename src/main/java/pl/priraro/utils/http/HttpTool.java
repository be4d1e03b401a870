/*
 * Builds and sends a single HTTP GET or POST from state held on the instance: a URI, a list of
 * name-value parameters, optional credentials, an HTTPS port and a timeout. setUri must be called
 * first; without a URI, every request method throws HttpToolExceptionInvalidUri. doGet puts the
 * parameters into the query string, while doPost sends them as a UTF-8 form body. Each request
 * creates a new DefaultHttpClient, registers an https scheme on the configured port when the URI
 * scheme is https, applies the credentials and timeout, and then executes. doGet and doPost return
 * the body as a string and shut the client down; doGet2 returns the raw response and leaves the
 * client running.
 */
package pl.priraro.utils.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpTool {

    public static final String PROTOCOL_TLS = "TLS";
    public static final String SCHEME_HTTPS = "https";
    /**
     * The port only affects https requests, because it is used solely when registering the https
     * scheme.
     */
    public static final Integer DEFAULT_HTTPS_PORT = 443;
    protected URI uri = null;
    protected List<NameValuePair> parameters = new ArrayList<NameValuePair>();
    protected UsernamePasswordCredentials credentials = null;
    private int port = DEFAULT_HTTPS_PORT;
    /**
     * A value of 0 or less means no timeout parameters are set, so the client's own defaults
     * apply.
     */
    private int timeout = 0;


    public HttpTool() {
        super();
    }

    public String doGet() throws HttpToolException, ClientProtocolException, IOException {
        HttpUriRequest request = createGetRequest();

        return this.doRequest(request);
    }


    public HttpResponse doGet2() throws HttpToolException, ClientProtocolException, IOException {
        HttpUriRequest request = createGetRequest();

        return this.doRequest2(request);
    }


    public String doPost() throws HttpToolException, ClientProtocolException, IOException {
        HttpUriRequest request = createPostRequest();

        return this.doRequest(request);
    }


    /**
     * Order and duplicates are kept: adding a=1 and then a=2 sends a=1&a=2.
     */
    public void addParam(String key, String value) {
        parameters.add(new BasicNameValuePair(key, value));
    }


    public String buildQueryString(List<NameValuePair> parameters) {
        String query = URLEncodedUtils.format(parameters, "UTF-8");
        return query;
    }


    protected String doRequest(HttpUriRequest request) throws ClientProtocolException, IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        ResponseHandler<String> responseHandler = new BasicResponseHandler();

        if (this.isHttpsRequest(request)) {
            this.configureSslHandling(httpClient);
        }

        if (this.credentials != null) {
            httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, this.credentials);
        }

        this.setTimeout(httpClient);

        String response;

        try {
            // BasicResponseHandler reads the whole entity into a string. A status of 300 or more
            // raises HttpResponseException, which is a ClientProtocolException.
            response = httpClient.execute(request, responseHandler);
        } finally {
            // This runs even when execute throws, so the connections of this one-use client are
            // released either way.
            httpClient.getConnectionManager().shutdown();
        }

        return response;
    }


    protected HttpResponse doRequest2(HttpUriRequest request) throws ClientProtocolException, IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();


        if (this.isHttpsRequest(request)) {
            this.configureSslHandling(httpClient);
        }

        if (this.credentials != null) {
            httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, this.credentials);
        }

        this.setTimeout(httpClient);

        // The client is not shut down here, so the caller can still read the response entity.
        return httpClient.execute(request);
    }


    protected URI getValidUri() throws HttpToolExceptionInvalidUri {
        URI uri;

        if (this.uri == null) {
            throw new HttpToolExceptionInvalidUri();
        } else {
            uri = this.uri;
        }

        return uri;
    }


    protected HttpUriRequest createGetRequest() throws HttpToolException {
        URI uri = this.getValidUri();

        // When the parameter list is null or empty, the URI is used exactly as set, including any
        // query it already has.
        if ((this.parameters != null) && (!this.parameters.isEmpty())) {
            // Add query parameters to URI, so it becomes the GET request query
            // parameters
            try {
                // Replaces any query already in the URI rather than merging with it. The query is
                // already percent-encoded, so it is put in as it is, not quoted a second time.
                uri = URIUtils.createURI(uri.getScheme(), uri.getHost(), uri.getPort(), uri.getRawPath(), this
                        .buildQueryString(this.parameters), uri.getRawFragment());
            } catch (URISyntaxException e) {
                // Do nothing, query string will be ignored
            }
        }

        HttpUriRequest request = new HttpGet(uri);

        return request;
    }


    protected HttpPost createPostRequest() throws HttpToolException {
        HttpPost request = new HttpPost(this.getValidUri());

        try {
            // The parameters go only into the body; any query already in the URI is sent
            // unchanged.
            HttpEntity entity = new UrlEncodedFormEntity(this.parameters, "UTF-8");
            request.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            // Do nothing, the request entity will not be set
        }

        return request;
    }


    protected boolean isHttpsRequest(HttpUriRequest request) {
        // The match is exact and case-sensitive, so only a lowercase "https" scheme gets the
        // custom scheme registration.
        return request.getURI().getScheme().equals(SCHEME_HTTPS);
    }


    protected void configureSslHandling(DefaultHttpClient httpClient) {

        try {
        SSLContext sslContext = SSLContext.getInstance(PROTOCOL_TLS);
        // The empty key manager array means no client certificate is presented. The null trust
        // managers mean the platform's default trust store is used.
        sslContext.init(new KeyManager[0], null, new SecureRandom());
        SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslContext);
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        // Registering under the name "https" replaces the client's default https scheme, so the
        // configured port takes effect.
        Scheme httpsScheme = new Scheme(SCHEME_HTTPS, sslSocketFactory, this.port);
        httpClient.getConnectionManager().getSchemeRegistry().register(httpsScheme);
        } catch (NoSuchMethodError e1) {
            // Fallback when the SSLContext-based socket factory constructor is unavailable
            try{
            // The fallback uses the library's default socket factory but keeps the same hostname
            // verifier and port.
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            Scheme httpsScheme = new Scheme(SCHEME_HTTPS, sslSocketFactory, this.port);
            httpClient.getConnectionManager().getSchemeRegistry().register(httpsScheme); 
                        }catch (Exception e){
                           e.printStackTrace();
                        }
        } catch (NoSuchAlgorithmException e) {
            // Do nothing
        } catch (KeyManagementException e) {
            // Do nothing
        }
    }


    public URI getUri() {
        return this.uri;
    }


    /**
     * If parsing fails, the previously stored URI is left unchanged.
     */
    public void setUri(String uri) throws HttpToolException {
        try {
            this.uri = new URI(uri);
        } catch (URISyntaxException e) {
            // Throw always as invalid URI
            throw new HttpToolExceptionInvalidUri();
        }
    }


    /**
     * This returns the live list, so any changes the caller makes alter the parameters of later
     * requests.
     */
    public List<NameValuePair> getParameters() {
        return this.parameters;
    }


    /**
     * addParam appends to whichever list is set here, so a list passed in by the caller is
     * modified by later addParam calls.
     */
    public void setParameters(List<NameValuePair> parameters) {
        this.parameters = parameters;
    }


    public UsernamePasswordCredentials getCredentials() {
        return this.credentials;
    }


    /**
     * The credentials are registered for AuthScope.ANY, so they are offered to any host, port and
     * realm that asks.
     */
    public void setCredentials(UsernamePasswordCredentials credentials) {
        this.credentials = credentials;
    }


    public void setPort(int port) {
        this.port = port;
    }


    public int getPort() {
        return this.port;
    }


    /**
     * The value is in milliseconds and applies to both connecting and waiting for data.
     */
    public void setTimeout(int timeout) {

        this.timeout = timeout;
    }


    public int getTimeout() {

        return this.timeout;
    }


    private void setTimeout(DefaultHttpClient httpClient) {
        if (this.timeout > 0) {
            HttpParams httpRequestParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpRequestParams, this.timeout);
            HttpConnectionParams.setSoTimeout(httpRequestParams, this.timeout);

            // This replaces the client's parameter set with a new one that holds only the two
            // timeouts.
            httpClient.setParams(httpRequestParams);
        }
    }
}
