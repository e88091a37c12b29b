/*
 * Exception carrying an integer error code, read through getErrorCode.
 */
package jp.co.weltalin.android.ymarket.license;

public class LicenseException extends Exception {
	private int errorCode;
	public int getErrorCode() {
		return this.errorCode;
	}

}
