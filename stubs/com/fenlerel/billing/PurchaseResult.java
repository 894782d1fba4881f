// Stand-in for the Play billing connection's result of an operation.
package com.fenlerel.billing;

public class PurchaseResult {
    private final boolean success;

    PurchaseResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }
}
