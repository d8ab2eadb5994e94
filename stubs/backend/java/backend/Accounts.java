package backend;

import com.google.gson.JsonObject;

import java.util.logging.Logger;

/**
 * Backend stand-in, accounts: verify codes (generated, kept per phone number and logged so a person
 * can read them), phone login and registration, sessions, user info and logout.
 */
public final class Accounts {
    private static final Logger LOG = Logger.getLogger("backend.accounts");

    private Accounts() {
    }

    static void install(BackendServer s) {
        BackendServer.Handler sendCode = call -> {
            String phone = s.decrypt(call.get("phoneNum"));
            String code = s.randomDigits(6);
            s.verifyCodes.put(phone, code);
            LOG.info("verify code for " + phone + ": " + code);
            return null;
        };
        s.route("GET", "/qingxi/user/v1/getLoginVerifyCode", sendCode);
        s.route("GET", "/qingxi/user/v1/getRegisterVerifyCode", sendCode);
        s.route("POST", "/draratro/user/v1/login", call -> {
            String phone = checkCode(s, call);
            JsonObject user = byPhone(s, phone);
            if (user == null) {
                throw new BackendServer.ApiError(40007, "phone not registered");
            }
            s.verifyCodes.remove(phone);
            return login(s, user);
        });
        s.route("POST", "/qingxi/user/v1/registerByPhoneNum", call -> {
            String phone = checkCode(s, call);
            if (byPhone(s, phone) != null) {
                throw new BackendServer.ApiError(40002, "phone exists");
            }
            return login(s, register(s, phone, call));
        });
        s.route("POST", "/qingxi/user/v1/logOut", call -> {
            call.requireUser();
            s.sessions.remove(s.decrypt(call.params.containsKey("sessionID")
                    ? call.params.get("sessionID") : call.headers.get("sessionid")));
            return null;
        });
        s.route("GET", "/qingxi/user/v1/getBaseInfo", call -> {
            JsonObject user = s.users.get(Long.parseLong(call.get("userId")));
            if (user == null) {
                throw new BackendServer.ApiError(404, "no such user");
            }
            return Profiles.profile(s, user, call.user());
        });
    }

    /**
     * Checks the code sent to the phone number of this call; returns the number. A login of an
     * unregistered number leaves the code for the registration that follows.
     */
    static String checkCode(BackendServer s, BackendServer.Call call) {
        String phone = s.decrypt(call.get("phoneNum"));
        String code = s.verifyCodes.get(phone);
        if (code == null || !code.equals(call.get("verifyCode"))) {
            throw new BackendServer.ApiError(40003, "wrong verify code");
        }
        return phone;
    }

    static JsonObject byPhone(BackendServer s, String phone) {
        for (JsonObject user : s.users.values()) {
            if (phone.equals(user.get("phoneNum").getAsString())) {
                return user;
            }
        }
        return null;
    }

    static JsonObject login(BackendServer s, JsonObject user) {
        JsonObject out = user.deepCopy();
        out.addProperty("session", s.newSession(user.get("userId").getAsLong()));
        return out;
    }

    /** Makes the user of the phone number, with the gender and age label the call gives; the code is used up. */
    static JsonObject register(BackendServer s, String phone, BackendServer.Call call) {
        s.verifyCodes.remove(phone);
        JsonObject user = addAccount(s, s.nextId(), call.getInt("gender", 0), call.getInt("ageLabel", 0));
        user.addProperty("phoneNum", phone);
        return user;
    }

    /** Puts an account of the id on the server; the service's own accounts (the chat workgroup) are put so. */
    public static JsonObject addAccount(BackendServer s, long id, int gender, int ageLabel) {
        JsonObject user = new JsonObject();
        user.addProperty("userId", id);
        user.addProperty("displayId", String.valueOf(id));
        user.addProperty("nickName", "user" + id);
        user.addProperty("gender", gender);
        user.addProperty("ageLable", ageLabel);
        user.addProperty("desc", "");
        user.addProperty("avatarUrl", "");
        s.users.put(id, user);
        return user;
    }
}
