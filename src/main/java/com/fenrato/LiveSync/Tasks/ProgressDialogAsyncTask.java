package com.fenrato.LiveSync.Tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * An AsyncTask that shows its progress in a dialog. A progress update gives the progress and,
 * when it has a second value, the maximum.
 */
public abstract class ProgressDialogAsyncTask<Params, Result> extends AsyncTask<Params, Integer, Result> {

    protected final Context context;
    protected final ProgressDialog progressDialog;

    public ProgressDialogAsyncTask(Context context) {
        this.context = context;
        this.progressDialog = new ProgressDialog(context);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progress.length > 1) {
            progressDialog.setMax(progress[1]);
        }
        progressDialog.setProgress(progress[0]);
    }
}
