/*
 * Shows the message in an alert dialog with one OK button; the null listener means tapping OK only
 * closes it.
 */
package com.altevo.konterdigital;

import android.app.AlertDialog;
import android.content.Context;

public class MessageDialog {

    public void show(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }
}
