/*
 * Gathers the constants the app uses to store session data and reach its backend. They are static
 * finals, set once when the class first initializes, so server.url must be set before then.
 * AppTest does this in a static block for that reason, and any later change to the property is not
 * seen. The key strings name the preference values that BaseActivity's static helpers read and
 * write.
 */
package com.calvevo.coin.common;

/**
 * Preference keys and backend endpoints. Every URL is built from one server setting, the system
 * property "server.url", so a run can point the app at the backend on this machine.
 */
public class ApiConfig {

    /**
     * Falls back to port 8080 on the local machine when the property is unset. The value has no
     * trailing slash because every endpoint path below begins with one.
     */
    public static final String server = System.getProperty("server.url", "http://127.0.0.1:8080");

    // Preferences file and its keys
    public static final String dataKey = "userData";
    /**
     * With userNoKey, this is what AppTest's asUser reads back to post the userNo and userToken
     * fields as the logged-in user.
     */
    public static final String userTokenKey = "userToken";
    public static final String userNameKey = "userName";
    public static final String userEmailKey = "userEmail";
    public static final String uniqueIdKey = "uniqueId";
    public static final String userNoKey = "userNo";
    public static final String userLevelKey = "userLevel";
    public static final String userStatusKey = "userStatus";
    public static final String totalPointsKey = "totalPoints";
    public static final String totalStepsKey = "totalSteps";
    public static final String usedPointsKey = "usedPoints";
    public static final String userReceiverKey = "receiver";
    public static final String userReceiverAddrKey = "receiverAddr";
    public static final String userTelKey = "tel";
    public static final String userUpdatedLinkKey = "updatedLink";
    public static final String referNoKey = "referNo";
    public static final String referNoPreKey = "referNoPre";
    public static final String endDateKey = "endDate";

    // Endpoints
    public static final String loginUrl = server + "/api/login";
    /**
     * Each endpoint is fixed at initialization as server plus its path. For example, registerUrl
     * is the server string followed by "/api/register", the same path AppTest's newUser posts to
     * directly.
     */
    public static final String registerUrl = server + "/api/register";
    public static final String forgetPwdUrl = server + "/api/forgetPwd";
    public static final String checkVersionUrl = server + "/api/checkVersion";
    public static final String getUserUrl = server + "/api/getUser";
    public static final String checkMissionUrl = server + "/api/checkMission";
    public static final String checkAdsUrl = server + "/api/checkAds";
    public static final String saveMissionUrl = server + "/api/saveMission";
    public static final String checkWeeklyMissionUrl = server + "/api/checkWeeklyMission";
    public static final String saveWeeklyMissionUrl = server + "/api/saveWeeklyMission";
    public static final String updatePwdUrl = server + "/api/updatePwd";
    public static final String getCouponUrl = server + "/api/getCoupon";
    public static final String redeemCouponUrl = server + "/api/redeemCoupon";
    public static final String redeemHisUrl = server + "/api/redeemHis";
    public static final String pointsHisUrl = server + "/api/pointsHis";
    public static final String myFriendsUrl = server + "/api/myFriends";
    public static final String invitationUrl = server + "/api/invitation";
}
