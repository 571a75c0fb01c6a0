/*
 * Runs HTTP requests on a shared pool of daemon threads through one shared Apache client, then
 * reports to a ResponseHandler on the main thread. execute resolves a request against this
 * instance's base URL and cookie store, while ApiClient also calls dispatch with its own cookie
 * store after adding its headers. Each request reads the whole body as UTF-8, treats any status
 * outside 2xx as a failure, and always ends with onFinish.
 */
package com.ralnevan.ww.android.network;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.global.android.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends requests unsigned, to the base URL plus the request's path plus its query. Requests run on
 * a background thread and the handler is called on the main thread, since handlers touch views.
 */
public final class HttpClient {
    /**
     * One client for all instances and requests; cookies are not kept in it but passed per request
     * through the context.
     */
    private static final CloseableHttpClient TRANSPORT = HttpClients.createDefault();
    /**
     * A cached pool makes threads as needed and reuses idle ones; daemon threads do not keep the
     * process alive at exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "HttpClient");
            thread.setDaemon(true);
            return thread;
        }
    });

    private String baseUrl = "";
    /**
     * Each HttpClient keeps its own cookies across its execute calls.
     */
    private final CookieStore cookieStore = new BasicCookieStore();

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void execute(HttpRequest request, ResponseHandler handler) {
        dispatch(request.getUriRequest(baseUrl), cookieStore, handler);
    }

    /**
     * Sends uriRequest with the cookies of cookieStore and reports the outcome to handler.
     */
    static void dispatch(final HttpUriRequest uriRequest, CookieStore cookieStore, final ResponseHandler handler) {
        final HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(cookieStore);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Throwable error = null;
                String body = null;
                try {
                    CloseableHttpResponse response = TRANSPORT.execute(uriRequest, context);
                    try {
                        StatusLine status = response.getStatusLine();
                        // The body is read before the status check, so a failure such as 404 still
                        // hands its body to onFailure.
                        if (response.getEntity() != null) {
                            body = EntityUtils.toString(response.getEntity(), "UTF-8");
                        }
                        // Integer division keeps the hundreds digit: 204 / 100 is 2 and passes,
                        // 302 / 100 is 3 and fails.
                        if (status.getStatusCode() / 100 != 2) {
                            error = new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
                        }
                    } finally {
                        response.close();
                    }
                } catch (Exception e) {
                    Logger.error("HttpClient", "request failed: " + uriRequest.getRequestLine(), e);
                    error = e;
                }
                // Final copies, since the posted Runnable can capture only final locals.
                final Throwable failure = error;
                final String content = body;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            handler.onSuccess(content);
                        } else {
                            handler.onFailure(failure, content);
                        }
                        handler.onFinish();
                    }
                });
            }
        });
    }
}
