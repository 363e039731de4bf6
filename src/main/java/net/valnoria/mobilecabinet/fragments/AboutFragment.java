/*
 * Builds a modal about box from the fragment_about layout, filling in the app version and two
 * lines derived from the build timestamp, with one OK button that closes it.
 */
package net.valnoria.mobilecabinet.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.valnoria.mobilecabinet.BuildConfig;
import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.Utils;

public class AboutFragment extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_about, null);

    ((TextView)view.findViewById(R.id.version)).setText(getString(R.string.text_version, BuildConfig.VERSION_NAME));

    long buildTime = BuildConfig.TIMESTAMP;
    ((TextView)view.findViewById(R.id.build)).setText(Utils.getDate(buildTime, getString(R.string.text_build)));
    ((TextView)view.findViewById(R.id.copyright)).setText(Utils.getDate(buildTime, getString(R.string.copyright)));

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(view)
        .setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // cancel() only closes the dialog; no other action is tied to the button.
            dialog.cancel();
          }
        });
    return builder.create();
  }
}
