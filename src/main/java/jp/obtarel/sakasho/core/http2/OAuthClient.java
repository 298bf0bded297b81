/*
 * Signs API requests and sends JSON-RPC calls on top of BaseHttpClient. prepareRequest runs for
 * each request and rebuilds the signer from the stored consumer credentials. It then adds an
 * Authorization header plus Accept-Language: a bearer token when oauthVersion is 2, otherwise an
 * OAuth 1 signature over the path, the params, the carrier and any form body. With OAuth disabled,
 * the signer handles the params directly instead. sendJsonRpc wraps a method call in a JSON-RPC
 * 2.0 POST and adapts the reply envelope for the caller's JsonResponseHandler.
 */
package jp.obtarel.sakasho.core.http2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.obtarel.sakasho.core.endpoint.JsonStringEntity;
import jp.obtarel.sakasho.core.error.SakashoException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AdError;
import unnamed.AdErrorType;
import unnamed.ApiRequestFactory;
import unnamed.KeyValuePair;
import unnamed.OAuthSigner;
import unnamed.SdkInfo;
import unnamed.TextFields;

/**
 * The class in charge of OAuth authentication and of the Authorization header generation for requests
 */
public final class OAuthClient extends BaseHttpClient {
    /**
     * A fresh instance is built from consumer in every prepareRequest.
     */
    private OAuthSigner signer;
    private TextFields consumer;
    /**
     * Only 1 and 2 are used; prepareRequest resets any other value to 1 before signing.
     */
    private int oauthVersion;
    private boolean oauthEnabled = true;
    /**
     * Sent as the bearer credential when oauthVersion is 2.
     */
    private String token;
    /**
     * sessionId and storeVisitId start null, and addSessionHeaders skips each one while it is
     * null.
     */
    private String sessionId;
    
    private String carrier;
    private String storeVisitId;

    public OAuthClient(TextFields consumer, String carrier) throws SakashoException {
        // A null consumer, or an empty key or secret, raises SakashoException.
        if(!(consumer != null
                && (consumer.key != null || consumer.secret != null
                        || consumer.token != null && consumer.token.length() != 0
                        || consumer.tokenSecret != null && consumer.tokenSecret.length() != 0)
                && consumer.key.length() != 0 && consumer.secret.length() != 0)) {
            throw new SakashoException();
        }

        this.consumer = consumer;
        this.signer = new OAuthSigner(consumer);
        this.sessionId = null;
        this.setUserAgent(SdkInfo.userAgentPrefix + "-android/1.88.1");
        this.oauthVersion = 1;
        this.storeVisitId = null;
        this.carrier = carrier;
    }
    
    private String buildAuthorization(RequestParams params) {
        // Copies the list, so the entries added only for signing leave the params that are
        // actually sent unchanged.
        ArrayList<KeyValuePair<String, String>> paramsForOAuth = new ArrayList(params.params);
        try {
        	// The carrier joins the signed parameters but is never added to params, so it is not
        	// part of the query string; if UTF-8 is unsupported, it is left out of the signature.
        	paramsForOAuth.add(new KeyValuePair<String, String>("xoauth_mobile_carrier", URLEncoder.encode(carrier, "UTF-8")));
        } catch (UnsupportedEncodingException ex) {
        	// do nothing
        }

        UrlEncodedFormEntity formEntity;
        List<NameValuePair> ls;
        // Only a form-encoded body has its fields added to the signed parameters; any other entity
        // reaches the signer only as the entity argument.
        if(params.entity != null && params.entity instanceof UrlEncodedFormEntity) {
            formEntity = (UrlEncodedFormEntity)params.entity;
            try {
                ls = URLEncodedUtils.parse(formEntity);
                Iterator iterator = ls.iterator();

                while(iterator.hasNext()) {
                    NameValuePair nvPair = (NameValuePair)iterator.next();
                    // A field with no value is signed as an empty string; for example, the body
                    // "a&b=1" adds the pairs (a, "") and (b, "1").
                    paramsForOAuth.add(new KeyValuePair(nvPair.getName(), (nvPair.getValue() == null?"":nvPair.getValue())));
                }
            } catch (IOException ex) {
                throw new RuntimeException("Unable to read request body", ex);
            }
        }
        
        // The signed URL is baseUrl plus queryString, which is the part toHttpRequest places
        // before the '?'. The query parameters travel in paramsForOAuth instead.
        return this.signer.sign(params.getMethod(), baseUrl + params.queryString, paramsForOAuth, params.entity);
    }
    
    @Override
    final void addSessionHeaders(HttpUriRequest request) {
        // Base-class headers are added first, then the session and store-visit headers when they
        // are set.
        super.addSessionHeaders(request);
        if(this.sessionId != null) {
            request.addHeader("X-Stat-Session", sessionId);
        }
        if(this.storeVisitId != null) {
            request.addHeader("X-Bank-StoreVisitId", storeVisitId);
        }
    }

