// Part of the platform stand-in server (see PlatformServer): the account endpoints. Members live in memory per server:
// registered accounts can log in, a wrong password fails, tokens map to members, social access tokens map to the member
// they created or were bound to, a password change replaces the member's token (the old one then answers -101), and
// password resets are recorded. Secret questions, game servers and seeded members come from platform-data.json ("account").
//
// Answers have the platform's common shape {"error","message","additional_error_code"} plus, for logins and
// registrations, "member" (SMember's JSON keys). Error numbers are the SDK's TError numbers that AccountManager maps.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static-only holder of the account routes; all changing data lives in one State per server,
 * reached through state(), and each handler reads or writes it only inside synchronized (state),
 * so concurrent requests see one consistent set of members, tokens and bindings.
 */
final class AccountEndpoints {
    static final int KErrNone = 0;
    static final int KErrNotFound = -1;
    static final int KErrGeneral = -2;
    static final int KErrAlreadyExists = -11;      // username taken -> lblUsernameAlreadyExist
    static final int KErrAccessDenied = -21;       // wrong credentials / bad token -> msgWrongUsernameOrPassword
    static final int KErrPermissionDenied = -46;   // with additional_error_code -101
    /**
     * KErrTooLong and KErrTooShort come from refuseCredentials, which allows usernames of 4 to 24
     * characters and passwords of 6 to 32; a missing username or e-mail also gives KErrTooShort.
     */
    static final int KErrTooLong = -40;
    static final int KErrTooShort = -50;
    /**
     * KErrNotAllowed is a username with a character other than a letter, digit, underscore or dot;
     * KErrEmailUsed is an e-mail another member already has, compared ignoring case.
     */
    static final int KErrNotAllowed = -51;
    static final int KErrEmailUsed = -52;
    static final int KPasswordChanged = -101;      // additional_error_code: the token predates a password change

    /** A member: its JSON record (SMember's keys, live) and what the server keeps to itself. */
    private static final class Member {
        /**
         * A LinkedHashMap, so iteration follows the order in which create() puts the keys;
         * memberReply copies it, so a per-reply change such as is_register never reaches the
         * stored record.
         */
        final Map<String, Object> json = new LinkedHashMap<>();
        /**
         * Kept as plain text and compared with equals; a social member gets a random UUID it is
         * never told, so it can only come back through its access token or its mg_token.
         */
        String password;
        /**
         * Null means forgotPassword skips the question step; only seeded members from the data
         * file get a question and answer.
         */
        String secretQuestionId;
        String secretAnswer;
    }

    /** One server's bookkeeping. */
    private static final class State {
        /**
         * Serves both as the next member id and as the number in social usernames, so on a server
         * with no seeded members the first Facebook login gives id 100001 and username "FB100001".
         */
        long nextId = 100001;
        /**
         * Scanned linearly by byUsername, forgotPassword and refuseCredentials; members are never
         * removed.
         */
        final List<Member> members = new ArrayList<>();
        /** Every token ever issued -> its member; only a member's current "mg_token" is live. */
        final Map<String, Member> tokenOwners = new HashMap<>();
        /** "facebook:", "google:" or "line:" + access token -> member. */
        final Map<String, Member> social = new HashMap<>();
        /** Password reset links sent (code -> member). */
        final Map<String, Member> resets = new LinkedHashMap<>();
    }


    private AccountEndpoints() {
    }

