/*
 * Stand-in for Amazon's in-app purchasing SDK (not served by any registry here): only the
 * members that the project calls, written from those calls.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
    public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

    private final String mRequestId;
    private final GetUserIdRequestStatus mStatus;
    private final String mUserId;

    GetUserIdResponse(String requestId, GetUserIdRequestStatus status, String userId) {
        mRequestId = requestId;
        mStatus = status;
        mUserId = userId;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return mStatus;
    }

    public String getUserId() {
        return mUserId;
    }

    @Override
    public String toString() {
        return "GetUserIdResponse(" + mRequestId + ", " + mStatus + ", " + mUserId + ")";
    }
}
