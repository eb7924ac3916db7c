/*
 * Holds the result code and message shared by API responses. The subclass parsers fill both
 * through the protected setters, using the two JSON key constants.
 */
package com.mv.tokai.memberregister.api;

public class BaseEntity {

    static final String RESULT_CODE = "ResultCode";
    static final String MESSAGE = "Message";

    /**
     * Stays 0, and message stays null, when the response lacks these keys, so a missing code reads
     * the same as success code 0.
     */
    private int resultCode;
    private String message;

    protected void setResultCode(int eResultCode) {
        this.resultCode = eResultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    protected void setMessage(String eMessage) {
        this.message = eMessage;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return  "  BaseEntity{\n" +
                "    resultCode='" + resultCode + "', \n" +
                "    message='" + message + "'\n" +
                "  }";
    }
}
