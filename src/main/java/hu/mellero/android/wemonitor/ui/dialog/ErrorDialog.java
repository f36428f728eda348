/*
 * Wraps a non-cancelable AlertDialog whose single OK button closes it. The constructors chain from
 * a string resource to a message to an explicit title, and the title defaults to the error string.
 * Nothing appears until show is called.
 */
package hu.mellero.android.wemonitor.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

import hu.webeye.android.follower.R;

public class ErrorDialog {
    AlertDialog dialog;

    public ErrorDialog(Context context, int messageId) {
        this(context, context.getString(messageId));
    }

    public void show() {
        dialog.show();
    }

    public ErrorDialog(Context context, String message) {
        this(context, context.getString(R.string.title_error), message);
    }

    public ErrorDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(false);
        dialog = builder.create();
    }
}