    /**
     * Seeds members from account.members before adding the routes; each needs username, password
     * and email, the secret fields are optional, and seeding skips refuseCredentials, so seeded
     * names are not length- or character-checked. Each seeded member gets a new random token on
     * every start.
     */
    static void register(final PlatformServer aServer) {
        State state = state(aServer);
        JsonObject data = aServer.data.getAsJsonObject("account");
        if (data.has("members")) {
            for (JsonElement e : data.getAsJsonArray("members")) {
                JsonObject m = e.getAsJsonObject();
                Member member = create(state, m.get("username").getAsString(), m.get("password").getAsString(),
                        m.get("email").getAsString());
                member.secretQuestionId = m.has("secret_question_id") ? m.get("secret_question_id").getAsString() : null;
                member.secretAnswer = m.has("secret_answer") ? m.get("secret_answer").getAsString() : null;
            }
        }

        // Each route is the API path under KApiPath; the handler gets the request and returns
        // either a reply map or, for the page routes, an HTML string from page().
        aServer.route(PlatformServer.KApiPath + "/member", r -> tokenLogin(aServer, r));
        aServer.route(PlatformServer.KApiPath + "/member/auth", r -> passwordLogin(aServer, r));
        aServer.route(PlatformServer.KApiPath + "/member/register", r -> registerMember(aServer, r));
        aServer.route(PlatformServer.KApiPath + "/member/facebook", r -> socialLogin(aServer, r, "facebook", "FB", false));
        aServer.route(PlatformServer.KApiPath + "/member/googleplus", r -> socialLogin(aServer, r, "google", "GP", false));
        aServer.route(PlatformServer.KApiPath + "/member/line", r -> socialLogin(aServer, r, "line", "LN", true));
        aServer.route(PlatformServer.KApiPath + "/member/credentials/update", r -> updateCredentials(aServer, r));
        aServer.route(PlatformServer.KApiPath + "/member/forgotpassword", r -> forgotPassword(aServer, r));
        aServer.route(PlatformServer.KApiPath + "/member/resetPassword", r -> resetPassword(aServer, r));
        aServer.route(PlatformServer.KApiPath + "/member/getSecretQuestion", r -> secretQuestions(aServer));
        aServer.route(PlatformServer.KApiPath + "/member/bindFacebook", r -> bindFacebook(aServer, r));
        aServer.route(PlatformServer.KApiPath + "/game/server/list", r -> serverList(aServer, r));
        aServer.route(PlatformServer.KApiPath + "/member/profile", r -> profilePage(aServer, r));
        aServer.route(PlatformServer.KApiPath + "/member/support", r -> supportPage(aServer, r));
        aServer.route(PlatformServer.KApiPath + "/member/topupHistory", r -> topupHistoryPage(aServer, r));
        aServer.route(PlatformServer.KApiPath + "/game/eula", r -> eulaPage(r));
    }

    /**
     * The member a live token belongs to: its JSON record (SMember's keys: id, username, fullname, mg_token, vip,
     * register_time, is_register, email, temporary_guest, login_source, wallet_balance, image_url), or null. The map is
     * the live record: changes made to it show in later answers.
     */
    static Map<String, Object> memberForToken(PlatformServer aServer, String aToken) {
        // Only a member's current token counts: a token replaced by a password change or reset
        // gives null here, the same as an unknown token.
        State state = state(aServer);
        synchronized (state) {
            Member member = liveMember(state, aToken);
            return member == null ? null : member.json;
        }
    }

    // ---------------------------------------------------------------- endpoints

    private static Object tokenLogin(PlatformServer aServer, PlatformServer.Request aRequest) {
        State state = state(aServer);
        synchronized (state) {
            // refuseToken tells a replaced token (-101) from an unknown one; when it passes,
            // tokenOwners gives the same member liveMember found.
            Object refused = refuseToken(state, aRequest.param("token"));
            return refused != null ? refused : memberReply(state.tokenOwners.get(aRequest.param("token")), false);
        }
    }

    private static Object passwordLogin(PlatformServer aServer, PlatformServer.Request aRequest) {
        State state = state(aServer);
        synchronized (state) {
            // The username match ignores case but the password match is exact, so "ALICE" with the
            // right password logs alice in; an unknown user, a wrong password and a missing
            // password all give the same KErrAccessDenied with an empty message.
            Member member = byUsername(state, aRequest.param("username"));
            if (member == null || !member.password.equals(aRequest.param("password")))
                return PlatformServer.reply(KErrAccessDenied, "");
            return memberReply(member, false);
        }
    }

    private static Object registerMember(PlatformServer aServer, PlatformServer.Request aRequest) {
        State state = state(aServer);
        String username = aRequest.param("username");
        String password = aRequest.param("password");
        String email = aRequest.param("email");
        synchronized (state) {
            // A missing password becomes "" so it fails the 6-character minimum with KErrTooShort;
            // passing null would mean "no password is being set" to refuseCredentials.
            Object refused = refuseCredentials(state, null, username, password == null ? "" : password, email);
            if (refused != null)
                return refused;
            // True marks is_register only in this reply; the stored record keeps false.
            return memberReply(create(state, username, password, email), true);
        }
    }

