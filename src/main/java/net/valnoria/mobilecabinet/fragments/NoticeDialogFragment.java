/*
 * Builds a two-button alert that shows either a plain message or, when given a ControlInfo, an
 * upgrade panel with the version and comment. Both newInstance factories store their inputs in the
 * argument bundle, which onCreateDialog reads back. A positive click cancels the dialog and
 * reports the caller tag to the listener, while the negative button only closes it.
 */
package net.valnoria.mobilecabinet.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.net.ControlInfo;

public class NoticeDialogFragment extends BaseNoticeDialogFragment {

    /**
     * Argument keys shared by the factories and onCreateDialog; a key absent from the bundle reads
     * as null or 0.
     */
    private static final String ARG_CALLER_TAG = "caller-tag";
    private static final String ARG_MESSAGE_ID = "message-id";
    private static final String ARG_POSITIVE_BUTTON_ID = "positive-button-id";
    private static final String ARG_CONTROL_INFO = "control-info";

    public static NoticeDialogFragment newInstance(String tag,
                                                   int messageId,
                                                   int positiveButtonId) {
        final Bundle args = new Bundle();
        args.putString(ARG_CALLER_TAG, tag);
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.putInt(ARG_POSITIVE_BUTTON_ID, positiveButtonId);

        final NoticeDialogFragment fragment = new NoticeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets neither a caller tag nor a message id, so the positive click reports a null tag and the
     * button label is fixed to the upgrade text.
     */
    public static NoticeDialogFragment newInstance(ControlInfo controlInfo) {
        final Bundle args = new Bundle();
        args.putParcelable(ARG_CONTROL_INFO, controlInfo);

        final NoticeDialogFragment fragment = new NoticeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle saved) {
        // Prepare information
        final Bundle args = getArguments();
        // Arguments exist only when a factory was used; the plain constructor leaves them null,
        // and this fails at once.
        if (args == null) {
            throw new RuntimeException("Construct NoticeDialogListener using newInstance()");
        }
        final String callerTag = args.getString(ARG_CALLER_TAG);
        int messageId = args.getInt(ARG_MESSAGE_ID);
        int positiveButtonId = args.getInt(ARG_POSITIVE_BUTTON_ID);
        final ControlInfo controlInfo = args.getParcelable(ARG_CONTROL_INFO);

        // Create dialog builder and fill information
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // ControlInfo takes priority over the message: when present, the stored message id is
        // ignored and positiveButtonId is overwritten.
        if (controlInfo != null) {
            // Prepare upgrade info view
            builder.setView(prepareUpgradeInfoView(controlInfo));
            positiveButtonId = R.string.text_upgrade_now;
        } else {
            builder.setMessage(messageId);
        }
        builder.setNegativeButton(R.string.text_cancel, null)
               .setPositiveButton(positiveButtonId,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int id) {
                                          // With no listener attached, the click runs no code of
                                          // its own. The tag passed back lets one listener tell
                                          // dialogs apart.
                                          if (mListener != null) {
                                              dialog.cancel();
                                              mListener.onDialogPositiveClick(callerTag, null);
                                          }
                                      }
                                  });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Inflated without a parent because the AlertDialog attaches it; the version line formats the
     * version name into a string resource.
     */
    private View prepareUpgradeInfoView(ControlInfo controlInfo) {
        final View view = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_upgrade, null);
        ((TextView) view.findViewById(R.id.version))
                .setText(getString(R.string.text_upgrade_version, controlInfo.getVersionName()));
        ((TextView) view.findViewById(R.id.details)).setText(controlInfo.getComment());
        return view;
    }

}
