package com.norleren.gl.iab;

/** A billing query that failed; its message is the failed IabResult's message. */
public class IabException extends Exception {
    public IabException(IabResult result) {
        super(result.getMessage());
    }
}
