/*
 * Internal analytics event named _RESUME. One constructor builds a new event; the other restores
 * one from JSON through readJson.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resume event.
 */
public final class ResumeToken extends AnalyticsEvent {

    /**
     * コンストラクタ.
     */
    public ResumeToken() {
        super("dummy");
        this.eventName = "_RESUME";
    }

    /**
     * コンストラクタ.
     * @param object JSONObject
     * @throws JSONException JSON異常
     */
    protected ResumeToken(final JSONObject object) throws JSONException {
        this.readJson(object);
    }


    @Override
    protected boolean isInternal() {
        return true;
    }

}
