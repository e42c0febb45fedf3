/*
 * Holds the fixed endpoint URLs the SDK's HTTP layer calls, each made of one of three base hosts
 * plus a path. The fields are static final, so they are computed once when the class is first
 * loaded. The host property must therefore be set before that moment; setting it later changes
 * nothing.
 */
package com.lorravo.http.engine;

public class HttpConstant {

    // The system property lorravo.sdk.host points every host below at one server, such as a local one.
    public static final String HOST_URL = host("https://auth.sdkhost.example");
    /**
     * INIT_URL and LOGIN_ACCESS_URL resolve to the same address, as do GET_QUESTIONS_ANSWER and
     * ADD_CUSTOMER_QUESTIONS.
     */
    public static final String INIT_URL = HOST_URL + "/access_token";
    public static final String READ_INFO_URL = host("http://api.sdkhost.example") + "/mobile/game/checkActivityIsOpen";
    public static final String GET_FANS_URL_BASE = host("http://api.sdkhost.example") + "/mobile/game/showGameUrl/";

    public static final String EXPUSER_LOGIN_URL = HOST_URL + "/o/mobile/login/ExpUser";
    public static final String LOGIN_ACCESS_URL = HOST_URL + "/access_token";
    public static final String COMMON_LOGIN_URL = HOST_URL + "/o/mobile/login/standard";
    public static final String FACEBOOK_LOGIN_URL = HOST_URL + "/o/mobile/login/FaceBook";
    public static final String BINDACCOUNT_LOGIN_URL = HOST_URL + "/o/mobile/login/ExpUser/bindAccount";
    public static final String PERSONAL_INFO_URL = HOST_URL + "/o/user/me";
    public static final String SIGNIN_LOGIN_URL = HOST_URL + "/o/mobile/login/registeAccount";
    public static final String UPDATE_PWD_URL = HOST_URL + "/o/mobile/login/changePwd";
    public static final String GET_QUESTIONS_ANSWER = HOST_URL + "/o/customer/products";
    public static final String ADD_CUSTOMER_QUESTIONS = HOST_URL + "/o/customer/products";
    public static final String FORGOT_PWD_URL = HOST_URL + "/o/mobile/login/forgotPwd";
    public static final String GOOGLEPURCHASE_PAY_URL = HOST_URL + "/o/mobile/pay/googlePurchase";
    public static final String BUSINESS_HOST_URL = HOST_URL + "/o/mobile";

    public static final String MYCARD_PAY_URL = host("http://pay.sdkhost.example") + "/channels/sdkpay/index";

    /**
     * Returns the property value when it is set and the given default otherwise. The override
     * replaces the whole base string, scheme included, so it must carry its own http or https
     * prefix.
     */
    private static String host(String defaultHost) {
        return System.getProperty("lorravo.sdk.host", defaultHost);
    }


}
