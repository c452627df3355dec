// Part of the platform stand-in server (see PlatformServer): app invites, cash out and client update endpoints. In memory
// per server, for signed requests of this product: each member gets one promotion code, an
// invitee (member or device) is registered once against someone else's code; cash outs resolve the operator from the phone
// number, accept only that operator's options and run each developer transaction id once. Fixed data (invite link,
// countries/operators/options, latest client version) comes from platform-data.json ("managers"). Tokens are the account
// endpoints' (AccountEndpoints.memberForToken).
//
// Answers have the platform's common shape {"error","message","additional_error_code"} plus:
//   /member/invite/init     invitation_id, promotion_code, link (<link>?inviter_id=<code>), invitation_message
//   /cashout/countrycodes   countries [{dialing_code, name}]
//   /cashout/operators      operator_id, operator_name, options [{sku, name, amount, currency}]
//   /cashout/execute        txn_id
//   /game/client/update     update_available, force_update, url
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

final class ManagerEndpoints {
    static final int KErrNone = 0;
    static final int KErrNotFound = -1;
    static final int KErrGeneral = -2;
    static final int KErrAlreadyExists = -11;
    static final int KErrAccessDenied = -21;

    /** One server's bookkeeping. */
    private static final class State {
        long nextInvitation = 1;
        long nextCashOut = 1;
        /** Member id -> its promotion code, and back. */
        final Map<Object, String> promotionCodes = new HashMap<>();
        final Map<String, Object> codeOwners = new HashMap<>();
        /** Invitee member id -> its registration (execute). */
        final Map<Object, Map<String, Object>> registrations = new LinkedHashMap<>();
        final Set<String> registeredDevices = new HashSet<>();
        /** dev_txn_id -> cash out done. */
        final Map<String, Map<String, Object>> cashOuts = new LinkedHashMap<>();
    }


    private ManagerEndpoints() {
    }

    static void register(final PlatformServer aServer) {
        aServer.route(PlatformServer.KApiPath + "/member/invite/init", r -> checked(aServer, r, () -> inviteInit(aServer, r)));
        aServer.route(PlatformServer.KApiPath + "/member/invite/execute", r -> checked(aServer, r, () -> inviteExecute(aServer, r)));
        aServer.route(PlatformServer.KApiPath + "/cashout/countrycodes", r -> checked(aServer, r, () -> countryCodes(aServer, r)));
        aServer.route(PlatformServer.KApiPath + "/cashout/operators", r -> checked(aServer, r, () -> operators(aServer, r)));
        aServer.route(PlatformServer.KApiPath + "/cashout/execute", r -> checked(aServer, r, () -> cashOut(aServer, r)));
        aServer.route(PlatformServer.KApiPath + "/game/client/update", r -> checked(aServer, r, () -> clientUpdate(aServer, r)));
    }

    /** Signed (CoreEndpoints.checkSignature) and for this product, or refused. */
    private static Object checked(PlatformServer aServer, PlatformServer.Request aRequest, Supplier<Object> aHandler) {
        JsonObject core = aServer.data.getAsJsonObject("core");
        Object bad = CoreEndpoints.checkSignature(core, aRequest.params);
        if (bad != null)
            return bad;
        if (!core.get("product_id").getAsString().equals(aRequest.param("product_id")))
            return PlatformServer.reply(KErrGeneral, "Unknown product");
        return aHandler.get();
    }

    // ---------------------------------------------------------------- app invites

