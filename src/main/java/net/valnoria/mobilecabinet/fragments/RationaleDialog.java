/*
 * Explains why a permission is needed and, on OK, requests it from the system. newInstance stores
 * the message, request code, permission and a callback fragment tag, and onCreateDialog reads them
 * back into fields. onDismiss uses these fields to tell the tagged BaseFragment the permission was
 * denied whenever the request was not sent.
 */
package net.valnoria.mobilecabinet.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class RationaleDialog extends DialogFragment {

    private static final String ARGUMENT_MESSAGE_ID = "messageId";
    private static final String ARGUMENT_PERMISSION_REQUEST_CODE = "requestCode";
    private static final String ARGUMENT_PERMISSION = "permission";
    private static final String ARGUMENT_FRAGMENT_TAG = "fragmentTag";

    private String mPermission;
    private String mCallbackFragmentTag;
    /**
     * Set only when OK was pressed on API 23 or later and the request went out; it suppresses the
     * denial callback in onDismiss.
     */
    private boolean mPermissionsGranted;

    public static RationaleDialog newInstance(int messageId,
                                              int requestCode,
                                              String permission,
                                              String callbackFragmentTag) {
        final Bundle arguments = new Bundle();

        arguments.putInt(ARGUMENT_MESSAGE_ID, messageId);
        arguments.putInt(ARGUMENT_PERMISSION_REQUEST_CODE, requestCode);
        arguments.putString(ARGUMENT_PERMISSION, permission);
        arguments.putString(ARGUMENT_FRAGMENT_TAG, callbackFragmentTag);

        final RationaleDialog dialog = new RationaleDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        if (args == null) {
            throw new RuntimeException("Construct RationaleDialog using newInstance()");
        }

        final int messageId = args.getInt(ARGUMENT_MESSAGE_ID);
        final int requestCode = args.getInt(ARGUMENT_PERMISSION_REQUEST_CODE);
        mPermission = args.getString(ARGUMENT_PERMISSION);
        mCallbackFragmentTag = args.getString(ARGUMENT_FRAGMENT_TAG);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(messageId)
               .setPositiveButton(android.R.string.ok,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int id) {
                                          // Runtime permission requests exist from API 23. On
                                          // older versions OK sends nothing and the flag stays
                                          // false, so dismissal reports a denial.
                                          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                              requestPermissions(new String[] { mPermission },
                                                                 requestCode);
                                              mPermissionsGranted = true;
                                          }
                                      }
                                  })
               .setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancel, back, a touch outside, and OK below API 23 all reach this point with the flag
        // false, so the tagged fragment is told of a denial. Without a tag, nobody is told.
        if (!mPermissionsGranted && mCallbackFragmentTag != null) {
            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                // The cast requires the tagged fragment to be a BaseFragment; any other type
                // throws ClassCastException.
                final BaseFragment callbackFragment = (BaseFragment) fragmentManager
                        .findFragmentByTag(mCallbackFragmentTag);
                if (callbackFragment != null) {
                    callbackFragment.onPermissionDenied(mPermission);
                }
            }
        }
    }
}
