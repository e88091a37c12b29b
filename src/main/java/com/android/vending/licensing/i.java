/*
 * Records only the latest license status, ignoring the response, and grants access for every
 * status except NOT_LICENSED, including the initial RETRY.
 */
package com.android.vending.licensing;

public class i implements g {
    // last license status received
    private g.a a_4;

    public i() {
        this.a_4 = g.a.RETRY;
    }

    @Override
    public void a(g.a licenseStatus, h response) {
        this.a_4 = licenseStatus;
    }

    @Override
    public boolean a() {
        return this.a_4 != g.a.NOT_LICENSED;
    }

}