    /** Access token -> member, creating one on first use. A LINE member starts as a temporary guest (fake e-mail). */
    private static Object socialLogin(PlatformServer aServer, PlatformServer.Request aRequest, String aSource,
                                      String aPrefix, boolean aGuest) {
        State state = state(aServer);
        String accessToken = aRequest.param("access_token");
        // Checked before taking the lock; a missing or empty access token never creates a member.
        if (accessToken == null || accessToken.isEmpty())
            return PlatformServer.reply(KErrAccessDenied, "");
        synchronized (state) {
            // The key joins source and token, so the same token string from Facebook and from LINE
            // maps to two different members.
            Member member = state.social.get(aSource + ":" + accessToken);
            if (member != null)
                return memberReply(member, false);
            String username = aPrefix + state.nextId;
            member = create(state, username, UUID.randomUUID().toString(), aGuest ? guestEmail(username) : "");
            state.social.put(aSource + ":" + accessToken, member);
            return memberReply(member, true);
        }
    }

    /** Gives the token's member a username, e-mail and (unless change_password=false) password. */
    private static Object updateCredentials(PlatformServer aServer, PlatformServer.Request aRequest) {
        State state = state(aServer);
        String username = aRequest.param("username");
        String email = aRequest.param("email");
        // Only the exact text "false" keeps the password; a missing change_password parameter
        // means the password is changed.
        boolean changePassword = !"false".equals(aRequest.param("change_password"));
        String password = changePassword ? aRequest.param("password") : null;
        synchronized (state) {
            Object refused = refuseToken(state, aRequest.param("token"));
            if (refused != null)
                return refused;
            Member member = state.tokenOwners.get(aRequest.param("token"));
            // aSelf is this member, so keeping its own username or e-mail is not a clash; when the
            // password is kept, null tells refuseCredentials to skip the password length checks,
            // and a missing new password becomes "" and fails as too short.
            refused = refuseCredentials(state, member, username, changePassword ? (password == null ? "" : password) : null, email);
            if (refused != null)
                return refused;
            // The full name follows the username only while it still equals the old username, so a
            // name set separately is kept.
            if (member.json.get("fullname").equals(member.json.get("username")))
                member.json.put("fullname", username);
            member.json.put("username", username);
            member.json.put("email", email);
            member.json.put("temporary_guest", email.equalsIgnoreCase(guestEmail(username)));
            // Sending the same password issues no new token, so the caller's token stays live; a
            // different password issues one, the reply carries it, and the token of this request
            // then answers -101.
            if (changePassword && !password.equals(member.password)) {
                member.password = password;
                issueToken(state, member);
            }
            return memberReply(member, false);
        }
    }

    /**
     * A member with a secret question must answer it: without question_id the answer is KErrAccessDenied (the SDK then
     * fetches the questions). Otherwise a reset link is "mailed": recorded, and sent back as "url".
     */
    private static Object forgotPassword(PlatformServer aServer, PlatformServer.Request aRequest) {
        State state = state(aServer);
        String email = aRequest.param("email");
        synchronized (state) {
            Member member = null;
            // The e-mail match ignores case; a missing or empty e-mail matches nobody and ends in
            // KErrNotFound.
            for (Member m : state.members)
                if (email != null && !email.isEmpty() && email.equalsIgnoreCase((String) m.json.get("email")))
                    member = m;
            if (member == null)
                return PlatformServer.reply(KErrNotFound, "No account uses this e-mail address.");
            if (member.secretQuestionId != null) {
                String questionId = aRequest.param("question_id");
                String answer = aRequest.param("question_answer");
                // No question_id gives KErrAccessDenied with an empty message, and no reset link
                // is made.
                if (questionId == null)
                    return PlatformServer.reply(KErrAccessDenied, "");
                // The question id must match exactly, while the answer is trimmed and compared
                // ignoring case, so " Blue " matches "blue".
                if (!questionId.equals(member.secretQuestionId) || answer == null
                        || !answer.trim().equalsIgnoreCase(member.secretAnswer))
                    return PlatformServer.reply(KErrGeneral, "The answer to the secret question is not correct.");
            }
            // The code is the only key to the reset; resetPassword removes it, so each link works
            // once.
            String code = UUID.randomUUID().toString().replace("-", "");
            state.resets.put(code, member);
            Map<String, Object> reply = PlatformServer.reply(KErrNone,
                    "A link to reset your password was sent to " + email + ".");
            // The link points back at this server's own resetPassword route.
            reply.put("url", aServer.apiAddress() + "/member/resetPassword?code=" + code);
            return reply;
        }
    }

