/*
 * Builds an OAuth 1.0 Authorization header. The oauth_* parameters, and a body hash for non-form
 * bodies, are merged with the request parameters, encoded and sorted into a base string. That
 * string is signed with HMAC-SHA1 under a key made from the consumer secret and token secret. The
 * signature, the oauth_* values and any xoauth_* request parameters then go into the header.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.obtarel.sakasho.core.http2.RequestParams;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.util.EntityUtils;

/**
 * OAuth 1.0 HMAC-SHA1 request signing. The fields are the consumer key and secret (key, secret)
 * and the token and its secret (token, tokenSecret; empty when there is no token). A body other than a
 * form is covered by its SHA-1 hash (oauth_body_hash).
 */
public final class OAuthSigner {

    private static final SecureRandom random = new SecureRandom();

    private final TextFields consumer;

    public OAuthSigner(final TextFields consumer) {
        this.consumer = consumer;
    }

    /** The Authorization header value for a request. */
    public String sign(final String method, final String url, final List<KeyValuePair<String, String>> params,
            final HttpEntity entity) {
        final List<KeyValuePair<String, String>> oauth = new ArrayList<KeyValuePair<String, String>>();
        oauth.add(new KeyValuePair<String, String>("oauth_consumer_key", consumer.key));
        // A random 64-bit nonce written in hex. Together with the timestamp in whole seconds, it
        // makes each signature unique.
        oauth.add(new KeyValuePair<String, String>("oauth_nonce", Long.toHexString(random.nextLong())));
        oauth.add(new KeyValuePair<String, String>("oauth_signature_method", "HMAC-SHA1"));
        oauth.add(new KeyValuePair<String, String>("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000)));
        oauth.add(new KeyValuePair<String, String>("oauth_version", "1.0"));
        // oauth_token is added only for a non-empty token, so an unauthenticated request is signed
        // with consumer credentials alone.
        if (consumer.token != null && consumer.token.length() != 0) {
            oauth.add(new KeyValuePair<String, String>("oauth_token", consumer.token));
        }
        // A form body is already among the signed parameters, so only other bodies are covered by
        // a hash; the entity is read as UTF-8 text for it.
        if (entity != null && !(entity instanceof UrlEncodedFormEntity)) {
            try {
                oauth.add(new KeyValuePair<String, String>("oauth_body_hash", DigestUtil.sha1(EntityUtils.toString(entity, "UTF-8"))));
            } catch (IOException e) {
                throw new RuntimeException("Unable to read request body", e);
            }
        }

        final List<String> pairs = new ArrayList<String>();
        for (final KeyValuePair<String, String> p : params) {
            pairs.add(encode(p.first) + "=" + encode(p.second));
        }
        for (final KeyValuePair<String, String> p : oauth) {
            pairs.add(encode(p.first) + "=" + encode(p.second));
        }
        // Pairs are sorted after encoding, so the order follows the encoded text. For example,
        // "a=2" comes before "b=1".
        Collections.sort(pairs);
        final StringBuilder normalized = new StringBuilder();
        for (final String pair : pairs) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(pair);
        }
        // The query string is dropped from the URL in the base string, so query parameters are
        // signed only if they appear in params.
        final int query = url.indexOf('?');
        final String baseString = method.toUpperCase() + "&" + encode(query < 0 ? url : url.substring(0, query))
                + "&" + encode(normalized.toString());
        // With no token secret the key ends in "&": for example, consumer secret "s" gives "s&".
        final String key = encode(consumer.secret) + "&" + encode(consumer.tokenSecret == null ? "" : consumer.tokenSecret);
        oauth.add(new KeyValuePair<String, String>("oauth_signature", DigestUtil.hmacSha1(key, baseString)));

        // The signed xoauth_* parameters travel in the header too, so the server can check the signature.
        for (final KeyValuePair<String, String> p : params) {
            if (p.first.startsWith("xoauth_")) {
                oauth.add(p);
            }
        }
        // The header lists every oauth_* value, the signature and the xoauth_* parameters. Each
        // name and value is percent-encoded and the value is quoted.
        final StringBuilder header = new StringBuilder("OAuth realm=\"\"");
        for (final KeyValuePair<String, String> p : oauth) {
            header.append(", ").append(encode(p.first)).append("=\"").append(encode(p.second)).append('"');
        }
        return header.toString();
    }

    public String sign(final String url, final RequestParams params) {
        return sign(params.getMethod(), url, params.params, params.entity);
    }

    /** RFC 3986 percent-encoding. */
    private static String encode(final String s) {
        try {
            // URLEncoder does form encoding, which differs from RFC 3986. The replacements fix
            // that: for example, "a b*~" becomes "a+b*%7E" and then "a%20b%2A~". A null string
            // encodes as "".
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
