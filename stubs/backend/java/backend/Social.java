package backend;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Backend stand-in, one-click and social sign-in. It also plays the sign-in services the app's
 * SDK stand-ins talk to (their routes are not signed by the app):
 * the carrier gateway issues a token for the number of the SIM that asks ({@code /carrier/v1/token});
 * the QQ, Weibo and WeChat sign-in services authorize the account signed in on the phone
 * ({@code /oauth/v1/authorize}: an access token and open id, or for WeChat a code that
 * {@code /sns/oauth2/access_token} exchanges once).
 * The app's routes: login with a carrier token (turned into the number it was issued for, once;
 * an unregistered number gets a verify code for the registration that follows, 40007), social
 * login (an authorization of its platform is accepted once; an open id bound to no user gives
 * 40008 and stays for the bind), and the bind: verify code, check (303 with a session when the
 * number is already a user, who is then bound) and bind-register.
 */
final class Social {
    private static final Logger LOG = Logger.getLogger("backend.social");
    private static final Map<String, Integer> OPEN_TYPES = Map.of("wechat", 1, "qq", 2, "weibo", 3);

    /** carrier token → phone number */
    private final Map<String, String> carrierTokens = new ConcurrentHashMap<>();
    /** "openType:account" → open id */
    private final Map<String, String> openIds = new ConcurrentHashMap<>();
    /** WeChat code → "1:openId" */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** access token → "openType:openId" */
    private final Map<String, String> authorizations = new ConcurrentHashMap<>();
    /** "openType:openId" → userId */
    private final Map<String, Long> bindings = new ConcurrentHashMap<>();

    private Social() {
    }

    static void install(BackendServer s) {
        new Social().routes(s);
    }

    private void routes(BackendServer s) {
        s.serviceRoute("POST", "/carrier/v1/token", call -> {
            String token = UUID.randomUUID().toString();
            carrierTokens.put(token, call.get("phoneNum"));
            return Map.of("token", token);
        });
        s.serviceRoute("POST", "/oauth/v1/authorize", call -> {
            Integer openType = OPEN_TYPES.get(call.get("platform"));
            if (openType == null) {
                throw new BackendServer.ApiError(400, "no such platform");
            }
            String openId = openIds.computeIfAbsent(openType + ":" + call.get("account"), k -> UUID.randomUUID().toString().replace("-", ""));
            if (openType == 1) {
                String code = UUID.randomUUID().toString();
                codes.put(code, "1:" + openId);
                return Map.of("code", code);
            }
            return token(openType + ":" + openId);
        });
        s.serviceRoute("GET", "/sns/oauth2/access_token", call -> {
            String openId = codes.remove(call.get("code"));
            if (openId == null) {
                throw new BackendServer.ApiError(40029, "invalid code");
            }
            return token(openId);
        });
        s.route("POST", "/qingxi/user/v1/loginWithToken", call -> {
            String phone = carrierTokens.remove(call.get("accessToken"));
            if (phone == null) {
                throw new BackendServer.ApiError(400, "invalid carrier token");
            }
            JsonObject user = Accounts.byPhone(s, phone);
            if (user == null) {
                String code = s.randomDigits(6);
                s.verifyCodes.put(phone, code);
                BackendServer.ApiError notRegistered = new BackendServer.ApiError(40007, "phone not registered");
                notRegistered.data = Map.of("phoneNum", phone, "verifyCode", code);
                throw notRegistered;
            }
            return Accounts.login(s, user);
        });
        s.route("POST", "/qingxi/user/v1/thirdPartyLogin", call -> {
            String account = authorized(call);
            Long userId = bindings.get(account);
            if (userId == null) {
                throw new BackendServer.ApiError(40008, "social account not registered");
            }
            authorizations.remove(call.get("accessToken"));
            return Accounts.login(s, s.users.get(userId));
        });
        s.route("GET", "/qingxi/user/v1/getBindVerifyCode", call -> {
            String phone = s.decrypt(call.get("phoneNum"));
            String code = s.randomDigits(6);
            s.verifyCodes.put(phone, code);
            LOG.info("verify code for " + phone + ": " + code);
            return null;
        });
        s.route("GET", "/qingxi/user/v1/checkVerifyCodeForBind", call -> {
            String account = authorized(call);
            String phone = Accounts.checkCode(s, call);
            JsonObject user = Accounts.byPhone(s, phone);
            if (user == null) {
                return null;
            }
            s.verifyCodes.remove(phone);
            bind(call, account, user);
            BackendServer.ApiError exists = new BackendServer.ApiError(303, "user exists");
            exists.data = Accounts.login(s, user);
            throw exists;
        });
        s.route("POST", "/qingxi/user/v1/thirdPartyBind", call -> {
            String account = authorized(call);
            String phone = Accounts.checkCode(s, call);
            if (Accounts.byPhone(s, phone) != null) {
                throw new BackendServer.ApiError(40002, "phone exists");
            }
            JsonObject user = Accounts.register(s, phone, call);
            bind(call, account, user);
            return Accounts.login(s, user);
        });
    }

    private JsonObject token(String account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        authorizations.put(token, account);
        JsonObject out = new JsonObject();
        out.addProperty("access_token", token);
        out.addProperty("expires_in", "7200");
        out.addProperty("openid", account.substring(account.indexOf(':') + 1));
        return out;
    }

    /** The "openType:openId" of the call, if its access token was issued for it (and not used yet). */
    private String authorized(BackendServer.Call call) {
        String account = call.get("openType") + ":" + call.get("openId");
        if (!account.equals(authorizations.get(call.get("accessToken")))) {
            throw new BackendServer.ApiError(40009, "invalid authorization");
        }
        return account;
    }

    private void bind(BackendServer.Call call, String account, JsonObject user) {
        authorizations.remove(call.get("accessToken"));
        bindings.put(account, user.get("userId").getAsLong());
    }
}