    /** The mailed reset link: sets a new password (shown on the page) and replaces the member's token. */
    private static Object resetPassword(PlatformServer aServer, PlatformServer.Request aRequest) {
        State state = state(aServer);
        synchronized (state) {
            // remove makes the link one-shot: a second visit, or an unknown code, shows the
            // not-valid page.
            Member member = state.resets.remove(aRequest.param("code"));
            if (member == null)
                return page("Reset password", "<p>This link is not valid any more.</p>");
            // The new password is the first 8 characters of a random UUID, within the 6 to 32
            // limit; issueToken then makes every earlier token of the member answer -101.
            member.password = UUID.randomUUID().toString().substring(0, 8);
            issueToken(state, member);
            return page("Reset password", "<p>The new password of " + html(member.json.get("username")) + " is <b>"
                    + html(member.password) + "</b>.</p>");
        }
    }

    private static Object secretQuestions(PlatformServer aServer) {
        Map<String, Object> reply = PlatformServer.reply(KErrNone, "");
        // Passed through from the data file as it stands; no State is touched, so no lock is
        // taken.
        reply.put("questions", aServer.data.getAsJsonObject("account").get("secret_questions"));
        return reply;
    }

    /** Binds a Facebook access token to the token's member, which stops being a guest. */
    private static Object bindFacebook(PlatformServer aServer, PlatformServer.Request aRequest) {
        State state = state(aServer);
        String accessToken = aRequest.param("access_token");
        synchronized (state) {
            Object refused = refuseToken(state, aRequest.param("token"));
            if (refused != null)
                return refused;
            // The session token is checked first, so a bad token is refused even when the access
            // token is empty too.
            if (accessToken == null || accessToken.isEmpty())
                return PlatformServer.reply(KErrAccessDenied, "");
            Member member = state.tokenOwners.get(aRequest.param("token"));
            Member bound = state.social.get("facebook:" + accessToken);
            // Binding a Facebook token that already belongs to this member is accepted again; one
            // bound to, or created for, another member is refused.
            if (bound != null && bound != member)
                return PlatformServer.reply(KErrAlreadyExists, "This Facebook account is already linked to another account.");
            state.social.put("facebook:" + accessToken, member);
            // Only a stored Boolean true counts; a guest loses its made-up e-mail, which becomes
            // empty.
            if (Boolean.TRUE.equals(member.json.get("temporary_guest"))) {
                member.json.put("email", "");
                member.json.put("temporary_guest", false);
            }
            return memberReply(member, false);
        }
    }

    /** {"error":0,"message":"","additional_error_code":0,"servers":[SGameServer JSON...]} (ServerListResponse). */
    private static Object serverList(PlatformServer aServer, PlatformServer.Request aRequest) {
        // The lock covers only the token check; the server list comes from the data file, outside
        // any State.
        State state = state(aServer);
        synchronized (state) {
            Object refused = refuseToken(state, aRequest.param("token"));
            if (refused != null)
                return refused;
        }
        Map<String, Object> reply = PlatformServer.reply(KErrNone, "");
        reply.put("servers", aServer.data.getAsJsonObject("account").get("game_servers"));
        return reply;
    }

    private static Object profilePage(PlatformServer aServer, PlatformServer.Request aRequest) {
        // An HTML page rather than a JSON reply; a missing, unknown or replaced token shows the
        // log-in prompt.
        Map<String, Object> m = memberForToken(aServer, aRequest.param("token"));
        if (m == null)
            return page("Profile", "<p>Please log in first.</p>");
        return page("Profile", "<table>"
                + row("Username", m.get("username")) + row("Name", m.get("fullname")) + row("E-mail", m.get("email"))
                + row("Member id", m.get("id")) + row("VIP", m.get("vip")) + row("Wallet", m.get("wallet_balance"))
                + "</table>");
    }

