/*
 * Carries a login failure code fixed at construction and a message that starts empty, so
 * getMessage returns an empty string rather than null until setMessage changes it.
 */
package app.rtmp.login;

/**
 * 登录失败的错误码及信息
 */
public class LoginError {

    private final int code;
    private String message = "";

    public LoginError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
