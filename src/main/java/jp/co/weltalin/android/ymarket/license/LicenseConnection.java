/*
 * Declares an IPC license interface and a Binder stub that unpacks incoming transactions and
 * forwards them to its abstract methods. A Stub subclass implements the seven int-returning
 * methods; onTransact reads each call's arguments from the request parcel in a fixed order, calls
 * the method, then writes a no-exception marker followed by the int result. The other side must
 * use the same descriptor string and the same transaction numbering, or enforceInterface rejects
 * the call or the wrong method runs.
 */
package jp.co.weltalin.android.ymarket.license;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LicenseConnection extends IInterface {

    /**
     * このインターフェースを IPC で受け付けるためのスタブ。
     */
    public static abstract class Stub extends Binder implements
            LicenseConnection {

        /**
         * Registers this object under DESCRIPTOR so a same-process queryLocalInterface can hand it
         * back directly instead of going through parcels.
         */
        public Stub() {
			this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

		/**
		 * トランザクションコードに応じて各メソッドを呼び出し、結果を返信する。
		 */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Codes not matched here fall out of the switch to Binder's default handling at the
            // end.
            switch (code) {
            case INTERFACE_TRANSACTION: {
				// Answers the framework's interface query with the descriptor, without checking
				// the request.
				reply.writeString(DESCRIPTOR);
				return true;
            }
            case TRANSACTION_getConnectionStatus: {
				// Each call case first checks that the request begins with the same descriptor; a
				// mismatch throws SecurityException.
				data.enforceInterface(DESCRIPTOR);
                int _result = getConnectionStatus();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
			}
            case TRANSACTION_getSessionId: {
				data.enforceInterface(DESCRIPTOR);
                int _result = getSessionId();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_fetchData: {
				data.enforceInterface(DESCRIPTOR);
                boolean _arg0;
                // Booleans travel as ints; any non-zero value means true.
                _arg0 = (0 != data.readInt());
                // 配列は長さのみ受け取り、結果を書き込んで返信する
                byte[] _arg1;
                // Only a length arrives, no contents: a negative length means null, while e.g. 16
                // allocates a zeroed 16-byte buffer for fetchData to fill.
                int _arg1_length = data.readInt();
                if ((_arg1_length < 0)) {
                    _arg1 = null;
                } else {
                    _arg1 = new byte[_arg1_length];
                }
                int _result = fetchData(_arg0, _arg1);
                reply.writeNoException();
                reply.writeInt(_result);
                // The buffer as filled by the implementation goes back after the result; a null
                // buffer is written as length -1.
                reply.writeByteArray(_arg1);
                return true;
            }
            case TRANSACTION_readBlock: {
				data.enforceInterface(DESCRIPTOR);
                int _arg0;
                _arg0 = data.readInt();
                byte[] _arg1;
                // Unlike fetchData, the array's contents arrive with the request and are not sent
                // back.
                _arg1 = data.createByteArray();
                int _arg2;
                _arg2 = data.readInt();
                int _result = readBlock(_arg0, _arg1, _arg2);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_checkLicense: {
				data.enforceInterface(DESCRIPTOR);
                int _arg0;
                _arg0 = data.readInt();
                int _result = checkLicense(_arg0);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_getResponseCode: {
				data.enforceInterface(DESCRIPTOR);
                int _arg0;
                _arg0 = data.readInt();
                int _result = getResponseCode(_arg0);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_getLicenseState: {
				data.enforceInterface(DESCRIPTOR);
                int _result = getLicenseState();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            }

            return super.onTransact(code, data, reply, flags);
        }

		/**
		 * Interface token shared with callers; it must match theirs exactly for enforceInterface
		 * to pass.
		 */
		private static final String DESCRIPTOR = "jp.co.weltalin.android.ymarket.activatecommon.IYActivateConn";

		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION (+0 to +6); renumbering any of them
		 * breaks callers that use the old values.
		 */
		static final int TRANSACTION_getConnectionStatus = IBinder.FIRST_CALL_TRANSACTION + 0;

		static final int TRANSACTION_getSessionId = IBinder.FIRST_CALL_TRANSACTION + 1;

		static final int TRANSACTION_fetchData = IBinder.FIRST_CALL_TRANSACTION + 2;

		static final int TRANSACTION_readBlock = IBinder.FIRST_CALL_TRANSACTION + 3;

		static final int TRANSACTION_checkLicense = IBinder.FIRST_CALL_TRANSACTION + 4;

		static final int TRANSACTION_getResponseCode = IBinder.FIRST_CALL_TRANSACTION + 5;

		static final int TRANSACTION_getLicenseState = IBinder.FIRST_CALL_TRANSACTION + 6;

    }

    int getConnectionStatus();

    int getSessionId();

    /**
     * Implementations fill the given buffer in place; the stub returns its contents to the caller.
     */
    int fetchData(boolean bCheck, byte[] encode);

    int readBlock(int offset, byte[] data, int size);

    /**
     * Takes its flag as an int rather than a boolean, so it is written and read as a plain int.
     */
    int checkLicense(int bForce);

    int getResponseCode(int code);

    int getLicenseState();

}
