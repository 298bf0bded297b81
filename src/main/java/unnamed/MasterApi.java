/*
 * Fetches master data and schedules from the server. Lookups by table name check the names,
 * URL-encode them into the path, and choose between two response wrappers. The bulk fetch and the
 * glob search ask for compressed payloads with with_compression=true and use
 * CompressionAwareDelegate. The single, multiple and schedule lookups use CookedResponseDelegate.
 * An invalid argument is answered on the delegate with INVALID_ARGUMENT before any request is
 * made.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * マスターAPI
 */
public class MasterApi {
    private MasterApi() {
    }

    /**
     * 複数のマスタデータ一括取得
     */
    public static void getMastersByIds(final String[] tables, final ResponseCallback delegate) {
        // One bad table name rejects the whole batch, and no partial request is sent.
        try {
            ArgumentValidator.requireNonEmptyStrings(tables);
        }
        catch (final IllegalArgumentException e) {
            ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        // The names are encoded and joined with commas into one path segment, so tables "a" and
        // "b" produce something like a,b.
        final String encodedTableNames = UrlParams.joinUrlEncoded(tables, ",");

        final SakashoRequest request = new SakashoRequest();
        request.url = new StringBuilder().append("/v4/master").append("/").append(encodedTableNames).append("?with_compression=true").toString();
        // This compressed-response request is paired with CompressionAwareDelegate, not the plain
        // wrapper used by the single and multiple lookups.
        request.send(new CompressionAwareDelegate(delegate));
    }

    /**
     * 指定したマスタの1データ取得
     */
    public static void getMasterSingle(final String tableName, final int primaryKey, final ResponseCallback delegate) {
        try {
            ArgumentValidator.requireNonEmptyString(tableName);
        }
        catch (final IllegalArgumentException e) {
            ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        final String encodedTableName = UrlParams.urlEncode(tableName);

        final SakashoRequest request = new SakashoRequest();
        // primaryKey is appended as a number, so table "item" with key 5 gives
        // /v4/master/item/single/5.
        request.url = new StringBuilder().append("/v4/master").append("/").append(encodedTableName).append("/").append("single").append("/").append(primaryKey).toString();
        request.send(new CookedResponseDelegate(delegate));
    }

    /**
     * 指定したマスタの複数データ取得
     */
    public static void getMastersMultiple(final String tableName, final int[] primaryKeys, final ResponseCallback delegate) {
        try {
            ArgumentValidator.requireNonEmptyString(tableName);
            ArgumentValidator.requireNonEmptyInts(primaryKeys);
        }
        catch (final IllegalArgumentException e) {
            ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        final String encodedTableName = UrlParams.urlEncode(tableName);

        // Keys are joined with a comma before each one after the first, so {3, 7, 9} becomes
        // "3,7,9" with no trailing separator.
        final StringBuilder primaryKeysBuilder = new StringBuilder();
        for (int i = 0; i < primaryKeys.length; i++) {
            if (i > 0) {
                primaryKeysBuilder.append(',');
            }
            primaryKeysBuilder.append(primaryKeys[i]);
        }

        final SakashoRequest request = new SakashoRequest();
        request.url = new StringBuilder().append("/v4/master").append("/").append(encodedTableName).append("/").append("multiple").append("/").append(primaryKeysBuilder).toString();
        request.send(new CookedResponseDelegate(delegate));
    }

    /**
     * スケジュール取得
     */
    public static void getSchedules(final Integer label, final ResponseCallback delegate) {
        final StringBuilder url = new StringBuilder();
        url.append("/v2/schedules");
        // With a null label the bare /v2/schedules path is requested. Label 4 adds ?label=4.
        if (label != null) {
            url.append("?")
               .append("label")
               .append("=")
               .append(label);
        }

        final SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.send(new CookedResponseDelegate(delegate));
    }

    /**
     * globパターンに一致するマスタ一覧取得
     */
    public static void searchMastersGlob(final String q, final Boolean onlyPermitted, final ResponseCallback delegate) {
        try {
            ArgumentValidator.requireNonEmptyString(q);
        }
        catch (final IllegalArgumentException e) {
            ErrorReporter.respondWithCode(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        final String encodedQ = UrlParams.urlEncode(q);

        final StringBuilder url = new StringBuilder();
        // q is the only required argument, and compression is always requested for this search.
        url.append("/v2/masters_with_glob").append("?")
           .append("q")
           .append("=")
           .append(encodedQ)
           .append("&")
           .append("with_compression")
           .append("=")
           .append("true");
        // only_permitted is added only when onlyPermitted is TRUE. Null and FALSE both leave it
        // out, so the value written here is always "true".
        if (onlyPermitted != null && onlyPermitted) {
            url.append("&")
               .append("only_permitted")
               .append("=")
               .append(onlyPermitted.booleanValue() ? "true" : "false");
        }

        final SakashoRequest request = new SakashoRequest();
        request.url = url.toString();
        request.send(new CompressionAwareDelegate(delegate));
    }
}
