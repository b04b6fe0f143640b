// Stand-in for Google Play's billing helper: the outcome of a billing call (see IabHelper).
package com.alnenex.timelysmswidget.util;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // Stored as given, unlike Google's IabResult, which appends the response description.
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return mMessage + " (response " + mResponse + ")";
    }
}
