/*
 * Stand-in for the game platform's servers (launching, login, cross promotion, payment, logging,
 * push): one plain HTTP server on loopback, written with the JDK's com.sun.net.httpserver. The
 * manifest's launching URL points at it; every other server URL comes from its launching answer.
 * It records each request, so tests and the example can see what reached the servers.
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlatformServer {
    /** The port of the manifest's launching URL. */
    public static final int PORT = 18080;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;

    /** A request that reached the server: its path and parameters. */
    public static class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final HttpServer mServer;
    private final Map<String, Long> mMembers = new HashMap<String, Long>();
    private final Map<String, String[]> mIssuedTokens = new HashMap<String, String[]>();
    private final Map<String, Long> mTickets = new HashMap<String, Long>();
    private final Map<String, Long> mPushDevices = new HashMap<String, Long>();
    private final Map<Long, boolean[]> mAdAgreements = new HashMap<Long, boolean[]>();
    private final Map<Long, String> mCertDates = new HashMap<Long, String>();
    /** The promotions the CGP server holds for every member; each has its "shape" (0 normal, 1 ending, 2 free charge). */
    public final List<JSONObject> promotions = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final java.util.Set<String> mPendingRewards = new java.util.HashSet<String>();
    /** The payment server: prepared transactions (txId to member and product), and the items granted. */
    private final Map<Long, String[]> mTransactions = new HashMap<Long, String[]>();
    public final List<String> grantedItems = Collections.synchronizedList(new ArrayList<String>());
    /** Whether the store asks the player to confirm. */
    public boolean useConfirmPopup = true;
    /** An answer to give once, by path, instead of the usual one. */
    public final Map<String, String> nextAnswers = new HashMap<String, String>();
    /** The salt of the T store receipts the client makes. */
    private static final String TSTORE_RECEIPT_SALT = "RECEIPT_SALT_PLACEHOLDER";

    public PlatformServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.createContext("/", this::handle);
        try {
            promotions.add(promotion(101, 0, 0, 0, 1, "Star Farm"));
            promotions.add(promotion(102, 0, 0, 1, 1, "Sky Racer"));
            promotions.add(promotion(103, 0, 0, 2, 2, "Gem Town"));
            promotions.add(promotion(104, 0, 1, 0, 1, "Summer Event"));
            promotions.add(promotion(105, 0, 2, 0, 1, "Fan Site"));
            promotions.add(promotion(201, 1, 0, 0, 4, "Moon Miner"));
            promotions.add(promotion(301, 2, 0, 0, 5, "Free Gems"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A promotion of another game; serviceType 0 cross promotion, 1 web view event, 2 browser event. */
    private static JSONObject promotion(int id, int shape, int serviceType, int promotionType, int typeCode, String name) throws JSONException {
        String pkg = "com.example." + name.toLowerCase().replace(" ", "");
        return new JSONObject().put("id", id).put("shape", shape).put("serviceType", serviceType)
                .put("promotionType", promotionType).put("typeCode", typeCode).put("name", name)
                .put("packageName", pkg).put("promotionGameNo", 20000 + id).put("rewardGameNo", 10001)
                .put("androidStoreUrl", "market://details?id=" + pkg).put("promotionUrl", BASE_URL + "/event/" + id + ".html")
                .put("rewardCode", "GEM").put("rewardValue", id).put("bubbleText", "Play " + name + "!")
                .put("buttonUrl", BASE_URL + "/img/button" + id + ".png")
                .put("bannerPortUrl", BASE_URL + "/img/port" + id + ".png").put("bannerLandUrl", BASE_URL + "/img/land" + id + ".png");
    }

    public PlatformServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The requests that reached that path, in order. */
    public List<Request> requestsTo(String path) {
        List<Request> found = new ArrayList<Request>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseParams(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        parseParams(body.toString("UTF-8"), params);
        String path = exchange.getRequestURI().getPath();
        requests.add(new Request(path, params));

        String answer;
        String type = "application/json; charset=UTF-8";
        try {
            answer = answer(path, params);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (answer.startsWith("<")) {
            type = "text/html; charset=UTF-8";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void parseParams(String encoded, Map<String, String> params) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** The member number of an account, given at its first login. */
    public synchronized long memberOf(String account) {
        Long memberNo = mMembers.get(account);
        if (memberNo == null) {
            memberNo = 1000001L + mMembers.size();
            mMembers.put(account, memberNo);
        }
        return memberNo;
    }

    /** The member a ticket was given to, or 0. */
    public synchronized long memberOfTicket(String ticket) {
        Long memberNo = ticket == null ? null : mTickets.get(ticket);
        return memberNo == null ? 0 : memberNo;
    }

    /** The answer to a request, or null for an unknown path. */
    private synchronized String answer(String path, Map<String, String> params) throws JSONException {
        switch (path) {
            case "/launching":
                return launching().toString();
            case "/login/login.nhn":
                return loginPage(params);
            case "/login/complete":
                return "<html><body>Logged in.</body></html>";
            case "/login/tokenLogin.nhn":
                return tokenLogin(params).toString();
            case "/joga/agreement.html":
                return "<html><body><h1>Terms of service</h1><p>The agreement of the game.</p></body></html>";
            case "/cert/ixrorio/page":
            case "/cert/toast/page":
                if (validTicket(params)) {
                    mCertDates.put(Long.parseLong(params.get("memberNo")), new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()));
                }
                return "<html><body>Certified.</body></html>";
            default:
                break;
        }
        if (path.startsWith("/log/")) {
            return ok().toString();
        }
        if (path.startsWith("/payment/")) {
            return payment(path, params);
        }
        if (path.startsWith("/CGPServer/")) {
            return cgp(path, params).toString();
        }
        if (path.startsWith("/cgpweb/") || path.startsWith("/event/")) {
            return "<html><body>" + path + "</body></html>";
        }
        if (!validTicket(params)) {
            return (path.startsWith("/push/") || path.startsWith("/cert/") || path.startsWith("/webclient/"))
                    ? new JSONObject().put("resultCode", 1).put("resultMessage", "invalid ticket").toString() : null;
        }
        long memberNo = Long.parseLong(params.get("memberNo"));
        switch (path) {
            case "/push/register":
                mPushDevices.put(params.get("deviceId"), memberNo);
                return ok().toString();
            case "/push/unregister":
                mPushDevices.remove(params.get("deviceId"));
                return ok().toString();
            case "/push/send":
                return mPushDevices.containsValue(Long.valueOf(params.get("receiverNo"))) ? ok().toString()
                        : new JSONObject().put("resultCode", 2).put("resultMessage", "the receiver does not take pushes").toString();
            case "/push/setAdAgreement":
                mAdAgreements.put(memberNo, new boolean[] {Boolean.parseBoolean(params.get("adAgreement")),
                        Boolean.parseBoolean(params.get("nightAdAgreement"))});
                // fall through: the answer is the agreement now kept
            case "/push/getAdAgreement": {
                boolean[] agreement = mAdAgreements.containsKey(memberNo) ? mAdAgreements.get(memberNo) : new boolean[2];
                return ok().put("adAgreement", agreement[0]).put("nightAdAgreement", agreement[1]).toString();
            }
            case "/cert/ixrorio/check":
                return ok().put("lastCertDate", mCertDates.get(memberNo)).put("isAdultCertTarget", !mCertDates.containsKey(memberNo)).toString();
            case "/cert/toast/check":
                return ok().put("lastCertDate", mCertDates.get(memberNo)).put("isValid", mCertDates.containsKey(memberNo)).toString();
            default:
                return path.startsWith("/webclient/") ? ok().put("path", path).put("memberNo", memberNo).toString() : null;
        }
    }

    /** The CGP server: the promotions of each shape, and the rewards a member has started and not completed. */
    private JSONObject cgp(String path, Map<String, String> params) throws JSONException {
        String member = params.get("memberNo");
        switch (path) {
            case "/CGPServer/CheckPromotion": {
                org.json.JSONArray shapes = new org.json.JSONArray();
                for (int shape = 0; shape < 3; shape++) {
                    org.json.JSONArray list = new org.json.JSONArray();
                    int state = 0;
                    synchronized (promotions) {
                        for (JSONObject promotion : promotions) {
                            if (promotion.getInt("shape") == shape) {
                                list.put(promotion);
                                state = Math.max(state, mPendingRewards.contains(member + ":" + promotion.getInt("id")) ? 2 : 1);
                            }
                        }
                    }
                    shapes.put(new JSONObject().put("shape", shape).put("state", state).put("promotions", list));
                }
                return ok().put("shapes", shapes);
            }
            case "/CGPServer/ReqPromotionStart":
                synchronized (promotions) {
                    for (JSONObject promotion : promotions) {
                        if (String.valueOf(promotion.getInt("id")).equals(params.get("promotionId")) && promotion.getInt("promotionType") != 0) {
                            mPendingRewards.add(member + ":" + params.get("promotionId"));
                        }
                    }
                }
                return ok();
            case "/CGPServer/ReqSingleGameRewardCompleted":
                return mPendingRewards.remove(member + ":" + params.get("promotionId")) ? ok()
                        : new JSONObject().put("resultCode", 3).put("resultMessage", "no reward to complete");
            default:
                return ok();
        }
    }

    /** Prepare gives a transaction id; add item grants the item of a prepared transaction once. */
    private String payment(String path, Map<String, String> params) throws JSONException {
        if (nextAnswers.containsKey(path)) {
            return nextAnswers.remove(path);
        }
        switch (path) {
            case "/payment/prepare": {
                long txId = 5000001L + mTransactions.size();
                mTransactions.put(txId, new String[] {params.get("memberNo"), params.get("productId"), "PREPARED"});
                return ok().put("txId", txId).put("useConfirmPopup", useConfirmPopup).toString();
            }
            case "/payment/addItem": {
                String[] tx = mTransactions.get(Long.valueOf(params.get("txId")));
                if (tx == null || !"PREPARED".equals(tx[2]) || !tx[0].equals(params.get("memberNo")) || !tx[1].equals(params.get("productId"))) {
                    return new JSONObject().put("resultCode", 2).put("status", "FAIL").put("resultMessage", "no prepared transaction").toString();
                }
                if ("TS".equals(params.get("storeId")) && !new JSONObject(params.get("receipt")).getString("receipt").equals(
                        md5(tx[0] + TSTORE_RECEIPT_SALT + params.get("txId")))) {
                    return new JSONObject().put("resultCode", 3).put("status", "FAIL").put("resultMessage", "bad receipt").toString();
                }
                tx[2] = "GRANTED";
                grantedItems.add(tx[0] + ":" + tx[1] + ":" + params.get("txId"));
                return ok().put("status", "GRANTED").put("resultMessage", "item granted").toString();
            }
            default:
                return ok().toString();
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("resultCode", 0);
    }

    /** Whether the request carries a ticket the login gave to its memberNo. */
    private boolean validTicket(Map<String, String> params) {
        long owner = memberOfTicket(params.get("ticket"));
        return owner > 0 && String.valueOf(owner).equals(params.get("memberNo"));
    }

    /** The members whose devices take pushes. */
    public synchronized java.util.Collection<Long> pushMembers() {
        return new ArrayList<Long>(mPushDevices.values());
    }

    /**
     * The login page: a form with an id and a password that submits to this page. A filled form
     * answers a page whose link ends on a URL that carries a new token for that id and its secret;
     * an empty field answers the form again with a message.
     */
    private String loginPage(Map<String, String> params) {
        String idpCode = params.get("idpCode");
        String id = params.get("id");
        String password = params.get("password");
        if (id == null || id.isEmpty() || password == null || password.isEmpty()) {
            String message = id == null && password == null ? "" : "<p id=\"message\">Enter your id and password.</p>";
            return "<html><body>" + message + "<form action=\"" + BASE_URL + "/login/login.nhn\" method=\"get\">"
                    + "<input type=\"hidden\" name=\"idpCode\" value=\"" + idpCode + "\">"
                    + "<input type=\"text\" name=\"id\"><input type=\"password\" name=\"password\">"
                    + "<input type=\"submit\" value=\"Log in\"></form></body></html>";
        }
        String token = UUID.randomUUID().toString();
        String secret = UUID.randomUUID().toString();
        mIssuedTokens.put(token, new String[] {secret, idpCode + ":" + id});
        return "<html><body><a id=\"login\" href=\"" + BASE_URL + "/login/complete?token=" + token
                + "&tokenSecret=" + secret + "\">Log in</a></body></html>";
    }

    /** A login with a Google token ("gtoken:" + account) or an issued token and its secret. */
    private JSONObject tokenLogin(Map<String, String> params) throws JSONException {
        String account = null;
        String snsToken = params.get("snsToken");
        if ("google".equals(params.get("snsCd")) && snsToken != null && snsToken.startsWith("gtoken:")) {
            account = snsToken.substring("gtoken:".length());
        } else {
            String[] issued = mIssuedTokens.remove(String.valueOf(params.get("token")));
            if (issued != null && issued[0].equals(params.get("tokenSecret"))) {
                account = issued[1];
            }
        }
        if (account == null) {
            return new JSONObject().put("resultCode", 1).put("resultMessage", "invalid token");
        }
        String ticket = UUID.randomUUID().toString();
        mTickets.put(ticket, memberOf(account));
        return new JSONObject().put("resultCode", 0).put("memberNo", memberOf(account)).put("ticket", ticket);
    }

    private static JSONObject launching() throws JSONException {
        return new JSONObject()
                .put("cgpInfo", new JSONObject()
                        .put("serverUrl", BASE_URL)
                        .put("was", BASE_URL + "/cgpweb"))
                .put("loginUrls", new JSONObject()
                        .put("toastLoginUrl", BASE_URL + "/login/"))
                .put("idpInfo", new JSONObject()
                        .put("google", new JSONObject().put("id", "GOOGLE").put("clientId", "game-google-client"))
                        .put("ixrorio", new JSONObject().put("id", "IXRORIO").put("clientId", "game-ixrorio-client")))
                .put("serverUrls", new JSONObject()
                        .put("pushUrl", BASE_URL + "/push")
                        .put("logUrl", BASE_URL + "/log")
                        .put("certUrl", BASE_URL + "/cert")
                        .put("jogaUrl", BASE_URL + "/joga/agreement.html")
                        .put("webClientUrl", BASE_URL + "/webclient")
                        .put("paymentUrl", BASE_URL + "/payment"));
    }
}