    private static Object supportPage(PlatformServer aServer, PlatformServer.Request aRequest) {
        Map<String, Object> m = memberForToken(aServer, aRequest.param("token"));
        // The page also shows without a live token, only without the "signed in as" line.
        String who = m == null ? "" : "<p>Signed in as " + html(m.get("username")) + " (member " + html(m.get("id")) + ").</p>";
        return page("Contact support", who + "<p>Write to our support team and tell us your username and what happened.</p>");
    }

    /** The top-up requests (billing/topup/init and express) the member made, with what the stand-in answered. */
    private static Object topupHistoryPage(PlatformServer aServer, PlatformServer.Request aRequest) {
        State state = state(aServer);
        Member member;
        synchronized (state) {
            // The member is looked up under the lock, which is then released while the top-up
            // requests are scanned.
            member = liveMember(state, aRequest.param("token"));
        }
        if (member == null)
            return page("Top-up history", "<p>Please log in first.</p>");
        StringBuilder rows = new StringBuilder();
        // Rows follow this list, so all init requests come before all express requests, whatever
        // order they were made in.
        List<PlatformServer.Request> topups = new ArrayList<>(aServer.requestsTo(PlatformServer.KApiPath + "/billing/topup/init"));
        topups.addAll(aServer.requestsTo(PlatformServer.KApiPath + "/billing/topup/express"));
        for (PlatformServer.Request r : topups) {
            Member owner;
            synchronized (state) {
                // tokenOwners keeps replaced tokens, so top-ups made with a token that a later
                // password change replaced still count for the member; owners are compared by
                // identity.
                owner = state.tokenOwners.get(r.param("token"));
            }
            if (owner == member) {
                // Columns are the last path segment ("init" or "express"), txn_id or else rate_id,
                // and the answer stored with the request.
                rows.append("<tr><td>").append(html(r.path.substring(r.path.lastIndexOf('/') + 1)))
                        .append("</td><td>").append(html(r.param("txn_id") != null ? r.param("txn_id") : r.param("rate_id")))
                        .append("</td><td>").append(html(r.response)).append("</td></tr>");
            }
        }
        return page("Top-up history", rows.length() == 0 ? "<p>No top-ups yet.</p>" : "<table>" + rows + "</table>");
    }

    private static Object eulaPage(PlatformServer.Request aRequest) {
        // A missing product_id prints as "null", since html() uses String.valueOf.
        return page("End user licence agreement", "<p>By playing this game (product " + html(aRequest.param("product_id"))
                + ") you agree to use your account for yourself only, not to cheat or abuse other players, and that "
                + "purchases of game items are final.</p>");
    }

    // ---------------------------------------------------------------- bookkeeping

    private static State state(PlatformServer aServer) {
        // Every handler goes through here, so all of them share the one State that aServer.area
        // keeps for the State class.
        return aServer.area(State.class, State::new);
    }

    /**
     * Apart from seeding, callers hold the State lock; the id takes nextId and advances it by one,
     * and register_time is whole seconds since the epoch.
     */
    private static Member create(State aState, String aUsername, String aPassword, String aEmail) {
        Member member = new Member();
        member.password = aPassword;
        member.json.put("id", aState.nextId++);
        member.json.put("username", aUsername);
        member.json.put("fullname", aUsername);
        member.json.put("mg_token", null);
        member.json.put("vip", false);
        member.json.put("register_time", System.currentTimeMillis() / 1000);
        member.json.put("is_register", false);
        member.json.put("email", aEmail);
        member.json.put("temporary_guest", aEmail.equalsIgnoreCase(guestEmail(aUsername)));
        member.json.put("login_source", "");
        member.json.put("wallet_balance", 0);
        member.json.put("image_url", "");
        aState.members.add(member);
        // mg_token stays null until this call gives the member its first live token.
        issueToken(aState, member);
        return member;
    }

