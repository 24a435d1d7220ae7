/*
 * Shows a title-less yes/no dialog from the confirm_dialog layout. Callers set the message, the
 * button texts and the actions, then call showDialog. The button listeners set in the constructor
 * read the action fields at click time, so actions may be set or changed after construction.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velradex.greeting.cards.marker.R;

/**
 * A message with a positive and a negative button; each button runs its action and closes the dialog.
 */
public class ConfirmDialog extends Dialog {

    private final TextView messageView;
    private final Button positiveButton;
    private final Button negativeButton;
    /**
     * Null until set; read only when a button is tapped.
     */
    private Runnable onPositiveClick;
    private Runnable onNegativeClick;

    public ConfirmDialog(Context context) {
        super(context);
        // Must come before setContentView, because the platform rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog);
        messageView = findViewById(R.id.confirm_message);
        positiveButton = findViewById(R.id.confirm_positive);
        negativeButton = findViewById(R.id.confirm_negative);
        positiveButton.setOnClickListener(v -> {
            // The dialog is dismissed before the action runs; a null action just closes it.
            dismiss();
            if (onPositiveClick != null) {
                onPositiveClick.run();
            }
        });
        negativeButton.setOnClickListener(v -> {
            dismiss();
            if (onNegativeClick != null) {
                onNegativeClick.run();
            }
        });
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setPositiveText(String text) {
        positiveButton.setText(text);
    }

    public void setNegativeText(String text) {
        negativeButton.setText(text);
    }

    public void setOnPositiveClick(Runnable action) {
        onPositiveClick = action;
    }

    public void setOnNegativeClick(Runnable action) {
        onNegativeClick = action;
    }

    public void showDialog() {
        show();
    }
}
