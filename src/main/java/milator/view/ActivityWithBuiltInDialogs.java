/*
 * Keeps one content record per dialog id in a sparse array. The prepare methods fill that record,
 * and the platform reads it back when it asks for the dialog, so a prepare call must come before
 * showDialog with the same id. Each prepare call dismisses and removes any dialog already built
 * for its id, so the next showDialog rebuilds it from the new content instead of reusing the
 * cached one. The last two methods pass rating events and the rate-me tap to a new Appirater.
 */
package milator.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import milator.util.Cancellable;

/**
 * An Activity with the app's managed dialogs. A prepare* call stores what the dialog with that id
 * shows (and drops an earlier dialog of that id), then showDialog(id) builds it in onCreateDialog:
 * 0 cancellable progress, 1 info, 2 ask, 3 non-cancellable progress, 4 text input, 12 custom view.
 */
public class ActivityWithBuiltInDialogs extends Activity {

    public static final int CANCELLABLE_PROGRESS_DIALOG = 0;
    public static final int INFO_DIALOG = 1;
    public static final int ASK_DIALOG = 2;
    public static final int NON_CANCELLABLE_PROGRESS_DIALOG = 3;
    public static final int TEXT_INPUT_DIALOG = 4;
    public static final int CUSTOM_VIEW_DIALOG = 12;

    public interface TextInputListener {
        void onTextEntered(String textEntered);
    }

    /**
     * Everything one dialog shows; which fields get set depends on the prepare method, and the
     * rest stay null.
     */
    private static class DialogContent {
        String title;
        String message;
        String okText;
        String cancelText;
        DialogInterface.OnClickListener okListener;
        DialogInterface.OnClickListener cancelListener;
        Cancellable cancellable;
        View view;
        TextInputListener textInputListener;
    }

    /**
     * Content by dialog id. A later prepare for the same id replaces the earlier entry, and
     * nothing here removes entries, so showing an id again without a new prepare rebuilds the last
     * content.
     */
    private final android.util.SparseArray<DialogContent> _contents =
            new android.util.SparseArray<DialogContent>();

    /**
     * Starts a fresh record for the id, so listeners, cancellable or view left over from an
     * earlier prepare of that id never carry into the new dialog.
     */
    private DialogContent newContent(int id, String title, String message) {
        // A dialog built earlier under this id shows old content: forget it.
        removeManagedDialog(id);
        DialogContent c = new DialogContent();
        c.title = title;
        c.message = message;
        _contents.put(id, c);
        return c;
    }

    /**
     * The cancellable is told when the user taps Cancel or backs out of the progress dialog.
     */
    public void prepareCancellableDialog(String title, String message, Cancellable cancellable) {
        DialogContent c = newContent(CANCELLABLE_PROGRESS_DIALOG, title, message);
        c.cancellable = cancellable;
    }

    public void prepareNonCancellableProgressDialog(String title, String message) {
        newContent(NON_CANCELLABLE_PROGRESS_DIALOG, title, message);
    }

    public void prepareInfoDialog(String title, String message,
            DialogInterface.OnClickListener listener) {
        // A null listener still closes the dialog on the tap; it just runs no code.
        prepareCustomInfoDialog(title, message, listener, "OK");
    }

    public void prepareCustomInfoDialog(String title, String message,
            DialogInterface.OnClickListener listener, String buttonTitle) {
        DialogContent c = newContent(INFO_DIALOG, title, message);
        c.okListener = listener;
        c.okText = buttonTitle;
    }

    public void prepareCustomAskDialog(String title, String message, String okText,
            String cancelText, DialogInterface.OnClickListener okListener,
            DialogInterface.OnClickListener cancelListener) {
        DialogContent c = newContent(ASK_DIALOG, title, message);
        c.okText = okText;
        c.cancelText = cancelText;
        c.okListener = okListener;
        c.cancelListener = cancelListener;
    }

    public void prepareDialogWithCustomView_2(String title, View view) {
        // No message: the given view is the whole body of the dialog.
        DialogContent c = newContent(CUSTOM_VIEW_DIALOG, title, null);
        c.view = view;
    }

