/*
 * Sends a NetworkRequest over HttpURLConnection and turns the reply into a Response, retrying some
 * failures after growing waits. Each attempt in sendRequest opens a fresh connection, writes the
 * body, reads the reply text and runs checkAndThrowExceptionForStatusCode. That check maps error
 * metadata in the body, or the HTTP status, to exceptions, and a reply that passes is parsed again
 * into a Response.Success. HttpRetryException and BadRegistrationException lead to another attempt
 * after addRetryDelay, up to five attempts. Any other exception ends the loop at once and is
 * returned inside a Response.Error with the last status code seen.
 */
package com.melrerel.internal.network.impl;

import androidx.annotation.NonNull;

import com.melrerel.internal.logger.Logger;
import com.melrerel.internal.logger.LoggerFactory;
import com.melrerel.internal.network.NetworkClient;
import com.melrerel.internal.network.NetworkRequest;
import com.melrerel.internal.network.NetworkResponse;
import com.melrerel.internal.network.exception.BadGatewayException;
import com.melrerel.internal.network.exception.BadRegistrationException;
import com.melrerel.internal.network.exception.BadRequestException;
import com.melrerel.internal.network.exception.NetworkAuthorizationException;
import com.melrerel.internal.network.exception.NetworkTimeoutException;
import com.melrerel.internal.network.exception.RedirectException;
import com.melrerel.internal.network.exception.ServerErrorException;
import com.melrerel.internal.network.response.Response;
import com.melrerel.internal.network.response.ResponseParser;
import com.melrerel.internal.network.response.common.ResponseData;
import com.melrerel.internal.network.response.common.ResponseMetadata;
import com.melrerel.internal.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;

public class HttpNetworkClient implements NetworkClient {

	/**
	 * Non-standard status that throwException maps to BadRegistrationException, one of the two
	 * failures sendRequest retries.
	 */
	private static final int HTTP_BAD_REGISTRATION = 506;
    /**
     * Size in chars of both the reader's internal buffer and each read chunk.
     */
    private static final int BUFFER_SIZE = 8192;
    private final SSLSocketFactory sslSocketFactory;
    
    private final Logger devLog = LoggerFactory.getDevLogger();
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private final int CONNECTION_TIMEOUT = 30000;
	/**
	 * Counts total attempts, not extra retries: a fifth retryable failure ends the loop without a
	 * wait.
	 */
	private final int maxRetryCount = 5;
	private final long retryDelay = 1000L;

	public HttpNetworkClient(@NonNull final SSLSocketFactory sslSocketFactory) {
		super();
		this.sslSocketFactory = sslSocketFactory;
	}

	@Override
	public <T> Response<T> sendRequest(NetworkRequest request, ResponseParser<T> responseParser) {
		devLog.i("Sending request", request);
		Exception recentException = null;
		HttpURLConnection httpUrlConnection = null;
		Response<T> response = null;
		// Keeps the last code read; it stays 0 if no attempt got a response, e.g. for a malformed
		// URL or a null request.
		int statusCode = 0;
		if (request != null) {
			// Only retryable failures are attempted again; any other error ends the request
			for (int retryCount = 0; retryCount < maxRetryCount; ) {
				try {
					URL requestUri = this.createRequestHttpsUri(request);
					httpUrlConnection = (HttpURLConnection) requestUri.openConnection();
					httpUrlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
					httpUrlConnection.setReadTimeout(CONNECTION_TIMEOUT);
					// The supplied socket factory applies only to https URLs; plain http
					// connections keep their default.
					if (httpUrlConnection instanceof HttpsURLConnection) {
						((HttpsURLConnection) httpUrlConnection).setSSLSocketFactory(sslSocketFactory);
					}
					for(String key : request.getHeaders().keySet()) {
						httpUrlConnection.setRequestProperty(key, request.getHeaders().get(key));
					}
					this.sendRequest(request, httpUrlConnection);
					// Read before the body so the status is kept for the Error response even when
					// reading or checking the reply throws.
					statusCode  = httpUrlConnection.getResponseCode();
					// readResponseFromConnection throws on error statuses and error metadata, so
					// this parse runs only for accepted replies.
					ResponseData<T> responseData = responseParser.createParser(this.readResponseFromConnection(httpUrlConnection, responseParser));
					response = new Response.Success<T>(responseData, statusCode);
					break;
				} catch (BadRegistrationException | HttpRetryException ex) {
					recentException = ex;
					retryCount++;
					this.addRetryDelay(retryCount, request);
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
				} catch (Exception ex) {
					recentException = ex;
					devLog.e("Request failed: " + request, recentException);
					break;
				} finally {
					// Runs after every attempt, so each retry opens a new connection.
					if (httpUrlConnection != null) {
						httpUrlConnection.disconnect();
					}
				}
			}
		}
		// Covers every path without a success, including a null request, which yields an Error
		// with a null exception and status 0.
		if (response == null) {
			response = new Response.Error<T>(recentException, statusCode);
		}
		return response;
	}
	
