// Stand-in for the app backend's ad route: /account/fetchMobToken gives a signed-in account the token that the
// ad-mediation server stand-in (standin.adserver.AdServer) accepts.
package standin.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;

import standin.adserver.AdServer;

final class AdHandlers {

    static void register(BackendServer s) {
        s.route("/account/fetchMobToken", request -> {
            String accountId = request.accountId();
            if (s.store().account(accountId) == null) return Reply.fail("1001", "account not found");
            Map<String, Object> tokens = s.store().table("mob_tokens");
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(accountId, token);
            AdServer.acceptToken(token);
            JSONObject result = new JSONObject();
            result.put("token", token);
            return Reply.ok(result.toJSONString());
        });
    }
}
