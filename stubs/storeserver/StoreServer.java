/*
 * Stand-in for the store's server, which can't be had here. It answers the JSON POSTs that the app
 * sends to S.url, from its own state in memory (users, tokens, products with stocks of codes,
 * orders, wallets, comments), seeded from store.json beside it, and serves the payment page, the
 * update APK and images. Its bank gateway is a billing stand-in: it answers unpaid unless a test's
 * own call sets it paid. Amounts are in rials.
 */
package storeserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StoreServer {

    private final HttpServer http;
    private final JsonObject data;
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, JsonObject> logins = new HashMap<>();
    private final Set<String> oneTimeTokens = new HashSet<>();
    private final Map<String, JsonObject> orders = new HashMap<>();
    private final Map<String, JsonObject> requests = new HashMap<>();
    private final List<String> outbox = new ArrayList<>();
    private boolean bankPaid = false;
    private int sequence = 1000;

    private StoreServer() throws IOException {
        InputStream seed = StoreServer.class.getResourceAsStream("store.json");
        data = JsonParser.parseReader(new InputStreamReader(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement u : data.getAsJsonArray("users"))
            users.add(u.getAsJsonObject());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a new server with the seeded state on a free loopback port. */
    public static StoreServer start() throws IOException {
        return new StoreServer();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    public void stop() {
        http.stop(0);
    }

    /** The billing stand-in: whether the bank gateway reports the payments that follow as paid. */
    public synchronized void setBankPaid(boolean paid) {
        bankPaid = paid;
    }

    /** The flag that CheckVersion gives: whether product screens need an account. */
    public synchronized void setSignUpRequired(boolean required) {
        data.addProperty("signUpIsRequired", required);
    }

    /** The last request of that action, as the app sent it. */
    public synchronized JsonObject lastRequest(String action) {
        return requests.get(action);
    }

    /** What the server would have mailed or texted (new passwords). */
    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String m = query.get("m");
        if ("POST".equals(ex.getRequestMethod())) {
            JsonObject req = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
            requests.put(str(req, "action"), req);
            body = new Gson().toJson(act(req)).getBytes(StandardCharsets.UTF_8);
        } else if ("payment".equals(m)) {
            String result = Base64.getEncoder().encodeToString(new Gson().toJson(pay(query.get("token"))).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("Location", url() + "?m=result&r=GiftGift-Result," + result);
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        } else if ("apk".equals(m)) {
            body = str(data, "apk").getBytes(StandardCharsets.UTF_8);
            type = "application/vnd.android.package-archive";
        } else if ("image".equals(m) && data.getAsJsonObject("images").has(query.get("name"))) {
            body = Base64.getDecoder().decode(str(data.getAsJsonObject("images"), query.get("name")));
            type = "image/png";
        } else {
            body = "<html><body>GiftGift</body></html>".getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private Object act(JsonObject req) {
        switch (str(req, "action")) {
            case "RequestToken": {
                String token = UUID.randomUUID().toString();
                oneTimeTokens.add(token);
                return obj("token", token);
            }
            case "SignUp": return signUp(req);
            case "Login": {
                if (!oneTimeTokens.remove(str(req, "token")))
                    return failed("درخواست نامعتبر است");
                JsonObject user = find("username", str(req, "username"));
                if (user == null || !str(user, "password").equals(md5(str(req, "password"))))
                    return failed("نام کاربری یا رمز عبور اشتباه است");
                return loginReply(user, newLogin(user));
            }
            case "CheckLogin": {
                JsonObject user = logins.get(str(req, "token"));
                return user == null ? failed("لطفا دوباره وارد شوید") : loginReply(user, str(req, "token"));
            }
            case "ForgotPassword": return forgotPassword(req);
            case "ChangePassword": {
                JsonObject user = logins.get(str(req, "LoginToken"));
                if (user == null)
                    return failed("لطفا دوباره وارد شوید");
                if (!str(user, "password").equalsIgnoreCase(str(req, "oldPassword")))
                    return failed("رمز عبور فعلی اشتباه است");
                user.addProperty("password", str(req, "newPassword").toLowerCase(Locale.US));
                return obj("status", "success", "message", "رمز عبور تغییر کرد");
            }
            case "getAccountInformation": {
                JsonObject user = logins.get(str(req, "LoginToken"));
                if (user == null)
                    return failed("لطفا دوباره وارد شوید");
                JsonObject account = new JsonObject();
                for (String key : new String[]{"username", "firstname", "lastname", "email", "mobilephone", "usergroup"})
                    account.addProperty(key, str(user, key));
                account.addProperty("wallet", user.get("wallet").getAsLong());
                account.addProperty("invitedusers", user.get("invitedusers").getAsInt());
                JsonObject reply = obj("status", "success");
                reply.add("account", account);
                return reply;
            }
            case "CheckVersion": {
                JsonObject reply = new JsonObject();
                reply.add("version", data.get("version"));
                reply.addProperty("url", url() + "?m=apk");
                reply.add("isForce", data.get("isForce"));
                reply.add("signUpIsRequired", data.get("signUpIsRequired"));
                return reply;
            }
            case "getContactInformation": return data.get("contacts");
            case "getPurchasesList": {
                JsonObject user = logins.get(str(req, "LoginToken"));
                if (user == null)
                    return failed("لطفا دوباره وارد شوید");
                JsonObject reply = obj("status", "success");
                reply.add("result", user.getAsJsonArray("purchases"));
                return reply;
            }
            case "getFAQ": return data.get("faq");
            case "getUserComments": return data.get("comments");
            case "SubmitComment": {
                JsonObject user = logins.get(str(req, "LoginToken"));
                if (user == null)
                    return failed("لطفا دوباره وارد شوید");
                if (str(req, "comment").trim().isEmpty())
                    return failed("متن نظر خالی است");
                JsonObject comment = obj("date", now(), "comment", str(req, "comment"),
                        "name", str(user, "firstname") + " " + str(user, "lastname"), "reply", "");
                comment.addProperty("rate", Integer.parseInt(str(req, "rate")));
                data.getAsJsonArray("comments").add(comment);
                return obj("status", "success", "message", "نظر شما ثبت شد");
            }
            case "getProductListByCategoryId": {
                JsonArray products = data.getAsJsonObject("categories").getAsJsonArray(str(req, "id"));
                return products == null || products.size() == 0 ? failed("در حال حاضر این قسمت فاقد محصول است") : products;
            }
            case "CompleteOrder": return completeOrder(req);
            case "CalculateAmount": {
                if (logins.get(str(req, "LoginToken")) == null)
                    return failed("لطفا دوباره وارد شوید");
                try {
                    BigDecimal dollars = new BigDecimal(str(req, "amount"));
                    if (dollars.signum() <= 0)
                        return failed("مبلغ نامعتبر است");
                    JsonObject reply = obj("status", "success");
                    reply.addProperty("calculated", dollars.multiply(data.get("dollarRate").getAsBigDecimal()).longValue() + "");
                    reply.addProperty("wage", data.get("wage").getAsString());
                    return reply;
                } catch (NumberFormatException e) {
                    return failed("مبلغ نامعتبر است");
                }
            }
            case "SubmitCustomizedCart": return submitCustomizedCart(req);
            case "ChargeWallet": {
                JsonObject user = logins.get(str(req, "LoginToken"));
                if (user == null)
                    return failed("لطفا دوباره وارد شوید");
                long toman = parseLong(str(req, "amount").replace(",", ""));
                if (toman <= 0)
                    return failed("مبلغ نامعتبر است");
                JsonObject order = obj("kind", "wallet", "paymentgateway", "bank");
                order.addProperty("total", toman * 10);
                return obj("token", addOrder(order, user));
            }
            default:
                return failed("unknown action");
        }
    }

    private Object signUp(JsonObject req) {
        if (!oneTimeTokens.remove(str(req, "token")))
            return failed("درخواست نامعتبر است");
        for (String key : new String[]{"firstname", "lastname", "email", "username", "password"})
            if (str(req, key).trim().isEmpty())
                return failed("لطفا همه فیلدهای لازم را پر کنید");
        if (find("username", str(req, "username")) != null)
            return failed("این نام کاربری قبلا ثبت شده است");
        if (find("email", str(req, "email")) != null)
            return failed("این ایمیل قبلا ثبت شده است");
        JsonObject user = new JsonObject();
        for (String key : new String[]{"firstname", "lastname", "email", "mobilephone", "username", "phone"})
            user.addProperty(key, str(req, key));
        user.addProperty("id", "" + (++sequence));
        user.addProperty("password", md5(str(req, "password")));
        user.addProperty("usergroup", "عادی");
        user.addProperty("wallet", 0);
        user.addProperty("invitedusers", 0);
        user.add("purchases", new JsonArray());
        users.add(user);
        return obj("status", "success", "logintoken", newLogin(user));
    }

    private Object forgotPassword(JsonObject req) {
        String input = str(req, "input");
        JsonObject user = str(req, "username").isEmpty() ? find("email", input) : find("username", str(req, "username"));
        if (user == null || !(input.equalsIgnoreCase(str(user, "email")) || input.equals(str(user, "mobilephone"))))
            return failed("کاربری با این مشخصات پیدا نشد");
        String password = UUID.randomUUID().toString().substring(0, 8);
        user.addProperty("password", md5(password));
        outbox.add(input + ": " + password);
        return obj("status", "success", "message", "رمز عبور جدید برای شما ارسال شد");
    }

    private Object completeOrder(JsonObject req) {
        if (!oneTimeTokens.remove(str(req, "token")))
            return failed("درخواست نامعتبر است");
        JsonArray items = new JsonArray();
        long total = 0;
        for (JsonElement e : req.getAsJsonArray("cart")) {
            int id = e.getAsJsonObject().get("id").getAsInt(), q = e.getAsJsonObject().get("q").getAsInt();
            JsonObject product = product(id);
            if (product == null || q < 1)
                return failed("محصول پیدا نشد");
            if (product.has("codes") && product.getAsJsonArray("codes").size() < q)
                return failed("موجودی این محصول کافی نیست");
            JsonObject item = obj("title", str(product, "title"));
            item.addProperty("id", id);
            item.addProperty("q", q);
            items.add(item);
            total += product.get("price").getAsLong() * q;
        }
        JsonObject order = obj("kind", "order", "paymentgateway", "wallet".equals(str(req, "paymentgateway")) ? "wallet" : "bank");
        for (String key : new String[]{"firstname", "lastname", "mobilephone", "email", "desc"})
            order.addProperty(key, str(req, key));
        order.add("items", items);
        order.add("usercustomfields", req.get("usercustomfields"));
        order.addProperty("total", total);
        return startOrder(order, find("email", str(req, "email")), false);
    }

    private Object submitCustomizedCart(JsonObject req) {
        JsonObject user = logins.get(str(req, "LoginToken"));
        if (user == null)
            return failed("لطفا دوباره وارد شوید");
        if (!oneTimeTokens.remove(str(req, "token")))
            return failed("درخواست نامعتبر است");
        if (str(req, "comment").trim().isEmpty())
            return failed("توضیح محصول لازم است");
        long unit;
        try {
            unit = new BigDecimal(str(req, "amount")).multiply(data.get("dollarRate").getAsBigDecimal()).longValue()
                    + data.get("wage").getAsLong();
        } catch (NumberFormatException e) {
            return failed("مبلغ نامعتبر است");
        }
        JsonObject order = obj("kind", "custom", "paymentgateway", "wallet".equals(str(req, "paymentgateway")) ? "wallet" : "bank",
                "desc", str(req, "comment"));
        order.addProperty("total", unit * req.get("quantity").getAsInt());
        return startOrder(order, user, true);
    }

    /** Keeps the order until its payment page; a wallet order needs an account whose balance covers it. */
    private Object startOrder(JsonObject order, JsonObject user, boolean withStatus) {
        if ("wallet".equals(str(order, "paymentgateway"))
                && (user == null || user.get("wallet").getAsLong() < order.get("total").getAsLong()))
            return failed("موجودی کیف پول شما کافی نیست");
        String token = addOrder(order, user);
        return withStatus ? obj("status", "success", "token", token) : obj("token", token);
    }

    private String addOrder(JsonObject order, JsonObject user) {
        String token = "pay-" + UUID.randomUUID();
        if (user != null)
            order.addProperty("username", str(user, "username"));
        orders.put(token, order);
        return token;
    }

    /** The payment page: pays the order from the wallet or through the bank, then delivers it. */
    private JsonObject pay(String token) {
        JsonObject order = orders.get(token);
        if (order == null)
            return failed("سفارش پیدا نشد");
        if (order.has("result"))
            return order.getAsJsonObject("result");
        JsonObject user = order.has("username") ? find("username", str(order, "username")) : null;
        long total = order.get("total").getAsLong();
        boolean wallet = "wallet".equals(str(order, "paymentgateway"));
        if (wallet && (user == null || user.get("wallet").getAsLong() < total))
            return failed("موجودی کیف پول شما کافی نیست");
        if (!wallet && !bankPaid)
            return failed("پرداخت انجام نشد");
        for (JsonElement e : order.has("items") ? order.getAsJsonArray("items") : new JsonArray()) {
            JsonObject product = product(e.getAsJsonObject().get("id").getAsInt());
            if (product.has("codes") && product.getAsJsonArray("codes").size() < e.getAsJsonObject().get("q").getAsInt())
                return failed("موجودی این محصول کافی نیست");
        }
        if (user != null)
            user.addProperty("wallet", user.get("wallet").getAsLong() + ("wallet".equals(str(order, "kind")) ? total : wallet ? -total : 0));

        JsonObject result = new JsonObject();
        for (String key : new String[]{"firstname", "lastname", "mobilephone", "email"})
            result.addProperty(key, str(order, key));
        sequence++;
        result.addProperty("paymentgateway", wallet ? "wallet" : "bank");
        result.addProperty("paymentref", wallet ? "W" + sequence : "R" + sequence);
        result.addProperty("purchasecode", "P" + sequence);
        JsonArray egoods = new JsonArray(), virtuals = new JsonArray(), customcart = new JsonArray();
        StringBuilder codes = new StringBuilder(), texts = new StringBuilder();
        String title = "wallet".equals(str(order, "kind")) ? "" : "سفارش درخواستی";
        for (JsonElement e : order.has("items") ? order.getAsJsonArray("items") : new JsonArray()) {
            JsonObject item = e.getAsJsonObject(), product = product(item.get("id").getAsInt());
            title = str(product, "title");
            if (product.has("codes")) {
                for (int i = 0; i < item.get("q").getAsInt(); i++) {
                    String code = product.getAsJsonArray("codes").remove(0).getAsString();
                    JsonObject value = obj("title", "کد", "value", code);
                    JsonArray values = new JsonArray();
                    values.add(value);
                    JsonObject good = obj("title", title, "image", "");
                    good.add("data", values);
                    egoods.add(good);
                    codes.append(code).append('\n');
                }
            } else {
                String text = item.get("q").getAsInt() + " x " + title + " -> " + order.get("usercustomfields");
                virtuals.add(obj("title", title, "image", "", "text", text));
                texts.append(text).append('\n');
            }
        }
        if ("custom".equals(str(order, "kind"))) {
            customcart.add(obj("title", title, "note", str(order, "desc")));
            texts.append(str(order, "desc"));
        }
        result.add("egoods", egoods);
        result.add("virtuals", virtuals);
        result.add("customcart", customcart);
        result.addProperty("totalprice", "" + total);
        long balance = user == null ? 0 : user.get("wallet").getAsLong();
        result.addProperty("wallet", "" + balance);

        JsonObject reply = obj("status", "success", "datetime", now());
        reply.addProperty("wallet", balance);
        reply.add("result", result);
        order.add("result", reply);
        if (user != null) {
            JsonObject row = obj("title", title, "paymentgateway", str(result, "paymentgateway"),
                    "paymentref", str(result, "paymentref"), "purchasecode", str(result, "purchasecode"),
                    "datetime", str(reply, "datetime"), "egoods", codes.toString());
            row.addProperty("virtuals", texts.toString());
            row.addProperty("totalprice", total);
            user.getAsJsonArray("purchases").add(row);
        }
        return reply;
    }

    private JsonObject loginReply(JsonObject user, String loginToken) {
        JsonObject info = obj("id", str(user, "id"), "fullname", str(user, "firstname") + " " + str(user, "lastname"),
                "reflink", url() + "?m=refer&u=" + str(user, "username"), "logintoken", loginToken);
        info.addProperty("wallet", user.get("wallet").getAsLong());
        JsonObject reply = obj("status", "success");
        reply.add("userinfo", info);
        return reply;
    }

    private String newLogin(JsonObject user) {
        String token = UUID.randomUUID().toString();
        logins.put(token, user);
        return token;
    }

    private JsonObject find(String key, String value) {
        for (JsonObject user : users)
            if (str(user, key).equalsIgnoreCase(value) && !value.isEmpty())
                return user;
        return null;
    }

    private JsonObject product(int id) {
        for (Map.Entry<String, JsonElement> category : data.getAsJsonObject("categories").entrySet())
            for (JsonElement p : category.getValue().getAsJsonArray())
                if (p.getAsJsonObject().get("id").getAsInt() == id)
                    return p.getAsJsonObject();
        return null;
    }

    private static JsonObject failed(String message) {
        return obj("status", "failed", "message", message);
    }

    private static JsonObject obj(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
