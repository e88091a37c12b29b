/*
 * Asks AgeCheckFragment for the age-check result on creation, then shows the age-check dialog once
 * the callback delivers it. The dialog's first Runnable sets RESULT_OK before finishing, and the
 * second finishes without setting a result. The activity is also the ConfirmDialog listener, for
 * which onYes does nothing.
 */
package game.syronor.billing;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Hosts the age check: asks the server for the age brackets and shows them. Agreeing returns
 * RESULT_OK; declining, or OK on the server-error dialog, finishes.
 */
public class SyronorBillingBaseActivity extends FragmentActivity implements ConfirmDialog.DialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback runs later, so the dialog appears only once the server has answered.
        AgeCheckFragment.requestAgeCheck(this, new AgeCheckFragment.AgeCheckCallback() {
            @Override
            public void onResult(AgeCheckFragment.AgeCheckResult result) {
                AgeCheckFragment dialog = AgeCheckFragment.create(SyronorBillingBaseActivity.this, result,
                        new Runnable() {
                            @Override
                            public void run() {
                                // Set before finish so the caller receives RESULT_OK.
                                setResult(RESULT_OK);
                                finish();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // No setResult call, so the caller sees the default
                                // RESULT_CANCELED.
                                finish();
                            }
                        });
                dialog.show(getSupportFragmentManager(), "AGE_CHECK");
            }
        });
    }

    @Override
    public void onYes(int dialogId) {
    }

    // OK on the server-error dialog
    @Override
    public void onNo(int dialogId) {
        finish();
    }
}