    /** Asks for one line of text; OK hands it to the listener. Shown with showDialog(4). */
    public void prepareTextInputDialog(String title, String message, TextInputListener listener) {
        DialogContent c = newContent(TEXT_INPUT_DIALOG, title, message);
        c.textInputListener = listener;
    }

    /**
     * Dismisses the dialog with this id, if any, and forgets it. removeDialog alone dismisses it on
     * Android but not under Robolectric; dismissDialog throws when no dialog of that id was shown.
     */
    public void removeManagedDialog(int id) {
        try {
            dismissDialog(id);
        } catch (IllegalArgumentException e) {
        }
        removeDialog(id);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final DialogContent c = _contents.get(id);
        // No prepared content for this id means no dialog is built.
        if (c == null) {
            return null;
        }
        switch (id) {
            case CANCELLABLE_PROGRESS_DIALOG:
            case NON_CANCELLABLE_PROGRESS_DIALOG: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setTitle(c.title);
                pd.setMessage(c.message);
                // No progress value is ever set; the spinner runs until the dialog is dismissed.
                pd.setIndeterminate(true);
                if (id == CANCELLABLE_PROGRESS_DIALOG) {
                    pd.setCancelable(true);
                    // The button only cancels the dialog, so both this button and the back key end
                    // up in the cancel listener below.
                    pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // A null cancellable is allowed; the dialog then just closes.
                            if (c.cancellable != null) {
                                c.cancellable.cancel();
                            }
                        }
                    });
                } else {
                    pd.setCancelable(false);
                }
                return pd;
            }
            case INFO_DIALOG:
            case ASK_DIALOG: {
                AlertDialog.Builder b = new AlertDialog.Builder(this)
                        .setTitle(c.title)
                        .setMessage(c.message)
                        .setPositiveButton(c.okText, c.okListener);
                // Only the ask dialog gets a second button; the info dialog has just the positive
                // one.
                if (id == ASK_DIALOG) {
                    b.setNegativeButton(c.cancelText, c.cancelListener);
                }
                return b.create();
            }
            case TEXT_INPUT_DIALOG: {
                final EditText input = new EditText(this);
                // Plain single-line text, so Enter cannot insert a newline into the answer.
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setSingleLine(true);
                return new AlertDialog.Builder(this)
                        .setTitle(c.title)
                        .setMessage(c.message)
                        .setView(input)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Removed rather than only dismissed, so the next showDialog(4)
                                // builds a new dialog with an empty field instead of reusing this
                                // one with the old text.
                                removeManagedDialog(TEXT_INPUT_DIALOG);
                                if (c.textInputListener != null) {
                                    // The text is passed on as typed, possibly empty and
                                    // untrimmed.
                                    c.textInputListener.onTextEntered(input.getText().toString());
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                removeManagedDialog(TEXT_INPUT_DIALOG);
                            }
                        })
                        .create();
            }
            case CUSTOM_VIEW_DIALOG: {
                View v = c.view;
                // The same view may still sit in the parent of a dialog built earlier for this id,
                // and a view with a parent cannot be added to another, so it is detached first.
                if (v.getParent() instanceof ViewGroup) {
                    ((ViewGroup) v.getParent()).removeView(v);
                }
                return new AlertDialog.Builder(this).setTitle(c.title).setView(v).create();
            }
        }
        // Ids with no case above, such as 5 to 11, get no dialog.
        return null;
    }

    /**
     * A user action that counts toward the rating prompt (featureFlag from
     * milator.appirater.FeatureFlag).
     */
    public void significantEventForRating(int featureFlag, boolean b) {
        // A new Appirater is built on each call; featureFlag and b are passed through unchanged.
        new milator.appirater.Appirater(this).significantEvent(this, featureFlag, b);
    }

    /** The map screen's permanent rate-me button was tapped. */
    public void userClickedOnPermanentRatemeButton() {
        new milator.appirater.Appirater(this).rateApp(this);
    }
}