	/**
	 * The wait is retryCount² × retryDelay + retryDelay: 1 gives 2000 ms, 2 gives 5000, 3 gives
	 * 10000 and 4 gives 17000, or 34 s in all. An interrupt cuts the wait short and keeps the
	 * thread's interrupt flag, so sendRequest makes no further attempt.
	 */
	private void addRetryDelay(final int retryCount, final NetworkRequest request) {
		// No wait follows the last attempt, since the loop is about to end.
		if (retryCount < maxRetryCount) {
			devLog.i("Retry count: " + retryCount + "\nRequest: " + request);
			try {
				Thread.sleep(retryCount * retryCount * retryDelay + retryDelay);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
	private URL createRequestHttpsUri(final @NonNull NetworkRequest request) throws MalformedURLException {
        // The URI string is taken as the full URL, scheme included.
        final String path = request.getUri();
		return new URL(path);
	}
	
	private void sendRequest(@NonNull final NetworkRequest request, HttpURLConnection httpUrlConnection) throws IOException {
		// Output is always enabled, so a body, possibly empty, is written whatever the method.
		httpUrlConnection.setDoOutput(true);
		// 0 selects the default chunk size, so no Content-Length is sent up front.
		httpUrlConnection.setChunkedStreamingMode(0);
		httpUrlConnection.setRequestMethod(request.getMethod().name());
		final OutputStream out = new BufferedOutputStream(httpUrlConnection.getOutputStream());
		final String requestBody = request.getBody();
		// Encoded with the platform default charset; a null body writes zero bytes.
		final byte[] bodyData = requestBody != null ? requestBody.getBytes() : new byte[0];
		out.write(bodyData);
		out.flush();
		out.close();
	}
	
    @NonNull
    private <T> NetworkResponse readResponseFromConnection(final HttpURLConnection urlConnection, final ResponseParser<T> parser) throws IOException {
        final int statusCode         = urlConnection.getResponseCode();
        final String statusMessage   = urlConnection.getResponseMessage();
        final String response        = readResponseStream(urlConnection);

        // Throws before the log call, so only accepted replies reach the warn-level log.
        checkAndThrowExceptionForStatusCode(statusCode, statusMessage, response, parser);

        devLog.w("Response for: " + urlConnection.getRequestMethod() + " "  + urlConnection.getURL().toString(), Util.jsonToString(response));

        return new NetworkResponseImpl(response);
    }

	@NonNull
	private String readResponseStream(final HttpURLConnection urlConnection) throws IOException {
		final String contentEncoding = urlConnection.getContentEncoding();
        // Falls back to the platform default charset when the connection reports no content
        // encoding.
        final String encoding        = contentEncoding == null ? Charset.defaultCharset().displayName() : contentEncoding;
		// A 4xx or 5xx reply has its body in the error stream, which is null when there is none.
		InputStream stream = urlConnection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST ? urlConnection.getErrorStream() : urlConnection.getInputStream();
		if (stream == null) {
			return "";
		}
		final BufferedReader inputReader = new BufferedReader(new InputStreamReader(stream, encoding), BUFFER_SIZE);
        final StringBuilder stringBuilder = new StringBuilder();
		final char[] buffer = new char[BUFFER_SIZE];
		while (true) {
            final int itemsRead = inputReader.read(buffer);
			// read returns -1 at the end of the stream.
			if (itemsRead <= 0) {
                break;
            }
            stringBuilder.append(buffer, 0, itemsRead);
		}
        // Closing the reader also closes the underlying stream.
        inputReader.close();
        
		return stringBuilder.toString();
	}
	
	private <T> void checkAndThrowExceptionForStatusCode(final int statusCode, final String statusMessage, final String body, final ResponseParser<T> parser) throws IOException {
        devLog.d("statusCode", statusCode, "statusMessage", statusMessage);

        final String message = statusMessage+" "+body;

        try {
            // An empty body or the literal text OK carries no metadata and goes straight to the
            // status check.
            if (!body.isEmpty() && !body.equals("OK")){
                // Body metadata is checked first, so an error it reports wins even over a 2xx
                // status: a 200 reply whose metadata has status 503 throws HttpRetryException and
                // is retried.
                final ResponseMetadata metadata = parser.createParser(new NetworkResponseImpl(body)).getMetadata();
                if (null != metadata && metadata.isError()) {
                    if (metadata.isShouldRetry() || metadata.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND || metadata.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
                        throw new HttpRetryException(metadata.getErrorMessage(), metadata.getStatusCode());
                    } else {
                        // Picks the exception by the metadata's status, not the HTTP one.
                        throwException(metadata.getStatusCode(), metadata.getErrorMessage() );
                    }
                }
            }
        } catch (JSONException e) {
            // A body that does not parse as JSON is skipped here, leaving the decision to the HTTP
            // status below.
            e.printStackTrace();
        }

        if (statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
            devLog.d("Successful request");
        } else if (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE && statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
            // 3xx replies are not followed; the exception carries only the status message, not the
            // body.
            throw new RedirectException(statusMessage);
        } else {
            // Reached for any status below 200 or from 400 up, with the status message and body as
            // the text.
            throwException(statusCode, message);
        }
    }

    /**
     * Maps a status to an exception type; unlisted codes such as 429 become a plain IOException,
     * which sendRequest does not retry.
     */
    private void throwException(int status, String message) throws IOException {
        switch (status) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                throw new BadRequestException(message);
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
                throw new NetworkAuthorizationException(message);
            case HttpURLConnection.HTTP_NOT_FOUND:
                throw new FileNotFoundException(message);
            case HttpURLConnection.HTTP_BAD_METHOD:
            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE:
            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
            case HttpURLConnection.HTTP_VERSION:
                throw new ProtocolException(message);
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                throw new NetworkTimeoutException(message);
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case HttpURLConnection.HTTP_UNAVAILABLE:
                throw new ServerErrorException(message);
            case HttpURLConnection.HTTP_BAD_GATEWAY:
                throw new BadGatewayException(message);
            case HTTP_BAD_REGISTRATION:
                throw new BadRegistrationException(message);
            default:
                throw new IOException(message);
        }
    }
}
