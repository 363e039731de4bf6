/*
 * Shows one Letter, passed as a Parcelable argument, in a dialog with its title and an HTML body
 * whose links can be tapped. OK only closes the dialog. Delete passes the letter id to the host
 * MessagesActivity's onLetterDelete and then closes it. newInstance puts the letter into the
 * arguments, which is where onCreateView reads it.
 */
package net.valnoria.mobilecabinet.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.valnoria.mobilecabinet.Letter;
import net.valnoria.mobilecabinet.MessagesActivity;
import net.valnoria.mobilecabinet.R;

public class LetterDialogFragment extends DialogFragment {

    private static final String KEY_LETTER = "letter";

    public static LetterDialogFragment newInstance(Letter letter) {
        LetterDialogFragment fragment = new LetterDialogFragment();

        Bundle bundle = new Bundle();
        // Arguments are kept by the framework across recreation, so the dialog can be rebuilt with
        // the same letter.
        bundle.putParcelable(KEY_LETTER, letter);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title bar; the letter's title is shown in the layout's own title view.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_letter_dialog,
                container, false);

        Bundle bundle = getArguments();
        Letter letter = null;
        if (null != bundle) {
            letter = bundle.getParcelable(KEY_LETTER);
        }

        // Without a letter the layout is shown empty, and neither button gets a listener.
        if (null != letter) {
            ((TextView)view.findViewById(R.id.title)).setText(letter.getTitle());

            TextView textView = view.findViewById(R.id.text);
            String text = letter.getText();
            // On API 24 and later the overload with flags is used; older versions only have the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            } else {
                textView.setText(Html.fromHtml(text));
            }
            // Makes links in the rendered HTML open when tapped.
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            // The id is copied into a final local so the delete listener can capture it.
            final String letterId = letter.getId();

            view.findViewById(R.id.button_ok).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
            view.findViewById(R.id.button_delete).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The host must be a MessagesActivity; any other host makes this cast
                            // throw ClassCastException.
                            MessagesActivity activity = (MessagesActivity)getActivity();
                            if (null != activity) {
                                activity.onLetterDelete(letterId);
                            }

                            // The dialog closes even when no activity was attached to receive the
                            // delete.
                            dismiss();
                        }
                    });
        }

        return view;
    }
}
