/*
 * Each constant pairs a four-digit code string with a fixed English message; getCode and
 * getMessage expose them, and no constant's code or message changes at runtime.
 */
package app.config;

/**
 * Result of an app action as the page receives it: errorCode and errorMessage.
 */
public enum ResultCode {
    SUCCESS("0000", "Success"),
    FAIL("0001", "Fail"),
    CANCEL("0002", "Canceled"),
    ERROR("0003", "Error"),
    NO_PARAM("1001", "Missing parameter"),
    NO_DATA("1002", "No data"),
    NOT_FOUND("1003", "Not found"),
    NOT_SUPPORT("1004", "Not supported"),
    NO_TOKEN("2001", "No push token"),
    NOT_ALLOW_PUSH("2002", "Notifications are not allowed"),
    NOT_EXIST_USER("3001", "User does not exist"),
    NOT_REGIST("3002", "Not registered"),
    NOT_REGIST_BIO("3003", "Biometric not registered"),
    LOCK_BIO("3004", "Biometric locked"),
    UNKNOWN_ERROR("9999", "Unknown error");

    /**
     * Kept as a String so leading zeros survive, e.g. "0001" for FAIL.
     */
    private final String code;
    private final String message;

    ResultCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
