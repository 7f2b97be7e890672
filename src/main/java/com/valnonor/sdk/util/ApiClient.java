package com.valnonor.sdk.util;

import android.content.Context;

import com.google.gson.Gson;
import com.valnonor.sdk.ValnonorSDKAppService;
import com.valnonor.sdk.domain.ABCResult;
import com.valnonor.sdk.domain.CouponListResult;
import com.valnonor.sdk.domain.CouponMyListResult;
import com.valnonor.sdk.domain.CouponTrumpetResult;
import com.valnonor.sdk.domain.DJqListResult;
import com.valnonor.sdk.domain.DealResult;
import com.valnonor.sdk.domain.FloatTrumpetResult;
import com.valnonor.sdk.domain.GiftReceiveResult;
import com.valnonor.sdk.domain.GiftResult;
import com.valnonor.sdk.domain.GongLueResult;
import com.valnonor.sdk.domain.MainfragmentResult;
import com.valnonor.sdk.domain.OrderListResult;
import com.valnonor.sdk.domain.ResultCode;
import com.valnonor.sdk.domain.ServerResult;
import com.valnonor.sdk.domain.SystemMessageResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Client of the platform's user-centre API. Every call is a blocking form POST to
 * getBaseUrl() + "/float/v1/" + path, so it must run off the UI thread; it returns null when the
 * request fails.
 */
public class ApiClient {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ApiClient instance;

    /**
     * One Gson is shared by every parse call.
     */
    private final Gson gson = new Gson();

