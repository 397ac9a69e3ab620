// Stand-in for the app's backend API, for tests and the local start; not the real server.
// In-memory state and one handler per endpoint of ApiInterface.kt. Reply shapes (keys, string
// values, status/error codes) follow what the app's callers parse.
package com.example.mew.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Accounts: api/customer/register creates an account whose email is NOT verified
 * (email_verified_at null). Login still succeeds and issues a token, so the app shows "not yet
 * verified / Resend verification email"; api/email/verification/send (the resend button) stands
 * for the user clicking the emailed link and verifies the account at once, so the next login goes
 * on. (Login.kt can only call the resend endpoint after a successful login, since it needs the
 * token, so ED10/ED24 are not used.) Seed accounts in data.json are verified.
 * KYC: a submission is pending ("0") until the customer's next login (or CCO status request), when
 * the data.json "kyc_review" rules decide it by id_number prefix; seed accounts carry their status.
 * 2FA: email codes are 6 digits, valid 5 minutes, single use (StubServer.lastEmailCode reads them);
 * Google codes are TOTP (RFC 6238, HmacSHA1, 30 s, 6 digits, +-1 step) on the base32 secret that
 * api/twofa/google/generate returns as "2fa_code".
 */
final class Backend {
    enum Auth { NONE, APP, USER }

    interface Handler { Object run(Call call) throws Exception; }

    static final class Call {
        final Map<String, String> fields = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String authorization;
        Customer me;

        String f(String key) {
            String v = fields.get(key);
            return v == null ? "" : v.trim();
        }
    }

    static final class Reply {
        final int code;
        final Object body;
        Reply(int code, Object body) { this.code = code; this.body = body; }
    }

    static final class Image {
        final String type;
        final byte[] bytes;
        Image(String type, byte[] bytes) { this.type = type; this.bytes = bytes; }
    }

    static final class Customer {
        final String id;
        String username, email, salt, pwHash, name = "", contactNo = "", countryId = "", userType = "Normal";
        String referralCode, referrerId = "", verifiedAt, deviceToken = "", pin, edaNumber;
        String kyc, kycReason, kycIdNumber = "";                    // kyc: null none, "0" pending, "1" ok, "2" rejected
        String ccoKyc, ccoReason, ccoIdNumber = "", ccoName = "", ccoIntroducerId = "";
        BigDecimal edc = BigDecimal.ZERO, stake = BigDecimal.ZERO, usdt = BigDecimal.ZERO;
        boolean emailTfa, googleTfa;
        String googleSecret, emailCode, lastEmailCode;
        long emailCodeExpires;
        byte[] image;
        int imageVersion;
        int cartNo = 1;
        final List<Map<String, Object>> ledger = new ArrayList<>(), withdrawals = new ArrayList<>(),
                conversions = new ArrayList<>(), stakes = new ArrayList<>(), packages = new ArrayList<>(),
                cart = new ArrayList<>(), orders = new ArrayList<>();
        final Map<String, BigDecimal> dailyUse = new HashMap<>();

        Customer(String id) { this.id = id; }

        String displayName() { return name.isEmpty() ? username : name; }
    }

    private static final String TS = "yyyy-MM-dd HH:mm:ss", ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final long CODE_MILLIS = 5 * 60_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String base; // http://127.0.0.1:PORT/mew/admin/
    private final Map<String, Object> data;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // login token -> customer id
    private final Set<String> secretCodes = new HashSet<>(), accessCodes = new HashSet<>();
    private int nextCustomerId = 1, ledgerSeq, refSeq, cartItemSeq, stakeSeq;

    private static final class Route {
        final Auth auth;
        final Handler handler;
        Route(Auth auth, Handler handler) { this.auth = auth; this.handler = handler; }
    }

