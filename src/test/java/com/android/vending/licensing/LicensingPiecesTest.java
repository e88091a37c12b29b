/*
 * Runs under Robolectric and checks three things: the fields and toString parsed from one response
 * line, the rejection of short or empty lines, and how the policy's answer follows each reported
 * response.
 */
package com.android.vending.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The vendored response data h and policy i. */
@RunWith(RobolectricTestRunner.class)
public class LicensingPiecesTest {

    @Test
    public void responseDataIsParsedWithItsSignature() {
        // The part after the colon is kept apart as the signature, and toString gives back the
        // text before it.
        h data = h.a("1|-42|syronor.hitpoint.mateki|7|user|1700000000000:sig");
        assertEquals(1, data.a);
        assertEquals(-42, data.b);
        assertEquals("syronor.hitpoint.mateki", data.c);
        assertEquals("7", data.d);
        assertEquals("user", data.e);
        assertEquals(1700000000000L, data.f);
        assertEquals("sig", data.g);
        assertEquals("1|-42|syronor.hitpoint.mateki|7|user|1700000000000", data.toString());
    }

    @Test
    public void shortOrBlankDataIsRejected() {
        // Five fields with no signature, and an empty string, must both throw
        // IllegalArgumentException.
        for (String bad : new String[] {"1|2|pkg|7|user", ""}) {
            try {
                h.a(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void policyAllowsUntilNotLicensed() {
        i policy = new i();
        // A new policy allows. LICENSED keeps it allowing, NOT_LICENSED turns it off, and a later
        // RETRY turns it back on.
        assertTrue(policy.a());
        policy.a(g.a.LICENSED, null);
        assertTrue(policy.a());
        policy.a(g.a.NOT_LICENSED, null);
        assertFalse(policy.a());
        policy.a(g.a.RETRY, null);
        assertTrue(policy.a());
    }
}
