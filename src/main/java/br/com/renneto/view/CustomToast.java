/*
 * Shows a short toast built from the custom_toast layout, with the message placed in
 * toast_message, shown at the top and stretched across the screen width.
 */
package br.com.renneto.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renneto.R;

/**
 * A toast with the app's own small layout, for error and notice messages.
 */
public class CustomToast {

    public void Show_Toast(Context context, View view, String message) {
        View layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
        ((TextView) layout.findViewById(R.id.toast_message)).setText(message);
        Toast toast = new Toast(context);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
