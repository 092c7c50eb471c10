package com.sylarix.cidertv.util.inAppBilling;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IABException has associated with it the IABResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 * Encapsulates the error parameters and message.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    /**
     * The message comes from the result, so r must not be null. The cause may be null, as the
     * one-argument constructor passes.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return mResult; }

}
