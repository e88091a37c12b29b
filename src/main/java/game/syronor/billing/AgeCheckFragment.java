/*
 * Fetches an age-verification setup from a server and shows it as a dialog of age brackets.
 * requestAgeCheck first checks that the device is online. It then posts app and device details and
 * parses the JSON reply into an AgeCheckResult. It saves the server time and hands the result to a
 * callback. The caller builds the dialog with create, which copies the result's title, text and
 * options plus two runnables. Choosing an option stores its monthly limit, then either agrees at
 * once or asks again through a ConfirmDialog whose answer comes back to onYes or onNo. Declining
 * or cancelling finishes the host activity.
 */
package game.syronor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AgeCheckFragment extends DialogFragment implements ConfirmDialog.DialogListener {

    /**
     * One selectable age bracket, built only by the JSON parsing in this class because the
     * constructor is private. The four dialog fields are filled only when flag is 1, and stay null
     * otherwise.
     */
    public static class AgeOption{
        public int flag;
        public String ageText;
        public int ageMin;
        public int ageMax;
        /**
         * Stored with BillingPrefs.setMonthlyLimit as soon as this option is tapped.
         */
        public int pLimit;
        public String pLimitText;
        public String dialogTitle;
        public String dialogText;
        public String yesText;
        public String noText;

        private AgeOption() {}
    }

    /**
     * Parsed server reply. Options keep the order of the server's "button" array, and date stays
     * null when the server date cannot be parsed.
     */
    public static class AgeCheckResult{
        public List<AgeOption> buttons = new ArrayList<AgeOption>();
        public String title = "";
        public String text = "";
        public Date date = null;
    }

    /**
     * Set only by create. The list is the same object as the result's list, not a copy.
     */
    List<AgeOption> buttons = new ArrayList<AgeOption>();
    String body = "";
    String title = "";
    /**
     * onAgree runs after a flag-0 choice or a confirmed yes, and onDecline runs after a confirmed
     * no.
     */
    Runnable onAgree = null;
    Runnable onDecline = null;

    public static AgeCheckFragment create(final Activity activity, AgeCheckResult result, Runnable onAgree, Runnable onDecline) {
        AgeCheckFragment dialog = new AgeCheckFragment();
        dialog.buttons = result.buttons;
        dialog.body = result.text;
        dialog.title = result.title;

        dialog.onAgree = onAgree;
        dialog.onDecline = onDecline;

        return dialog;
    }

    public static abstract class AgeCheckCallback {
        public abstract void onResult(AgeCheckResult result);
    }

    /**
     * The callback is reached only when the device is online, the reply succeeds, the body is
     * non-empty and every required JSON key is present. Otherwise the user sees an offline notice,
     * a server error or nothing, and the callback is never called.
     */
    @SuppressWarnings({"deprecation"})
    public static void requestAgeCheck(final Activity activity, final AgeCheckCallback onAgeCheck) {
        Log.d("","JSONを取得しに行きます");

        // A FragmentActivity gets a no-choice ConfirmDialog with id 0, and any other activity gets
        // a toast.
        if (!FormEncoder.isOnline(activity)) {
            if (activity instanceof FragmentActivity) {
                ConfirmDialog
                        .showMessage(0,activity.getString(R.string.kb_offline),(FragmentActivity)activity);
            } else {
                ConfirmDialog.showToast(activity.getString(R.string.kb_offline), activity);
            }
            return;
        }

        HashMap<String, String> param = new HashMap<String, String>();

        PackageInfo packageInfo;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }

        // Only Japanese or English is sent, so a device set to "fr" sends "en".
        String lang = Locale.getDefault().getLanguage();
        if (!lang.equals("ja") && !lang.equals("en")) {
            lang = "en";
        }

        // These five values form the request parameters passed to FormEncoder.send below.
        param.put("app_ver", packageInfo.versionName);
        param.put("os", android.os.Build.VERSION.RELEASE);
        param.put("lang", lang);
        param.put("device", android.os.Build.MODEL);
        param.put("p_name", activity.getPackageName());

        /** ●●●コンソールに使用するBASEURLを書いてください。ここではDebugMode時にテスト用URL設定。**/
        String callUrl = "https://billing.example/age_vertificate_sys/avs.php"; //本番用
        // The debug flag is read from the stored KB_IS_DEBUG preference, so it can change between
        // calls without a rebuild.
        if(BillingPrefs.isDebugMode(activity)){
            callUrl = "https://billing.example/age_vertificate_sys_test/avs.php"; //開発用
        }

        FormEncoder.send(activity, new FormEncoder.ResponseCallback() {
            @Override
            public void onResponse(FormEncoder.ServerResponse response) {
                if (response == null || !response.success) {
                    Log.d("SyronorAgeCheckFragment", "" + response.body);
                    showServerError(activity);
                    return;
                } else {
                    Log.d("SyronorAgeCheckFragment", response.body);
                    try {
                        JSONTokener jsTokener = new JSONTokener(response.body);
                        // An empty body ends the request silently: no callback and no error
                        // dialog.
                        if (!jsTokener.more()) {
                            return;
                        }

                        AgeCheckResult result = new AgeCheckResult();

                        // The top-level value must be an object holding age_title, text, date and
                        // a button array. A missing key throws JSONException and leads to the
                        // server error dialog.
                        JSONObject jsObject = (JSONObject) jsTokener.nextValue();
                        result.title = jsObject.getString("age_title");
                        result.text = jsObject.getString("text");
                        result.date = parseDate(jsObject.getString("date"));
                        // In debug mode the device clock replaces the server date, so the monthly
                        // reset in saveServerTime follows local time.
                        if (BillingPrefs.isDebugMode(activity)) {
                            result.date = new Date();
                        }
                        // Saving may reset the monthly point total when the month or year differs
                        // from the stored time.
                        if (result.date != null) {
                            BillingPrefs.saveServerTime(result.date, activity);
                        }

                        JSONArray jsButtons = (JSONArray) jsObject.get("button");
                        for (int i=0; i<jsButtons.length(); i++) {
                            JSONObject button = (JSONObject) jsButtons.get(i);
                            AgeOption option = new AgeOption();
                            option.flag = button.getInt("flag");
                            option.ageText = button.getString("age_text");
                            option.ageMin = button.getInt("age_min");
                            option.ageMax = button.getInt("age_max");
                            option.pLimit = button.getInt("p_limit");
                            option.pLimitText = button.getString("p_limit_text");
                            // Only confirming options (flag 1) must carry the d_title, d_text,
                            // d_button_y and d_button_n keys.
                            if (option.flag == 1) {
                                option.dialogTitle = button.getString("d_title");
                                option.dialogText = button.getString("d_text");
                                option.yesText = button.getString("d_button_y");
                                option.noText = button.getString("d_button_n");
                            }

                            result.buttons.add(option);
                        }

                        // Runs only after every option has parsed. A failure part-way discards the
                        // partial result.
                        onAgeCheck.onResult(result);

                    } catch (JSONException e) {
                        Log.d("SyronorAgeCheckFragment", "例外");
                        showServerError(activity);
                        e.printStackTrace();
                    }
                }
            }
        }, callUrl, null, param);
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss" read in the device's default time zone. Any text that does not
     * fit returns null, and the caller then skips saving the server time.
     */
    private static Date parseDate(String date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return df.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Shows only for SyronorBillingBaseActivity, which must also implement DialogListener for the
     * cast to succeed. The dialog uses id 5 with a single button, so its OK arrives as onNo(5) on
     * the activity. Other activities get only nothing.
     */
    private static void showServerError(Activity activity) {
        if (activity instanceof SyronorBillingBaseActivity) {
            ConfirmDialog dialog = ConfirmDialog.createDialog(5, "",
                    activity.getString(R.string.kbt_error_server), false, (ConfirmDialog.DialogListener)activity);
            FragmentTransaction transaction = ((FragmentActivity)activity).getSupportFragmentManager().beginTransaction();
            transaction.add(dialog, null);
            transaction.commit();

            Log.d("SyronorAgeCheckFragment", "サーバーからガチャ年齢制限のJSONを取得できませんでした。サーバーのJSONファイルの設定を見直してください。");
        }
    }

    /**
     * Reached from the flag-1 confirmation (dialog id 4) when the user accepts. It runs onAgree
     * before this age dialog closes.
     */
    @Override
    public void onYes(int dialogId) {
        if (onAgree != null) {
            onAgree.run();
        }
        dismiss();
    }

    /**
     * Reached from the confirmation's no button or its back key. The host activity is finished as
     * well as the dialog closed.
     */
    @Override
    public void onNo(int dialogId) {
        if (onDecline != null) {
            onDecline.run();
        }
        getActivity().finish();
        dismiss();
    }

    /**
     * Cancelling the age list itself finishes the host activity without running onDecline.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        getActivity().finish();
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.kb_age_check_dialog, null);
        builder.setView(view);

        TextView dialogBody = (TextView)view.findViewById(R.id.kb_age_check_dialog_body);
        if (dialogBody != null) {
            dialogBody.setText(body);
        }

        ListView listView = (ListView)view.findViewById(R.id.kb_age_check_dialog_listview);
        OptionAdapter adapter = new OptionAdapter();
        listView.setAdapter(adapter);

        // 縦幅調整　ここから
        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
        // The list is sized to show every row without scrolling: padding, plus each row measured
        // unconstrained, plus one divider between rows. For example, 10px padding, three 60px rows
        // and 2px dividers give 10 + 180 + 2×2 = 194px.
        for( int i=0; i<adapter.getCount(); i++ ){
            View childView = adapter.getView(i, null, listView);
            if( childView instanceof ViewGroup ){
                // Rows inflated without a parent carry no layout params, so WRAP_CONTENT params
                // are attached before measure(0,0), which measures with no size limit.
                childView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            childView.measure(0,0);
            totalHeight += childView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + ( listView.getDividerHeight() * (adapter.getCount()-1) );
        listView.setLayoutParams(params);
        // 縦幅調整 ここまで

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
                // Adapter positions map one-to-one onto buttons.
                AgeOption button = buttons.get(position);
                // The limit is saved before any confirmation, so it stays stored even if the user
                // then declines.
                BillingPrefs.setMonthlyLimit(button.pLimit, getActivity());

                // Flag 0 agrees immediately. Any other flag opens confirmation id 4 targeted at
                // this fragment, with its HTML text flattened to plain text, so the answer returns
                // to onYes or onNo.
                if (button.flag == 0) {
                    dismiss();
                    onAgree.run();
                } else {
                    ConfirmDialog confirm = ConfirmDialog.createDialogWithButtons(
                            4, button.dialogTitle, Html.fromHtml(button.dialogText).toString(),
                            true, AgeCheckFragment.this, button.yesText, button.noText);
                    ConfirmDialog.show3(confirm, getActivity());
                }
            }
        });

        return builder.create();
    }

    /**
     * Rows come straight from the buttons field. getItem returns null, so callers index buttons by
     * position instead.
     */
    private class OptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return buttons.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, and only its two text views are rewritten.
            if (convertView == null) {
                LayoutInflater inf = (LayoutInflater)
                        getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inf.inflate(R.layout.kb_age_check_row, null);
            }

            if (buttons.size() > 0) {
                AgeOption button = buttons.get(position);

                TextView title = (TextView)convertView.findViewById(R.id.textView1);
                if (title != null) {
                    // Both labels are rendered as HTML, so the server can send simple markup.
                    title.setText(Html.fromHtml(button.ageText));
                }
                TextView text = (TextView)convertView.findViewById(R.id.textView2);
                if (text != null) {
                    text.setText(Html.fromHtml(button.pLimitText));
                }
            }

            return convertView;
        }
    }
}
