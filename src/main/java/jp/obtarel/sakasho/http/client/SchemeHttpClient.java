package jp.obtarel.sakasho.http.client;

import jp.obtarel.sakasho.net.http.SakashoHttpClient;

import org.apache.http.conn.scheme.SchemeRegistry;

/**
 * SakashoHttpClient whose connections use the schemes of the given registry.
 */
public class SchemeHttpClient extends SakashoHttpClient {

    public SchemeHttpClient(SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
    }
}