    /**
     * Accounts, tokens, 2FA codes and balances live only in these in-memory maps and in the parsed
     * data map, which some handlers change in place. Nothing is written back to the data file, so
     * every start begins again from the seed accounts.
     */
    Backend(Path dataFile, String base) throws IOException {
        this.base = base;
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(r, new TypeToken<Map<String, Object>>() { }.getType());
        }
        for (Map<String, Object> seed : rows("accounts")) seed(seed);
        registerRoutes();
    }

    // ---------------------------------------------------------------- routing and auth

    private void registerRoutes() {
        // before login
        route("api/customer/register", Auth.NONE, this::register);
        route("api/auth/login", Auth.NONE, this::login);
        route("api/customer/forgot/password", Auth.NONE, this::forgotPassword);
        route("api/email/verification/send", Auth.NONE, this::resendVerification);
        route("api/secret/code/generate", Auth.NONE, this::secretCode);
        route("api/access/code/generate", Auth.NONE, this::accessCode);
        // reference data (login token or app access code)
        route("api/country/list", Auth.APP, c -> ok("", "data", countries()));
        route("api/announcement/list", Auth.APP, this::announcements);
        route("api/plan/list", Auth.APP, this::plans);
        route("api/system/date/time", Auth.APP, this::systemTime);
        route("api/nft/category/list", Auth.APP, c -> ok("", "data", rows("nft_categories")));
        route("api/nft/item/list", Auth.APP, this::nftItems);
        route("api/cco/package/list", Auth.APP, c -> ok("", "data", rows("cco_packages")));
        route("api/edcoin/rate", Auth.APP, c -> ok("", "data", obj("rate", str(map(data.get("rates")), "edc_usdt"))));
        route("api/transaction/withdrawal/setup", Auth.APP, this::withdrawalSetup);
        // account
        route("api/auth/logout", Auth.USER, this::logout);
        route("api/customer/profile/data", Auth.USER, c -> ok("", "data", profile(c.me)));
        route("api/customer/profile/update", Auth.USER, this::profileUpdate);
        route("api/customer/change/password", Auth.USER, this::changePassword);
        route("api/customer/account/delete", Auth.USER, this::deleteAccount);
        route("api/customer/referral/code", Auth.USER, c -> ok("", "data", obj("referral_code", c.me.referralCode,
                "referral_link", base + "register?referral_code=" + c.me.referralCode)));
        route("api/customer/pin/setup", Auth.USER, this::pinSetup);
        route("api/customer/pin/validate", Auth.USER, this::pinValidate);
        route("api/customer/kyc/register", Auth.USER, this::kycRegister);
        // 2FA
        route("api/customer/auth/status", Auth.USER, c -> ok("", "data", obj(
                "two_factor_auth_email_verified", flag(c.me.emailTfa), "two_factor_auth_authy_verified", flag(c.me.googleTfa))));
        route("api/twofa/validate", Auth.USER, this::twoFaValidate);
        route("api/twofa/email/generate", Auth.USER, c -> emailCode(c, "enable email 2FA"));
        route("api/twofa/email/request/code", Auth.USER, c -> emailCode(c, "transaction type " + c.f("transaction_type")));
        route("api/twofa/email/enable", Auth.USER, c -> setEmailTfa(c, true));
        route("api/twofa/email/disable", Auth.USER, c -> setEmailTfa(c, false));
        route("api/twofa/google/generate", Auth.USER, this::googleGenerate);
        route("api/twofa/google/enable", Auth.USER, c -> setGoogleTfa(c, true));
        route("api/twofa/google/disable", Auth.USER, c -> setGoogleTfa(c, false));
        // wallet, transfer, withdrawal
        route("api/customer/wallet/data", Auth.USER, c -> ok("", "data", wallet(c.me)));
        route("api/customer/wallet/ledger/data", Auth.USER, c -> c.me.ledger.isEmpty()
                ? fail("ED31", "No record found.") : ok("", "data", c.me.ledger));
        route("api/transaction/p2p/validate/receiver", Auth.USER, this::validateReceiver);
        route("api/transaction/p2p/transfer", Auth.USER, this::transfer);
        route("api/transaction/withdrawal/fee", Auth.USER, this::withdrawalFee);
        route("api/transaction/withdrawal/withdraw", Auth.USER, this::withdraw);
        route("api/customer/withdrawal/logs", Auth.USER, c -> ok("", "data", c.me.withdrawals));
        // conversion to EDPoints / EDPay
        route("api/rate/currency/code", Auth.USER, this::conversionRate);
        route("api/transaction/conversion/rate", Auth.USER, this::conversionRate);
        route("api/transaction/conversion/user/verify", Auth.USER, this::conversionVerify);
        route("api/transaction/conversion/compute", Auth.USER, this::conversionCompute);
        route("api/transaction/conversion/convert/transfer", Auth.USER, this::conversion);
        route("api/customer/conversion/logs", Auth.USER, c -> ok("", "data", c.me.conversions));
        // staking
        route("api/customer/plan/compute/earnings", Auth.USER, this::stakeCompute);
        route("api/customer/plan/staked/save", Auth.USER, this::stakeSave);
        route("api/customer/plan/staked/list", Auth.USER, c -> c.me.stakes.isEmpty()
                ? fail("ED31", "No staked plan found.") : ok("", "data", c.me.stakes));
        route("api/customer/plan/staked/close", Auth.USER, this::stakeClose);
        // CCO
        route("api/cco/edpoints/wallet/balance", Auth.USER, this::edpointsBalance);
        route("api/cco/usdt/wallet/balance", Auth.USER, c -> ok("", "data", obj("usdt_balance", money(c.me.usdt))));
        route("api/cco/usdt/wallet/address", Auth.USER, c -> ok("", "data", obj("wallet_address", address("usdt", c.me))));
        route("api/cco/edpoints/check/eda/number", Auth.USER, c -> bindEda(c, false));
        route("api/cco/edpoints/bind/eda/number", Auth.USER, c -> bindEda(c, true));
        route("api/cco/referral/code/validate", Auth.USER, this::ccoReferralValidate);
        route("api/cco/referral/code/get", Auth.USER, this::ccoReferralGet);
        route("api/cco/referral/tree", Auth.USER, this::ccoReferralTree);
        route("api/cco/kyc/id/type", Auth.USER, c -> ok("", "data", rows("id_types")));
        route("api/cco/kyc/register", Auth.USER, this::ccoKycRegister);
        route("api/cco/kyc/status/request", Auth.USER, this::ccoKycStatus);
        route("api/cco/customer/package/logs", Auth.USER, c -> ok("", "data", c.me.packages));
        route("api/cco/customer/package/compute", Auth.USER, this::packageCompute);
        // NFT
        route("api/nft/cart/list", Auth.USER, this::cartList);
        route("api/nft/cart/item/add", Auth.USER, this::cartAdd);
        route("api/nft/cart/item/delete", Auth.USER, this::cartRemove);
        route("api/nft/cart/checkout", Auth.USER, this::cartCheckout);
        route("api/nft/transaction/request/create", Auth.USER, this::nftBuyNow);
    }

    private void route(String path, Auth auth, Handler h) { routes.put(path, new Route(auth, h)); }

    /**
     * Every endpoint runs under this one lock, so handlers change the shared maps and counters one
     * call at a time. A bearer value is either a login token or, on APP routes only, an access
     * code.
     */
    synchronized Reply dispatch(String path, Call call) {
        Route route = routes.get(path);
        if (route == null) return new Reply(404, fail("ED404", "Not found."));
        String bearer = call.authorization != null && call.authorization.startsWith("Bearer ")
                ? call.authorization.substring(7).trim() : null;
        if (route.auth != Auth.NONE) {
            String id = bearer == null ? null : tokens.get(bearer);
            boolean appOnly = route.auth == Auth.APP && bearer != null && accessCodes.contains(bearer);
            if ((id == null || !customers.containsKey(id)) && !appOnly) {
                return new Reply(401, obj("status", "error", "message", "Unauthenticated."));
            }
            call.me = id == null ? null : customers.get(id);
            String claimed = call.fields.containsKey("customer_id") ? call.f("customer_id") : call.f("id");
            if (route.auth == Auth.USER && !claimed.isEmpty() && !claimed.equals(call.me.id)) {
                return new Reply(403, fail("ED403", "This token does not belong to customer " + claimed + "."));
            }
        }
        try {
            Object result = route.handler.run(call);
            return result instanceof Reply ? (Reply) result : new Reply(200, result);
        } catch (Exception e) {
            e.printStackTrace();
            return new Reply(500, fail("ED500", "Server error: " + e));
        }
    }

    // ---------------------------------------------------------------- reply helpers

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(String message, Object... kv) {
        Map<String, Object> m = obj("status", "success", "message", message);
        m.putAll(obj(kv));
        return m;
    }

    /**
     * Error codes the app branches on: ED09 unknown account, ED11 wrong password, ED17 id number
     * taken, ED18 bad referral code, ED31 no records, ED52 insufficient balance, ED54/ED55/ED56/ED62
     * staking min/max/cap/balance. Others are ours (ED20 bad 2FA code, ED01..ED06 validation, ...).
     */
    static Map<String, Object> fail(String code, String message) { return fail(code, "", message); }

    static Map<String, Object> fail(String code, String title, String message) {
        return obj("status", "fail", "message", message, "error_code", code, "title", title);
    }

    // ---------------------------------------------------------------- before login

    private Object register(Call c) {
        String username = c.f("username"), email = c.f("email"), password = c.f("password");
        if (username.isEmpty()) return fail("ED01", "The username field is required.");
        if (find(username) != null) return fail("ED02", "The username has already been taken.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("ED03", "The email must be a valid email address.");
        if (find(email) != null) return fail("ED05", "The email has already been taken.");
        String problem = passwordProblem(password, c.f("confirm_password"));
        if (problem != null) return fail("ED06", problem);
        Customer referrer = null;
        if (!c.f("referral_code").isEmpty() && (referrer = byReferral(c.f("referral_code"))) == null) {
            return fail("ED18", "The referral code is invalid.");
        }
        Map<String, Object> start = map(data.get("starting_balance"));
        Customer n = newCustomer(username, email, password);
        n.referrerId = referrer == null ? "" : referrer.id;
        credit(n, decimal(str(start, "edc")), "Opening balance");
        n.usdt = orZero(decimal(str(start, "usdt")));
        return ok("Account created successfully. Please verify your email address.",
                "data", obj("id", n.id, "username", n.username, "email", n.email));
    }

    private Object login(Call c) {
        Customer n = find(c.f("username"));
        if (n == null) return fail("ED09", "The account does not exist.");
        if (!n.pwHash.equals(hash(n.salt, c.f("password")))) return fail("ED11", "Incorrect password.");
        n.deviceToken = c.f("device_token");
        // Pending KYC and CCO KYC submissions are settled here by the data file's id_number prefix
        // rules, so a test sees the outcome on its next login. Login itself never checks
        // email_verified_at; the reply only reports it.
        review(n);
        String token = randomHex(20);
        tokens.put(token, n.id);
        Map<String, Object> d = obj("id", n.id, "username", n.username, "email", n.email, "name", n.displayName(),
                "email_verified_at", n.verifiedAt, "kyc_verified", n.kyc, "kyc_rejection_cause", n.kycReason,
                "two_factor_auth_email_verified", flag(n.emailTfa), "two_factor_auth_authy_verified", flag(n.googleTfa),
                "referral_code", n.referralCode);
        for (String kind : new String[] {"transfer", "withdrawal"}) {
            for (String type : new String[] {"email", "google"}) d.put(kind + "_" + type + "_limit", limitLeft(kind, n, type));
        }
        return ok("Login successful.", "token", token, "data", d);
    }

    private Object forgotPassword(Call c) {
        Customer n = find(c.f("email"));
        if (n == null || !n.email.equalsIgnoreCase(c.f("email"))) {
            return fail("ED09", "We can't find a user with that email address.");
        }
        // Nothing is mailed and no reset state is kept, although the reply says a link was
        // emailed. Only the email lookup is checked.
        return ok("We have emailed your password reset link.");
    }

    /** The "Resend verification email" button: here it verifies the account at once (see class doc). */
    private Object resendVerification(Call c) {
        Customer n = find(c.f("username"));
        if (n == null) return fail("ED09", "The account does not exist.");
        if (!n.pwHash.equals(hash(n.salt, c.f("password")))) return fail("ED11", "Incorrect password.");
        if (n.verifiedAt != null) return ok("The email address is already verified.");
        // No link is mailed. The account is marked verified at once, yet the reply still reads as
        // if a message was sent.
        n.verifiedAt = now(TS);
        return ok("New email verification sent.");
    }

    /** SplashScreen: any Authorization key gets a secret code, which then buys an app access code. */
    private Object secretCode(Call c) {
        // Any non-empty Authorization header is accepted. Its value is never compared with a known
        // key.
        if (c.authorization == null || c.authorization.isEmpty()) {
            return new Reply(401, obj("status", "error", "message", "Unauthenticated."));
        }
        String code = randomHex(16);
        secretCodes.add(code);
        return ok("", "data", obj("secret_code", code));
    }

    private Object accessCode(Call c) {
        String auth = c.authorization == null ? "" : c.authorization.replaceFirst("^Bearer ", "");
        // Each secret code buys exactly one access code, because remove both checks for the code
        // and spends it.
        if (!secretCodes.remove(auth)) return new Reply(401, obj("status", "error", "message", "Unauthenticated."));
        String code = randomHex(20);
        accessCodes.add(code);
        return ok("", "data", obj("access_code", code));
    }

    // ---------------------------------------------------------------- reference data

    private List<Map<String, Object>> countries() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows("countries")) {
            Map<String, Object> m = new LinkedHashMap<>(row);
            m.put("flag_image", base + "img/" + row.get("flag_image"));
            out.add(m);
        }
        return out;
    }

    /** The callers want a bare JSON array; an object means "nothing to show". */
    private Object announcements(Call c) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows("announcements")) {
            Map<String, Object> m = new LinkedHashMap<>(row);
            m.put("image", base + "img/" + row.get("image"));
            out.add(m);
        }
        return out.isEmpty() ? fail("ED31", "No announcement found.") : out;
    }

    private Object nftItems(Call c) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows("nft_items")) {
            Map<String, Object> m = new LinkedHashMap<>(row);
            m.put("image", base + "img/" + row.get("image"));
            m.put("usdt_price", money(decimal(str(row, "price")).multiply(rate("edc_usdt"))));
            out.add(m);
        }
        return ok("", "data", out);
    }

    /** An empty max_holding, cap_amount or quota (no limit) goes out as JSON null, which the app reads as "null". */
    private List<Map<String, Object>> plans(Call c) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows("staking_plans")) {
            Map<String, Object> m = new LinkedHashMap<>(row);
            for (String k : new String[] {"max_holding", "cap_amount", "quota"}) if (str(row, k).isEmpty()) m.put(k, null);
            out.add(m);
        }
        return out;
    }

    /** time_limit counts down to the next rate refresh (always 1 s .. refresh_minutes). */
    private Object systemTime(Call c) {
        // Rates come fixed from the data file and never change. The countdown only reports the
        // next refresh_minutes boundary in UTC epoch seconds. For example, with 5 minutes at
        // 12:03:20, period 300 and elapsed 200 give left 100, which is sent as 1 minute and 40
        // seconds.
        long period = Long.parseLong(str(map(data.get("rates")), "refresh_minutes")) * 60;
        long left = period - (System.currentTimeMillis() / 1000) % period;
        return ok("", "data", obj("date_time", now(TS)),
                "time_limit", obj("minutes", String.valueOf(left / 60), "seconds", String.valueOf(left % 60)));
    }

    private Object withdrawalSetup(Call c) {
        Map<String, Object> w = map(data.get("withdrawal"));
        return ok("", "data", obj("withdrawal_minimum_amount", str(w, "minimum_amount"),
                "withdrawal_maximum_amount", str(w, "maximum_amount"), "withdrawal_fee", str(w, "fee")));
    }

    // ---------------------------------------------------------------- account

    private Object logout(Call c) {
        tokens.remove(c.authorization.substring(7).trim());
        return ok("Logged out successfully.");
    }

    private Map<String, Object> profile(Customer n) {
        Map<String, Object> country = country(n.countryId);
        Map<String, Object> countryData = country == null ? obj("id", "", "country_name", "", "country_code", "")
                : new LinkedHashMap<>(country);
        if (country != null) countryData.put("flag_image", base + "img/" + country.get("flag_image"));
        return obj("id", n.id, "username", n.username, "name", n.displayName(), "email", n.email,
                "contact_no", n.contactNo, "wallet_address", address("edc", n), "user_type", n.userType,
                "image_profile", base + "img/profile_" + n.id + "_" + n.imageVersion + ".png",
                "country_data", countryData, "kyc_verified", n.kyc, "email_verified_at", n.verifiedAt);
    }

    private Object profileUpdate(Call c) {
        Customer n = c.me;
        String email = c.f("email"), contact = c.f("contact_no");
        if (!email.isEmpty()) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("ED03", "The email must be a valid email address.");
            Customer other = find(email);
            if (other != null && other != n) return fail("ED05", "The email has already been taken.");
            n.email = email;
        }
        if (!contact.isEmpty()) {
            if (!contact.matches("\\+?[0-9 ]{4,20}")) return fail("ED01", "The contact no format is invalid.");
            n.contactNo = contact;
        }
        byte[] image = c.files.get("image_profile");
        if (image != null && image.length > 0) {
            n.image = image;
            // The uploaded picture is kept only in memory. Raising imageVersion changes the
            // image_profile URL that profile builds, so the app requests the new picture instead
            // of a cached one.
            n.imageVersion++;
        }
        return ok("Profile updated successfully.", "data", profile(n));
    }

    private Object changePassword(Call c) {
        Customer n = c.me;
        if (!n.pwHash.equals(hash(n.salt, c.f("old_password")))) return fail("ED11", "The old password is incorrect.");
        String problem = passwordProblem(c.f("password"), c.f("confirm_password"));
        if (problem != null) return fail("ED06", problem);
        if (c.f("password").equals(c.f("old_password"))) return fail("ED06", "The new password must differ from the old one.");
        n.salt = randomHex(8);
        n.pwHash = hash(n.salt, c.f("password"));
        return ok("Password changed successfully.");
    }

    private Object deleteAccount(Call c) {
        String error = checkSecondFactor(c.me, c.f("type"), c.f("secret_code"));
        if (error != null) return fail("ED20", error);
        customers.remove(c.me.id);
        tokens.values().removeIf(c.me.id::equals);
        return ok("Your account has been deleted.");
    }

    private Object pinSetup(Call c) {
        String pin = c.f("pin");
        if (!pin.matches("[0-9]{1,6}")) return fail("ED01", "The PIN must be up to 6 digits.");
        if (!pin.equals(c.f("confirm_pin"))) return fail("ED01", "The PIN confirmation does not match.");
        c.me.pin = pin;
        return ok("PIN has been set up successfully.");
    }

    private Object pinValidate(Call c) {
        if (c.me.pin == null) return fail("ED01", "No PIN has been set up.");
        if (!c.me.pin.equals(c.f("pin"))) return fail("ED01", "Incorrect PIN.");
        return ok("PIN is valid.");
    }

    private Object kycRegister(Call c) {
        Customer n = c.me;
        if ("0".equals(n.kyc) || "1".equals(n.kyc)) return fail("ED01", "KYC has already been submitted.");
        for (String k : new String[] {"first_name", "last_name", "date_of_birth", "contact_number", "city", "id_type", "id_number"}) {
            if (c.f(k).isEmpty()) return fail("ED01", "The " + k.replace('_', ' ') + " field is required.");
        }
        Map<String, Object> country = country(c.f("country_id"));
        if (country == null) return fail("ED01", "The selected country is invalid.");
        String expiryProblem = expiryProblem(c);
        if (expiryProblem != null) return fail("ED01", expiryProblem);
        // The id images only have to be present as parts. Their bytes are neither stored nor
        // looked at.
        if (!c.files.containsKey("id_front") || !c.files.containsKey("id_back")) {
            return fail("ED01", "The id front and id back images are required.");
        }
        n.name = String.join(" ", c.f("first_name"), c.f("middle_name"), c.f("last_name")).replaceAll("\\s+", " ").trim();
        n.contactNo = c.f("contact_number");
        n.countryId = str(country, "id");
        n.kycIdNumber = c.f("id_number");
        n.kyc = "0";
        n.kycReason = null;
        return ok("KYC submitted successfully. Please wait for approval.", "data", obj("kyc_verified", n.kyc));
    }

    /** Applies the data.json kyc_review rules to pending submissions (called at login / status request). */
    private void review(Customer n) {
        for (Map<String, Object> rule : rows("kyc_review")) {
            String prefix = str(rule, "id_number_prefix"), result = str(rule, "result");
            String reason = result.equals("2") ? str(rule, "reason") : null;
            if ("0".equals(n.kyc) && n.kycIdNumber.startsWith(prefix)) { n.kyc = result; n.kycReason = reason; }
            if ("0".equals(n.ccoKyc) && n.ccoIdNumber.startsWith(prefix)) {
                n.ccoKyc = result;
                n.ccoReason = reason;
                if (reason != null) n.ccoIntroducerId = ""; // a rejected CCO KYC does not join the tree
            }
        }
    }

    // ---------------------------------------------------------------- 2FA

    private Object emailCode(Call c, String purpose) {
        Customer n = c.me;
        n.emailCode = String.format("%06d", RANDOM.nextInt(1_000_000));
        n.lastEmailCode = n.emailCode;
        n.emailCodeExpires = System.currentTimeMillis() + CODE_MILLIS;
        // The code is printed to standard output instead of being mailed, even though the reply
        // says it was sent to the email. Tests read it back through lastEmailCode.
        System.out.println("[StubServer] email to " + n.email + " (" + purpose + "): code " + n.emailCode);
        return ok("We have sent the authentication code to your email.");
    }

    /** Checks an email code (consumed on success) or a Google code; returns an error message or null. */
    private String checkSecondFactor(Customer n, String type, String code) {
        if ("google".equalsIgnoreCase(type)) {
            if (!n.googleTfa) return "Google Authenticator is not enabled.";
            return totpMatches(n.googleSecret, code) ? null : "Invalid Google Authenticator code.";
        }
        if (!"email".equalsIgnoreCase(type)) return "Invalid authentication type.";
        return checkEmailCode(n, code);
    }

    private String checkEmailCode(Customer n, String code) {
        if (n.emailCode == null || System.currentTimeMillis() > n.emailCodeExpires) {
            return "No valid authentication code: it was used or has expired. Please request a new one.";
        }
        if (!n.emailCode.equals(code.trim())) return "Invalid authentication code.";
        n.emailCode = null;
        return null;
    }

    private Object twoFaValidate(Call c) {
        String error = checkSecondFactor(c.me, c.f("type"), c.f("secret_code"));
        return error == null ? ok("2FA code has been verified successfully.") : fail("ED20", error);
    }

    private Object setEmailTfa(Call c, boolean on) {
        String error = checkEmailCode(c.me, c.f("secret_code"));
        if (error != null) return fail("ED20", error);
        c.me.emailTfa = on;
        return ok(on ? "Email authentication has been enabled." : "Email authentication has been disabled.");
    }

    private Object googleGenerate(Call c) {
        Customer n = c.me;
        if (n.googleTfa) return fail("ED21", "Google Authenticator is already enabled.");
        // A random 20-byte secret is made once and kept until Google 2FA is disabled, so calling
        // generate again shows the same key.
        if (n.googleSecret == null) n.googleSecret = base32(randomBytes(20));
        String uri = "otpauth://totp/MEWallet:" + n.email + "?secret=" + n.googleSecret + "&issuer=MEWallet";
        return ok("", "data", obj("qr_code", qrSvg(uri), "2fa_code", n.googleSecret, "otpauth_url", uri));
    }

    private Object setGoogleTfa(Call c, boolean on) {
        Customer n = c.me;
        if (n.googleSecret == null || n.googleTfa == on) {
            return fail("ED21", on ? "Generate a Google Authenticator key first." : "Google Authenticator is not enabled.");
        }
        if (!totpMatches(n.googleSecret, c.f("google_secret_code"))) return fail("ED20", "Invalid Google Authenticator code.");
        n.googleTfa = on;
        if (!on) n.googleSecret = null; // a new key is generated next time
        return ok(on ? "Google Authenticator has been enabled." : "Google Authenticator has been disabled.");
    }

    // ---------------------------------------------------------------- wallet, transfer, withdrawal

    private Map<String, Object> wallet(Customer n) {
        return obj("edc_balance", money(n.edc), "edc_balance_in_stake", money(n.stake),
                "edc_balance_total", money(n.edc.add(n.stake)), "wallet_address", address("edc", n));
    }

    private Object validateReceiver(Call c) {
        Customer to = byAddress(c.f("receiver_wallet_address"));
        if (to == null) return fail("ED40", "The receiver wallet address does not exist.");
        if (to == c.me) return fail("ED40", "You cannot transfer to your own wallet.");
        return ok("Valid wallet address.", "data", obj("fullname", to.displayName()));
    }

    private Object transfer(Call c) {
        Customer me = c.me, to = byAddress(c.f("receiver_wallet_address"));
        if (to == null) return fail("ED40", "The receiver wallet address does not exist.");
        if (to == me) return fail("ED40", "You cannot transfer to your own wallet.");
        BigDecimal amount = decimal(c.f("transfer_amount"));
        String problem = limitProblem("transfer", me, c.f("type"), amount);
        if (problem != null) return fail("ED41", problem);
        if (amount.compareTo(me.edc) > 0) return fail("ED52", "Insufficient balance.");
        String error = checkSecondFactor(me, c.f("type"), c.f("secret_code"));
        if (error != null) return fail("ED20", error);
        useLimit("transfer", me, c.f("type"), amount);
        String ref = ref("TR");
        debit(me, amount, "Transfer to " + to.displayName() + " (" + ref + ")");
        credit(to, amount, "Transfer from " + me.displayName() + " (" + ref + ")");
        return ok("Transfer successful.", "data", obj("reference_no", ref, "fullname", to.displayName(),
                "wallet_address", address("edc", to), "transfer_amount", money(amount), "datetime", now(TS)));
    }

    private Object withdrawalFee(Call c) {
        BigDecimal fee = decimal(str(map(data.get("withdrawal")), "fee"));
        if (!isExternalAddress(c.f("receiver_wallet"))) return fail("ED42", "The wallet address is invalid.");
        BigDecimal amount = decimal(c.f("withdraw_amount"));
        if (amount == null || amount.signum() <= 0) return fail("ED04", "Please enter a valid amount.");
        if (amount.compareTo(fee) <= 0) {
            return obj("status", "fail", "message", "The amount is less than the withdrawal fee.", "error_code", "",
                    "title", "", "data", obj("edcoin_estimated_fee", money(fee),
                            "withdraw_amount_with_deducted_fee", money(amount.subtract(fee))));
        }
        return ok("", "data", obj("edcoin_fee", money(fee), "withdraw_amount_with_deducted_fee", money(amount.subtract(fee))));
    }

    private Object withdraw(Call c) {
        Customer me = c.me;
        BigDecimal fee = decimal(str(map(data.get("withdrawal")), "fee")), amount = decimal(c.f("withdraw_amount"));
        String address = c.f("wallet_address");
        if (!isExternalAddress(address)) return fail("ED42", "The wallet address is invalid.");
        String problem = limitProblem("withdrawal", me, c.f("type"), amount);
        if (problem != null) return fail("ED41", problem);
        BigDecimal sentFee = decimal(c.f("withdrawal_fee"));
        if (sentFee != null && sentFee.compareTo(fee) != 0) return fail("ED43", "The withdrawal fee has changed. Please compute it again.");
        if (amount.compareTo(fee) <= 0) return fail("ED43", "The amount is less than the withdrawal fee.");
        if (amount.compareTo(me.edc) > 0) return fail("ED52", "Insufficient balance.");
        String error = checkSecondFactor(me, c.f("type"), c.f("secret_code"));
        if (error != null) return fail("ED20", error);
        useLimit("withdrawal", me, c.f("type"), amount);
        String ref = ref("WD"), date = now(TS);
        debit(me, amount, "Withdrawal to " + address + " (" + ref + ")");
        // Nothing is sent to any chain. txn_hash is 32 random bytes in hex, and the withdrawal is
        // recorded as status 1 straight away.
        me.withdrawals.add(0, obj("reference_no", ref, "txn_hash", "0x" + randomHex(32), "wallet_address", address,
                "edc_amount", money(amount), "withdrawal_fee", money(fee), "edc_actual_amount", money(amount.subtract(fee)),
                "status", "1", "created_date", date));
        return ok("Withdrawal successful.", "data", obj("reference_no", ref, "receiver_address", address,
                "withdraw_amount", money(amount), "withdrawal_fee", money(fee), "created_date", date));
    }

    /** Checks amount, per-transaction min/max and the daily limit for the 2FA type; null when fine. */
    private String limitProblem(String kind, Customer n, String type, BigDecimal amount) {
        Map<String, Object> cfg = map(data.get(kind));
        if (amount == null || amount.signum() <= 0) return "Please enter a valid amount.";
        if (amount.compareTo(decimal(str(cfg, "minimum_amount"))) < 0) return "The minimum amount is " + str(cfg, "minimum_amount") + " EDC.";
        if (amount.compareTo(decimal(str(cfg, "maximum_amount"))) > 0) return "The maximum amount is " + str(cfg, "maximum_amount") + " EDC.";
        BigDecimal limit = decimal(str(cfg, "daily_limit_" + type.toLowerCase(Locale.ROOT)));
        BigDecimal used = n.dailyUse.getOrDefault(dailyKey(kind, type), BigDecimal.ZERO);
        if (limit != null && used.add(amount).compareTo(limit) > 0) {
            return "You have reached the daily " + kind + " limit (" + money(limit.subtract(used)) + " EDC left today).";
        }
        return null;
    }

    /** What is left today of the daily limit for the 2FA type, in whole EDC (the app parses it as an integer). */
    private String limitLeft(String kind, Customer n, String type) {
        BigDecimal limit = decimal(str(map(data.get(kind)), "daily_limit_" + type));
        BigDecimal left = limit.subtract(n.dailyUse.getOrDefault(dailyKey(kind, type), BigDecimal.ZERO));
        return left.max(BigDecimal.ZERO).setScale(0, RoundingMode.FLOOR).toPlainString();
    }

    private void useLimit(String kind, Customer n, String type, BigDecimal amount) {
        n.dailyUse.merge(dailyKey(kind, type), amount, BigDecimal::add);
    }

    private static String dailyKey(String kind, String type) { return kind + ":" + type.toLowerCase(Locale.ROOT) + ":" + now("yyyy-MM-dd"); }

    // ---------------------------------------------------------------- conversion

    private Object conversionRate(Call c) {
        Map<String, Object> country = country(c.me.countryId);
        return ok("", "data", obj("", money(rate("edc_edp")), "edc_edp", money(rate("edc_edp")),
                "bonus_percentage", str(map(data.get("rates")), "bonus_percentage"),
                "currency_code", country == null ? "" : str(country, "country_code")));
    }

    private Map<String, Object> edaAccount(String number, String appType) {
        for (Map<String, Object> a : rows("eda_accounts")) {
            if (str(a, "number").equalsIgnoreCase(number) && (appType == null || appType.isEmpty() || str(a, "app_type").equals(appType))) return a;
        }
        return null;
    }

    private Object conversionVerify(Call c) {
        Map<String, Object> a = edaAccount(c.f("user_verification_number"), c.f("app_type"));
        if (a == null) return fail("ED44", "Invalid Number", "Invalid user verification number.");
        return ok("", "data", obj("fullname", str(a, "name")));
    }

    private Map<String, Object> conversionFigures(BigDecimal edc) {
        BigDecimal plain = edc.multiply(rate("edc_edp")), percent = rate("bonus_percentage");
        BigDecimal bonus = plain.multiply(percent).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        return obj("edcoin_amount", money(edc), "converted_edpoints_without_bonus", money(plain),
                "edpoints_bonus_amount", money(bonus), "converted_amount_to_edpoints", money(plain.add(bonus)),
                "bonus_percentage", str(map(data.get("rates")), "bonus_percentage"),
                "converted_amount_to_edcoin", money(edc));
    }

    private Object conversionCompute(Call c) {
        BigDecimal amount = decimal(c.f("edcoin_amount"));
        if (amount == null || amount.signum() <= 0) return fail("ED04", "Invalid Amount", "Please enter a valid amount.");
        if (amount.compareTo(c.me.edc) > 0) return fail("ED52", "Insufficient Balance", "The EDCOIN amount cannot exceed the balance amount");
        return ok("", "data", conversionFigures(amount));
    }

    private Object conversion(Call c) {
        Customer me = c.me;
        Map<String, Object> a = edaAccount(c.f("user_verification_number"), c.f("app_type"));
        if (a == null) return fail("ED44", "Invalid Number", "Invalid user verification number.");
        BigDecimal amount = decimal(c.f("edcoin_amount"));
        if (amount == null || amount.signum() <= 0) return fail("ED04", "Please enter a valid amount.");
        if (amount.compareTo(me.edc) > 0) return fail("ED52", "Insufficient Balance", "Your EDC balance is not enough for this conversion.");
        String error = checkSecondFactor(me, c.f("type"), c.f("secret_code"));
        if (error != null) return fail("ED20", error);
        Map<String, Object> fig = conversionFigures(amount);
        String ref = ref("CV"), date = now(TS), converted = (String) fig.get("converted_amount_to_edpoints");
        debit(me, amount, "Conversion to " + str(a, "number") + " (" + ref + ")");
        // The EDA account's edpoints_balance is changed inside the parsed data map itself. Later
        // balance calls see the new value, but it is lost on restart.
        a.put("edpoints_balance", money(decimal(str(a, "edpoints_balance")).add(decimal(converted))));
        me.conversions.add(0, obj("reference_no", ref, "app_type", str(a, "app_type"), "account_name", str(a, "name"),
                "verification_number", str(a, "number"), "amount", money(amount),
                "conversion_bonus", fig.get("edpoints_bonus_amount"), "converted_amount", converted,
                "edcoin_rate", "1.00", "edpoints_rate", money(rate("edc_edp")), "conversion_rate", money(rate("edc_edp")),
                "status", "1", "created_date", date,
                "extension_logs", obj("edpoints_percentage", fig.get("bonus_percentage"),
                        "edpoints_bonus_per_edcoin", money(rate("edc_edp").multiply(rate("bonus_percentage")).divide(BigDecimal.valueOf(100))),
                        "edpoints_converted_without_bonus", fig.get("converted_edpoints_without_bonus"))));
        return ok("Conversion successful.", "data", obj("reference_no", ref, "date_time", date,
                "converted_amount", converted, "edcoin_amount", money(amount), "account_name", str(a, "name"),
                "app_type", str(a, "app_type")));
    }

    // ---------------------------------------------------------------- staking

    private Map<String, Object> plan(String id) {
        for (Map<String, Object> p : rows("staking_plans")) if (str(p, "id").equals(id)) return p;
        return null;
    }

    /** Returns {error_code, message} when the stake is not allowed, else null. */
    private String[] stakeProblem(Customer n, Map<String, Object> plan, BigDecimal amount) {
        if (plan == null || !"1".equals(str(plan, "status"))) return new String[] {"ED61", "This plan is not available."};
        if (amount == null || amount.signum() <= 0) return new String[] {"ED04", "Please enter a correct amount."};
        if (amount.compareTo(decimal(str(plan, "min_holding"))) < 0) return new String[] {"ED54", "Please enter the minimum amount."};
        BigDecimal max = decimal(str(plan, "max_holding")), cap = decimal(str(plan, "cap_amount")), quota = decimal(str(plan, "quota"));
        if (max != null && amount.compareTo(max) > 0) return new String[] {"ED55", "Please enter the maximum amount."};
        if (cap != null && activeStaked(n, str(plan, "id")).add(amount).compareTo(cap) > 0) {
            return new String[] {"ED56", "You have reached the cap amount of the plan."};
        }
        BigDecimal all = BigDecimal.ZERO;
        for (Customer other : customers.values()) all = all.add(activeStaked(other, str(plan, "id")));
        if (quota != null && all.add(amount).compareTo(quota) > 0) return new String[] {"ED57", "You have reached the quota of the plan."};
        if (amount.compareTo(n.edc) > 0) return new String[] {"ED62", "Insufficient balance to stake this amount."};
        return null;
    }

    private static BigDecimal activeStaked(Customer n, String planId) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, Object> s : n.stakes) {
            if ("0".equals(s.get("status")) && planId.equals(s.get("plan_id"))) sum = sum.add(decimal((String) s.get("edc_deposit")));
        }
        return sum;
    }

    private static BigDecimal earnings(Map<String, Object> plan, BigDecimal amount) {
        return amount.multiply(decimal(str(plan, "interest_rate"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    private Object stakeCompute(Call c) {
        Map<String, Object> plan = plan(c.f("plan_id"));
        BigDecimal amount = decimal(c.f("staked_amount"));
        String[] problem = stakeProblem(c.me, plan, amount);
        if (problem != null) return fail(problem[0], problem[1]);
        return ok("", "data", obj("plan_id", str(plan, "id"), "staked_amount", money(amount), "earnings", money(earnings(plan, amount))));
    }

    private Object stakeSave(Call c) {
        Customer me = c.me;
        Map<String, Object> plan = plan(c.f("plan_id"));
        BigDecimal amount = decimal(c.f("staked_amount"));
        String[] problem = stakeProblem(me, plan, amount);
        if (problem != null) return fail(problem[0], problem[1]);
        String error = checkSecondFactor(me, c.f("type"), c.f("secret_code"));
        if (error != null) return fail("ED20", error);
        String ref = ref("ST");
        // Nothing pays out when end_date passes. Earnings reach the wallet only if the stake is
        // closed on or after end_date through stakeClose.
        long end = System.currentTimeMillis() + Long.parseLong(str(plan, "day")) * 86_400_000L;
        String planData = new Gson().toJson(obj("id", str(plan, "id"), "name", str(plan, "name"),
                "day", str(plan, "day"), "interest_rate", str(plan, "interest_rate")));
        Map<String, Object> s = obj("id", String.valueOf(++stakeSeq), "customer_id", me.id, "plan_id", str(plan, "id"),
                "reference_no", ref, "description", "Staked " + money(amount) + " EDC in " + str(plan, "name"),
                "edc_deposit", money(amount), "edc_earning", money(earnings(plan, amount)), "status", "0",
                "created_at", now(TS), "end_date", format(TS, new Date(end)), "closed_date", "", "plan_data", planData);
        me.stakes.add(0, s);
        me.edc = me.edc.subtract(amount);
        me.stake = me.stake.add(amount);
        ledger(me, amount.negate(), amount, "Staked in " + str(plan, "name") + " (" + ref + ")");
        return ok("You successfully staked a plan.", "data", s);
    }

    private Object stakeClose(Call c) {
        Customer me = c.me;
        Map<String, Object> s = null;
        for (Map<String, Object> x : me.stakes) if (x.get("id").equals(c.f("staked_plan_id"))) s = x;
        if (s == null) return fail("ED31", "Staked plan not found.");
        if (!"0".equals(s.get("status"))) return fail("ED63", "This staked plan is already closed.");
        String error = checkSecondFactor(me, c.f("type"), c.f("secret_code"));
        if (error != null) return fail("ED20", error);
        BigDecimal deposit = decimal((String) s.get("edc_deposit"));
        boolean matured = now(TS).compareTo((String) s.get("end_date")) >= 0; // same pattern, so text order is time order
        BigDecimal payout = matured ? deposit.add(decimal((String) s.get("edc_earning"))) : deposit;
        s.put("status", "1");
        s.put("closed_date", now(TS));
        me.stake = me.stake.subtract(deposit);
        me.edc = me.edc.add(payout);
        ledger(me, payout, deposit.negate(), (matured ? "Matured stake " : "Closed stake early, no earnings ") + s.get("reference_no"));
        return ok("Staking plan has been closed.", "data", obj("payout", money(payout), "matured", matured ? "1" : "0"));
    }

    // ---------------------------------------------------------------- CCO and EDA

    private Object edpointsBalance(Call c) {
        Map<String, Object> a = c.me.edaNumber == null ? null : edaAccount(c.me.edaNumber, null);
        if (a == null) return fail("ED45", "No EDA number is bound to this account.");
        return ok("", "data", obj("edpoints_balance", str(a, "edpoints_balance"), "eda_number", str(a, "number")));
    }

    private Object bindEda(Call c, boolean bind) {
        Map<String, Object> a = edaAccount(c.f("eda_number"), null);
        if (a == null) return fail("ED44", "The EDA number does not exist.");
        for (Customer other : customers.values()) {
            if (other != c.me && str(a, "number").equals(other.edaNumber)) return fail("ED46", "This EDA number is bound to another account.");
        }
        if (c.me.edaNumber != null && !c.me.edaNumber.equals(str(a, "number"))) {
            return fail("ED46", "Your account is already bound to EDA number " + c.me.edaNumber + ".");
        }
        if (!bind) return ok("", "data", obj("name", str(a, "name"), "email", str(a, "email"), "phone", str(a, "phone")));
        c.me.edaNumber = str(a, "number");
        return ok("EDA number has been bound successfully.");
    }

    private Customer introducer(Customer n) {
        return customers.get(n.ccoIntroducerId.isEmpty() ? n.referrerId : n.ccoIntroducerId);
    }

    private Object ccoReferralValidate(Call c) {
        Customer owner = byReferral(c.f("referral_code"));
        if (owner == null) return fail("ED18", "The referral code is invalid.");
        if (owner == c.me) return fail("ED18", "You cannot use your own referral code.");
        return ok("Valid referral code.", "data", obj("referral_code", owner.referralCode, "name", owner.displayName()));
    }

    private Object ccoReferralGet(Call c) {
        Customer intro = introducer(c.me);
        return ok("", "data", obj("referral_code", c.me.referralCode,
                "introducer_referral_code", intro == null ? "" : intro.referralCode,
                "introducer_name", intro == null ? "" : intro.displayName()));
    }

    /** Downline three levels deep, from who introduced whom; a row's own level 2 and 3 are one and two introductions below it. */
    private Object ccoReferralTree(Call c) {
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Customer> level = new ArrayList<>(List.of(c.me));
        for (int depth = 1; depth <= 3; depth++) {
            List<Customer> next = new ArrayList<>();
            for (Customer n : customers.values()) {
                Customer intro = introducer(n);
                if (intro != null && level.contains(intro)) {
                    next.add(n);
                    rows.add(obj("name", n.displayName(), "level", String.valueOf(depth), "referral_code", n.referralCode,
                            "downline_lvl2", String.valueOf(under(n, 1)), "downline_lvl3", String.valueOf(under(n, 2)), "total_earn", earned(n)));
                }
            }
            level = next;
        }
        return ok("", "data", obj("referral_code", c.me.referralCode, "downline", rows));
    }

    /** How many members are the given number of introductions below n. */
    private int under(Customer n, int steps) {
        int count = 0;
        for (Customer m : customers.values()) {
            Customer up = m;
            for (int i = 0; i < steps && up != null; i++) up = introducer(up);
            if (up == n) count++;
        }
        return count;
    }

    /** The EDPoints a member has earned: the rebates of their packages. */
    private static String earned(Customer n) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, Object> p : n.packages) sum = sum.add(orZero(decimal(str(p, "rebate_amount"))));
        return money(sum);
    }

    private Object ccoKycRegister(Call c) {
        Customer n = c.me;
        if ("0".equals(n.ccoKyc) || "1".equals(n.ccoKyc)) return fail("ED01", "CCO KYC", "CCO KYC has already been submitted.");
        if (c.f("id_number").isEmpty()) return fail("ED01", "CCO KYC", "The id number field is required.");
        if (c.f("fullname").isEmpty()) return fail("ED01", "CCO KYC", "The fullname field is required.");
        // Ids 1 and 2 pass even when the data file's id_types list does not contain them.
        boolean typeOk = List.of("1", "2").contains(c.f("id_type")); // the app's own Passport and Identity Card
        for (Map<String, Object> t : rows("id_types")) typeOk |= str(t, "id").equals(c.f("id_type"));
        if (!typeOk) return fail("ED01", "CCO KYC", "The selected id type is invalid.");
        String expiryProblem = expiryProblem(c);
        if (expiryProblem != null) return fail("ED01", "CCO KYC", expiryProblem);
        if (!c.files.containsKey("id_front") || !c.files.containsKey("id_back")) {
            return fail("ED01", "CCO KYC", "The id front and id back images are required.");
        }
        for (Customer other : customers.values()) {
            if (other != n && other.ccoIdNumber.equalsIgnoreCase(c.f("id_number"))) {
                return fail("ED17", "CCO KYC", "The id number has already been taken.");
            }
        }
        // The app may send the customer's own code from its preferences: that means "no introducer".
        Customer intro = c.f("referral_code").isEmpty() ? null : byReferral(c.f("referral_code"));
        if (!c.f("referral_code").isEmpty() && intro == null) return fail("ED18", "CCO KYC", "The referral code is invalid.");
        n.ccoIntroducerId = intro == null || intro == n ? "" : intro.id;
        n.ccoName = c.f("fullname");
        n.ccoIdNumber = c.f("id_number");
        n.ccoKyc = "0";
        n.ccoReason = null;
        return ok("CCO KYC submitted successfully.", "data", obj("status", n.ccoKyc));
    }

    private Object ccoKycStatus(Call c) {
        review(c.me);
        return ok("", "data", obj("status", c.me.ccoKyc, "kyc_status", c.me.ccoKyc, "rejection_cause", c.me.ccoReason,
                "fullname", c.me.ccoName, "id_number", c.me.ccoIdNumber));
    }

    private Object packageCompute(Call c) {
        Map<String, Object> p = null;
        for (Map<String, Object> x : rows("cco_packages")) if (str(x, "id").equals(c.f("package_id"))) p = x;
        if (p == null || !"1".equals(str(p, "status"))) return fail("ED61", "This package is not available.");
        BigDecimal usdtPct = decimal(c.f("usdt_percentage")), edcPct = decimal(c.f("edcoin_percentage"));
        if (usdtPct == null || edcPct == null || usdtPct.add(edcPct).compareTo(BigDecimal.valueOf(100)) != 0) {
            return fail("ED04", "The USDT and EDCOIN percentages must be numbers adding up to 100.");
        }
        if (usdtPct.compareTo(decimal(str(p, "min_usdt_percentage"))) < 0 || usdtPct.compareTo(decimal(str(p, "max_usdt_percentage"))) > 0
                || edcPct.compareTo(decimal(str(p, "min_edcoin_percentage"))) < 0 || edcPct.compareTo(decimal(str(p, "max_edcoin_percentage"))) > 0) {
            return fail("ED04", "The percentages are outside this package's range.");
        }
        BigDecimal price = decimal(str(p, "price")), hundred = BigDecimal.valueOf(100);
        BigDecimal usdtPart = price.multiply(usdtPct).divide(hundred, 2, RoundingMode.HALF_UP);
        BigDecimal edcPart = price.multiply(edcPct).divide(hundred, 8, RoundingMode.HALF_UP).divide(rate("edc_usdt"), 2, RoundingMode.HALF_UP);
        return ok("", "data", obj("package_id", str(p, "id"), "plan_name", str(p, "plan_name"), "price", str(p, "price"),
                "usdt_amount", money(usdtPart), "edcoin_amount", money(edcPart)));
    }

    // ---------------------------------------------------------------- NFT

    private Map<String, Object> nftItem(String id) {
        for (Map<String, Object> i : rows("nft_items")) if (str(i, "id").equals(id)) return i;
        return null;
    }

    private Object cartList(Call c) {
        Customer n = c.me;
        if (n.cart.isEmpty()) return fail("ED31", "Your cart is empty.");
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> i : n.cart) total = total.add(decimal((String) i.get("price")));
        Map<String, Object> cart = obj("id", String.valueOf(n.cartNo), "customer_id", n.id, "status", "0",
                "total_amount", money(total), "nft_purchased_item_data", n.cart);
        return ok("", "cart_data", List.of(cart));
    }

    private Object cartAdd(Call c) {
        Map<String, Object> item = nftItem(c.f("item_id"));
        if (item == null) return fail("ED47", "The NFT item does not exist.");
        for (Map<String, Object> i : c.me.cart) if (i.get("item_id").equals(str(item, "id"))) return fail("ED48", "This item is already in your cart.");
        c.me.cart.add(obj("cart_item_id", String.valueOf(++cartItemSeq), "item_id", str(item, "id"), "item_name", str(item, "name"),
                "price", str(item, "price"), "image", base + "img/" + str(item, "image")));
        return ok("Item has been added to your cart.");
    }

    private Object cartRemove(Call c) {
        boolean removed = c.me.cart.removeIf(i -> i.get("cart_item_id").equals(c.f("cart_item_id")));
        return removed ? ok("Item has been removed from your cart.") : fail("ED49", "Cart item not found.");
    }

    private Object cartCheckout(Call c) {
        if (c.me.cart.isEmpty()) return fail("ED31", "Your cart is empty.");
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> i : c.me.cart) items.add(nftItem((String) i.get("item_id")));
        Object result = purchase(c.me, c.f("metamask_address"), items);
        if ("success".equals(((Map<?, ?>) result).get("status"))) {
            c.me.cart.clear();
            c.me.cartNo++;
        }
        return result;
    }

    /** Buy now: item_id_list is a JSON array of {"id":..} objects or plain ids (form or JSON body). */
    private Object nftBuyNow(Call c) {
        List<Map<String, Object>> items = new ArrayList<>();
        try {
            JsonElement list = JsonParser.parseString(c.f("item_id_list").isEmpty() ? "[]" : c.f("item_id_list"));
            for (JsonElement e : list.isJsonArray() ? list.getAsJsonArray() : new JsonArray()) {
                if (e.isJsonPrimitive() && e.getAsString().trim().startsWith("{")) e = JsonParser.parseString(e.getAsString());
                String id = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
                Map<String, Object> item = nftItem(id);
                if (item == null) return fail("ED47", "The NFT item " + id + " does not exist.");
                items.add(item);
            }
        } catch (RuntimeException e) {
            return fail("ED01", "The item id list is invalid.");
        }
        if (items.isEmpty()) return fail("ED01", "The item id list is required.");
        BigDecimal given = decimal(c.f("total_amount"));
        if (given != null && given.compareTo(total(items)) != 0) return fail("ED50", "The total amount does not match the items.");
        return purchase(c.me, c.f("metamask_address"), items);
    }

    private static BigDecimal total(List<Map<String, Object>> items) {
        BigDecimal t = BigDecimal.ZERO;
        for (Map<String, Object> i : items) t = t.add(decimal(str(i, "price")));
        return t;
    }

    /** Pays the items in EDC from the wallet and records an order for delivery to the MetaMask address. */
    private Object purchase(Customer n, String metamask, List<Map<String, Object>> items) {
        if (!isExternalAddress(metamask)) return fail("ED42", "The MetaMask wallet address is invalid.");
        BigDecimal total = total(items);
        if (total.compareTo(n.edc) > 0) return fail("ED52", "Insufficient balance.");
        String ref = ref("NFT");
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> i : items) ids.add(str(i, "id"));
        debit(n, total, "NFT purchase (" + ref + ")");
        // The order stays at status 0 and nothing is delivered to the MetaMask address. Only the
        // wallet debit and this record take place.
        n.orders.add(obj("reference_no", ref, "item_ids", ids, "total_amount", money(total), "metamask_address", metamask,
                "status", "0", "created_date", now(TS)));
        return ok("Your purchase request has been created.", "data", obj("reference_no", ref, "total_amount", money(total)));
    }

    // ---------------------------------------------------------------- images and test hook

    /** profile_ID_V.png is the uploaded picture if any; any other name is a 1x1 PNG coloured by its name. */
    Image image(String name) throws IOException {
        synchronized (this) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("profile_(\\d+)_\\d+\\.png").matcher(name);
            Customer n = m.matches() ? customers.get(m.group(1)) : null;
            if (n != null && n.image != null) return new Image("image/png", n.image);
        }
        // Any name that is not a stored profile picture gets a generated 1x1 PNG coloured by the
        // low 24 bits of the name's hashCode. Every image URL handed out therefore returns some
        // picture, including flags and NFT images.
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, name.hashCode() & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Image("image/png", out.toByteArray());
    }

    /**
     * Test hook: lastEmailCode is never cleared when a code is used or expires, so the most recent
     * code is returned even after it is no longer accepted.
     */
    synchronized String lastEmailCode(String customerIdOrEmail) {
        Customer n = customers.get(customerIdOrEmail);
        if (n == null) n = find(customerIdOrEmail);
        return n == null ? null : n.lastEmailCode;
    }

    // ---------------------------------------------------------------- customers

    private Customer newCustomer(String username, String email, String password) {
        Customer n = new Customer(String.valueOf(nextCustomerId++));
        n.username = username;
        n.email = email;
        n.salt = randomHex(8);
        n.pwHash = hash(n.salt, password);
        // The referral code follows the customer number; for example, id 7 gives MEW00007. A seed
        // row may replace it afterwards.
        n.referralCode = String.format("MEW%05d", Integer.parseInt(n.id));
        customers.put(n.id, n);
        return n;
    }

    private void seed(Map<String, Object> s) {
        Customer n = newCustomer(str(s, "username"), str(s, "email"), str(s, "password"));
        // Seed accounts become verified only when their verified value is the text true. A seed
        // row without it starts unverified, like a newly registered account.
        if ("true".equals(str(s, "verified"))) n.verifiedAt = now(TS);
        n.name = str(s, "name");
        n.contactNo = str(s, "contact_no");
        n.countryId = str(s, "country_id");
        if (!str(s, "user_type").isEmpty()) n.userType = str(s, "user_type");
        if (!str(s, "referral_code").isEmpty()) n.referralCode = str(s, "referral_code");
        Customer referrer = find(str(s, "referred_by"));
        n.referrerId = referrer == null ? "" : referrer.id;
        n.kyc = s.containsKey("kyc_verified") ? str(s, "kyc_verified") : null;
        n.kycReason = s.containsKey("kyc_rejection_cause") ? str(s, "kyc_rejection_cause") : null;
        n.kycIdNumber = str(s, "kyc_id_number");
        n.ccoKyc = s.containsKey("cco_kyc") ? str(s, "cco_kyc") : null;
        n.ccoIdNumber = str(s, "cco_id_number");
        n.ccoName = n.ccoKyc == null ? "" : n.name;
        n.usdt = orZero(decimal(str(s, "usdt_balance")));
        credit(n, decimal(str(s, "edc_balance")), "Opening balance");
        n.edaNumber = s.containsKey("eda_number") ? str(s, "eda_number") : null;
        n.pin = s.containsKey("pin") ? str(s, "pin") : null;
        n.emailTfa = "true".equals(str(s, "email_2fa"));
        if (!str(s, "google_secret").isEmpty()) { n.googleSecret = str(s, "google_secret"); n.googleTfa = true; }
        if (s.get("packages") instanceof List) {
            for (Object p : (List<?>) s.get("packages")) {
                Map<String, Object> row = new LinkedHashMap<>(map(p));
                row.put("referral_code", n.referralCode);
                n.packages.add(row);
            }
        }
    }

    /** By username or email, ignoring case. */
    private Customer find(String login) {
        if (login == null || login.isEmpty()) return null;
        for (Customer n : customers.values()) {
            if (n.username.equalsIgnoreCase(login) || n.email.equalsIgnoreCase(login)) return n;
        }
        return null;
    }

    private Customer byReferral(String code) {
        for (Customer n : customers.values()) if (n.referralCode.equalsIgnoreCase(code)) return n;
        return null;
    }

    private Customer byAddress(String address) {
        for (Customer n : customers.values()) if (address("edc", n).equalsIgnoreCase(address.trim())) return n;
        return null;
    }

    private Map<String, Object> country(String idOrCode) {
        for (Map<String, Object> c : rows("countries")) {
            if (str(c, "id").equals(idOrCode) || str(c, "country_code").equalsIgnoreCase(idOrCode)) return c;
        }
        return null;
    }

    /** A stable 0x + 40 hex address per customer and kind ("edc" wallet or "usdt" deposit). */
    private static String address(String kind, Customer n) {
        // Addresses are the first 40 hex digits of a hash of a fixed prefix, the kind and the
        // customer id. They belong to no real chain, and the same id gives the same address after
        // every restart.
        return "0x" + sha256Hex("mew-" + kind + "-" + n.id).substring(0, 40);
    }

    private static boolean isExternalAddress(String a) { return a.matches("0x[0-9a-fA-F]{40}"); }

    private void credit(Customer n, BigDecimal amount, String description) {
        if (amount == null || amount.signum() == 0) return;
        n.edc = n.edc.add(amount);
        ledger(n, amount, null, description);
    }

    private void debit(Customer n, BigDecimal amount, String description) {
        n.edc = n.edc.subtract(amount);
        ledger(n, amount.negate(), null, description);
    }

    /** Newest first; edc_balance is the signed change, edc_balance_total the total after it. */
    private void ledger(Customer n, BigDecimal change, BigDecimal stakeChange, String description) {
        n.ledger.add(0, obj("id", String.valueOf(++ledgerSeq), "customer_id", n.id, "edc_balance", signed(change),
                "edc_balance_in_stake", stakeChange == null ? null : signed(stakeChange),
                "edc_balance_total", money(n.edc.add(n.stake)), "description", description, "created_at", now(ISO)));
    }

    private String ref(String prefix) { return prefix + now("yyyyMMdd") + String.format("%05d", ++refSeq); }

    private static String passwordProblem(String password, String confirm) {
        if (!password.equals(confirm)) return "The password confirmation does not match.";
        if (password.length() < 8 || !password.matches(".*[0-9].*") || !password.matches(".*[A-Z].*")) {
            return "The password must have at least 8 characters, 1 number and 1 uppercase letter.";
        }
        return null;
    }

    private static String expiryProblem(Call c) {
        if ("1".equals(c.f("id_has_no_expiry"))) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setLenient(false);
            if (f.parse(c.f("id_expiry")).after(new Date())) return null;
            return "The id expiry must be a date after today.";
        } catch (ParseException e) {
            return "The id expiry must be a date (yyyy-MM-dd).";
        }
    }

    // ---------------------------------------------------------------- data and value helpers

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new HashMap<>(); }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> rows(String key) {
        Object o = data.get(key);
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private BigDecimal rate(String key) { return decimal(str(map(data.get("rates")), key)); }

    /** A number from text ("1,000.5" too), or null when empty or not a number. */
    static BigDecimal decimal(String s) {
        try {
            return s == null || s.trim().isEmpty() ? null : new BigDecimal(s.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal orZero(BigDecimal v) { return v == null ? BigDecimal.ZERO : v; }

    static String money(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    private static String signed(BigDecimal v) { return (v.signum() >= 0 ? "+" : "") + money(v); }

    private static String flag(boolean b) { return b ? "1" : "0"; }

    private static String now(String pattern) { return format(pattern, new Date()); }

    private static String format(String pattern, Date d) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String randomHex(int bytes) { return hex(randomBytes(bytes)); }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String sha256Hex(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hash(String salt, String password) { return sha256Hex(salt + ":" + password); }

    // ---------------------------------------------------------------- TOTP (RFC 6238) and base32 (RFC 4648)

    private static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    static String base32(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : bytes) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) sb.append(B32.charAt((buffer >> (bits -= 5)) & 31));
        }
        if (bits > 0) sb.append(B32.charAt((buffer << (5 - bits)) & 31));
        return sb.toString();
    }

    static byte[] base32Decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char ch : s.toUpperCase(Locale.ROOT).replaceAll("[\\s=-]", "").toCharArray()) {
            int v = B32.indexOf(ch);
            if (v < 0) throw new IllegalArgumentException("not base32: " + ch);
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) out.write((buffer >> (bits -= 8)) & 0xFF);
        }
        return out.toByteArray();
    }

    /** The 6-digit code for one 30-second step. */
    static String totp(String secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(base32Decode(secret), "HmacSHA1"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int o = h[h.length - 1] & 0x0F;
            int bin = ((h[o] & 0x7F) << 24) | ((h[o + 1] & 0xFF) << 16) | ((h[o + 2] & 0xFF) << 8) | (h[o + 3] & 0xFF);
            return String.format("%06d", bin % 1_000_000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean totpMatches(String secret, String code) {
        if (secret == null || code == null) return false;
        long step = System.currentTimeMillis() / 30_000;
        for (long s = step - 1; s <= step + 1; s++) if (totp(secret, s).equals(code.trim())) return true;
        return false;
    }

    /** Not a scannable QR code: a valid SVG (the app renders it with AndroidSVG) carrying the URI as its title. */
    /** The otpauth URI as a real QR code (zxing), one SVG rect per dark module. */
    private static String qrSvg(String uri) {
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, 0, 0);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
        int w = m.getWidth(), h = m.getHeight();
        StringBuilder sb = new StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + 5 * w + "\" height=\"" + 5 * h
                + "\" viewBox=\"0 0 " + w + " " + h + "\"><rect width=\"" + w + "\" height=\"" + h + "\" fill=\"#ffffff\"/>");
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (m.get(x, y)) sb.append("<rect x=\"").append(x).append("\" y=\"").append(y).append("\" width=\"1\" height=\"1\"/>");
            }
        }
        return sb.append("</svg>").toString();
    }
}
