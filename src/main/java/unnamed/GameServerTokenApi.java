/*
 * Requests a player token for game server linkage by sending a request with no body and httpMethod
 * 1 to /v1/game_server_linkage/player_token, with the reply handed to the callback through
 * CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class GameServerTokenApi {
    private GameServerTokenApi() {}

    /**
     * プレイヤートークンの取得
     * @param callback 実行後のコールバック
     */
    public static void getPlayerToken(ResponseCallback callback) {
        String url = "/v1/game_server_linkage/player_token";
        SakashoRequest request = new SakashoRequest();
        request.url = url;
        request.httpMethod = 1;

        request.send(new CookedResponseDelegate(callback));
    }
}
