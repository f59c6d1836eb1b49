/*
 * Wraps one billing response code with a readable message. The constructor builds the message once
 * from the caller's text and describe(), and the getters and success checks only read the stored
 * fields.
 */
package com.norleren.gl.iab;

/**
 * Outcome of one billing operation: the store's response code (0 OK, 1 user cancelled, 2 service unavailable,
 * 3 billing unavailable, 4 item unavailable, 5 developer error, 6 error, 7 item already owned, 8 item not owned)
 * or one of IabHelper's own negative codes, with a message that names the code.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null or blank message becomes the code's description alone. Any other text keeps the
        // caller's words and appends the description, so "Query failed" with the error code gives
        // "Query failed (response: 6:Error)".
        this.message = message == null || message.trim().isEmpty()
                ? describe(response)
                : message + " (response: " + describe(response) + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only the OK code succeeds; every other code, known or not, is a failure.
     */
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * Store codes return fixed text that includes their number. Helper codes and unlisted codes
     * are prefixed with the actual value, so an unlisted 99 gives "99:Unknown".
     */
    private static String describe(int code) {
        switch (code) {
            case IabHelper.BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case IabHelper.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: return "2:Service Unavailable";
            case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
            case IabHelper.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
            case IabHelper.BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
            case IabHelper.IABHELPER_REMOTE_EXCEPTION: return code + ":Remote exception";
            case IabHelper.IABHELPER_BAD_RESPONSE: return code + ":Bad response received";
            case IabHelper.IABHELPER_VERIFICATION_FAILED: return code + ":Purchase signature verification failed";
            case IabHelper.IABHELPER_SEND_INTENT_FAILED: return code + ":Send intent failed";
            case IabHelper.IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return code + ":Unknown purchase response";
            default: return code + ":Unknown";
        }
    }
}
