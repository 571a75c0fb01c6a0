package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.util.Pair;
import com.ralnevan.ww.android.network.util.FormParams;
import com.ralnevan.ww.android.network.util.MultipartBody;
import com.ralnevan.ww.android.network.util.RequestParams;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * One request: method (GET when unset), a path below the client's base URL, query parameters,
 * headers and a body. It holds no URL of its own, so one request can be sent by several clients.
 */
public final class HttpRequest {
    private String method = "GET";
    private String path = "";
    private final List<NameValuePair> query = new ArrayList<NameValuePair>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private Object body;

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * Query parameters go into the URL whatever the method, POST and PUT included.
     */
    public void addQueryParam(String name, String value) {
        query.add(new BasicNameValuePair(name, value));
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * A FormParams or RequestParams (sent as a form), a MultipartBody, or any HttpEntity such as a
     * JSON RequestBody or a StringEntity.
     */
    public void setBody(Object body) {
        this.body = body;
    }

    /**
     * The query and form parameters, in that order: the parameters an OAuth 1.0 signature covers.
     */
    public ArrayList<Pair<String, String>> getSignedParams() {
        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        List<NameValuePair> all = new ArrayList<NameValuePair>(query);
        all.addAll(getFormParams());
        for (NameValuePair pair : all) {
            params.add(new Pair<String, String>(pair.getName(), pair.getValue()));
        }
        return params;
    }

    /**
     * Builds the request for url plus the path plus the query.
     */
    public HttpUriRequest getUriRequest(String url) {
        RequestBuilder builder = RequestBuilder.create(method).setUri(
                        url + path + (query.isEmpty() ? "" : "?" + URLEncodedUtils.format(query, Consts.UTF_8)));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.setHeader(header.getKey(), header.getValue());
        }
        if (body instanceof HttpEntity) {
            builder.setEntity((HttpEntity) body);
        } else if (body instanceof MultipartBody) {
            builder.setEntity(((MultipartBody) body).build());
        } else if (body != null) {
            builder.setEntity(new UrlEncodedFormEntity(getFormParams(), Consts.UTF_8));
        }
        return builder.build();
    }

    private List<NameValuePair> getFormParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (body instanceof FormParams) {
            params.addAll(((FormParams) body).getParams());
        } else if (body instanceof RequestParams) {
            for (Map.Entry<String, String> param : ((RequestParams) body).entrySet()) {
                params.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            }
        }
        return params;
    }
}
