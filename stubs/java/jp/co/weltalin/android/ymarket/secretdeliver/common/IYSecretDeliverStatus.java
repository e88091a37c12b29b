/*
 * Stand-in for the Yahoo market licence SDK's status interface
 * (jp.co.weltalin.android.ymarket.secretdeliver.common.IYSecretDeliverStatus), which no registry
 * serves: the states YActivation and ActivationManager read.
 */
package jp.co.weltalin.android.ymarket.secretdeliver.common;

public interface IYSecretDeliverStatus {
    enum SecretDeliverStatus {
        NOT_ACTIVATED,
        ACTIVATED,
        CHECK_VERSION_UP,
        ACTIVATE_CANCELLED,
        ACTIVATE_FAILED,
        SECRET_CANNOT_GETTED,
        SECRET_GETTED,
    }
}
