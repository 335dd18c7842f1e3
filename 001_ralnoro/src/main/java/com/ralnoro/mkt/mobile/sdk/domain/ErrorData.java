package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * An error of a server call: the HTTP status, or -1 for a failure on this side.
 */
public class ErrorData {

    private int code;
    private String message;
    private String detailedMessage;

    public int getCode() {return code;}
    public void setCode(int code) {this.code = code;}

    public String getMessage() {return message;}
    public void setMessage(String message) {this.message = message;}

    public void setDetailedMessage(String detailedMessage) {this.detailedMessage = detailedMessage;}

    @Override
    public String toString() {
        // For example, code 404 with "Spot Not Found" gives "404 Spot Not Found"; a detailed
        // message is added in parentheses.
        return code + " " + message + (detailedMessage != null ? " (" + detailedMessage + ")" : "");
    }
}
