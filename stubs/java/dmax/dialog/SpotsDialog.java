/*
 * Stand-in for dmax.dialog.SpotsDialog (the "spots" progress dialog library): a small stand-in
 * written for this app, not the library. It is a plain AlertDialog whose content is an
 * indeterminate ProgressBar and a TextView with the message, built in code.
 */
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SpotsDialog extends AlertDialog {

    SpotsDialog(Context context, CharSequence message, boolean cancelable) {
        super(context);
        float dp = context.getResources().getDisplayMetrics().density;
        int margem = (int) (24 * dp);

        LinearLayout linha = new LinearLayout(context);
        linha.setOrientation(LinearLayout.HORIZONTAL);
        linha.setGravity(Gravity.CENTER_VERTICAL);
        linha.setPadding(margem, margem, margem, margem);

        // The library animates a row of spots; this stub shows a platform spinner beside the
        // message.
        ProgressBar roda = new ProgressBar(context);
        roda.setIndeterminate(true);
        linha.addView(roda);

        TextView texto = new TextView(context);
        texto.setText(message);
        texto.setPadding(margem, 0, 0, 0);
        linha.addView(texto);

        setView(linha);
        setCancelable(cancelable);
    }

    /** Collects the settings; build() makes the dialog (it is not shown: callers call show()). */
    public static class Builder {
        private Context context;
        private String message;
        private boolean cancelable = true;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Throws IllegalStateException when no context was given. */
        public AlertDialog build() {
            if (context == null) {
                throw new IllegalStateException("SpotsDialog.Builder: setContext was not called");
            }
            return new SpotsDialog(context, message, cancelable);
        }
    }
}