    private static Object inviteInit(PlatformServer aServer, PlatformServer.Request aRequest) {
        Map<String, Object> member = AccountEndpoints.memberForToken(aServer, aRequest.param("token"));
        if (member == null)
            return PlatformServer.reply(KErrAccessDenied, "Invalid token");

        State state = state(aServer);
        JsonObject invite = data(aServer).getAsJsonObject("invite");
        synchronized (state) {
            Object memberId = member.get("id");
            String code = state.promotionCodes.get(memberId);
            if (code == null) {
                code = "INV" + Long.toString(((Number) memberId).longValue(), 36).toUpperCase();
                state.promotionCodes.put(memberId, code);
                state.codeOwners.put(code, memberId);
            }

            Map<String, Object> reply = PlatformServer.reply(KErrNone, "");
            reply.put("invitation_id", "inv-" + state.nextInvitation++);
            reply.put("promotion_code", code);
            reply.put("link", invite.get("link").getAsString() + "?inviter_id=" + code);
            reply.put("invitation_message", invite.get("message").getAsString());
            return reply;
        }
    }

    private static Object inviteExecute(PlatformServer aServer, PlatformServer.Request aRequest) {
        Map<String, Object> member = AccountEndpoints.memberForToken(aServer, aRequest.param("token"));
        if (member == null)
            return PlatformServer.reply(KErrAccessDenied, "Invalid token");

        State state = state(aServer);
        synchronized (state) {
            Object inviteeId = member.get("id");
            Object inviterId = state.codeOwners.get(aRequest.param("inviter_id"));
            String device = aRequest.param("serial_number");
            if (inviterId == null)
                return PlatformServer.reply(KErrNotFound, "Unknown promotion code");
            if (inviterId.equals(inviteeId))
                return PlatformServer.reply(KErrAccessDenied, "You cannot use your own promotion code");
            if (state.registrations.containsKey(inviteeId) || (device != null && state.registeredDevices.contains(device)))
                return PlatformServer.reply(KErrAlreadyExists, "Invitation already registered");

            Map<String, Object> registration = new LinkedHashMap<>();
            registration.put("inviter", inviterId);
            registration.put("invitee", inviteeId);
            registration.put("server_id", aRequest.param("server_id"));
            registration.put("char_id", aRequest.param("char_id"));
            registration.put("serial_number", device);
            state.registrations.put(inviteeId, registration);
            if (device != null)
                state.registeredDevices.add(device);
            return PlatformServer.reply(KErrNone, "Invitation registered");
        }
    }

    // ---------------------------------------------------------------- cash out

    private static Object countryCodes(PlatformServer aServer, PlatformServer.Request aRequest) {
        if (AccountEndpoints.memberForToken(aServer, aRequest.param("token")) == null)
            return PlatformServer.reply(KErrAccessDenied, "Invalid token");

        List<Map<String, Object>> countries = new ArrayList<>();
        for (JsonElement e : data(aServer).getAsJsonArray("cashout_countries")) {
            Map<String, Object> country = new LinkedHashMap<>();
            country.put("dialing_code", e.getAsJsonObject().get("dialing_code").getAsString());
            country.put("name", e.getAsJsonObject().get("name").getAsString());
            countries.add(country);
        }
        Map<String, Object> reply = PlatformServer.reply(KErrNone, "");
        reply.put("countries", countries);
        return reply;
    }

    private static Object operators(PlatformServer aServer, PlatformServer.Request aRequest) {
        if (AccountEndpoints.memberForToken(aServer, aRequest.param("token")) == null)
            return PlatformServer.reply(KErrAccessDenied, "Invalid token");

        JsonObject operator = operatorOf(aServer, aRequest.param("dialing_code"), aRequest.param("phone"));
        if (operator == null)
            return PlatformServer.reply(KErrNotFound, "No operator found for this number");

        Map<String, Object> reply = PlatformServer.reply(KErrNone, "");
        reply.put("operator_id", operator.get("id").getAsInt());
        reply.put("operator_name", operator.get("name").getAsString());
        reply.put("options", operator.get("options"));
        return reply;
    }

