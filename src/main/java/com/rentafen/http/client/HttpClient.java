package com.rentafen.http.client;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import lombok.Builder;
import lombok.Data;
import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.TruncatedChunkException;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.XML;

import static com.rentafen.http.client.Constants.DEFAULT_HTTP_MAX_RETRY;

/**
 * The object contains the basic configuration for a client base url, parameters
 * and authentication
 * HttpClient httpClient = HttpClient.builder().baseUrl("")
 * .userName("")
 * .userPasswordOrToken("")
 * .notAuth(false)
 * .hasToken(false)
 * .build();
 */
@Data
public class HttpClient {
    private static final Logger log = Logger.getLogger(HttpClient.class.getName());

    private String baseUrl;
    private String userName;
    private String userPasswordOrToken;
    private CloseableHttpClient client;
    private HttpGet get;
    private CloseableHttpResponse response;
    private boolean hasToken;
    private boolean notAuth;

    @Builder
    public HttpClient(String baseUrl, String userName, String userPasswordOrToken, boolean hasToken, boolean notAuth) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.userName = userName;
        this.userPasswordOrToken = userPasswordOrToken;
        this.hasToken = hasToken;
        this.notAuth = notAuth;

        client = HttpClients
                .custom()
                .setRetryHandler(retryHandler())
                .setSSLContext(baseUrl.startsWith("https") ? getSslContext() : null)
                .setSSLHostnameVerifier(baseUrl.startsWith("https") ? new NoopHostnameVerifier() : null)
                .build();
    }

    private SSLContext getSslContext() {
        SSLContext sslContext = null;
        try {
            sslContext = new SSLContextBuilder()
                    .loadTrustMaterial(null, (certificate, authType) -> true).build();
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            log.log(Level.SEVERE,"Error getting: " + baseUrl, e);
        }
        return sslContext;
    }

    /**
     * The configurable retry handler for a http client.
     * @return the retry handler for the http client.
     */
    private HttpRequestRetryHandler retryHandler() {
        return (exception, executionCount, context) -> {

            // Log trying retry
            log.info("Try request: " + executionCount);

            // Verify that the counter is not greater than a specific value
            if (executionCount >= DEFAULT_HTTP_MAX_RETRY) {
                return false;
            }

            // Verify the type of the exception to do retry
            if (exception instanceof InterruptedIOException
                    || exception instanceof UnknownHostException
                    || exception instanceof SSLException
                    || exception instanceof ConnectException
                    || exception instanceof TruncatedChunkException) {
                return false;
            }

            // Verify if the request is an instance of HttpEntityEnclosingRequest
            HttpClientContext clientContext = HttpClientContext.adapt(context);
            HttpRequest request = clientContext.getRequest();
            boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
            return idempotent;
        };
    }

    /**
     * Perform a GET by JSON action returning the string that represents the object response
     *
     * @param baseUrl    the base URL
     * @param getRequest the specific request
     * @return a String with the representation of the response on a json
     */
    public String get(String baseUrl, String getRequest) throws Exception {

        // Prepare http request
        prepareRequest(baseUrl, getRequest);

        // Execute request
        return executeRequest();
    }

    /**
     * Same as #get but returning the class instead of a String.
     *
     * @param request  the specific request
     * @param classOfT the class to return the
     * @return the type with the data on the response.
     */
    public <T> T get(String request, Class<T> classOfT) throws Exception {
        return get(null, request, classOfT);
    }

    /**
     * Same as #get but returning the class instead of a String.
     *
     * @param builder  the gson builder
     * @param request  the specific request
     * @param classOfT the class to return the
     * @return the type with the data on the response.
     */
    public <T> T get(final GsonBuilder builder, final String request, final Class<T> classOfT) throws Exception {

        if (builder == null) {
            return new Gson().fromJson(get(request), classOfT);
        } else {
            return builder.create().fromJson(get(request), classOfT);
        }
    }

    /**
     * Perform a GET by JSON action returning the string that represents the object response
     *
     * @param getRequest the specific request
     * @return a String with the representation of the response on a json
     */
    public String get(String getRequest) throws IOException, AuthenticationException, URISyntaxException {

        // Prepare http request
        prepareRequest(baseUrl, getRequest);

        // Execute request
        return executeRequest();
    }

    /**
     * This method execute the request.
     *
     * @throws IOException in the case of an I/O exception.
     */
    private String executeRequest() throws IOException {
        HttpEntity entity = null;
        String entityStr;
        try {

            // Log curl equivalent
            log.info("Curl to execute: " + generateCurlSentence(get));

            // Performe request
            performRequest();

            // Verify response status
            validateResponse();

            // Obtains the entity from response
            entity = getEntity(response);

            // Converts entity to String
            entityStr = EntityUtils.toString(entity);

        } finally {
            // Cleanup
            EntityUtils.consume(entity);
            clean();
        }
        return entityStr;
    }

    /**
     * This method is used to prepare the request.
     *
     * @param getRequest the request to execute.
     * @throws Exception in the case of an exception.
     */
    public void prepareRequest(String getRequest) throws Exception {
        prepareRequest(baseUrl, getRequest);
    }

    /**
     * This method is used to prepare the request.
     *
     * @param baseUrl    http base url to the request.
     * @param getRequest the request to execute.
     * @throws AuthenticationException if the basic authentication header cannot be created
     * @throws URISyntaxException if the request URL is not a valid URI
     */
    public void prepareRequest(String baseUrl, String getRequest) throws AuthenticationException, URISyntaxException {

        // Normalize the request
        String requestURL = normalizeRequest(baseUrl, getRequest);

        // Create HttpGet object
        HttpGet httpGetRequest = new HttpGet(new URI(requestURL));

        // Add headers
        if (!notAuth) {
            if (!hasToken) {
                httpGetRequest.addHeader(new BasicScheme(StandardCharsets.UTF_8)
                        .authenticate(
                                new UsernamePasswordCredentials(userName, userPasswordOrToken),
                                httpGetRequest, null));
            } else {
                httpGetRequest.addHeader("Authorization", userPasswordOrToken);
            }
        }
        httpGetRequest.addHeader("Accept", "application/json");

        get = httpGetRequest;
    }

    /**
     * This method performs the request.
     *
     * @throws IOException in the case of an I/O exception.
     */
    public void performRequest() throws IOException {

        // Perform request
        response = client.execute(get);
    }

    /**
     * This method is used to validate the response of the request.
     *
     * @throws HttpResponseException in the case of a response exception.
     */
    public void validateResponse() throws HttpResponseException {

        // Validate status code
        int status = response.getStatusLine().getStatusCode();
        if (status >= 200 && status < 400) {
            return;
        } else {
            throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
        }
    }

    /**
     * This method is used to obtains the entity from the given response.
     *
     * @param response the response to take the entity from.
     */
    public HttpEntity getEntity(CloseableHttpResponse response) {

        return response.getEntity();
    }

    /**
     * This method is used to clean the http client request and response.
     *
     * @throws IOException in the case of an I/O exception.
     */
    public void clean() throws IOException {

        if (response != null) {

            // Close response
            response.close();
        }

        if (get != null) {

            // Relase connection
            get.releaseConnection();
        }
    }

    /**
     * Performs the request, converting the XML response to JSON, and repeats it while the result is empty.
     *
     * @return the response as an indented JSON string.
     * @throws Exception in the case of an exception.
     */
    public String getJson(String baseUrl, String request) throws Exception {

        String json = null;

        for (int i = 0; i < DEFAULT_HTTP_MAX_RETRY; i++) {
            json = XML.toJSONObject(get(baseUrl, request)).toString(4);
            if (!Strings.isNullOrEmpty(json)) {
                break;
            }
        }
        return json;
    }

    private String generateCurlSentence(HttpUriRequest request) {

        StringBuilder curlSentence = generateCurlAuthAndHeaders(request);

        final String url = request.getURI().toString();
        final String method = request.getMethod();
        curlSentence.append(" -X ").append(method).append(" ");
        curlSentence.append("\"").append(url).append("\"").append(" --insecure");

        return curlSentence.toString();
    }

    private StringBuilder generateCurlAuthAndHeaders(HttpUriRequest req) {

        StringBuilder curlSentence = new StringBuilder();
        curlSentence.append("curl");
        final Header authHeader = req.getFirstHeader("Authorization");

        if (authHeader != null) {
            String credentials;
            try {
                credentials = new String(Base64.decodeBase64(authHeader.getValue().replace("Basic ", "")), "UTF-8");
                curlSentence.append(" -u ");
                // Only the user name is shown, the secret is masked
                int separator = credentials.indexOf(':');
                curlSentence.append(separator >= 0 ? credentials.substring(0, separator) + ":****" : "****");
            } catch (UnsupportedEncodingException e) {

            }
        }

        final Header[] allHeaders = req.getAllHeaders();
        curlSentence.append(" --header '");
        for (Header h : allHeaders) {
            if (!h.getName().contains("Authorization")) {
                curlSentence.append(h.toString()).append(";");
            }
        }
        curlSentence.append("'");

        return curlSentence;
    }

    /**
     * Close the client.
     */
    public void close() {
        try {
            client.close();
        } catch (IOException ioE) {
            log.log(Level.WARNING, "I/O exception closing client", ioE);
        }
    }

    /**
     * Joins the base url and the request with a single slash and encodes the spaces.
     *
     * @param baseUrl    the base url
     * @param getRequest the request path
     * @return the full request url
     */
    private String normalizeRequest(String baseUrl, String getRequest) {

        String retUrl;
        if (!baseUrl.endsWith("/") && !getRequest.startsWith("/")) {
            retUrl = baseUrl + "/" + getRequest;
        } else if (baseUrl.endsWith("/") && getRequest.startsWith("/")) {
            retUrl = baseUrl + getRequest.substring(1);
        } else {
            retUrl = baseUrl + getRequest;
        }
        return retUrl.replace(" ", "%20");

    }
}
