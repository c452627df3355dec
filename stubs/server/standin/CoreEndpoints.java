// Part of the platform stand-in server (see PlatformServer): the core endpoints.
//
// POST <api>/game/install, /game/init, /game/reward, /game/checkReward, /game/checkReward/success, /game/server/login
// (form-encoded, signed by MgSdkOkHttp3RequestFactory.signParams). Fixed data: the "core" key of platform-data.json
// (app id and secret, product id, reward types with their rewards). Answers use the platform's common shape
// {"error":int,"message":str,"additional_error_code":int}; plus "reward_types" (init), "reward_message" (reward) and
// "reward":{"reward_id","type","name","amount"} (checkReward).
//
// Tokens must be live (AccountEndpoints.memberForToken). Bookkeeping (in memory, per server instance): one claim per
// member+server+character+reward type (a notify claims at once; a check hands out a pending reward id that /success
// confirms).
// A signed request whose sign does not match is refused with -21; one whose timestamp is off by more than the allowed age
// gets -2 with additional_error_code -102 (the SDK's "signature timeout").
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CoreEndpoints {
    public static final String KInstallPath = PlatformServer.KApiPath + "/game/install";
    public static final String KInitPath = PlatformServer.KApiPath + "/game/init";
    public static final String KRewardPath = PlatformServer.KApiPath + "/game/reward";
    public static final String KCheckRewardPath = PlatformServer.KApiPath + "/game/checkReward";
    public static final String KRewardSuccessPath = PlatformServer.KApiPath + "/game/checkReward/success";
    public static final String KServerLoginPath = PlatformServer.KApiPath + "/game/server/login";

    private final PlatformServer mServer;
    private final JsonObject mData;
    /** Claimed rewards: member|server|char|type keys. */
    private final Map<String, String> mClaimed = new HashMap<>();
    /** Rewards handed out by checkReward and not yet confirmed: key -> reward id. */
    private final Map<String, String> mPending = new HashMap<>();
    private int mNextRewardId = 1;

    private CoreEndpoints(PlatformServer aServer) {
        mServer = aServer;
        mData = aServer.data.getAsJsonObject("core");
    }

    /** The core bookkeeping of a server. */
    public static CoreEndpoints of(PlatformServer aServer) {
        return aServer.area(CoreEndpoints.class, () -> new CoreEndpoints(aServer));
    }

    static void register(PlatformServer aServer) {
        final CoreEndpoints core = of(aServer);
        aServer.route(KInstallPath, r -> core.checked(r, core::install));
        aServer.route(KInitPath, r -> core.checked(r, core::init));
        aServer.route(KRewardPath, r -> core.checked(r, core::reward));
        aServer.route(KCheckRewardPath, r -> core.checked(r, core::checkReward));
        aServer.route(KRewardSuccessPath, r -> core.checked(r, core::rewardSuccess));
        aServer.route(KServerLoginPath, r -> core.checked(r, core::serverLogin));
    }

    // ---- endpoints ----

    private Object install(PlatformServer.Request aRequest) {
        Object bad = checkProduct(aRequest.param("ref_product"));
        if (bad != null) return bad;
        return PlatformServer.reply(0, "Install recorded");
    }

    private Object init(PlatformServer.Request aRequest) {
        Object bad = checkProduct(aRequest.param("ref_product"));
        if (bad != null) return bad;
        Map<String, Object> reply = PlatformServer.reply(0, "OK");
        reply.put("reward_types", String.join(",", rewards().keySet()));
        return reply;
    }

    private Object reward(PlatformServer.Request aRequest) {
        Object bad = checkProduct(aRequest.param("ref_product"));
        if (bad == null) bad = checkToken(aRequest.param("token"));
        if (bad != null) return bad;
        String type = aRequest.param("type");
        JsonObject reward = reward(type);
        if (reward == null) return PlatformServer.reply(-1, "Reward type not found");
        String key = claimKey(aRequest);
        synchronized (this) {
            if (mClaimed.containsKey(key)) return PlatformServer.reply(-11, "Reward already received");
            mClaimed.put(key, "notify");
            mPending.remove(key);
        }
        Map<String, Object> reply = PlatformServer.reply(0, "OK");
        reply.put("reward_message", reward.get("message").getAsString());
        return reply;
    }

    private Object checkReward(PlatformServer.Request aRequest) {
        Object bad = checkProduct(aRequest.param("ref_product"));
        if (bad == null) bad = checkToken(aRequest.param("token"));
        if (bad != null) return bad;
        String type = aRequest.param("type");
        JsonObject reward = reward(type);
        if (reward == null) return PlatformServer.reply(-1, "Reward type not found");
        String key = claimKey(aRequest);
        String rewardId;
        synchronized (this) {
            if (mClaimed.containsKey(key)) return PlatformServer.reply(-1, "Reward already received");
            rewardId = mPending.get(key);
            if (rewardId == null) {
                rewardId = "R" + (mNextRewardId++);
                mPending.put(key, rewardId);
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("reward_id", rewardId);
        body.put("type", type);
        body.put("name", reward.get("name").getAsString());
        body.put("amount", reward.get("amount").getAsInt());
        Map<String, Object> reply = PlatformServer.reply(0, "OK");
        reply.put("reward", body);
        return reply;
    }

    private Object rewardSuccess(PlatformServer.Request aRequest) {
        Object bad = checkProduct(aRequest.param("ref_product"));
        if (bad == null) bad = checkToken(aRequest.param("token"));
        if (bad != null) return bad;
        String key = claimKey(aRequest);
        synchronized (this) {
            String pending = mPending.get(key);
            if (pending == null || !pending.equals(aRequest.param("reward_id")))
                return PlatformServer.reply(-1, "Reward not found");
            mPending.remove(key);
            mClaimed.put(key, pending);
        }
        return PlatformServer.reply(0, "Reward received");
    }

    private Object serverLogin(PlatformServer.Request aRequest) {
        Object bad = checkProduct(aRequest.param("product_id"));
        if (bad == null) bad = checkToken(aRequest.param("token"));
        if (bad != null) return bad;
        return PlatformServer.reply(0, "OK");
    }

    // ---- checks ----

    private Object checked(PlatformServer.Request aRequest, PlatformServer.Handler aHandler) throws Exception {
        if (!"POST".equals(aRequest.method)) return PlatformServer.reply(-2, "POST expected");
        Object bad = checkSignature(mData, aRequest.params);
        return bad != null ? bad : aHandler.handle(aRequest);
    }

    /**
     * Checks a signed request (MgSdkOkHttp3RequestFactory.signParams): app_id known, timestamp recent, and
     * sign = MD5(the other parameter values in order, ending with advert_id and timestamp, + app secret). Null when good.
     */
    static Map<String, Object> checkSignature(JsonObject aCore, Map<String, String> aParams) {
        if (!aCore.get("app_id").getAsString().equals(aParams.get("app_id")))
            return PlatformServer.reply(-21, "Unknown app_id");
        long timestamp;
        try {
            timestamp = Long.parseLong(aParams.get("timestamp"));
        } catch (NumberFormatException e) {
            return PlatformServer.reply(-21, "Missing timestamp");
        }
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> e : aParams.entrySet()) {
            if (!e.getKey().equals("app_id") && !e.getKey().equals("sign")) plain.append(e.getValue());
        }
        plain.append(aCore.get("app_secret").getAsString());
        if (!md5(plain.toString()).equals(aParams.get("sign")))
            return PlatformServer.reply(-21, "Invalid signature");
        long now = System.currentTimeMillis() / 1000;
        if (Math.abs(now - timestamp) > aCore.get("signature_max_age_seconds").getAsLong()) {
            Map<String, Object> reply = PlatformServer.reply(-2, "Signature expired");
            reply.put("additional_error_code", -102);
            return reply;
        }
        return null;
    }

    private Object checkProduct(String aProductId) {
        return String.valueOf(mData.get("product_id").getAsLong()).equals(aProductId)
                ? null : PlatformServer.reply(-2, "Unknown product");
    }

    /** Refuses a token that is not live (AccountEndpoints holds members and their tokens). */
    private Object checkToken(String aToken) {
        return memberOf(aToken) == null ? PlatformServer.reply(-21, "Invalid token") : null;
    }

    /** The member id of a live token, or null. */
    private String memberOf(String aToken) {
        Map<String, Object> member = aToken == null || aToken.isEmpty() ? null : AccountEndpoints.memberForToken(mServer, aToken);
        return member == null ? null : String.valueOf(member.get("id"));
    }

    private String claimKey(PlatformServer.Request aRequest) {
        return memberOf(aRequest.param("token")) + "|" + aRequest.param("server_id") + "|"
                + (aRequest.param("char_id") == null ? "" : aRequest.param("char_id")) + "|" + aRequest.param("type");
    }

    private Map<String, JsonObject> rewards() {
        Map<String, JsonObject> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : mData.getAsJsonObject("rewards").entrySet())
            map.put(e.getKey(), e.getValue().getAsJsonObject());
        return map;
    }

    private JsonObject reward(String aType) {
        return aType == null ? null : rewards().get(aType);
    }

    static String md5(String aText) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(aText.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