    @Override
    public final void prepareRequest(RequestParams params, AsyncResponseHandler responseHandler) {
        this.signer = new OAuthSigner(this.consumer);
        if(this.oauthEnabled) {
            String authorization;
            if(this.oauthVersion == 2) {
                // The value is the literal "bearer: " followed by the token, so a null token
                // yields "bearer: null".
                authorization = "bearer: " + this.token;
            } else {
                if(this.oauthVersion != 1) {
                    this.oauthVersion = 1;
                }
                authorization = buildAuthorization(params);
            }

            params.addHeader("Authorization", authorization);
            String language = Locale.getDefault().getLanguage();
            // An empty language from the default locale falls back to "en".
            if(language.length() == 0) {
                language = "en";
            }

            params.addHeader("Accept-Language", language);
        } else {
            // With OAuth off, neither Authorization nor Accept-Language is set; this sign overload
            // receives the params object itself.
            this.signer.sign(baseUrl + params.queryString, params);
        }

        // The headers are already in params when they are handed to the base class.
        super.prepareRequest(params, responseHandler);
    }

    public final void sendJsonRpc(String method, JSONObject parameters, JsonResponseHandler responseHandler) {
        // The network is checked only when a context is set; when offline, NETWORK_UNAVAILABLE is
        // reported synchronously and nothing is sent.
        if(this.context != null && !ApiRequestFactory.isNetworkAvailable(this.context)) {
        	responseHandler.onResult(new AdError(AdErrorType.NETWORK_UNAVAILABLE), new JSONObject());
        } else {
            JSONObject requestParams = new JSONObject();	// 全体のリクエスト用パラメータ

            try {
            	requestParams.put("jsonrpc", "2.0");
            	requestParams.put("method", method);
            	// Two calls within the same second get the same id.
            	requestParams.put("id", Long.toString(new Date().getTime() / 1000));	// 1970年1月1日からの秒数
            	requestParams.put("params", parameters);
            	
            	RequestParams rpcParams = new RequestParams();	// RPC用リクエストパラメータ
            	rpcParams.entity = new JsonStringEntity(requestParams.toString());
            	rpcParams.method = "POST";
            	new StringBuilder("requestBody - ").append(requestParams.toString());
            	
            	// A JSON-RPC error such as {"error": {...}} fails isError, since the value is
            	// neither a number nor a boolean. Such replies, like successful ones, reach
            	// onUnexpectedObject below rather than onResult.
            	this.prepareRequest(rpcParams, new JsonResponseHandler() {

            		@Override
            		public void onUnexpectedObject(JSONObject response) {
                        // A "result" of JSON null forwards null, and an object result is forwarded
                        // itself; any other result, such as a number or array, forwards the whole
                        // envelope.
                        if(response.has("result")) {
                            if(response.isNull("result")) {
                            	responseHandler.onUnexpectedObject((JSONObject)null);
                                return;
                            }
                            
                            JSONObject result = response.optJSONObject("result");
                            if(result != null) {
                            	responseHandler.onUnexpectedObject(result);
                                return;
                            }
                            
                            responseHandler.onUnexpectedObject(response);
                        } else if(response.has("error")) {
                            new StringBuilder("The request returns some error:").append(response.optString("error"));
                            JsonResponseHandler jsonResponseHandler = responseHandler;
                            
                            int code = 0;
                            String errorMessage = null;
                            if(response == null) {
                                return;
                            }
                            // An "error" value that is not an object leaves code 0 and a null
                            // message.
                            JSONObject error = response.optJSONObject("error");
                            if(error != null) {
                            	code = error.optInt("code");
                            	errorMessage = error.optString("message");
                            	
                            	// -32603 (internal error) maps to 500, other negative codes to 400, 0 to 200
                            	if(code <= 0) {
                            		if(code < 0) {
                            			if(code == -32603) {
                            				code = HttpURLConnection.HTTP_INTERNAL_ERROR;
                            			} else {
                            				code = HttpURLConnection.HTTP_BAD_REQUEST;
                            			}
                            		} else {
                            			code = HttpURLConnection.HTTP_OK;
                            		}
                            	}
                            }

                            // For example, {"error": {"code": -32601, "message": "x"}} is reported
                            // as AdError(400, "x") with a null result; positive codes pass through
                            // unchanged.
                            jsonResponseHandler.onResult(new AdError(code, errorMessage), null);
                        } else {
                        	// A reply with neither "result" nor "error" reports code 0 with "no
                        	// result".
                        	responseHandler.onResult(new AdError(0, "no result"), null);
                        }
            		}
            		
            		@Override
            		public void onResult(AdError error, JSONObject result) {
                    	responseHandler.onResult(error, result);
                    }
            	});
            } catch(JSONException ex) {
            	// Building the request failed before anything was sent, so BAD_REQUEST is reported
            	// with a null result.
            	responseHandler.onResult(new AdError(AdErrorType.BAD_REQUEST), null);
	        } catch(UnsupportedEncodingException ex) {
	        	responseHandler.onResult(new AdError(AdErrorType.BAD_REQUEST), null);
	        }
        }
    }
}
