/*
 * Describes this broker agent to TradeApp by its code name, display name and the login activity
 * LoginForm. The constructor sets the inherited debug flags and the static server mode and
 * test-login fields from testMode.
 */
package semaphore.stocktrade.kiwoom;

import semaphore.stocktrade.TradeApp;

public class XApp extends TradeApp {
    public static final String agentCodeName = "kiwoom";
    public static final String agentName = "키움증권";
    /**
     * Fixed at publish, which turns off DEBUG_DUMP and the stage server and leaves testUserID
     * null.
     */
    TestMode testMode = TestMode.publish;

    /**
     * Every constructor branch overwrites this initial true value.
     */
    public static boolean isStageServerMode = true;

    public static String testUserID;
    public static String testUserPass;
    public static String testAccPass;
    public static String testCertPass;
    public static String testUserDN;
    public enum TestMode {publish, testPublish, testRealServer, testStageServer}

    /**
     * These fields are static, so each construction sets them again for the whole process.
     */
    public XApp() {
        DEBUG = false;
        switch(testMode) {
            case publish:
                DEBUG_DUMP = false;
                isStageServerMode = false;
                // Only testUserID is cleared here; the other test fields keep whatever value they
                // already had.
                testUserID = null;
                break;
            case testPublish:
                DEBUG_DUMP = true;
                isStageServerMode = false;
                testUserID = null;
                break;
            case testRealServer:
                DEBUG_DUMP = true;
                isStageServerMode = false;
                testUserID = "testuser1";
                testUserPass = "USER_PASSWORD_PLACEHOLDER";
                testAccPass = "ACCOUNT_PASSWORD_PLACEHOLDER";
                testCertPass = "CERT_PASSWORD_PLACEHOLDER";
                testUserDN = "cn=홍길동,ou=HTS,ou=키움닷컴,ou=증권,o=SignKorea,c=KR";
                break;
            case testStageServer:
                DEBUG_DUMP = true;
                isStageServerMode = true;
                testUserID = "testuser2";
                testUserPass = "USER_PASSWORD_PLACEHOLDER";
                testAccPass = "ACCOUNT_PASSWORD_PLACEHOLDER";
                testCertPass = "CERT_PASSWORD_PLACEHOLDER";
                testUserDN = "cn=김철수,ou=테스트지점,ou=테스트회사,ou=테스트업종,o=SignKorea,c=KR";
                break;
        }
    }

    @Override
    public Class getLoginActivity() {
        return LoginForm.class;
    }
}
