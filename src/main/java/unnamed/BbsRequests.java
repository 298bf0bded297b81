/*
 * Builds and sends bulletin-board requests for threads, comments and marks, each through a
 * SakashoRequest with the callback wrapped in a CookedResponseDelegate. Methods that take a thread
 * or comment id first build their URL with threadPath or commentPath, which reject negative ids.
 * Listings then append query parameters, and writes attach a JSON body from buildThreadJson,
 * buildCommentJson or a single mark key before httpMethod is set and send is called. Invalid ids,
 * option codes and required fields are reported through ErrorReporter as INVALID_ARGUMENT rather
 * than thrown, and a JSONException becomes a "System error" message; in those cases no request is
 * sent. The only shared state is the UNSET_INTS constant.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 掲示板関連のAPI.
 *
 */

public class BbsRequests {
    /**
     * A one-element array holding -1, used as a sentinel. putPlayerIds treats an id array equal to
     * exactly {-1} as unset and leaves its key out of the thread JSON, so callers can pass this
     * constant to keep a permission list out of the request.
     */
    public static final int[] UNSET_INTS = new int[] {-1};

    // No instances
    private BbsRequests() {}

    /**
     * Returns a fresh builder holding the thread URL so callers can append sub-paths or query
     * strings to it. A negative id throws IllegalArgumentException, which each caller catches and
     * turns into an INVALID_ARGUMENT response. Zero is accepted, so 12 gives "/v1/bbs/threads/12"
     * and 0 gives "/v1/bbs/threads/0".
     */
    private static StringBuilder threadPath(final int threadId)
            throws IllegalArgumentException {
        if (!(threadId >= 0))
            throw new IllegalArgumentException();

        return new StringBuilder().append("/v1/bbs/threads/").append(threadId);
    }

    /**
     * Checks both ids before building anything, so either one being negative throws. Thread 3 and
     * comment 9 give "/v1/bbs/threads/3/comments/9", to which callers may append "/marks" or
     * "/marks/{type}".
     */
    private static StringBuilder commentPath(
            final int threadId, final int commentId)
            throws IllegalArgumentException {
        if (!(threadId >= 0))
            throw new IllegalArgumentException();

        if (!(commentId >= 0))
            throw new IllegalArgumentException();

        return new StringBuilder()
                .append("/v1/bbs/threads/")
                .append(threadId)
                .append("/comments/")
                .append(commentId);
    }

