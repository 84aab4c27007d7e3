package com.weltavex.crosstalk;

/**
 * A checked exception that carries a result describing the error.
 */
public class CrosstalkException extends Exception {
    BillingResult error;

    /** Constructs a new CrosstalkException. */
    public CrosstalkException(int response, String message) {
        this(new BillingResult(response, message));
    }
    public CrosstalkException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }
    
    /** Constructs a new CrosstalkException. */
    public CrosstalkException(BillingResult r) {
        this(r, null);
    }
    public CrosstalkException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        error = r;
    }

    /** Returns the BillingResult describing the error. */
    public BillingResult getError() { return error; }
    }
