/*
 * Shows a fixed web page as an overlay, either full-screen or embedded in a parent view, over an
 * activity. show2 first probes the page URL in a background task while a progress dialog is up. On
 * success it builds the container, an optional close button and a WebView on the UI thread; on
 * failure it resets its state and shows an offline alert. The isShowing flag ties show2 and hide
 * together, and both the error paths and hide call the onClosed hook when the overlay ends.
 */
package game.syronor.overlay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import game.syronor.billing.AppResources;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsctWebDialog {

    private ProgressDialog progressDialog ;
    private WebView webView;
    private Button closeButton;
    private LinearLayout container;

    /**
     * Held weakly so the dialog does not keep the activity from being collected; every use reads
     * it again through getActivity.
     */
    private WeakReference<Activity> activityRef;

    private boolean isShowing = false;	// 管理フラグ

    public AsctWebDialog(Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
    }

    private Activity getActivity() {
        return activityRef.get();
    }

    // 閉じた時に呼ばれる
    public void onClosed() {

    }

    // Webviewを表示・オフライン時は警告を表示・接続中しばらく表示
    public void show2(final ViewGroup parent) {
        // A second call returns here while the overlay is up or the probe is still running. Only
        // hide or a failed probe clears the flag.
        if (this.isShowing) {
            return;
        }
        this.isShowing = true;		// showの二重呼び出しを防ぐ

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // This GET only checks that the page is reachable; its body is never read, and
                    // the WebView later loads the same address itself.
                    URL url = new URL("https://www.game-publisher.example/asct/asct.html");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.connect();

                    // 接続時
                    if (conn.getResponseCode() >= 400) {
                        // A status of 400 or higher counts as offline, and the flag is cleared so
                        // show2 can be tried again.
                        onClosed();
                        // 接続エラー時の処理
                        isShowing = false;
                        showAlert(getActivity().getString(AppResources.Strings.kb_offline));
                    } else {
                        showWebView(parent);
                    }
                } catch (Exception e) {
                    // Any exception from opening or connecting takes the same offline path as an
                    // error status.
                    e.printStackTrace();
                    onClosed();
                    // 接続エラー時の処理
                    isShowing = false;
                    showAlert(getActivity().getString(AppResources.Strings.kb_offline));
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                // 接続中の表示
                showProgress(getActivity().getString(AppResources.Strings.kb_connecting));
                super.onPreExecute();
            }

            // WebViewを生成して表示
            private void showWebView(final ViewGroup parent) {
                // This runs from doInBackground, but views must be built on the UI thread, so the
                // work is posted there.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        container = new LinearLayout(getActivity());
                        container.setBackgroundColor(Color.BLACK);
                        // With a parent, the overlay is embedded in it; without one, it is added
                        // over the activity's content at full size.
                        if (parent != null) {
                            parent.addView(container);
                        } else {
                            getActivity().addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }

                        container.setOrientation(LinearLayout.VERTICAL);

                        // 親ビューが無い場合のみ閉じるボタンを追加
                        if (parent == null) {
                            // The close button is added only in the full-screen case; an embedded
                            // overlay closes through the Back key or a call to hide.
                            closeButton = new Button(getActivity());
                            closeButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    hide();
                                }
                            });
                            closeButton.setText(AppResources.Strings.kb_close);
                            container.addView(closeButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }

                        webView = new WebView(getActivity()) {

                            @Override
                            public boolean onKeyUp(int keyCode, KeyEvent event) {
                                // D-pad up and down scroll one page at a time and Back closes the
                                // overlay; every key still reaches the WebView's own handling.
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_DPAD_UP:
                                        this.pageUp(false);
                                        break;
                                    case KeyEvent.KEYCODE_DPAD_DOWN:
                                        this.pageDown(false);
                                        break;
                                    case KeyEvent.KEYCODE_BACK:
                                        hide();
                                        break;
                                }
                                return super.onKeyUp(keyCode, event);
                            }
                        };

                        container.addView(webView);

                        // url
                        webView.loadUrl("https://www.game-publisher.example/asct/asct.html");

                        // Focus is requested so the key handler above receives d-pad and Back
                        // events.
                        webView.setFocusable(true);
                        webView.requestFocus();
                    }
                });

            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after doInBackground returns, on both success and failure,
                // so the connecting dialog is dismissed either way.
                hideProgress();
                super.onPostExecute(result);
            }
        };

        task.execute();
    }

    // 進捗ダイアログを表示
    public void showProgress(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier dialog is dismissed first, so repeated calls leave only one on
                // screen.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    // 進捗ダイアログを消す
    public void hideProgress() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        });
    }

    public void hide() {
        if (!this.isShowing ) {
            return;
        }

        // Cleared before teardown so a repeated call returns at the guard above and onClosed runs
        // only once per overlay.
        this.isShowing = false;

        if (this.webView != null) {
            webView.setVisibility(View.GONE);
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
        }

        if (this.closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }

        if (this.container != null) {
            container.setVisibility(View.GONE);
            // Removing the container from its parent lets the next show2 attach freshly built
            // views.
            if (container.getParent() != null) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
        }

        this.onClosed();
    }

    // 警告しめす
    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setTitle("");
        builder.setPositiveButton("OK", null);

        // Only showing the dialog is posted to the UI thread, since showAlert is also called from
        // doInBackground.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.create().show();
            }
        });
    }

}