    /**
     * Returns the one shared client; the callers' context is not needed by the HTTP calls.
     */
    public static synchronized ApiClient getInstance(Context context) {
        // The check runs under the class lock, so callers racing on the first call still share one
        // client.
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * The platform address, read from the system property valnonor.api.base on every call.
     */
    public static String getBaseUrl() {
        // The property is read on every call, so changing it redirects the requests that follow.
        // The default applies only when it is unset.
        return System.getProperty("valnonor.api.base", "https://mobile.gamebox.example");
    }

    /**
     * Sends an SMS code to the phone; the phone must be the one bound to the account.
     */
    public ABCResult getSmsCode(String type, String phone) {
        return parse(post("sms/send", "type", type, "phone", phone), ABCResult.class);
    }

    public ABCResult changePassword(String code, String phone, String password) {
        return parse(post("user/password", "code", code, "phone", phone, "password", password),
                ABCResult.class);
    }

    /**
     * Lists the sub-accounts and whether each already holds the coupon.
     */
    public CouponTrumpetResult getTrumpetCoupons(String couponId) {
        return parse(post("coupon/trumpets", "couponid", couponId), CouponTrumpetResult.class);
    }

    public ABCResult setTrumpetName(String name, String trumpetId) {
        return parse(post("trumpet/rename", "name", name, "trumpetid", trumpetId), ABCResult.class);
    }

    /**
     * The server replies with a bare array of amounts; it is returned wrapped as
     * {"jarray":[...]}.
     */
    public String getChargeAmounts() {
        String reply = post("charge/amounts");
        // A failed request stays null. Otherwise a reply of [10,50] becomes {"jarray":[10,50]}.
        return reply == null ? null : "{\"jarray\":" + reply + "}";
    }

    /**
     * Returns the reply text as is; its c holds the pay page address for the pay type.
     */
    public String createChargeOrder(String amount, String couponId, String payType) {
        return post("charge/order", "amount", amount, "couponid", couponId, "paytype", payType);
    }

    public ABCResult exchangeCoupon(String couponId, int trumpetId) {
        // The int goes out as decimal text: 7 is sent as "7".
        return parse(post("coupon/exchange", "couponid", couponId, "trumpetid", "" + trumpetId),
                ABCResult.class);
    }

    public CouponListResult getCouponList() {
        return parse(post("coupon/list"), CouponListResult.class);
    }

    /**
     * Vouchers of one type: "1" usable, "0" unusable.
     */
    public DJqListResult getCouponList(int page, String type) {
        // The page is sent as decimal text. The type is sent as given.
        return parse(post("voucher/list", "page", "" + page, "type", type), DJqListResult.class);
    }

    public CouponMyListResult getMyCoupons(String page) {
        return parse(post("coupon/mine", "page", page), CouponMyListResult.class);
    }

    public DealResult getDealList(String page) {
        return parse(post("deal/list", "page", page), DealResult.class);
    }

    public DealResult.ListsBean getDealDetail(String id) {
        return parse(post("deal/detail", "id", id), DealResult.ListsBean.class);
    }

    public MainfragmentResult getMainInfo() {
        return parse(post("main/info"), MainfragmentResult.class);
    }

    public GongLueResult getStrategyList(String pageSize, String page) {
        return parse(post("strategy/list", "pagesize", pageSize, "page", page), GongLueResult.class);
    }

    /**
     * Sends the JSON text of the identity form as the data parameter.
     */
    public ResultCode submitIdentity(String json) {
        return parse(post("user/identify", "data", json), ResultCode.class);
    }

    public OrderListResult getOrderList(int page) {
        return parse(post("order/list", "page", "" + page), OrderListResult.class);
    }

    /**
     * Server openings of one type: "1" opened, "0" coming.
     */
    public ServerResult getServerList(String page, String type) {
        return parse(post("server/list", "page", page, "type", type), ServerResult.class);
    }

    public ABCResult readMessage(String id) {
        return parse(post("message/read", "id", id), ABCResult.class);
    }

    public SystemMessageResult getSystemMessages(int page) {
        return parse(post("message/list", "page", "" + page), SystemMessageResult.class);
    }

    public FloatTrumpetResult getTrumpetList() {
        return parse(post("trumpet/list"), FloatTrumpetResult.class);
    }

    /**
     * Sends the JSON text of the new sub-account as the data parameter.
     */
    public ResultCode addTrumpet(String json) {
        return parse(post("trumpet/add", "data", json), ResultCode.class);
    }

    public GiftResult getGiftList(String page) {
        return parse(post("gift/list", "page", page), GiftResult.class);
    }

    public GiftReceiveResult receiveGift(String id) {
        return parse(post("gift/receive", "id", id), GiftReceiveResult.class);
    }

    /**
     * Posts the common params and the given name/value pairs as a UTF-8 form, and returns the
     * reply text, or null on any error or a status other than 200. A null value is sent as "".
     */
    private String post(String path, String... params) {
        HttpURLConnection connection = null;
        try {
            // Before any user info exists, the username goes out as "".
            String username = ValnonorSDKAppService.userInfo == null ? ""
                    : ValnonorSDKAppService.userInfo.username;
            // These four pairs come first in every request, ahead of the call's own pairs.
            String[] common = {"username", username, "gameid", ValnonorSDKAppService.gameId,
                    "appid", ValnonorSDKAppService.appId, "agentid", ValnonorSDKAppService.agentId};
            StringBuilder body = new StringBuilder();
            // Params must be name/value pairs. An odd count makes pairs[i + 1] throw, which the
            // catch below turns into null.
            for (String[] pairs : new String[][]{common, params}) {
                for (int i = 0; i < pairs.length; i += 2) {
                    // The '&' goes only between pairs, so the body has no leading or trailing
                    // separator, e.g. username=player01&gameid=1001&...
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // Names and values are both form-encoded, so an '&' or '=' inside a value
                    // cannot split a pair, and a space becomes '+'.
                    body.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                            .append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
                }
            }

            connection = (HttpURLConnection) new URL(getBaseUrl() + "/float/v1/" + path).openConnection();
            connection.setRequestMethod("POST");
            // Connect and read each wait at most 10 s. A timeout throws and the call returns null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            // The bytes are UTF-8, matching the charset declared in Content-Type.
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            out.close();

            // Any status but 200 returns null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The whole reply is gathered before decoding, so a multi-byte character split across
            // two reads is still decoded whole.
            while ((n = in.read(buffer)) != -1) {
                reply.write(buffer, 0, n);
            }
            in.close();
            return new String(reply.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the reply text into the given bean; null text or bad JSON gives null.
     */
    private <T> T parse(String text, Class<T> type) {
        // A failed request never reaches Gson.
        if (text == null) {
            return null;
        }
        try {
            // Text that does not fit the bean throws, and the catch below returns null.
            return gson.fromJson(text, type);
        } catch (Exception e) {
            return null;
        }
    }
}
