/*
 * Shows a single-line text editor and hands the edited text back as the GETSTRING extra of a
 * RESULT_OK result. The launching Intent's extras supply the title, hint, starting text, length
 * limit and layout. setupViews is called from onCreate and must set the content view before
 * looking up views, because findViewById only finds views in the inflated layout. Both the confirm
 * button and onDestroy set the result. The key handlers keep menu, back, D-pad, enter and delete
 * away from the Activity's default handling.
 */
package syronor.hitpoint.mateki;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class InputEditText extends Activity {

    private TextView titleView;
    /**
     * onDestroy reads editText again, so setupViews must set it before the activity can be
     * destroyed.
     */
    private EditText editText;
    private Button confirmButton;

    private String initialText;
    private String titleText;
    private String hintText;
    /**
     * Maximum number of characters; it is 1 when the GETSTEINGLIMIT extra is absent.
     */
    private int lengthLimit;

    public void setupViews() {
        Intent intent = getIntent();

        // The caller must supply GETLANGUAGE, because equals is called on it directly.
        String languageCode = intent.getStringExtra("GETLANGUAGE");
        initialText = intent.getStringExtra("GETSTRING");

        // "0" selects the inputedit layout and any other value selects inputedit_e; both layouts
        // must contain textview1, edittext1 and button01_id.
        int layoutResId = languageCode.equals("0") ? R.layout.inputedit : R.layout.inputedit_e;
        setContentView(layoutResId);

        titleText = intent.getStringExtra("GETTITLESTRING");
        hintText = intent.getStringExtra("GETHINTSTRING");
        lengthLimit = intent.getIntExtra("GETSTEINGLIMIT", 1);

        titleView = findViewById(R.id.textview1);
        titleView.setText(titleText);

        editText = findViewById(R.id.edittext1);
        confirmButton = findViewById(R.id.button01_id);

        editText.setText(initialText);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setHint(hintText);

        // This replaces any filters set by the layout, so the length cap is the only input rule
        // left; with a limit of 8, typing or pasting past eight characters is cut off.
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(lengthLimit) });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("GETSTRING", editText.getText().toString());
                // The result is set before finish so that the caller's onActivityResult receives
                // the text.
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    public void onDestroy() {
        // Sets the same result as the confirm button, using whatever text the field holds at this
        // point.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("GETSTRING", editText.getText().toString());
        setResult(RESULT_OK, resultIntent);
        super.onDestroy();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and back go straight to return false without calling super, so the Activity's
        // default handling for them does not run.
        if (keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_BACK) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    break;

                default:
                    // Enter and delete also return false; every other key goes to the default
                    // handling.
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DEL:
                            break;

                        default:
                            return super.onKeyDown(keyCode, event);
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Mirrors onKeyDown for key releases and holds back the same keys.
        if (keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_BACK) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    break;

                default:
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DEL:
                            break;

                        default:
                            return super.onKeyUp(keyCode, event);
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