    /**
     * 指定したコメントを取得する.
     *
     * @param threadId  所属するスレッドID.
     * @param commentId コメントID.
     * @param callback  コールバック関数.
     */
    public static void getComment(final int threadId, final int commentId,
            final ResponseCallback callback) {
        final StringBuilder url;

        try {
            // A negative id lands in the catch below; the callback then gets INVALID_ARGUMENT with
            // no message and no request is made.
            url = commentPath(threadId, commentId);

        } catch (IllegalArgumentException eIllegalArg) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // Only the URL is set here; httpMethod and requestBody keep whatever defaults
        // SakashoRequest gives them.
        final SakashoRequest request = new SakashoRequest();

        request.url = url.toString();

        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * コメント一覧を取得する.
     *
     * @param threadId        スレッドID.
     * @param writerId        書き込みプレイヤーID(0の場合は絞り込まない).
     * @param excludeDeleted  削除済みコメントを除外するかどうか.
     * @param sortOrder       ソート順.
     * @param page            ページ番号.
     * @param itemsPerPage    １ページあたりの件数.
     * @param callback        コールバック関数.
     */
    public static void listComments(final int threadId, final int writerId,
            final boolean excludeDeleted, final int sortOrder, final int page,
            final int itemsPerPage, final ResponseCallback callback) {
        final StringBuilder url;

        try {
            url = threadPath(threadId);

        } catch (IllegalArgumentException eIllegalArg) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // Query parameters are appended in a fixed order: page, ipp, sort_order, then the optional
        // filters. page and itemsPerPage go in unchecked. For example, thread 12, page 1, 20 per
        // page, sortOrder 0 and writerId 7 give
        // "/v1/bbs/threads/12/comments?page=1&ipp=20&sort_order=desc&writer_id=7".
        url.append("/comments?page=");
        url.append(page);

        url.append("&ipp=");
        url.append(itemsPerPage);

        url.append("&sort_order=");

        // A sortOrder other than 0 or 1 aborts after part of the URL is built; the half-built
        // builder is dropped and nothing is sent.
        switch (sortOrder) {
            case 1:
                url.append("asc");
                break;

            case 0:
                url.append("desc");
                break;

            default:
                ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
                return;
        }

        // writerId 0 means no filter, so the parameter is left out; any other value, negative
        // included, is sent.
        if (writerId != 0) {
            url.append("&writer_id=");
            url.append(writerId);
        }

        // The flag is sent only when true; false leaves the parameter out rather than sending 0.
        if (excludeDeleted)
            url.append("&exclude_deleted=1");

        final SakashoRequest request = new SakashoRequest();

        request.url = url.toString();

        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * 指定したコメントのマーク一覧を取得する.
     *
     * @param threadId   スレッドID.
     * @param commentId  コメントID.
     * @param markType   マーク識別ID.
     * @param page       ページ番号.
     * @param itemsPerPage １ページあたりの件数.
     * @param callback   コールバック関数.
     */
    public static void listMarks(final int threadId, final int commentId,
            final int markType, final int page, final int itemsPerPage,
            final ResponseCallback callback) {
        // markType is checked before the path, so a negative type fails even when the ids are
        // valid; type 0 is allowed.
        if (!(markType >= 0)) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder url;

        try {
            url = commentPath(threadId, commentId);

        } catch (IllegalArgumentException eIllegalArg) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // Thread 3, comment 9, type 2, page 1 and 20 per page give
        // "/v1/bbs/threads/3/comments/9/marks/2?page=1&ipp=20"; page and itemsPerPage are not
        // range-checked.
        url.append("/marks/")
                .append(markType)
                .append("?page=")
                .append(page)
                .append("&ipp=")
                .append(itemsPerPage);

        final SakashoRequest request = new SakashoRequest();

        request.url = url.toString();

        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * スレッド一覧を取得する.
     *
     * @param filterOp               フィルタ演算.
     * @param filterByThreadOwnerId  スレッドオーナーID.
     * @param filterByThreadGroup    スレッドグループ.
     * @param excludeBlockedThreads  ブロックスレッドを除外するかどうか.
     * @param sortBy                 ソートキー.
     * @param sortOrder              ソート順.
     * @param page                   ページ番号.
     * @param itemsPerPage           １ページあたりの件数.
     * @param callback               コールバック関数.
     */
    public static void listThreads(final int filterOp,
            final int filterByThreadOwnerId, final String filterByThreadGroup,
            final boolean excludeBlockedThreads, final int sortBy,
            final int sortOrder, final int page, final int itemsPerPage,
            final ResponseCallback callback) {
        // There is no thread path here, so nothing can fail before the switches below. Each switch
        // that meets an unknown code answers INVALID_ARGUMENT and returns without sending.
        final StringBuilder url = new StringBuilder();

        url.append("/v1/bbs/threads?page=");
        url.append(page);

        url.append("&ipp=");
        url.append(itemsPerPage);

        url.append("&filter_op=");

        // filterOp is written even when no owner or group filter follows: 0 is sent as "and", 1 as
        // "or", and anything else is rejected.
        switch (filterOp) {
            case 0:
                url.append("and");
                break;

            case 1:
                url.append("or");
                break;

            default:
                ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
                return;
        }

        // An owner id of 0 leaves the owner filter out.
        if (filterByThreadOwnerId != 0) {
            url.append("&filter_by_thread_owner_id=");
            url.append(filterByThreadOwnerId);
        }

        // The group is the only free text in this URL, so it is URL-encoded, and null leaves it
        // out. For example, filterOp 1, group "a b", sortBy 3, sortOrder 1, page 2 and 10 per page
        // give
        // "/v1/bbs/threads?page=2&ipp=10&filter_op=or&filter_by_thread_group=a+b&sort_by=thread_score&sort_order=asc".
        if (filterByThreadGroup != null) {
            url.append("&filter_by_thread_group=");
            url.append(UrlParams.urlEncode(filterByThreadGroup));
        }

        if (excludeBlockedThreads)
            url.append("&exclude_blocked_threads=1");

        url.append("&sort_by=");

        // sortBy accepts only 0 to 3, each mapped to a fixed key name. The sortOrder switch below
        // maps 0 to desc and 1 to asc, the same as listComments, though its cases are listed in
        // the other order.
        switch (sortBy) {
            case 0:
                url.append("last_comment_written_at");
                break;

            case 1:
                url.append("last_comment_updated_at");
                break;

            case 2:
                url.append("thread_created_at");
                break;

            case 3:
                url.append("thread_score");
                break;

            default:
                ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
                return;
        }

        url.append("&sort_order=");

        switch (sortOrder) {
            case 0:
                url.append("desc");
                break;

            case 1:
                url.append("asc");
                break;

            default:
                ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
                return;
        }

        final SakashoRequest request = new SakashoRequest();

        request.url = url.toString();

        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * スレッドを作成する.
     *
     * @param title                 スレッドタイトル.
     * @param detail                スレッド説明文.
     * @param threadGroup           スレッドグループ.
     * @param extra                 追加情報.
     * @param minCommentBytes       コメント受付最小バイト数.
     * @param maxCommentBytes       コメント受付最大バイト数.
     * @param maxComments           最大コメント数.
     * @param expireDays            有効日数.
     * @param threadScore           スレッドスコア.
     * @param readPlayerIds         読み取り可能なプレイヤーID.
     * @param writePlayerIds        書き込み可能なプレイヤーID.
     * @param updatePlayerIds       編集可能なプレイヤーID.
     * @param applyOwnerBlacklist   コメントオーナーブラックリストを適用するかどうか.
     * @param callback              コールバック関数.
     */
    public static void createThread(final String title, final String detail,
            final String threadGroup, final String extra,
            final int minCommentBytes, final int maxCommentBytes,
            final int maxComments, final int expireDays, final int threadScore,
            final int[] readPlayerIds, final int[] writePlayerIds,
            final int[] updatePlayerIds, final int applyOwnerBlacklist,
            final ResponseCallback callback) {
        // Only title is required on create. Every other field may be null or negative and is then
        // left out of the body by buildThreadJson.
        if (title == null) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder url = new StringBuilder().append("/v1/bbs/threads");

        final JSONObject data;

        try {
            // buildThreadJson is shared with updateThread, so both follow the same field rules;
            // only the title check, the URL and httpMethod differ.
            data = buildThreadJson(title, detail, threadGroup, extra,
                    minCommentBytes, maxCommentBytes, maxComments, expireDays,
                    threadScore, readPlayerIds, writePlayerIds, updatePlayerIds,
                    applyOwnerBlacklist);

        } catch (JSONException eJSON) {
            // A JSONException while building the body goes through respondWithMessage, which
            // reports GENERIC_ERROR rather than INVALID_ARGUMENT.
            ErrorReporter.respondWithMessage(callback,
                    "System error");
            return;
        }

        final SakashoRequest request = new SakashoRequest();

        request.url = url.toString();

        // Create sends to the collection URL with httpMethod 1, the same value postComment uses;
        // updates here use 2 and deletes use 3.
        request.httpMethod = 1;

        request.requestBody = new CookedRequestBody(data.toString());

        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Puts only the fields the caller set: strings are skipped when null, the four limit counts
     * when negative, and each id array when null or equal to UNSET_INTS. thread_score has no unset
     * value and is always written, so even an update sends it. applyOwnerBlacklist acts as a
     * tri-state int: negative omits it, 0 sends false, and any other value sends true. For
     * example, title "t", minCommentBytes -1, maxComments 100, thread_score 0, readPlayerIds {-1}
     * and applyOwnerBlacklist 2 give
     * {"title":"t","max_comments":100,"thread_score":0,"apply_owner_blacklist":true}.
     */
    private static JSONObject buildThreadJson(
            final String title,
            final String detail,
            final String threadGroup,
            final String extra,
            final int minCommentBytes,
            final int maxCommentBytes,
            final int maxComments,
            final int expireDays,
            final int thread_score,
            final int[] readPlayerIds,
            final int[] writePlayerIds,
            final int[] updatePlayerIds,
            final int applyOwnerBlacklist)
            throws JSONException {
        final JSONObject data = new JSONObject();

        if (title != null)
            data.put("title", title);

        if (detail != null)
            data.put("detail", detail);

        if (threadGroup != null)
            data.put("thread_group", threadGroup);

        if (extra != null)
            data.put("extra", extra);

        // Zero counts are sent; only values below zero mean unset.
        if (minCommentBytes >= 0)
            data.put("min_comment_bytes", minCommentBytes);

        if (maxCommentBytes >= 0)
            data.put("max_comment_bytes", maxCommentBytes);

        if (maxComments >= 0)
            data.put("max_comments", maxComments);

        if (expireDays >= 0)
            data.put("expire_days", expireDays);

        data.put("thread_score", thread_score);

        putPlayerIds(readPlayerIds, "read_player_ids", data);

        putPlayerIds(writePlayerIds, "write_player_ids", data);

        putPlayerIds(updatePlayerIds, "update_player_ids", data);

        if (applyOwnerBlacklist >= 0) {
            data.put("apply_owner_blacklist", applyOwnerBlacklist != 0);
        }

        return data;
    }

    /**
     * Writes the ids as a JSON array under key, in the given order and with duplicates kept. A
     * null array or one that is exactly {-1} writes nothing. An empty array writes [], and {-1, 5}
     * writes [-1,5], since the sentinel test needs both a length of 1 and the value -1.
     */
    private static void putPlayerIds(final int[] playerIdArray,
            final String key, final JSONObject json) throws JSONException {
        if (playerIdArray == null) {
            return;
        }

        // The length test also guards the [0] access: it runs only when the array has exactly one
        // element, so an empty array cannot throw here.
        if (playerIdArray.length == UNSET_INTS.length) {
            if (playerIdArray[0] == UNSET_INTS[0]) {
                return;
            }
        }

        final JSONArray playerIds = new JSONArray();

        for (final int playerId : playerIdArray) {
            playerIds.put(playerId);
        }

        json.put(key, playerIds);
    }

    /**
     * スレッドを更新する.
     *
     * @param threadId              スレッドID.
     * @param title                 スレッドタイトル.
     * @param detail                スレッド説明文.
     * @param threadGroup           スレッドグループ.
     * @param extra                 追加情報.
     * @param minCommentBytes       コメント受付最小バイト数.
     * @param maxCommentBytes       コメント受付最大バイト数.
     * @param maxComments           最大コメント数.
     * @param expireDays            有効日数.
     * @param threadScore           スレッドスコア.
     * @param readPlayerIds         読み取り可能なプレイヤーID.
     * @param writePlayerIds        書き込み可能なプレイヤーID.
     * @param updatePlayerIds       編集可能なプレイヤーID.
     * @param applyOwnerBlacklist   コメントオーナーブラックリストを適用するかどうか.
     * @param callback              コールバック関数.
     */
    public static void updateThread(final int threadId, final String title,
            final String detail, final String threadGroup, final String extra,
            final int minCommentBytes, final int maxCommentBytes,
            final int maxComments, final int expireDays, final int threadScore,
            final int[] readPlayerIds, final int[] writePlayerIds,
            final int[] updatePlayerIds, final int applyOwnerBlacklist,
            final ResponseCallback callback) {

        final StringBuilder url;

        try {
            // Unlike createThread, title is not required, so an update may send a body holding
            // only the fields given plus thread_score.
            url = threadPath(threadId);
        } catch (IllegalArgumentException eIllegalArg) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final JSONObject data;

        try {
            data = buildThreadJson(title, detail, threadGroup, extra,
                    minCommentBytes, maxCommentBytes, maxComments, expireDays,
                    threadScore, readPlayerIds, writePlayerIds, updatePlayerIds,
                    applyOwnerBlacklist);

        } catch (JSONException eJSON) {
            ErrorReporter.respondWithMessage(callback,
                    "System error");
            return;
        }

        final SakashoRequest request = new SakashoRequest();

        request.url = url.toString();

        // The body is built the same way as on create, but it is sent to the thread's own URL with
        // httpMethod 2.
        request.httpMethod = 2;

        request.requestBody = new CookedRequestBody(data.toString());

        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Builds the comment body shared by postComment and updateComment. Null strings are left out
     * and replyTo 0 means no reply target, but sage has no unset state and is always written. For
     * example, content "hi", nickname null, replyTo 5 and sage false give
     * {"content":"hi","reply_to":5,"sage":false}.
     */
    private static JSONObject buildCommentJson(
            final String content,
            final String nickname,
            final String extra,
            final int replyTo,
            final boolean sage)
            throws JSONException {
        final JSONObject data = new JSONObject();

        if (content != null) {
            data.put("content", content);
        }

        if (nickname != null) {
            data.put("nickname", nickname);
        }

        if (extra != null) {
            data.put("extra", extra);
        }

        if (replyTo != 0) {
            data.put("reply_to", replyTo);
        }

        data.put("sage", sage);

        return data;
    }

    /**
     * コメントを投稿する.
     *
     * @param threadId  スレッドID.
     * @param content   内容.
     * @param nickname  ニックネーム.
     * @param extra     追加情報.
     * @param replyTo   返信先IDの指定.
     * @param sage      sage指定.
     * @param callback  コールバック関数.
     */
    public static void postComment(final int threadId, final String content,
            final String nickname, final String extra, final int replyTo,
            final boolean sage, final ResponseCallback callback) {
        // content is required for a new comment; updateComment skips this check, so there a null
        // content is simply omitted.
        if (content == null) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder url;

        try {
            // Posting goes to the thread's comments collection; thread 12 gives
            // "/v1/bbs/threads/12/comments".
            url = threadPath(threadId).append("/comments");

        } catch (IllegalArgumentException eIllegalArg) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final JSONObject data;

        try {
            data = buildCommentJson(content, nickname, extra, replyTo, sage);

        } catch (JSONException eJSON) {
            ErrorReporter.respondWithMessage(callback,
                    "System error");
            return;
        }

        final SakashoRequest request = new SakashoRequest();

        request.url = url.toString();

        request.httpMethod = 1;

        request.requestBody = new CookedRequestBody(data.toString());

        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * コメントを更新する.
     *
     * @param threadId  スレッドID.
     * @param commentId コメントID.
     * @param content   内容.
     * @param nickname  ニックネーム.
     * @param extra     追加情報.
     * @param replyTo   返信先コメントID.
     * @param sage      sage指定.
     * @param callback  コールバック関数.
     */
    public static void updateComment(final int threadId, final int commentId,
            final String content, final String nickname, final String extra,
            final int replyTo, final boolean sage,
            final ResponseCallback callback) {
        final StringBuilder url;

        try {
            url = commentPath(threadId, commentId);

        } catch (IllegalArgumentException eIllegalArg) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final JSONObject data;

        try {
            data = buildCommentJson(content, nickname, extra, replyTo, sage);

        } catch (JSONException eJSON) {
            ErrorReporter.respondWithMessage(callback,
                    "System error");
            return;
        }

        final SakashoRequest request = new SakashoRequest();

        request.url = url.toString();

        // This targets the single comment URL with httpMethod 2, matching updateThread.
        request.httpMethod = 2;

        request.requestBody = new CookedRequestBody(data.toString());

        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * 指定したコメントをマークする
     *
     * @param threadId   スレッドID.
     * @param commentId  コメントID.
     * @param markType   マーク識別ID.
     * @param callback   コールバック関数.
     */
    public static void markComment(final int threadId, final int commentId,
            final int markType, final ResponseCallback callback) {
        // Marking and unmarking share one request and differ only in the body key; both check
        // markType the same way.
        sendMark(threadId, commentId, markType, "mark_type", callback);
    }

    /**
     * 指定したコメントのマークを解除する.
     *
     * @param threadId   スレッドID.
     * @param commentId  コメントID.
     * @param markType   マーク識別ID.
     * @param callback   コールバック関数.
     */
    public static void unmarkComment(final int threadId, final int commentId,
            final int markType, final ResponseCallback callback) {
        sendMark(threadId, commentId, markType, "unmark_type", callback);
    }

    /**
     * Sends {jsonKey: markType} to the comment's marks URL with httpMethod 2. For example,
     * markComment(3, 9, 2, cb) sends {"mark_type":2} to "/v1/bbs/threads/3/comments/9/marks", and
     * unmarkComment with the same numbers sends {"unmark_type":2} to the same URL. As in
     * listMarks, markType is checked before the ids.
     */
    private static void sendMark(final int threadId, final int commentId,
            final int markType, final String jsonKey,
            final ResponseCallback callback) {
        if (!(markType >= 0)) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder url;

        try {
            url = commentPath(threadId, commentId).append("/marks");

        } catch (IllegalArgumentException eIllegalArg) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final JSONObject data = new JSONObject();

        try {
            data.put(jsonKey, markType);

        } catch (JSONException eJSON) {
            ErrorReporter.respondWithMessage(callback,
                    "System error");
            return;
        }

        final SakashoRequest request = new SakashoRequest();

        request.url = url.toString();

        request.httpMethod = 2;

        request.requestBody = new CookedRequestBody(data.toString());

        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * 指定したスレッドを削除する.
     *
     * @param threadId   スレッドID.
     * @param callback   コールバック関数.
     */
    public static void deleteThread(final int threadId,
            final ResponseCallback callback) {

        final StringBuilder url;

        try {
            url = threadPath(threadId);
        } catch (IllegalArgumentException eIllegalArg) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final SakashoRequest request = new SakashoRequest();

        request.url = url.toString();

        // Deletes send no body; the id in the URL is the only input, and a negative id is rejected
        // before any request is made.
        request.httpMethod = 3;

        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * 指定したコメントを削除する.
     *
     * @param threadId   スレッドID.
     * @param commentId  コメントID.
     * @param callback   コールバック関数.
     */
    public static void deleteComment(final int threadId, final int commentId,
            final ResponseCallback callback) {

        // Both ids must be non-negative. Either one failing gives the same INVALID_ARGUMENT
        // response, with nothing telling which id was wrong.
        final StringBuilder url;

        try {
            url = commentPath(threadId, commentId);

        } catch (IllegalArgumentException eIllegalArg) {
            ErrorReporter.respondWithCode(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final SakashoRequest request = new SakashoRequest();

        request.url = url.toString();

        request.httpMethod = 3;

        request.send(new CookedResponseDelegate(callback));
    }
}
