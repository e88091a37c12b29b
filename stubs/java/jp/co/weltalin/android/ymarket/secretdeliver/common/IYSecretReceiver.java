/*
 * Stand-in for the Yahoo market licence SDK's secret callback
 * (jp.co.weltalin.android.ymarket.secretdeliver.common.IYSecretReceiver), which no registry serves.
 */
package jp.co.weltalin.android.ymarket.secretdeliver.common;

public interface IYSecretReceiver {
    /** The app's secret (null when none was given) and the error code of the delivery. */
    void getSecret(byte[] secret, int errorCode);
}