    /** A new current token; the member's earlier tokens stop working (they answer -101). */
    private static void issueToken(State aState, Member aMember) {
        // Earlier tokens stay in tokenOwners, which lets refuseToken tell a replaced token (-101)
        // from one it never issued.
        String token = UUID.randomUUID().toString().replace("-", "");
        aMember.json.put("mg_token", token);
        aState.tokenOwners.put(token, aMember);
    }

    private static Member liveMember(State aState, String aToken) {
        // A token is live only when it is the member's current mg_token; a null or unknown token
        // gives null.
        Member member = aToken == null ? null : aState.tokenOwners.get(aToken);
        return member != null && aToken.equals(member.json.get("mg_token")) ? member : null;
    }

    /** Null for a live token; otherwise the refusal: -101 for a replaced token, KErrAccessDenied for an unknown one. */
    private static Map<String, Object> refuseToken(State aState, String aToken) {
        if (liveMember(aState, aToken) != null)
            return null;
        // A token that was issued but replaced gets KErrPermissionDenied with -101 as additional
        // error code; any other token, null included, gets KErrAccessDenied.
        if (aToken != null && aState.tokenOwners.containsKey(aToken)) {
            Map<String, Object> reply = PlatformServer.reply(KErrPermissionDenied, "");
            reply.put("additional_error_code", KPasswordChanged);
            return reply;
        }
        return PlatformServer.reply(KErrAccessDenied, "Your session is not valid. Please log in again.");
    }

    /** Null when the credentials may be used by aSelf (null for a new member); a null password is not being set. */
    private static Map<String, Object> refuseCredentials(State aState, Member aSelf, String aUsername, String aPassword,
                                                         String aEmail) {
        // The checks run in this order, so the first failure wins: "ab" gives KErrTooShort before
        // the character check, while "ab cd" gives KErrNotAllowed.
        if (aUsername == null || aEmail == null)
            return PlatformServer.reply(KErrTooShort, "");
        if (aUsername.length() > 24 || (aPassword != null && aPassword.length() > 32))
            return PlatformServer.reply(KErrTooLong, "");
        if (aUsername.length() < 4 || (aPassword != null && aPassword.length() < 6))
            return PlatformServer.reply(KErrTooShort, "");
        if (!aUsername.matches("[A-Za-z0-9_.]+"))
            return PlatformServer.reply(KErrNotAllowed, "");
        // The clash check ignores case, and skips aSelf, so a member may keep its own name or
        // change only its letter case.
        Member owner = byUsername(aState, aUsername);
        if (owner != null && owner != aSelf)
            return PlatformServer.reply(KErrAlreadyExists, "");
        // An empty e-mail never clashes, so any number of Facebook and Google members with "" can
        // exist.
        for (Member m : aState.members)
            if (m != aSelf && !aEmail.isEmpty() && aEmail.equalsIgnoreCase((String) m.json.get("email")))
                return PlatformServer.reply(KErrEmailUsed, "");
        return null;
    }

    private static Member byUsername(State aState, String aUsername) {
        for (Member m : aState.members)
            if (aUsername != null && aUsername.equalsIgnoreCase((String) m.json.get("username")))
                return m;
        return null;
    }

    /** The e-mail the SDK gives a guest, which it (and this server) reads as "temporary guest". */
    private static String guestEmail(String aUsername) {
        return aUsername + "@" + aUsername + ".com";
    }

    private static Map<String, Object> memberReply(Member aMember, boolean aCreated) {
        Map<String, Object> reply = PlatformServer.reply(KErrNone, "");
        // A shallow copy, so is_register can differ per reply without changing the stored record.
        Map<String, Object> member = new LinkedHashMap<>(aMember.json);
        member.put("is_register", aCreated);
        reply.put("member", member);
        return reply;
    }

    private static String page(String aTitle, String aBody) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(aTitle) + "</title></head><body><h1>"
                + html(aTitle) + "</h1>" + aBody + "</body></html>";
    }

    private static String row(String aName, Object aValue) {
        return "<tr><th>" + html(aName) + "</th><td>" + html(aValue) + "</td></tr>";
    }

    private static String html(Object aText) {
        // "&" is replaced first so the entities added after it are not escaped twice; null prints
        // as "null".
        return String.valueOf(aText).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
