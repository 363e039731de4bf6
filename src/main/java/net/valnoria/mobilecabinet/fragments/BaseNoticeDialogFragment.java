package net.valnoria.mobilecabinet.fragments;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

/**
 * A fragment with notice dialog.
 * Activities that contain this fragment must implement the
 * {@link NoticeDialogListener} interface
 * to handle interaction events.
 */
public class BaseNoticeDialogFragment extends DialogFragment {

  public interface NoticeDialogListener {
    void onDialogPositiveClick(String tag, Object obj);
  }

  /**
   * Set in onAttach and null after onDetach.
   */
  protected NoticeDialogListener mListener;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must implement NoticeDialogListener, otherwise attaching throws.
    if (context instanceof NoticeDialogListener) {
      mListener = (NoticeDialogListener)context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement NoticeDialogListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }
}
