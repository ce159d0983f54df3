package com.solsatra.android.ANMP.GloftTOHM.iab;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/*
 * Runs an IAP request on a worker thread and posts the result to the UI thread.
 */
public abstract class IABAsyncTask {
    private boolean cancelled;
    private Context context = null;
    Bundle extras; // parameters of the request

    public IABAsyncTask() {
        extras = null;
        cancelled = false;
    }

    public IABAsyncTask(Bundle parameters) {
        cancelled = false;
        extras = parameters;
    }

    protected abstract Integer doInBackground(Bundle params);

    protected void onPreExecute() {
    }

    public final void execute(Context context) {
        // Each run gets a copy of the stored extras (an empty Bundle when there are none), and the
        // next method makes that copy the new this.extras. A value put into this.extras during a
        // run is carried into the following run, which is how retry counts survive reconnects.
        execute(extras == null ? new Bundle() : new Bundle(extras), context);
    }

    public final void execute(final Bundle parameters, Context context) {
        this.context = context;

        extras = parameters;
        onPreExecute();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Integer result = doInBackground(parameters);
                postResult(result);
            }
        }).start();
    }

    private void postResult(final Integer result) {
        if (context == null) {
            return;
        }

        // The context must be an Activity; any other Context makes this cast throw on the worker
        // thread, and a null one means nothing is posted.
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Cancelling never stops doInBackground; it only picks onCancelled over
                    // onPostExecute. Exceptions from either are logged.
                    if (cancelled) {
                        onCancelled();
                    } else {
                        onPostExecute(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    protected void onPostExecute(Integer result) {
    }

    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return cancelled;
    }
}
