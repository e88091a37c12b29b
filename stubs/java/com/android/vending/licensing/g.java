/*
 * Stand-in for the licence policy interface of the vendored licensing library
 * (com.android.vending.licensing.g), which the first commit's i implements: the answer kinds, the
 * call that hands the policy an answer, and the call that asks whether access is allowed.
 */
package com.android.vending.licensing;

public interface g {
    enum a {
        LICENSED,
        NOT_LICENSED,
        RETRY,
    }

    /** Hands the policy the service's answer and its response data (null when there is none). */
    void a(a licenseStatus, h response);

    /** Whether the policy allows access. */
    boolean a();
}
