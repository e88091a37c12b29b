/*
 * Alert dialog fragment showing a title and message with either yes/no buttons or a single OK. It
 * reports clicks to a DialogListener as onYes or onNo along with its dialog id. The factory stores
 * everything in arguments. The listener is resolved from the activity at attach when the argument
 * flag is 2, or from the target fragment at dialog creation when it is 1. Before building, any
 * showing ConfirmDialog with the same id is closed, so each id shows at most one dialog at a time.
 * Static helpers add dialogs through fragment transactions or show toasts.
 */
package game.syronor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

public class ConfirmDialog extends DialogFragment {
    /**
     * Used for same-id dismissal, the show3 tag and every listener call.
     */
    private int dialogId = 0;

    public interface DialogListener {
        public void onYes(int dialogId);
        public void onNo(int dialogId);
    }


    /**
     * Null button texts make onCreateDialog fall back to its default labels.
     */
    public static ConfirmDialog createDialog(
            int dialogId, String title, String message, boolean hasYesNo, DialogListener listener) {
        return createDialogWithButtons(dialogId, title, message, hasYesNo, listener, null, null);
    }

    public static ConfirmDialog createDialogWithButtons(
            int dialogId,
            String title,
            String message,
            boolean hasYesNo,
            DialogListener listener,
            String positiveText,
            String negativeText) {
        ConfirmDialog dialog = new ConfirmDialog();

        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("MESSAGE", message);
        args.putInt("DIALOG_ID", dialogId);
        args.putBoolean("HAS_YES_NO", hasYesNo);
        args.putString("POSITIVE_TEXT", positiveText);
        args.putString("NEGATIVE_TEXT", negativeText);

        // Flag 1 marks a fragment listener, which also becomes the target with dialogId as request
        // code. Flag 2 marks an activity listener. A null or other listener stores no flag, and
        // the dialog then reports no clicks.
        if (listener instanceof Fragment) {
            args.putInt("TARGET_IS_FRAGMENT", 1);
            dialog.setTargetFragment((Fragment) listener, dialogId);
        } else if (listener instanceof FragmentActivity) {
            args.putInt("TARGET_IS_FRAGMENT", 2);
        }
        // Set directly as well, because show3 builds its tag before onCreateDialog reads the
        // arguments.
        dialog.dialogId = dialogId;
        dialog.setArguments(args);
        return dialog;
    }
    
    /**
     * 選択肢のないダイアログを表示する
     */
    public static void showMessage(int dialogId, String message,FragmentActivity activity){
    	 // With no listener, tapping the button only closes the dialog.
    	 ConfirmDialog d = ConfirmDialog.createDialog(
    			 dialogId, "", message, false, null);
         FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
         transaction.add(d, null);
         transaction.commit();

    }
    
    /**
     * Called from onCreateDialog, before the new dialog is showing. Only older, visible dialogs
     * with the same id are closed, after their onDismissed hook runs.
     */
    private static void dismissDialogs(FragmentManager manager, int dialogId) {
        List<Fragment> dialogs = manager.getFragments();
        if (dialogs == null) {
            return;
        }
        for (Fragment dialog : dialogs) {
            if (!(dialog instanceof ConfirmDialog)) {
                continue;
            }
            ConfirmDialog myDialog = (ConfirmDialog)dialog;
            Dialog superDialog = myDialog.getDialog();
            if (superDialog != null && superDialog.isShowing()) {
                if (dialogId == myDialog.dialogId) {
                    myDialog.onDismissed();
                    myDialog.dismissAllowingStateLoss();
                }
            }
        }
    }

    public static void show3(ConfirmDialog confirmDialog, FragmentActivity manager){

    	// Tag example: id 4 is added as "DIALOG4".
    	String tag = "DIALOG"+confirmDialog.dialogId;
        FragmentTransaction transaction = manager.getSupportFragmentManager().beginTransaction();
        transaction.add(confirmDialog, tag);
        transaction.commit();

    }

    public static void showToast(String msg, Activity activity){
		Toast.makeText(activity, msg,
				Toast.LENGTH_LONG).show();
    }

    /**
     * Empty hook that runs just before dismissDialogs closes a duplicate; subclasses may override
     * it.
     */
    protected void onDismissed() {
    }

    private DialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        // Requires arguments set by the factory, since getInt is called on them directly.
        if (activity instanceof DialogListener &&
                getArguments().getInt("TARGET_IS_FRAGMENT") == 2) {
            listener = (DialogListener) activity;
        }
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Re-read from the arguments because a recreated instance starts with the field at 0.
        dialogId = getArguments().getInt("DIALOG_ID");
        dismissDialogs(getFragmentManager(), dialogId);
        String title = getArguments().getString("TITLE");
        if (title == null) {
            title = "";
        }
        String message = getArguments().getString("MESSAGE");
        if (message == null) {
            message = "";
        }

        String yes = getArguments().getString("POSITIVE_TEXT");
        if(yes==null){
          yes = getString(R.string.kb_yes);
        }
        String no = getArguments().getString("NEGATIVE_TEXT");
        if(no==null){
            no = getString(R.string.kb_no);
        }

        // POSITIVE_TEXT labels both the yes button and the single OK button. A null value becomes
        // the kb_yes string or "OK" respectively.
        String ok = getArguments().getString("POSITIVE_TEXT");
        if(ok==null){
            ok = "OK";
        }

        boolean hasYesNo = getArguments().getBoolean("HAS_YES_NO");
        // A fragment target is resolved here rather than in onAttach, which handles only activity
        // listeners.
        if (!(listener instanceof DialogListener) &&
                getArguments().getInt("TARGET_IS_FRAGMENT") == 1 &&
                getTargetFragment() instanceof DialogListener) {
            listener = (DialogListener) getTargetFragment();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message);
        if (hasYesNo) {
            builder.setNegativeButton(no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onNo(dialogId);
                                }
                        }
                    });
            builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onYes(dialogId);
                                }
                        }
                    });
        } else {
            // Single-button mode uses the negative slot, so OK reaches listeners as onNo. The
            // server error dialog from AgeCheckFragment, for example, arrives as onNo(5).
            builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onNo(dialogId);
                                }
                        }
                    });
        }
        // Back reports onNo and returns false, so normal back handling still closes the dialog.
        // For the age confirmation (id 4) this finishes the host activity through
        // AgeCheckFragment.onNo.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener(){
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 戻るボタンの処理
                if ( event.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == KeyEvent.KEYCODE_BACK ) {
                            if (listener != null) {
                                listener.onNo(dialogId);
                            }
                    return false;
                }
                return false;
            }
        });
        AlertDialog dialog = builder.create();
        // Taps outside the dialog are ignored, so a choice or back is required.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
