/*
 * Collects a free-text feedback message, checks that it is not empty, and queues it through
 * FeedbackQueue along with the IP address, access point SSID and BSSID, RSSI, send time and last
 * known location. Location is requested once the host activity exists. onPermissionGranted then
 * fetches the last location into mLocation asynchronously, so a message sent before that finishes
 * carries 0.0 coordinates. After a successful enqueue, platforms below API 21 send through the
 * listener at once, while newer ones schedule a job. Subclasses choose the topic with
 * setTopicCabinet or setTopicFreeWifi, and the value is read at send time.
 */
package net.valnoria.mobilecabinet.fragments;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.valnoria.mobilecabinet.MACKeeper;
import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.net.ConnectState;
import net.valnoria.mobilecabinet.net.Feedback;
import net.valnoria.mobilecabinet.net.FeedbackQueue;
import net.valnoria.mobilecabinet.services.WorkerJobService;

public class BaseFeedbackFragment extends BaseFragment {
  private EditText mMessageView;
  private Location mLocation = null;
  /**
   * Topic byte written into each Feedback; it starts as the cabinet topic.
   */
  private byte mTopicIndex = Feedback.TOPIC_CABINET;

  void setTopicCabinet() {
    mTopicIndex = Feedback.TOPIC_CABINET;
  }

  void setTopicFreeWifi() {
    mTopicIndex = Feedback.TOPIC_FREEWIFI;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_feedback, container, false);
    // addFeedback relies on mErrorMessage, which is created here from the layout's error_message
    // view.
    initBaseView(view, savedInstanceState);

    mMessageView = (EditText)view.findViewById(R.id.feedback_text);
    View sendButton = view.findViewById(R.id.send_button);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        addFeedback();
      }
    });
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (mListener != null) {
      mListener.createFusedLocationProviderClient();
      // Asks the host for location permission with a rationale string, handing over this fragment
      // as the requester.
      mListener.getLocationPermission(this, R.string.permission_rationale_location1);
    }
  }

  @Override
  public void onPermissionGranted(String permission) {
    if (mListener != null) {
      // The granted permission name is not checked; the listener is queried again, so the method
      // returns early unless location permission is actually held.
      if (!mListener.isLocationPermissionGranted()) {
        return;
      }
      mListener.getLastLocation(new OnCompleteListener<Location>() {
        @Override
        public void onComplete(Task<Location> task) {
          // On failure mLocation keeps its previous value, which starts as null. A successful task
          // may still yield null when no location is known, and both cases fall back to 0.0
          // coordinates.
          if (task.isSuccessful()) {
            mLocation = task.getResult();
          }
        }
      });
    }
  }

  @Override
  protected void resetErrors() {
    mMessageView.setError(null);
  }

  private void addFeedback() {
    // Reset errors.
    resetErrors();

    mErrorMessage.hide();
    mErrorMessage.setIcon(false);

    // Store values at the time of the send attempt.
    String message = mMessageView.getText().toString();

    boolean cancel = false;
    View focusView = null;

    // Check for a valid message.
    if (TextUtils.isEmpty(message)) {
      // With an empty message the field shows an error and takes focus, and nothing is queued.
      mMessageView.setError(getString(R.string.error_message_empty));
      focusView = mMessageView;
      cancel = true;
    }

    if (cancel) {
      // There was an error; don't queue the feedback and focus the
      // form field with an error.
      focusView.requestFocus();
    } else {
      // Show a progress spinner while the feedback is queued.
      showProgress(true);
      Context context = getContext();
      boolean rc = false;
      // Without a context rc stays false, so the user sees the bad-response error.
      if (context != null) {
        ConnectState connectState = mListener.getConnectState();
        // The enqueue result rc decides both whether sending is triggered and which message the
        // user sees.
        rc = FeedbackQueue.updateQueue(context, new Feedback(mTopicIndex, message,
            MACKeeper.getIpAddress(), connectState.getApSSID(), connectState.getApBSSID(),
            mListener.getRssi(), System.currentTimeMillis(),
            (mLocation != null ? mLocation.getLatitude() : 0.0),
            (mLocation != null ? mLocation.getLongitude() : 0.0)));

        if (rc) {
          // Below LOLLIPOP (API 21) the host sends at once; otherwise WorkerJobService schedules a
          // send job.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (mListener != null) {
              mListener.sendFeedback();
            }
          } else {
            WorkerJobService.scheduleFeedbackSendJob(context);
          }
        }
      }
      showProgress(false);
      if (rc) {
        mErrorMessage.setIcon(true);
        // The success text depends on current connectivity: "sent" when connected, "stored"
        // otherwise. The field is cleared only on success, so a failed attempt keeps the draft.
        mErrorMessage.show(mListener.getConnectState().hasConnection() ?
            R.string.feedback_sent : R.string.feedback_stored);
        mMessageView.getText().clear();
      } else {
        mErrorMessage.show(R.string.error_bad_response);
      }
    }
  }
}
