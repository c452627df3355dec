// Part of the platform stand-in server (see PlatformServer): the top-up endpoints.
//
// POST <api>/billing/product/channels  -> "channels":[{"priority","iconUrl","label","type","url"}] (SupportedChannelListResponse)
// POST <api>/billing/rates             -> "rates":[{"id","sku","value","inGameValue","label","price"}] of channel_id, or of
//                                         every channel without it (RateListResponse)
// POST <api>/billing/topup/init        -> "txnId" of a new pending transaction for rate_id on channel_id (TopupInitResponse)
// POST <api>/billing/topup/express     -> confirms a pending transaction with the Play purchase in "reference"
//                                         ("sku|orderId|developerPayload|purchaseToken|packageName"); "result":{"txnId"}
// GET  <api>/billing/icons/...          the channel icons (one small PNG)
// GET  <api>/billing/web/voucher        the prepaid (type "web") payment page; its form goes to .../thankyou, which the
//                                       app intercepts
//
// All POSTs are signed (checked as the core endpoints do) and need a live member token (AccountEndpoints.memberForToken).
// Channels and rates come from the "topup" key of platform-data.json; icon and page paths there are made absolute.
//
// Bookkeeping (in memory, per server): init creates a pending transaction for the member (channel, rate, server, sku,
// params). Express confirms it once, for one Google order: a transaction of another member or an unknown one fails, a
// reference whose SKU differs from the transaction's fails, and a Google order already used for another transaction fails.
// A second express of a confirmed transaction credits nothing: with the same order it answers -2202 ("already confirmed",
// so the app may consume the purchase), with another order it fails. Only channels of type "default" (Google Play) take
// init/express; others answer -405 (method not supported).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TopupEndpoints {
    public static final String KChannelsPath = PlatformServer.KApiPath + "/billing/product/channels";
    public static final String KRatesPath = PlatformServer.KApiPath + "/billing/rates";
    public static final String KInitPath = PlatformServer.KApiPath + "/billing/topup/init";
    public static final String KExpressPath = PlatformServer.KApiPath + "/billing/topup/express";

    static final int KErrNotFound = -1;
    static final int KErrGeneral = -2;
    static final int KErrAlreadyExists = -11;
    static final int KErrAccessDenied = -21;
    static final int KErrAlreadyConfirmed = -2202;
    static final int KErrNotSupported = -405;

    private final PlatformServer mServer;
    private final JsonObject mData;
    /** Transactions by id, oldest first: each a map of txnId, member_id, server_id, channel_id, rate_id, sku, params,
     *  status ("pending" / "confirmed"), order_id and reference once confirmed. */
    private final Map<String, Map<String, Object>> mTransactions = new LinkedHashMap<>();
    private int mNextTxn = 1;

    private TopupEndpoints(PlatformServer aServer) {
        mServer = aServer;
        mData = aServer.data.getAsJsonObject("topup");
    }

    private static TopupEndpoints of(PlatformServer aServer) {
        return aServer.area(TopupEndpoints.class, () -> new TopupEndpoints(aServer));
    }

    /** A copy of the transactions of a server, oldest first. */
    public static List<Map<String, Object>> transactions(PlatformServer aServer) {
        TopupEndpoints topup = of(aServer);
        List<Map<String, Object>> list = new ArrayList<>();
        synchronized (topup) {
            for (Map<String, Object> t : topup.mTransactions.values()) list.add(new LinkedHashMap<>(t));
        }
        return list;
    }

    static void register(PlatformServer aServer) {
        final TopupEndpoints topup = of(aServer);
        aServer.route(KChannelsPath, r -> topup.checked(r, topup::channels));
        aServer.route(KRatesPath, r -> topup.checked(r, topup::rates));
        aServer.route(KInitPath, r -> topup.checked(r, topup::init));
        aServer.route(KExpressPath, r -> topup.checked(r, topup::express));
        for (JsonElement e : topup.mData.getAsJsonArray("channels")) {
            final JsonObject icon = e.getAsJsonObject().getAsJsonObject("icon");
            aServer.route(PlatformServer.KApiPath + icon.get("path").getAsString(), r -> AnalyticsEndpoints.KImage);
        }
        aServer.route(PlatformServer.KApiPath + "/billing/web/voucher", r -> page("Prepaid voucher",
                "<form action=\"" + aServer.apiAddress() + "/billing/web/thankyou\" method=\"get\">"
                        + "<p>Voucher code: <input name=\"code\"></p><p><input type=\"submit\" value=\"Redeem\"></p></form>"));
    }

    // ---- endpoints ----

    private Object channels(PlatformServer.Request aRequest, Map<String, Object> aMember) {
        List<Map<String, Object>> channels = new ArrayList<>();
        for (JsonElement e : mData.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            String url = c.get("url").getAsString();
            Map<String, Object> channel = new LinkedHashMap<>();
            channel.put("priority", c.get("priority").getAsInt());
            channel.put("iconUrl", mServer.apiAddress() + c.getAsJsonObject("icon").get("path").getAsString());
            channel.put("label", c.get("label").getAsString());
            channel.put("type", c.get("type").getAsString());
            channel.put("url", url.isEmpty() ? "" : mServer.apiAddress() + url);
            channels.add(channel);
        }
        channels.sort((a, b) -> Integer.compare((Integer) b.get("priority"), (Integer) a.get("priority")));
        Map<String, Object> reply = PlatformServer.reply(0, "OK");
        reply.put("channels", channels);
        return reply;
    }

    private Object rates(PlatformServer.Request aRequest, Map<String, Object> aMember) {
        // Without channel_id: the rates of every channel.
        String channelId = aRequest.param("channel_id");
        JsonObject rates = mData.getAsJsonObject("rates");
        if (channelId != null && !rates.has(channelId)) {
            return PlatformServer.reply(KErrNotFound, "No rates for this channel");
        }
        List<JsonElement> list = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : rates.entrySet()) {
            if (channelId == null || channelId.equals(e.getKey())) {
                for (JsonElement rate : e.getValue().getAsJsonArray()) list.add(rate);
            }
        }
        Map<String, Object> reply = PlatformServer.reply(0, "OK");
        reply.put("rates", list);
        return reply;
    }

    private Object init(PlatformServer.Request aRequest, Map<String, Object> aMember) {
        JsonObject channel = channel(aRequest.param("channel_id"));
        if (channel == null || !"default".equals(channel.get("type").getAsString())) {
            return PlatformServer.reply(KErrNotSupported, "Method not supported");
        }
        JsonObject rate = rate(aRequest.param("channel_id"), aRequest.param("rate_id"));
        String sku = aRequest.param("sku");
        if (rate == null || (sku != null && !sku.equals(rate.get("sku").getAsString()))) {
            Map<String, Object> reply = PlatformServer.reply(KErrNotFound, "Rate not found");
            reply.put("txnId", "");
            return reply;
        }
        Map<String, Object> txn = new LinkedHashMap<>();
        synchronized (this) {
            txn.put("txnId", String.format("TXN%06d", mNextTxn++));
            txn.put("member_id", aMember.get("id"));
            txn.put("server_id", aRequest.param("server_id"));
            txn.put("channel_id", aRequest.param("channel_id"));
            txn.put("rate_id", rate.get("id").getAsLong());
            txn.put("sku", rate.get("sku").getAsString());
            txn.put("params", aRequest.param("params"));
            txn.put("status", "pending");
            mTransactions.put((String) txn.get("txnId"), txn);
        }
        Map<String, Object> reply = PlatformServer.reply(0, "OK");
        reply.put("txnId", txn.get("txnId"));
        return reply;
    }

    private Object express(PlatformServer.Request aRequest, Map<String, Object> aMember) {
        String txnId = aRequest.param("txn_id");
        String[] reference = aRequest.param("reference") == null ? new String[0] : aRequest.param("reference").split("\\|", -1);
        synchronized (this) {
            Map<String, Object> txn = txnId == null ? null : mTransactions.get(txnId);
            if (txn == null || !txn.get("member_id").equals(aMember.get("id"))) {
                return expressReply(txn == null ? KErrNotFound : KErrAccessDenied, "Transaction not found", txnId);
            }
            if (reference.length != 5 || reference[1].isEmpty() || !reference[0].equals(txn.get("sku"))) {
                return expressReply(KErrGeneral, "The purchase does not match the transaction", txnId);
            }
            String orderId = reference[1];
            if ("confirmed".equals(txn.get("status"))) {
                return orderId.equals(txn.get("order_id"))
                        ? expressReply(KErrAlreadyConfirmed, "Transaction already confirmed", txnId)
                        : expressReply(KErrAlreadyExists, "Transaction already confirmed with another purchase", txnId);
            }
            for (Map<String, Object> other : mTransactions.values()) {
                if (orderId.equals(other.get("order_id"))) {
                    return expressReply(KErrAlreadyExists, "Purchase already used by transaction " + other.get("txnId"), txnId);
                }
            }
            txn.put("status", "confirmed");
            txn.put("order_id", orderId);
            txn.put("reference", aRequest.param("reference"));
        }
        return expressReply(0, "Top-up confirmed", txnId);
    }

    // ---- helpers ----

    private interface MemberHandler {
        Object handle(PlatformServer.Request aRequest, Map<String, Object> aMember);
    }

    /** POST, a good signature, this product (when sent) and a live token; then the handler with the member. */
    private Object checked(PlatformServer.Request aRequest, MemberHandler aHandler) {
        if (!"POST".equals(aRequest.method)) return PlatformServer.reply(KErrGeneral, "POST expected");
        Object bad = CoreEndpoints.checkSignature(mServer.data.getAsJsonObject("core"), aRequest.params);
        if (bad != null) return bad;
        String productId = aRequest.param("product_id");
        if (productId != null && !productId.equals(mServer.data.getAsJsonObject("core").get("product_id").getAsString())) {
            return PlatformServer.reply(KErrGeneral, "Unknown product");
        }
        Map<String, Object> member = AccountEndpoints.memberForToken(mServer, aRequest.param("token"));
        if (member == null) return PlatformServer.reply(KErrAccessDenied, "Your session is not valid. Please log in again.");
        return aHandler.handle(aRequest, member);
    }

    private static Map<String, Object> expressReply(int aError, String aMessage, String aTxnId) {
        Map<String, Object> reply = PlatformServer.reply(aError, aMessage);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("txnId", aTxnId);
        reply.put("result", result);
        return reply;
    }

    private JsonObject channel(String aChannelId) {
        for (JsonElement e : mData.getAsJsonArray("channels")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(aChannelId)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject rate(String aChannelId, String aRateId) {
        JsonObject rates = mData.getAsJsonObject("rates");
        if (aChannelId == null || !rates.has(aChannelId)) return null;
        for (JsonElement e : rates.getAsJsonArray(aChannelId)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(aRateId)) return e.getAsJsonObject();
        }
        return null;
    }

    private static String page(String aTitle, String aBody) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + aTitle + "</title></head><body><h1>" + aTitle
                + "</h1>" + aBody + "</body></html>";
    }
}
