/*
 * Tests three license pieces without a store or a device. An anonymous LicenseConnection.Stub
 * answers each call with a value built from its arguments. The call helper packs a transaction by
 * hand, as a remote proxy would, so the test can check that each code from FIRST_CALL_TRANSACTION
 * onward reaches the right method and that out arrays travel back in the reply. LicenseMessages is
 * checked by error-code ranges, and NativeLibraryLoader by faking Build.CPU_ABI and counting the
 * library-name lookups.
 */
package jp.co.weltalin.android.ymarket.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** LicenseConnection's binder dispatch, LicenseMessages' code ranges, NativeLibraryLoader. */
@RunWith(RobolectricTestRunner.class)
public class LicensePiecesTest {
    /**
     * Written as the interface token of every call, and expected back as the answer to
     * INTERFACE_TRANSACTION.
     */
    private static final String DESCRIPTOR = "jp.co.weltalin.android.ymarket.activatecommon.IYActivateConn";

    /** Answers each call with a value that names the call and its arguments. */
    private final LicenseConnection.Stub connection = new LicenseConnection.Stub() {
        public int getConnectionStatus() { return 11; }
        public int getSessionId() { return 12; }
        public int fetchData(boolean bCheck, byte[] encode) {
            if (encode != null) {
                // Fills the out array with 1, 2, 3 and so on, so the test can see that the array
                // written here is the one marshalled back.
                for (int n = 0; n < encode.length; n++) encode[n] = (byte) (n + 1);
            }
            return bCheck ? 13 : -13;
        }
        public int readBlock(int offset, byte[] data, int size) {
            data[0] = 99;
            // The sum depends on all three arguments: offset 5, a two-byte array and size 7 give
            // 14. It is also order-sensitive, since a swapped offset and size would mean other
            // numbers had arrived.
            return offset + data.length + size;
        }
        public int checkLicense(int bForce) { return 100 + bForce; }
        public int getResponseCode(int code) { return 200 + code; }
        public int getLicenseState() { return 17; }
    };

    /** Sends code with the interface token and ints; returns the reply after the exception header. */
    private Parcel call(int code, Object... args) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        for (Object a : args) {
            // Only byte arrays and Integers are expected; any other argument would fail the
            // Integer cast.
            if (a instanceof byte[]) data.writeByteArray((byte[]) a); else data.writeInt((Integer) a);
        }
        // Rewinds the parcel so the stub reads the token and arguments from the start.
        data.setDataPosition(0);
        Parcel reply = Parcel.obtain();
        assertTrue(connection.transact(code, data, reply, 0));
        reply.setDataPosition(0);
        // readException consumes the reply's status header and throws if the stub wrote an
        // exception, so the returned parcel is left at the result.
        reply.readException();
        return reply;
    }

    @Test
    public void stubDispatchesEachTransactionCode() throws Exception {
        int first = IBinder.FIRST_CALL_TRANSACTION;
        assertEquals(11, call(first).readInt());
        assertEquals(12, call(first + 1).readInt());

        // For the out array the stub reads a length. Here 1 is the boolean true and 3 makes a
        // three-byte array that the method fills. The reply holds the result first and then the
        // array.
        Parcel fetched = call(first + 2, 1, 3);
        assertEquals(13, fetched.readInt());
        assertArrayEquals(new byte[] {1, 2, 3}, fetched.createByteArray());
        // A length of -1 makes the stub pass null, and null is what comes back in place of the
        // array.
        Parcel none = call(first + 2, 0, -1);
        assertEquals(-13, none.readInt());
        assertEquals(null, none.createByteArray());

        assertEquals(5 + 2 + 7, call(first + 3, 5, new byte[] {4, 4}, 7).readInt());
        assertEquals(101, call(first + 4, 1).readInt());
        assertEquals(203, call(first + 5, 3).readInt());
        assertEquals(17, call(first + 6).readInt());

        Parcel reply = Parcel.obtain();
        // The INTERFACE_TRANSACTION reply carries no status header, so the descriptor string is
        // read straight from position 0.
        connection.transact(IBinder.INTERFACE_TRANSACTION, Parcel.obtain(), reply, 0);
        reply.setDataPosition(0);
        assertEquals(DESCRIPTOR, reply.readString());
        // One code past the last method is not handled, so transact reports false instead of
        // writing a reply.
        assertFalse(connection.transact(first + 7, Parcel.obtain(), Parcel.obtain(), 0));
    }

    @Test
    public void messagesFollowTheCodeRanges() {
        // Codes 201 to 299 and 400 share one generic title, 300 to 399 give empty text, and 202,
        // 205, 206 and 207 have texts of their own.
        String generic = LicenseMessages.getErrorTitle(201);
        assertEquals(generic, LicenseMessages.getErrorTitle(299));
        assertEquals(generic, LicenseMessages.getErrorTitle(400));
        assertEquals("", LicenseMessages.getErrorTitle(300));
        assertEquals("", LicenseMessages.getErrorTitle(399));
        assertEquals("", LicenseMessages.getErrorMessage(300));
        assertEquals("", LicenseMessages.getErrorMessage(399));
        String genericMessage = LicenseMessages.getErrorMessage(400);
        assertEquals(genericMessage, LicenseMessages.getErrorMessage(299));
        for (int code : new int[] {202, 205, 206, 207}) {
            assertNotEquals(generic, LicenseMessages.getErrorTitle(code));
            assertNotEquals(genericMessage, LicenseMessages.getErrorMessage(code));
        }
        assertNotEquals(LicenseMessages.getErrorTitle(205), LicenseMessages.getErrorTitle(206));
    }

    /** Only an armeabi device asks for its library; a library that fails to load is not loaded. */
    @Test
    public void nativeLoaderLoadsOnlyArmeabiLibraries() {
        // An array is used because the anonymous loader can only capture effectively final locals,
        // yet must count each lookup.
        final int[] asked = new int[1];
        NativeLibraryLoader loader = new NativeLibraryLoader() {
            protected String getLibNameArmeabi() {
                asked[0]++;
                return "missing_license_lib";
            }
        };
        String abi = Build.CPU_ABI;
        try {
            // CPU_ABI is a static final field, so it is set by reflection; the finally block puts
            // the real value back so that later tests see it.
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
            loader.load();
            // An x86_64 ABI never asks for the armeabi library name, so nothing is loaded.
            assertEquals(0, asked[0]);
            assertFalse(loader.getFlagLoaded());
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
            loader.load();
            assertEquals(1, asked[0]);
            // The named library does not exist, so loading fails without an exception reaching the
            // test, and the loaded flag stays false.
            assertFalse(loader.getFlagLoaded());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        }
    }
}
