/*
 * Checks NG-word handling in two ways: through the server, which lists words and validates named
 * texts, and through a local validator. The local validator is loaded from a word list, checks
 * text and is then released. setUp releases any validator a previous test left, so each test
 * starts uninitialised. initialized() asks reportInitialized and reads is_initialized from its
 * answer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.obtarel.sakasho.core.shimeharitsuru.SakashoNgWords;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.NativeGame;
import testsupport.NativeGame.Reply;

/** NG words on the server and in the local validator. */
@RunWith(RobolectricTestRunner.class)
public class CoreNgWordsTest {
    /**
     * The JVM's temp directory, given to initializeNgWords as its dictionary path.
     */
    private static final String DIC = System.getProperty("java.io.tmpdir");

    @Before
    public void setUp() {
        NativeGame.start();
        // Without this, a validator loaded by an earlier test would still be initialised when the
        // uninitialised case runs.
        SakashoNgWords.releaseValidator();
    }

    @Test
    public void theServerListsAndChecksNgWords() throws Exception {
        Reply words = new Reply();
        SakashoNgWords.fetchNgWords(words);
        // Insertion order matters here because the request body is compared below as an exact
        // string, with name before comment.
        Map<String, String> targets = new LinkedHashMap<>();
        targets.put("name", "an ngword here");
        targets.put("comment", "all fine");
        Reply checked = new Reply();
        SakashoNgWords.validateNgWords(targets, checked);

        assertEquals("ngword", NativeGame.await(words).json().getJSONArray("ng_words").getString(0));
        JSONObject results = NativeGame.await(checked).json().getJSONObject("results");
        assertFalse(results.getJSONObject("name").getBoolean("valid"));
        assertTrue(results.getJSONObject("comment").getBoolean("valid"));
        // The targets map goes to the server unchanged, as the targets object of the body.
        assertEquals("{\"targets\":{\"name\":\"an ngword here\",\"comment\":\"all fine\"}}",
                NativeGame.server().last("/v1/ng_word_validation").text());
    }

    @Test
    public void theLocalValidatorFlagsAnNgWordUntilReleased() throws Exception {
        Reply init = new Reply();
        // The word entry is a comma-separated record; only its first field, badword, is matched by
        // the texts below.
        SakashoNgWords.initializeNgWords(DIC, "", "{\"ng_words\":[\"badword,1,x\"],\"ng_tokens\":[\"tok\"]}", init);
        assertEquals(200, init.status);
        assertTrue(initialized());

        Reply flagged = new Reply();
        // Text holding the word answers NG_WORD_DETECTED's status, while clean text answers 200.
        SakashoNgWords.validateText("a badword here", flagged);
        assertEquals(ErrorCode.NG_WORD_DETECTED.status, flagged.status);
        Reply passed = new Reply();
        SakashoNgWords.validateText("all fine", passed);
        assertEquals(200, passed.status);

        Reply released = new Reply();
        // Releasing answers 200 and makes reportInitialized false again.
        SakashoNgWords.releaseValidatorAndRespond(released);
        assertEquals(200, released.status);
        assertFalse(initialized());
    }

    @Test
    public void aNullTextOrAnUninitialisedValidatorIsRefused() throws Exception {
        Reply nullText = new Reply();
        // Both calls are checked without an await. Null text is an invalid argument; valid text
        // with no loaded validator is a validator error that also names VALIDATOR_ERROR in its
        // JSON.
        SakashoNgWords.validateText(null, nullText);
        Reply uninitialised = new Reply();
        SakashoNgWords.validateText("all fine", uninitialised);

        assertEquals(ErrorCode.INVALID_ARGUMENT.status, nullText.status);
        assertEquals(ErrorCode.VALIDATOR_ERROR.status, uninitialised.status);
        assertEquals("VALIDATOR_ERROR", uninitialised.json().getString("error_code"));
    }

    private static boolean initialized() throws Exception {
        Reply reply = new Reply();
        SakashoNgWords.reportInitialized(reply);
        return reply.json().getBoolean("is_initialized");
    }
}
