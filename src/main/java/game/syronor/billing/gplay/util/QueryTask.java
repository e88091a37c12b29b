/*
 * Pairs a blocking request with what follows it: doInBackground runs the request on AsyncTask's
 * worker thread, then onPostExecute runs the answer on the UI thread, so the answer can use what
 * the request stored.
 */
package game.syronor.billing.gplay.util;

import android.os.AsyncTask;

/**
 * Runs one BillingClient request off the UI thread (the service's calls may block), then its
 * answer on the UI thread. A cancelled task gives no answer.
 */
public class QueryTask extends AsyncTask<Void, Void, Void> {
    private final Runnable request;
    private final Runnable answer;

    QueryTask(Runnable request, Runnable answer) {
        this.request = request;
        this.answer = answer;
    }

    @Override
    protected Void doInBackground(Void... params) {
        request.run();
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        answer.run();
    }
}