    private static Object cashOut(PlatformServer aServer, PlatformServer.Request aRequest) {
        Map<String, Object> member = AccountEndpoints.memberForToken(aServer, aRequest.param("token"));
        if (member == null)
            return PlatformServer.reply(KErrAccessDenied, "Invalid token");
        if (aRequest.param("server_id") == null || aRequest.param("server_id").equals("-1"))
            return PlatformServer.reply(KErrGeneral, "No game server selected");

        JsonObject operator = operatorOf(aServer, aRequest.param("dialing_code"), aRequest.param("phone"));
        if (operator == null)
            return PlatformServer.reply(KErrNotFound, "No operator found for this number");
        JsonObject option = null;
        for (JsonElement e : operator.getAsJsonArray("options")) {
            if (e.getAsJsonObject().get("sku").getAsString().equals(aRequest.param("sku")))
                option = e.getAsJsonObject();
        }
        if (option == null)
            return PlatformServer.reply(KErrNotFound, "This option is not available for this number");

        State state = state(aServer);
        synchronized (state) {
            String devTxnId = aRequest.param("dev_txn_id");
            if (devTxnId == null || state.cashOuts.containsKey(devTxnId))
                return PlatformServer.reply(KErrAlreadyExists, "Transaction already executed");

            Map<String, Object> done = new LinkedHashMap<>();
            done.put("txn_id", "CO" + state.nextCashOut++);
            done.put("member", member.get("id"));
            done.put("server_id", aRequest.param("server_id"));
            done.put("phone", "+" + aRequest.param("dialing_code") + localNumber(aRequest.param("dialing_code"), aRequest.param("phone")));
            done.put("operator_id", operator.get("id").getAsInt());
            done.put("sku", option.get("sku").getAsString());
            done.put("amount", option.get("amount").getAsDouble());
            done.put("currency", option.get("currency").getAsString());
            state.cashOuts.put(devTxnId, done);

            Map<String, Object> reply = PlatformServer.reply(KErrNone, option.get("name").getAsString() + " sent to " + done.get("phone"));
            reply.put("txn_id", done.get("txn_id"));
            return reply;
        }
    }

    /** The operator serving the number (matched on the prefixes of the number without country code and trunk 0). */
    private static JsonObject operatorOf(PlatformServer aServer, String aDialingCode, String aPhone) {
        if (aDialingCode == null || aPhone == null)
            return null;
        String number = localNumber(aDialingCode, aPhone);
        for (JsonElement c : data(aServer).getAsJsonArray("cashout_countries")) {
            if (!c.getAsJsonObject().get("dialing_code").getAsString().equals(aDialingCode))
                continue;
            for (JsonElement o : c.getAsJsonObject().getAsJsonArray("operators")) {
                for (JsonElement prefix : o.getAsJsonObject().getAsJsonArray("prefixes")) {
                    if (number.length() > prefix.getAsString().length() && number.startsWith(prefix.getAsString()))
                        return o.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Digits of the number without "+<country code>" or the trunk 0: "+62 812-345" and "0812345" give "812345". */
    private static String localNumber(String aDialingCode, String aPhone) {
        String digits = aPhone.replaceAll("[^0-9]", "");
        if (aPhone.trim().startsWith("+") && digits.startsWith(aDialingCode))
            digits = digits.substring(aDialingCode.length());
        while (digits.startsWith("0"))
            digits = digits.substring(1);
        return digits;
    }

    // ---------------------------------------------------------------- client update

    private static Object clientUpdate(PlatformServer aServer, PlatformServer.Request aRequest) {
        int version;
        try {
            version = Integer.parseInt(aRequest.param("version"));
        } catch (NumberFormatException e) {
            return PlatformServer.reply(KErrGeneral, "Missing client version");
        }
        JsonObject update = data(aServer).getAsJsonObject("client_update");
        Map<String, Object> reply = PlatformServer.reply(KErrNone, "");
        reply.put("update_available", version < update.get("latest_version_code").getAsInt());
        reply.put("force_update", version < update.get("minimum_version_code").getAsInt());
        reply.put("url", update.get("url").getAsString());
        return reply;
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject data(PlatformServer aServer) {
        return aServer.data.getAsJsonObject("managers");
    }

    private static State state(PlatformServer aServer) {
        return aServer.area(State.class, State::new);
    }
}
