/*
 * Collects query parameters, headers, an HTTP method and an optional body, and turns them into an
 * HttpUriRequest. The URL is the given base plus queryString, followed by '?' and the encoded
 * params when there are any. The method string selects POST, PUT or DELETE; anything else, null
 * included, gives GET. The entity is transient, so serialization keeps params, headers and method
 * but drops the body.
 */
package jp.obtarel.sakasho.core.http2;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;

import unnamed.KeyValuePair;

/**
 * Query parameters, headers, method and body of a request, turned into an
 * HttpUriRequest by toHttpRequest(String).
 */
public final class RequestParams implements Serializable {
    /**
     * A list, so repeated keys and insertion order survive; OAuthClient copies it to build the
     * signature.
     */
    public ArrayList<KeyValuePair<String, String>> params = new ArrayList();
    /**
     * A map, so adding a header under an existing name replaces the earlier value;
     * ConcurrentHashMap rejects a null name or value with NullPointerException.
     */
    private ConcurrentHashMap<String, String> headers = new ConcurrentHashMap();
    public String method;
    /**
     * Appended to the URL before the '?'; empty by default.
     */
    String queryString = "";
    
    public transient HttpEntity entity;
    
    public final void addParam(String key, String value) {
        this.params.add(new KeyValuePair(key, value));
    }

    public final void addHeader(String name, String value) {
        this.headers.put(name, value);
    }

    /**
     * A null method means GET, matching the fallback in toHttpRequest.
     */
    public final String getMethod() {
        if (this.method == null) {
            return "GET";
        } else {
            return this.method;
        }
    }
    
    public final HttpUriRequest toHttpRequest(String url) {
        StringBuffer buffer = new StringBuffer(url);
        buffer.append(this.queryString);
        if (this.params != null && this.params.size() != 0) {
            buffer.append("?");
            try {
                buffer.append(encodeParams());
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Unsupported encoding used while encoding");
            }
        }

        HttpUriRequest ret;
        // The comparison is case-sensitive, so "post" builds a GET. Only POST and PUT attach the
        // entity; GET and DELETE drop it.
        if ("POST".equals(method)) {
        	ret = attachEntity(new HttpPost(buffer.toString()), this.entity);
        } else if ("PUT".equals(method)) {
            ret = attachEntity(new HttpPut(buffer.toString()), this.entity);
        } else if("DELETE".equals(method)) {
            ret = new HttpDelete(buffer.toString());
        } else {
            ret = new HttpGet(buffer.toString());
        }

        if (this.headers.size() > 0) {
            Iterator iterator = this.headers.entrySet().iterator();
            while(iterator.hasNext()) {
                Map.Entry header = (Map.Entry)iterator.next();
                // setHeader replaces any header of the same name already on the request.
                ret.setHeader((String)header.getKey(), (String)header.getValue());
            }
        }
        return ret;
    }

private String encodeParams() throws UnsupportedEncodingException {
    StringBuilder builder = new StringBuilder();
    Iterator iterator = this.params.iterator();

    while(iterator.hasNext()) {
        KeyValuePair pair = (KeyValuePair)iterator.next();
        // Each key and value is form-encoded in UTF-8, so the pairs (a, "x y") and (b, "1") give
        // "a=x+y&b=1".
        builder.append(URLEncoder.encode((String)pair.first, "UTF-8"));
        builder.append("=");
        builder.append(URLEncoder.encode((String)pair.second, "UTF-8"));
        builder.append("&");
    }
    // Removes the trailing '&'; this is only called for a non-empty list, so there is always one
    // to remove.
    builder.deleteCharAt(builder.length() - 1);
    return builder.toString();
}


    /**
     * A null entity leaves the request without a body.
     */
    private static HttpEntityEnclosingRequestBase attachEntity(HttpEntityEnclosingRequestBase request, HttpEntity entity) {
        if(entity != null) {
            request.setEntity(entity);
        }

        return request;
    }
}
