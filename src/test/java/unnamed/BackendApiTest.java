/*
 * Calls each game-backend API class against the local GameServer and checks the HTTP method, path,
 * query, headers and JSON body it sends, using the server's echo of each request. The helper
 * sent() clears the server's record, makes one call through a Reply callback, waits for it, and
 * compares the recorded request and the echo; refused() checks that a call fails locally with a
 * given error code and sends nothing but log-settings requests. The first group of tests covers
 * one API area each, and the later ones cover refusals for missing, out-of-range and malformed
 * arguments and for bad log entries. Several cases show how arguments map onto the request: a save
 * flag picks PUT for true and PATCH for false, -1, null and empty strings leave a field out, and
 * PATCH is tunnelled as POST.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ApiRoutes;
import stubs.server.GameServer;
import testsupport.NativeGame;
import testsupport.NativeGame.Reply;

/** The game-backend API calls against the stand-in server, one test per purpose, then the argument checks. */
@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {
    /**
     * Recorder of every request the API layer sends; each helper clears it first so last() and
     * requests() refer only to the current call.
     */
    private GameServer server;

    @Before
    public void setUp() {
        NativeGame.start();
        server = NativeGame.server();
    }

    /** Makes the call, checks what the stand-in received, and answers its echo of the request as decoded. */
    private JSONObject sent(String method, String path, Consumer<ResponseCallback> call) throws Exception {
        // Clearing first means last() below is this call's request and not one left from an
        // earlier step.
        server.clear();
        Reply reply = new Reply();
        call.accept(reply);
        NativeGame.await(reply);
        // On failure the assertion message carries the reply text.
        assertFalse(reply.text(), reply.error);
        GameServer.Recorded got = server.last();
        // The client sends PATCH as a POST with an X-HTTP-Method-Override header of PATCH; other
        // methods go out as themselves and carry no such header.
        boolean patch = method.equals("PATCH");
        assertEquals(patch ? "POST" : method, got.method);
        assertEquals(patch ? "PATCH" : null, got.header("X-HTTP-Method-Override"));
        assertEquals(path, got.path);
        // The echo holds the path, query and body as the server decoded them, so assertions need
        // not parse the raw request.
        JSONObject echo = reply.json();
        assertEquals(path, echo.optString("path", path)); // compressed master answers carry no echo
        return echo;
    }

    /**
     * Query values come back as strings, e.g. "20" for an ipp of 20; an absent parameter gives
     * null because of the explicit fallback.
     */
    private static String query(JSONObject echo, String name) throws Exception {
        return echo.getJSONObject("query").optString(name, null);
    }

    /**
     * Turns the echoed body into its JSON text so whole bodies compare as strings in the server's
     * key order; a request with no body gives "null".
     */
    private static String body(JSONObject echo) {
        return String.valueOf(echo.opt("body"));
    }

    /** Each call answers the error code at once and sends nothing (the log settings aside). */
    @SafeVarargs
    private final void refused(ErrorCode code, Consumer<ResponseCallback>... calls) throws Exception {
        // Each call is checked on its own, with the server cleared first, so one call's requests
        // never count against the next.
        for (Consumer<ResponseCallback> call : calls) {
            server.clear();
            Reply reply = new Reply();
            call.accept(reply);
            NativeGame.await(reply);
            assertTrue(reply.error);
            // The refusal carries both an HTTP-style status and an error_code string in its JSON,
            // and both must match the ErrorCode entry.
            assertEquals(code.status, reply.status);
            assertEquals(code.code, reply.json().getString("error_code"));
            // Log-settings requests are left out because the log calls may fetch their settings
            // before checking their entries; any other path means the call reached the network.
            List<String> paths = new ArrayList<>();
            for (GameServer.Recorded r : server.requests()) {
                if (!r.path.equals("/v1/log/settings")) {
                    paths.add(r.path);
                }
            }
            assertEquals(code + " sent", List.of(), paths);
        }
    }

    /**
     * deleteInventories with the flag false goes out as PATCH with dont_delete=true, carries the
     * raw JSON as its body and sends the given token in a header.
     */
    @Test
    public void players() throws Exception {
        sent("GET", "/v1/player/1,2/a,b", cb -> PlayerApi.getPlayersByIds(new int[] {1, 2}, new String[] {"a", "b"}, cb));
        sent("DELETE", "/v1/player/7", cb -> PlayerApi.getPlayerDetails(new String[] {"7"}, cb));
        JSONObject echo = sent("PATCH", "/v1/player/7/inventories/5,6",
                cb -> PlayerApi.deleteInventories(new String[] {"7"}, "{\"x\":1}", false, new long[] {5, 6}, "tok", cb));
        assertEquals("true", query(echo, "dont_delete"));
        assertEquals("{\"x\":1}", body(echo));
        assertEquals("tok", server.last().header("X-Sakasho-CDRFToken"));
    }

    /**
     * For the save calls, flags of true send a PUT whose body has as_received true, and flags of
     * false send a PATCH with dont_delete=true and as_received false; the player-saved JSON string
     * is embedded as an object, not as text.
     */
    @Test
    public void achievements() throws Exception {
        sent("GET", "/v1/repeated_achievements/r1,r2", cb -> AchievementApi.getRepeatedAchievements(new String[] {"r1", "r2"}, cb));
        assertEquals("{\"keys\":[\"r\"]}", body(sent("POST", "/v1/repeated_achievements",
                cb -> AchievementApi.postRepeatedAchievements(new String[] {"r"}, cb))));
        assertEquals("{\"keys\":[\"k\"],\"player_saved_data\":{\"lv\":2},\"as_received\":true}", body(sent("PUT",
                "/v2/player/p1,p2/achievements", cb -> AchievementApi.postAchievements(new String[] {"k"},
                        new String[] {"p1", "p2"}, "{\"lv\":2}", true, true, cb))));
        sent("GET", "/v1/achievements/a,b", cb -> AchievementApi2.getAchievements(new String[] {"a", "b"}, cb));
        assertEquals("{\"keys\":[\"a\"]}", body(sent("POST", "/v1/achievements",
                cb -> AchievementApi2.unlockAchievements(new String[] {"a"}, cb))));
        JSONObject echo = sent("PATCH", "/v1/player/3/achievements",
                cb -> AchievementApi2.saveAchievements(new String[] {"a"}, new String[] {"3"}, "{}", false, false, cb));
        assertEquals("true", query(echo, "dont_delete"));
        assertEquals("{\"keys\":[\"a\"],\"player_saved_data\":{},\"as_received\":false}", body(echo));
        sent("GET", "/v1/daily_achievements/d", cb -> DailyAchievementApi.fetchAchievements(new String[] {"d"}, cb));
        assertEquals("{\"unique_keys\":[\"d\"]}", body(sent("POST", "/v1/daily_achievements",
                cb -> DailyAchievementApi.postAchievements(new String[] {"d"}, cb))));
        assertEquals("{\"unique_keys\":[\"d\"],\"player_saved_data\":{\"a\":1},\"as_received\":true}", body(sent("PUT",
                "/v1/player/3/daily_achievements", cb -> DailyAchievementApi.savePlayerAchievements(new String[] {"d"},
                        new String[] {"3"}, "{\"a\":1}", true, true, cb))));
    }

    /**
     * Around-rank and top-rank calls put their paging in the query: getRankAround(5, 1, 1, 10)
     * sends from=1 and to=10, and getRankTop(5, 0, 2, 20) sends page=2 and ipp=20.
     */
    @Test
    public void rankings() throws Exception {
        sent("GET", "/v1/rankings", RankingApi::getRankings);
        sent("GET", "/v1/rankings/5", cb -> RankingApi.getRanking(5, cb));
        JSONObject echo = sent("GET", "/v1/rankings/5/rank/friend_around", cb -> RankingApi.getRankAround(5, 1, 1, 10, cb));
        assertEquals("1/10", query(echo, "from") + "/" + query(echo, "to"));
        echo = sent("GET", "/v1/rankings/5/rank/top", cb -> RankingApi.getRankTop(5, 0, 2, 20, cb));
        assertEquals("2/20", query(echo, "page") + "/" + query(echo, "ipp"));
        // A double score is sent as a JSON number, so 12.5 appears unquoted next to the extra
        // string.
        assertEquals("{\"score\":12.5,\"extra\":\"x\"}", body(sent("POST", "/v1/rankings/5", cb -> RankingApi.postScore(5, 12.5, "x", cb))));
        sent("PUT", "/v1/rankings/5/rewards", cb -> RankingApi.getRankingRewards(5, cb));
        sent("GET", "/v1/ranking_masters/m", cb -> RankingApi.getRankingMasters(new String[] {"m"}, cb));
        assertEquals("a,b", query(sent("GET", "/v1/multi_rankings/rank/self",
                cb -> RankingApi.getMultiRankingsSelf(new String[] {"a", "b"}, cb)), "unique_keys"));
        sent("GET", "/v1/regular_ranking/categories", cb -> RegularRankingApi.getCategories(1, 10, cb));
        // A sort argument of 2 becomes sort_by_target_id=desc; the range test shows 3 is refused.
        assertEquals("desc", query(sent("GET", "/v1/regular_ranking/categories/c",
                cb -> RegularRankingApi.getCategoryRankings("c", 2, 1, 10, cb)), "sort_by_target_id"));
        sent("GET", "/v1/regular_ranking/categories/c/r", cb -> RegularRankingApi.getCategoryRanking("c", "r", 1, 10, cb));
        assertEquals("42", query(sent("GET", "/v1/regular_ranking/categories/c/r/around",
                cb -> RegularRankingApi.getCategoryRankingAround("c", "r", 1, 5, 42, cb)), "player_id"));
        // The guild score body lists every argument in order, with the trailing true sent as
        // replace.
        assertEquals("{\"score\":100,\"my_guild_score_unique_key\":\"u\",\"my_guild_score\":7,\"names\":[\"n\"],"
                + "\"player_saved_data\":{},\"replace\":true}", body(sent("POST", "/v1/straw/guild_ranking/g1/score",
                cb -> GuildRankingApi.postGuildScore("g1", 100, "u", 7, new String[] {"n"}, "{}", true, cb))));
    }

    /**
     * Guild member ids go out as a JSON number array; shared messages saved with the flag false
     * use PATCH.
     */
    @Test
    public void guildsAndGvg() throws Exception {
        assertEquals("{\"member_player_ids\":[10,11],\"index\":0}", body(sent("PUT", "/v1/guild/member/order",
                cb -> GuildRequests.updateMemberOrder(new int[] {10, 11}, 0, cb))));
        sent("GET", "/v1/guild/3/data/a,b", cb -> GuildRequests.getGuildData(3, new String[] {"a", "b"}, cb));
        assertEquals("{\"guild_data\":\"payload\"}", body(sent("PUT", "/v1/guild/me/bulk_data/a",
                cb -> GuildRequests.saveGuildBulkData(new String[] {"a"}, "payload", cb))));
        sent("GET", "/v1/shared_resources/unique_keys/7/x,y", cb -> SharedResourceRequests.getUniqueKeys(7, new String[] {"x", "y"}, cb));
        assertEquals("{\"message_value\":\"hi\",\"names\":[\"x\"],\"player_saved_data\":{\"s\":1}}", body(sent("PATCH",
                "/v1/shared_resources/9/messages", cb -> SharedResourceRequests.sendSharedMessage(9, "hi", new String[] {"x"}, "{\"s\":1}", false, cb))));
        assertEquals("{\"win\":true,\"guest_player_ids\":[4],\"boss_unique_key\":\"boss\",\"matching_unique_key\":\"match\","
                + "\"defence_bonus_ratio\":10}", body(sent("PUT", "/v1/straw/gvg/battle/event/g1/enemy_guild/2",
                cb -> GvgBattleApi.postGvgBattleEvent("g1", 2, true, new int[] {4}, "boss", "match", 10, cb))));
    }

    /**
     * The attack fields are shared by the moving and stationary raid boss bodies; the stationary
     * call adds attack_data and, with its flag true, is a PUT where the other uses PATCH.
     */
    @Test
    public void raidBossesAndMultiplay() throws Exception {
        String attack = "\"entity_id\":1,\"damage\":50,\"attack_player_count\":2,\"effect_id\":3,\"number_of_times\":4,"
                + "\"duration_seconds\":60,\"namespaces_for_response\":[\"r\"],\"namespaces_for_save\":[\"s\"],\"player_saved_data\":{\"hp\":1}";
        assertEquals("{" + attack + "}", body(sent("PATCH", "/v1/raidboss/entity", cb -> RaidbossEntityApi.postEntity(1, 50, 2, 3, 4, 60,
                new String[] {"r"}, new String[] {"s"}, "{\"hp\":1}", false, cb))));
        assertEquals("{\"entity_id\":1,\"names\":[\"n\"],\"player_saved_data\":{}}", body(sent("PUT", "/v1/raidboss/entity/received",
                cb -> RaidbossEntityApi.postEntityReceived(1, new String[] {"n"}, "{}", true, cb))));
        // The second argument of -1 does not appear in the body, while 3 is sent as
        // other_player_count, so -1 leaves that field out.
        assertEquals("{\"entity_id\":1,\"other_player_count\":3,\"namespaces\":[\"s\"],\"search_key\":\"key\",\"search_number_from\":1,"
                + "\"search_number_to\":9}", body(sent("POST", "/v2/raidboss/entity/help",
                cb -> RaidbossEntityApi.requestEntityHelp(1, -1, 3, new String[] {"s"}, "key", 1, 9, cb))));
        // An empty namespace array is sent as [] and a count of 0 is kept, unlike -1.
        assertEquals("{\"entity_id\":1,\"player_count\":0,\"namespaces\":[]}", body(sent("POST", "/v2/stationary_raidboss/entity/help",
                cb -> StationaryRaidbossApi.requestStationaryEntityHelp(1, 0, new String[0], cb))));
        sent("PATCH", "/v1/stationary_raidboss/entity/received",
                cb -> StationaryRaidbossApi.postStationaryEntityReceived(1, new String[] {"n"}, "{}", false, cb));
        assertEquals("{" + attack + ",\"attack_data\":{\"a\":2}}", body(sent("PUT", "/v1/stationary_raidboss/entity",
                cb -> StationaryRaidbossApi.postStationaryEntity(1, 50, 2, 3, 4, 60, new String[] {"r"}, new String[] {"s"},
                        "{\"hp\":1}", "{\"a\":2}", true, cb))));
        assertEquals("{\"entity_id\":\"e\",\"damage\":5,\"attack_player_count\":2,\"effect_datas\":\"fx\",\"namespaces_for_response\":[\"r\"],"
                + "\"namespaces_for_save\":[\"s\"],\"player_data\":\"pd\",\"multiplay_data\":\"md\",\"replace\":true}", body(sent("PUT",
                "/v1/vgr/multiplay/raidbosses", cb -> MultiplayApi.postRaidBossAttack("e", 5, 2, "fx", new String[] {"r"}, new String[] {"s"},
                        "pd", "md", true, cb))));
        assertEquals("{\"unique_keys\":[\"k\"],\"guest_player_ids\":[]}", body(sent("POST", "/v1/vgr/multiplay",
                cb -> MultiplayApi.postMultiplayRegistration(new String[] {"k"}, new int[0], cb))));
        assertEquals("{\"names\":[\"n\"],\"player_saved_data\":{},\"client_result\":{\"won\":true}}", body(sent("PATCH",
                "/v1/vgr/multiplay", cb -> MultiplayApi.postMultiplayResult(new String[] {"n"}, "{}", false, "{\"won\":true}", cb))));
        // Entity ids go into the path and namespaces into the query, both comma-joined.
        assertEquals("ns1,ns2", query(sent("GET", "/v1/vgr/multiplay/raidbosses/e1,e2",
                cb -> MultiplayApi.getRaidBoss(new String[] {"e1", "e2"}, new String[] {"ns1", "ns2"}, cb)), "namespaces"));
    }

    @Test
    public void bbs() throws Exception {
        // With these arguments the list call sends page 1, ipp 20, owner 5, group "grp",
        // exclude_blocked_threads=1, sort by thread_score and ascending order with an or filter.
        JSONObject q = sent("GET", "/v1/bbs/threads", cb -> BbsRequests.listThreads(1, 5, "grp", true, 3, 1, 1, 20, cb))
                .getJSONObject("query");
        // The request id is removed before comparing, so only the listed parameters are checked.
        q.remove("_reqid");
        assertEquals("{\"page\":\"1\",\"ipp\":\"20\",\"filter_op\":\"or\",\"filter_by_thread_owner_id\":\"5\",\"filter_by_thread_group\":\"grp\","
                + "\"exclude_blocked_threads\":\"1\",\"sort_by\":\"thread_score\",\"sort_order\":\"asc\"}", q.toString());
        // null, -1 and UNSET_INTS leave fields out while thread_score 0 is kept; the final 1
        // becomes apply_owner_blacklist true.
        assertEquals("{\"title\":\"t\",\"max_comments\":100,\"thread_score\":0,\"write_player_ids\":[1,2],\"apply_owner_blacklist\":true}",
                body(sent("POST", "/v1/bbs/threads", cb -> BbsRequests.createThread("t", null, null, null, -1, -1, 100, -1, 0,
                        BbsRequests.UNSET_INTS, new int[] {1, 2}, null, 1, cb))));
        // Only the fields given a value are sent: the detail string and the thread score of 3.
        assertEquals("{\"detail\":\"d\",\"thread_score\":3}", body(sent("PUT", "/v1/bbs/threads/12",
                cb -> BbsRequests.updateThread(12, null, "d", null, null, -1, -1, -1, -1, 3, null, null, null, -1, cb))));
        sent("DELETE", "/v1/bbs/threads/12", cb -> BbsRequests.deleteThread(12, cb));
        sent("GET", "/v1/bbs/threads/12/comments/3", cb -> BbsRequests.getComment(12, 3, cb));
        JSONObject echo = sent("GET", "/v1/bbs/threads/12/comments", cb -> BbsRequests.listComments(12, 7, true, 0, 1, 20, cb));
        // A sort argument of 0 becomes desc, the writer 7 is sent as writer_id, and true becomes
        // exclude_deleted=1.
        assertEquals("desc/7/1", query(echo, "sort_order") + "/" + query(echo, "writer_id") + "/" + query(echo, "exclude_deleted"));
        // A false sage flag is kept in the body while the null field is left out.
        assertEquals("{\"content\":\"hello\",\"nickname\":\"nick\",\"sage\":false}", body(sent("POST", "/v1/bbs/threads/12/comments",
                cb -> BbsRequests.postComment(12, "hello", "nick", null, 0, false, cb))));
        assertEquals("{\"reply_to\":2,\"sage\":true}", body(sent("PUT", "/v1/bbs/threads/12/comments/3",
                cb -> BbsRequests.updateComment(12, 3, null, null, null, 2, true, cb))));
        sent("DELETE", "/v1/bbs/threads/12/comments/3", cb -> BbsRequests.deleteComment(12, 3, cb));
        assertEquals("20", query(sent("GET", "/v1/bbs/threads/12/comments/3/marks/5", cb -> BbsRequests.listMarks(12, 3, 5, 1, 20, cb)), "ipp"));
        // Marking and unmarking use the same path and differ only in the body key.
        assertEquals("{\"mark_type\":5}", body(sent("PUT", "/v1/bbs/threads/12/comments/3/marks", cb -> BbsRequests.markComment(12, 3, 5, cb))));
        assertEquals("{\"unmark_type\":5}", body(sent("PUT", "/v1/bbs/threads/12/comments/3/marks", cb -> BbsRequests.unmarkComment(12, 3, 5, cb))));
    }

    @Test
    public void masterDataAndTemplates() throws Exception {
        // Registers master tables on the server so the compressed master answers have rows to
        // return.
        ApiRoutes.master("items", new JSONArray("[{\"id\":1,\"name\":\"sword\"}]"));
        ApiRoutes.master("units", new JSONArray("[{\"id\":2}]"));
        // Compressed answers come back with each table's rows inline under "data".
        JSONObject masters = sent("GET", "/v4/master/items,units", cb -> MasterApi.getMastersByIds(new String[] {"items", "units"}, cb))
                .getJSONObject("masters");
        // Master requests ask for compression, and their answers carry no echo of the path, so
        // sent() falls back to the expected path for them.
        assertEquals("true", server.last().param("with_compression"));
        assertEquals("sword", masters.getJSONObject("items").getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(2, masters.getJSONObject("units").getJSONArray("data").getJSONObject(0).getInt("id"));
        masters = sent("GET", "/v2/masters_with_glob", cb -> MasterApi.searchMastersGlob("it*", true, cb)).getJSONObject("masters");
        assertEquals("it*/true", server.last().param("q") + "/" + server.last().param("only_permitted"));
        // Only the table whose name matches "it*" is returned, and its one row comes back inline
        // under "data".
        assertEquals("[items]", masters.names().toString().replace("\"", ""));
        assertEquals(1, masters.getJSONObject("items").getJSONArray("data").length());
        sent("GET", "/v4/master/items/single/0", cb -> MasterApi.getMasterSingle("items", 0, cb));
        sent("GET", "/v4/master/items/multiple/3,17", cb -> MasterApi.getMastersMultiple("items", new int[] {3, 17}, cb));
        assertEquals("5", query(sent("GET", "/v2/schedules", cb -> MasterApi.getSchedules(5, cb)), "label"));
        sent("GET", "/v1/master_groups", MasterGroupApi::getMasterGroups);
        sent("GET", "/v1/master_groups/g1,g2", cb -> MasterGroupApi.getMasterGroupsByIds(new String[] {"g1", "g2"}, cb));
        sent("GET", "/v1/template/top/rendered", cb -> TemplateApi.renderTemplate("top", cb));
    }

    @Test
    public void messagesAndInformation() throws Exception {
        // A null argument is left out, while the label 3 and the delete flag are kept; the message
        // JSON string is embedded as an object.
        assertEquals("{\"player_ids\":[1,2],\"message\":{\"text\":\"hi\"},\"label\":3,\"server_delete_flag\":true}", body(sent("POST",
                "/v1/message_queues", cb -> MessageQueueApi.createMessageQueue(new int[] {1, 2}, "{\"text\":\"hi\"}", 3, null, true, cb))));
        // The send call puts the sender ids in the path, adds dont_delete=true and sends the last
        // argument as the token header; its saved data goes out under player_save_data.
        JSONObject echo = sent("PUT", "/v1/player/s1,s2/message_queues/send", cb -> MessageQueueApi.sendMessage(new int[] {1}, "{}", null,
                "2027-01-01", false, new String[] {"s1", "s2"}, "{\"a\":1}", "cdrf", cb));
        assertEquals("{\"player_ids\":[1],\"message\":{},\"expired_at\":\"2027-01-01\",\"server_delete_flag\":false,"
                + "\"player_save_data\":{\"a\":1}}", body(echo));
        assertEquals("true", query(echo, "dont_delete"));
        assertEquals("cdrf", server.last().header("X-Sakasho-CDRFToken"));
        sent("DELETE", "/v1/message_queues/4,9", cb -> MessageQueueApi.deleteMessageQueues(new int[] {4, 9}, cb));
        assertEquals("{\"read\":true}", body(sent("PUT", "/v1/player/o/message_queues/4,9",
                cb -> MessageQueueApi.updateMessageQueue(new int[] {4, 9}, new String[] {"o"}, "{\"read\":true}", "t", cb))));
        assertEquals("t", server.last().header("X-Sakasho-CDRFToken"));
        sent("GET", "/v2/information/key/news,bonus", cb -> InformationKeyApi.getInformationByKeys(new String[] {"news", "bonus"}, cb));
        echo = sent("GET", "/v2/announcement/categories", cb -> AnnouncementCategoryApi.fetchCategories(new String[] {"c1", "c2"}, "ja", cb));
        assertEquals("c1,c2/ja", query(echo, "category_unique_keys") + "/" + query(echo, "lang"));
    }

    @Test
    public void inquiriesAndOpinions() throws Exception {
        // Inquiry paging sends the page number as a query value.
        assertEquals("2", query(sent("GET", "/v1/inquiry", cb -> InquiryApi.getInquiriesPage(2, 20, cb)), "page"));
        sent("GET", "/v1/inquiry/4", cb -> InquiryApi.getInquiry(4, cb));
        assertEquals("{\"subject\":\"s\",\"body\":\"b\"}", body(sent("POST", "/v1/inquiry", cb -> InquiryApi.postInquiry("s", "b", null, cb))));
        assertEquals("{\"flag\":1}", body(sent("PUT", "/v1/inquiry/4", cb -> InquiryApi.setInquiryFlag(4, 1, cb))));
        // The default flag call sends flag 2, a value setInquiryFlag itself refuses in the range
        // test.
        assertEquals("{\"flag\":2}", body(sent("PUT", "/v1/inquiry/4", cb -> InquiryApi.setInquiryFlagDefault(4, cb))));
        // The search text, with a space and an ampersand, comes back unchanged, so it is encoded
        // in the query and decoded by the server.
        assertEquals("a b&c", query(sent("GET", "/v1/inquiry/num_replies", cb -> InquiryApi.getInquiryRepliesCount("a b&c", cb)), "search_query"));
        sent("GET", "/v1/opinion/categories", OpinionApi::getOpinionCategories);
        assertEquals("{\"message\":\"m\",\"category_id\":2}", body(sent("POST", "/v1/opinion/messages", cb -> OpinionApi.postOpinionMessage(2, "m", cb))));
    }

    /**
     * Builds a log entry from a label and its JSON data string.
     */
    private static LogEntry log(String label, String data) {
        LogEntry e = new LogEntry();
        e.label = label;
        e.jsonData = data;
        return e;
    }

    /**
     * With true, kept entries go together to /v1/log/multi as an array; with false, the one kept
     * entry goes to /v1/log as a single object. Debug (5) is above verbosity 3 and is dropped,
     * info (3) is kept, and audit is kept as noted.
     */
    @Test
    public void logs() throws Exception {
        // The stand-in's settings: verbosity 3; error 1, info 3, debug 5, audit 100 (always sent).
        assertEquals("{\"logs\":[{\"label\":\"error\",\"json_data\":{\"e\":1}},{\"label\":\"audit\",\"json_data\":{\"a\":1}}]}",
                body(sent("POST", "/v1/log/multi", cb -> LogApi.sendFilteredLogs(new LogEntry[] {log("error", "{\"e\":1}"),
                        log("debug", "{\"d\":1}"), log("audit", "{\"a\":1}")}, true, cb))));
        assertEquals("{\"label\":\"info\",\"json_data\":{\"i\":1}}", body(sent("POST", "/v1/log",
                cb -> LogApi.sendFilteredLogs(new LogEntry[] {log("debug", "{}"), log("info", "{\"i\":1}")}, false, cb))));
        // Nothing kept: the settings answer passes on with an empty body, and no log is posted.
        server.clear();
        // A lone debug entry keeps nothing, so the reply is status 200 with an empty body and the
        // only requests are for the settings.
        Reply reply = NativeGame.await(call(cb -> LogApi.sendFilteredLogs(new LogEntry[] {log("debug", "{}")}, false, cb)));
        assertEquals(200, reply.status);
        assertEquals(0, reply.body.length);
        for (GameServer.Recorded r : server.requests()) {
            assertEquals("/v1/log/settings", r.path);
        }

        HadoopLogEntry event = new HadoopLogEntry();
        event.eventId = "tap";
        event.jsonData = "{\"x\":1}";
        server.clear();
        // The event log answers "{}" and the server receives the entries under "logs" with
        // event_id and parsed json_data, plus a non-empty device_data object.
        reply = NativeGame.await(call(cb -> HadoopLogApi.sendLogs(new HadoopLogEntry[] {event}, cb)));
        assertEquals("{}", reply.text());
        JSONObject received = (JSONObject) server.last().json();
        assertEquals("[{\"event_id\":\"tap\",\"json_data\":{\"x\":1}}]", received.getJSONArray("logs").toString());
        assertTrue(received.getJSONObject("device_data").length() > 0);
    }

    /**
     * Makes the call without waiting, so the caller can pass the Reply to NativeGame.await and
     * inspect the raw status and body.
     */
    private static Reply call(Consumer<ResponseCallback> call) {
        Reply reply = new Reply();
        call.accept(reply);
        return reply;
    }

    @Test
    public void push() throws Exception {
        // Empty strings and nulls are left out of the push body; only the given values, such as
        // time_to_live 60 and the channel, are sent.
        assertEquals("{\"recipient_ids\":[1,2],\"message\":\"msg\",\"time_to_live\":60,\"badge\":3,\"sound\":\"s\",\"message_title\":\"title\","
                + "\"channel_id\":\"ch\",\"extras\":{\"k\":\"v\"}}", body(sent("POST", "/v1/fcm_push_notification",
                cb -> FcmPushApi.sendFcmPush(new int[] {1, 2}, "msg", 60, "", 3, "s", null, "title", null, "", "ch", "{\"k\":\"v\"}", cb))));
    }

    @Test
    public void passphraseAndGameServerToken() throws Exception {
        sent("POST", "/v2/passphrase", PassphraseApi::issuePassphrase);
        sent("POST", "/v1/game_server_linkage/player_token", GameServerTokenApi::getPlayerToken);
        sent("POST", "/v1/facebook_linkage", cb -> FacebookLinkageApi.linkFacebook("fb", true, cb));
        // The request is read with last(path), which picks out the linkage POST by its path.
        assertEquals("{\"access_token\":\"fb\",\"is_overwritable\":true}", String.valueOf(server.last("/v1/facebook_linkage").json()));
        sent("GET", "/v1/facebook_linkage", FacebookLinkageApi::getFacebookLinkage);
        sent("DELETE", "/v1/facebook_linkage", FacebookLinkageApi::unlinkFacebook);
    }

    @Test
    public void counters() throws Exception {
        assertEquals("1,2", query(sent("GET", "/v1/player_counter/masters/wins", cb -> PlayerCounterApi.getCounters("wins", new int[] {1, 2}, cb)),
                "player_ids"));
        assertEquals("7", query(sent("GET", "/v1/player_counter/masters", cb -> PlayerCounterApi.listMasters(7, 1, 10, cb)), "label"));
        assertEquals("{\"player_id\":1,\"count_delta\":-2}", body(sent("PUT", "/v1/player_counter/masters/wins",
                cb -> PlayerCounterApi.updateCount("wins", 1, -2, cb))));
        // The update's type field is sent as player_id, its name as the counter master name and
        // its value as count_delta, so type 1 with value 3 becomes player_id 1 and count_delta 3.
        Triple update = new Triple();
        update.type = 1;
        update.name = "wins";
        update.value = 3;
        assertEquals("{\"counter_update_info\":[{\"player_id\":1,\"player_counter_master_name\":\"wins\",\"count_delta\":3}]}",
                body(sent("PUT", "/v1/player_counter/multi_update", cb -> PlayerCounterApi.multiUpdate(new Triple[] {update}, cb))));
        PlayerCounterTarget target = new PlayerCounterTarget();
        target.playerId = 4;
        target.playerCounterMasterNames = new String[] {"wins", "losses"};
        assertEquals("{\"target_counters\":[{\"player_id\":4,\"player_counter_master_names\":[\"wins\",\"losses\"]}]}",
                body(sent("PUT", "/v1/player_counter/multi_get", cb -> PlayerCounterApi.multiGet(new PlayerCounterTarget[] {target}, cb))));
    }

    @Test
    public void blacklist() throws Exception {
        assertEquals("20", query(sent("GET", "/v1/player_blacklist", cb -> PlayerBlacklistApi.getBlacklist(1, 20, cb)), "ipp"));
        sent("GET", "/v1/player_blacklist/5", cb -> PlayerBlacklistApi.getBlacklistPlayer(5, cb));
        sent("GET", "/v1/player_blacklist/blacklist/5/blacklisted", cb -> PlayerBlacklistApi.checkBlacklisted(5, cb));
        // Adding and removing both send the ids under player_ids; the range test shows 1001 ids
        // are refused.
        assertEquals("{\"player_ids\":[5,6]}", body(sent("POST", "/v1/player_blacklist", cb -> PlayerBlacklistApi.addToBlacklist(new int[] {5, 6}, cb))));
        assertEquals("{\"player_ids\":[5]}", body(sent("PUT", "/v1/player_blacklist/remove", cb -> PlayerBlacklistApi.removeFromBlacklist(new int[] {5}, cb))));
    }

    @Test
    public void birthday() throws Exception {
        assertEquals("{\"year\":2000,\"month\":2}", body(sent("POST", "/v1/birthday", cb -> BirthdayApi.setBirthday(2000, 2, cb))));
        sent("GET", "/v1/birthday/age_zone", BirthdayApi::getAgeZone);
        sent("GET", "/v1/birthday/age_matching/10,20", cb -> BirthdayApi.getAgeMatching(new int[] {10, 20}, cb));
    }

    @Test
    public void friendLimit() throws Exception {
        // With the flag true this is a PUT that still carries dont_delete=true, and the limit 50
        // goes into the body.
        JSONObject echo = sent("PUT", "/v1/player/1/friends/limit", cb -> FriendLimitApi.updateFriendLimit(new String[] {"1"}, "{\"f\":1}", true, 50, cb));
        assertEquals("{\"friend_limit\":50,\"player_saved_data\":{\"f\":1}}", body(echo));
        assertEquals("true", query(echo, "dont_delete"));
    }

    @Test
    public void itemSetsAndLots() throws Exception {
        // The two digit counts 2 and 4 go into the query; the range test shows 9 is refused.
        JSONObject echo = sent("GET", "/v3/item_set/abc/items", cb -> ItemSetApi.getItemSetItems("abc", 2, 4, cb));
        assertEquals("2/4", query(echo, "item_probability_display_digit") + "/" + query(echo, "group_key_probability_display_digit"));
        assertEquals("10", query(sent("GET", "/v1/normal_lot_product/normal_lot_items/7", cb -> NormalLotItemApi.getNormalLotItems(7, 10, cb)), "quantity"));
    }

    @Test
    public void loginBonus() throws Exception {
        sent("GET", "/v1/login_bonuses/3,7/status", cb -> LoginBonusApi.getLoginBonusStatus(new int[] {3, 7}, cb));
        // The receive call sends no body, so the echo has no body key.
        assertFalse(sent("POST", "/v1/login_bonuses/3", cb -> LoginBonusApi.receiveLoginBonuses(new int[] {3}, cb)).has("body"));
    }

    @Test
    public void platformPaymentServerCalls() throws Exception {
        // Year and month go into the query as strings.
        JSONObject echo = sent("GET", "/v1/platform_payment/payment_histories", cb -> PlatformPaymentApi.fetchPaymentHistory(2026, 12, cb));
        assertEquals("2026/12", query(echo, "year") + "/" + query(echo, "month"));
        sent("GET", "/v1/platform_payment/purchased_count/gem10", cb -> PlatformPaymentApi.fetchPurchasedCount("gem10", cb));
        sent("POST", "/v1/platform_payment/google/subscription_continuation_bonus", PlatformPaymentApi::fetchContinuationBonus);
        // An empty product id is refused with INVALID_ARGUMENT and nothing is sent.
        refused(ErrorCode.INVALID_ARGUMENT, cb -> PlatformPaymentApi.fetchPurchasedCount("", cb));
    }

    // ---- argument checks, by kind

    @Test
    public void missingOrEmptyArgumentsAnswerInvalidArgument() throws Exception {
        String[] none = new String[0];
        // Each call leaves out one required value in a different way: a blank element inside an
        // array, an empty array, a null array or string, an empty JSON string, or a log entry with
        // an empty label.
        refused(ErrorCode.INVALID_ARGUMENT,
                cb -> AchievementApi.getRepeatedAchievements(new String[] {"a", ""}, cb),
                cb -> AchievementApi2.saveAchievements(new String[] {"a"}, new String[] {"1"}, "", true, true, cb),
                cb -> DailyAchievementApi.postAchievements(null, cb),
                cb -> LoginBonusApi.receiveLoginBonuses(new int[0], cb),
                cb -> PlayerApi.getPlayersByIds(new int[] {1}, none, cb),
                cb -> PlayerApi.deleteInventories(none, "{}", true, null, null, cb),
                cb -> FriendLimitApi.updateFriendLimit(none, "{}", true, 1, cb),
                cb -> BirthdayApi.getAgeMatching(null, cb),
                cb -> PlayerCounterApi.getCounters("", new int[] {1}, cb),
                cb -> PlayerCounterApi.multiUpdate(new Triple[0], cb),
                cb -> RankingApi.getMultiRankingsSelf(none, cb),
                cb -> RegularRankingApi.getCategoryRanking("c", "", 1, 1, cb),
                cb -> GuildRankingApi.postGuildScore("g", 1, null, 1, null, "{}", false, cb),
                cb -> RaidbossEntityApi.requestEntityHelp(1, 1, 1, new String[0], "", 1, 2, cb),
                cb -> StationaryRaidbossApi.postStationaryEntityReceived(1, none, "{}", true, cb),
                cb -> MultiplayApi.postRaidBossAttack("e", 1, 1, "", new String[] {"r"}, new String[] {"s"}, "p", "m", true, cb),
                cb -> MultiplayApi.getRaidBoss(new String[] {"e"}, null, cb),
                cb -> GvgBattleApi.postGvgBattleEvent("g", 1, true, null, "b", "m", 0, cb),
                cb -> GuildRequests.saveGuildBulkData(new String[] {"a"}, "", cb),
                cb -> SharedResourceRequests.sendSharedMessage(1, "", new String[] {"x"}, "{}", true, cb),
                cb -> MessageQueueApi.updateMessageQueue(new int[] {1}, none, "{}", null, cb),
                cb -> FcmPushApi.sendFcmPush(new int[0], "m", null, null, null, null, null, null, null, null, null, null, cb),
                cb -> BbsRequests.createThread(null, null, null, null, -1, -1, -1, -1, 0, null, null, null, -1, cb),
                cb -> BbsRequests.postComment(1, null, null, null, 0, false, cb),
                cb -> InquiryApi.postInquiry("s", null, 1, cb),
                cb -> MasterApi.searchMastersGlob("", null, cb),
                cb -> TemplateApi.renderTemplate(null, cb),
                cb -> AnnouncementCategoryApi.fetchCategories(none, null, cb),
                cb -> ItemSetApi.getItemSetItems("", 0, 0, cb),
                cb -> FacebookLinkageApi.linkFacebook("", false, cb),
                cb -> LogApi.sendFilteredLogs(new LogEntry[0], true, cb),
                cb -> LogApi.sendFilteredLogs(new LogEntry[] {log("", "{}")}, true, cb));
    }

    @Test
    public void outOfRangeValuesAreRefused() throws Exception {
        // Values past their allowed range, e.g. month 13, a negative damage or id, 1001 blacklist
        // ids, or a sort or filter code one past the accepted ones, are refused locally.
        refused(ErrorCode.INVALID_ARGUMENT,
                cb -> BirthdayApi.setBirthday(2000, 13, cb),
                cb -> ItemSetApi.getItemSetItems("a", 0, 9, cb),
                cb -> RegularRankingApi.getCategoryRankings("c", 3, 1, 1, cb),
                cb -> InquiryApi.setInquiryFlag(1, 2, cb),
                cb -> RaidbossEntityApi.postEntity(1, -1, 1, 1, 1, 1, none(), new String[] {"s"}, "{}", true, cb),
                cb -> StationaryRaidbossApi.postStationaryEntity(1, -1, 1, 1, 1, 1, none(), new String[] {"s"}, "{}", "{}", true, cb),
                cb -> PlayerBlacklistApi.addToBlacklist(new int[1001], cb),
                cb -> BbsRequests.getComment(1, -1, cb),
                cb -> BbsRequests.deleteThread(-1, cb),
                cb -> BbsRequests.listThreads(2, 0, null, false, 0, 0, 1, 1, cb),
                cb -> BbsRequests.listThreads(0, 0, null, false, 4, 0, 1, 1, cb),
                cb -> BbsRequests.listComments(1, 0, false, 2, 1, 1, cb),
                cb -> BbsRequests.listMarks(1, 1, -1, 1, 1, cb),
                cb -> BbsRequests.markComment(1, 1, -1, cb));
        // The rank-around and top-rank checks answer GENERIC_ERROR rather than INVALID_ARGUMENT,
        // so they are checked apart.
        refused(ErrorCode.GENERIC_ERROR, cb -> RankingApi.getRankAround(1, 2, 1, 2, cb), cb -> RankingApi.getRankTop(1, -1, 1, 2, cb));
    }

    /**
     * Empty array, used where the name of the array is not under test.
     */
    private static String[] none() {
        return new String[0];
    }

    @Test
    public void malformedJsonAnswersTheMethodsCode() throws Exception {
        // Each method reports bad JSON with its own code, so the same kind of input, such as "x"
        // or an array like "[1]" where an object is expected, is grouped by the code it produces.
        refused(ErrorCode.INVALID_ARGUMENT,
                cb -> AchievementApi.postAchievements(new String[] {"k"}, new String[] {"1"}, "[1]", true, true, cb),
                cb -> DailyAchievementApi.savePlayerAchievements(new String[] {"k"}, new String[] {"1"}, "x", true, true, cb));
        refused(ErrorCode.INVALID_JSON_DATA, cb -> FriendLimitApi.updateFriendLimit(new String[] {"1"}, "x", true, 1, cb));
        refused(ErrorCode.INVALID_PLAYER_SAVED_DATA, cb -> GuildRankingApi.postGuildScore("g", 1, null, 1, none(), "x", false, cb));
        refused(ErrorCode.INVALID_JSON,
                cb -> RaidbossEntityApi.postEntityReceived(1, new String[] {"n"}, "x", true, cb),
                cb -> StationaryRaidbossApi.postStationaryEntity(1, 1, 1, 1, 1, 1, none(), new String[] {"s"}, "{}", "[]", true, cb),
                cb -> MultiplayApi.postMultiplayResult(new String[] {"n"}, "{}", true, "x", cb),
                cb -> SharedResourceRequests.sendSharedMessage(1, "m", new String[] {"x"}, "[1]", true, cb));
        refused(ErrorCode.INVALID_MESSAGE, cb -> MessageQueueApi.createMessageQueue(null, "x", null, null, false, cb));
        refused(ErrorCode.INVALID_PLAYER_DATA,
                cb -> MessageQueueApi.sendMessage(null, "{}", null, null, false, new String[] {"s"}, "x", null, cb),
                cb -> MessageQueueApi.updateMessageQueue(new int[] {1}, new String[] {"o"}, "x", null, cb));
    }

    @Test
    public void logEntriesAreCheckedBeforeSending() throws Exception {
        HadoopLogEntry underscore = new HadoopLogEntry();
        underscore.eventId = "_tap";
        underscore.jsonData = "{}";
        HadoopLogEntry notObject = new HadoopLogEntry();
        notObject.eventId = "tap";
        notObject.jsonData = "[]";
        StringBuilder large = new StringBuilder("{\"s\":\"");
        // The opening is six characters and each pass adds ten, so the loop stops at 6 + 10 × 6554
        // = 65546 characters, and the closing quote and brace make 65548, above 65536.
        while (large.length() <= 65536) {
            large.append("0123456789");
        }
        String tooLarge = large.append("\"}").toString();
        // Eleven entries are refused for their count even though every element is null, so the
        // count is checked before any entry is read.
        refused(ErrorCode.TOO_MANY_ENTRIES,
                cb -> LogApi.sendFilteredLogs(new LogEntry[11], true, cb),
                cb -> HadoopLogApi.sendLogs(new HadoopLogEntry[11], cb));
        // An event id starting with an underscore is refused, as is json_data that is an array
        // rather than an object.
        refused(ErrorCode.INVALID_EVENT_ID, cb -> HadoopLogApi.sendLogs(new HadoopLogEntry[] {underscore}, cb));
        refused(ErrorCode.INVALID_JSON_DATA, cb -> HadoopLogApi.sendLogs(new HadoopLogEntry[] {notObject}, cb));
        // One unknown label refuses the whole batch, even when it follows a valid entry.
        refused(ErrorCode.UNKNOWN_LOG_LABEL, cb -> LogApi.sendFilteredLogs(new LogEntry[] {log("error", "{}"), log("trace", "{}")}, true, cb));
        refused(ErrorCode.LOG_DATA_TOO_LARGE, cb -> LogApi.sendFilteredLogs(new LogEntry[] {log("error", tooLarge)}, true, cb));
        // Log data that is a JSON array or not JSON at all is refused, whichever endpoint the flag
        // picks.
        refused(ErrorCode.INVALID_LOG_DATA,
                cb -> LogApi.sendFilteredLogs(new LogEntry[] {log("error", "[1]")}, true, cb),
                cb -> LogApi.sendFilteredLogs(new LogEntry[] {log("error", "x")}, false, cb));
        refused(ErrorCode.PASSPHRASE_ERROR, PassphraseApi::reportPassphraseError);
    }
}
