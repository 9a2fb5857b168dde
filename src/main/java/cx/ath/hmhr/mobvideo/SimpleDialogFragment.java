/*
 * A yes/cancel dialog whose message and callback are both stored in the arguments bundle and read
 * back in onCreateDialog. The message is saved under one key, either as a String or as a resource
 * id, and onCreateDialog tells the two apart by type. The callback has to be Serializable so it
 * can be stored in the bundle.
 */
package cx.ath.hmhr.mobvideo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;

public class SimpleDialogFragment extends DialogFragment {
    /**
     * Implementations must be serializable to fit in the arguments bundle. closeDialog receives
     * true for the yes button and false for cancel.
     */
    public interface ISimpleDialogFragmentHandler extends Serializable {
        void closeDialog(boolean isOkButton);
    }
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_HANDLER = "handler";

    private ISimpleDialogFragmentHandler handler = null;

    public static SimpleDialogFragment newInstance(String message, ISimpleDialogFragmentHandler handler) {
        SimpleDialogFragment frag = new SimpleDialogFragment();

        Bundle args = createCommonArgs(handler);
        args.putString(KEY_MESSAGE, message);

        frag.setArguments(args);

        return frag;
    }

    public static SimpleDialogFragment newInstance(int messageId, ISimpleDialogFragmentHandler handler) {
        SimpleDialogFragment frag = new SimpleDialogFragment();

        Bundle args = createCommonArgs(handler);
        // This uses the same key as the String overload; the stored Integer is what marks the
        // message as a resource id.
        args.putInt(KEY_MESSAGE, messageId);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle saveInstanceState) {
        Bundle args = getArguments();
        Object objMessage = args.get(KEY_MESSAGE);
        handler = (ISimpleDialogFragmentHandler) args.getSerializable(KEY_HANDLER);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // An Integer message, such as one from newInstance(R.string.x, h), is unboxed and treated
        // as a resource id; any other value is cast to String.
        if (objMessage instanceof Integer) {
            builder.setMessage((int) objMessage);
        } else {
            builder.setMessage((String) objMessage);
        }

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.closeDialog(true);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.closeDialog(false);
            }
        });

        return builder.create();
    }

    /**
     * Both factory methods share this bundle, so the handler key is always present.
     */
    private static Bundle createCommonArgs(ISimpleDialogFragmentHandler handler) {
        Bundle args = new Bundle();

        args.putSerializable(KEY_HANDLER, handler);

        return args;
    }
}
