/*
 * Common base for the app's pages. It binds the host activity as OnFragmentInteractionListener on
 * attach, clears it on detach, and offers form/progress toggling, an error banner, alert dialogs
 * and keyboard hiding. An optional back link names a fragment class that onBackPressed swaps into
 * the container. The same link decides whether the action bar shows Up, and it survives recreation
 * as a class name in the saved state. The many empty hook methods do nothing unless a subclass
 * overrides them. Subclasses must call initBaseView from onCreateView before using mErrorMessage
 * or showProgress.
 */
package net.valnoria.mobilecabinet.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnCompleteListener;

import java.util.ArrayList;

import net.valnoria.mobilecabinet.DeferralInfo;
import net.valnoria.mobilecabinet.FreeWifiNumber;
import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.ViewPagerAdapter;
import net.valnoria.mobilecabinet.net.CabinetState;
import net.valnoria.mobilecabinet.net.ConnectState;
import net.valnoria.mobilecabinet.net.NetworkTestConfig;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class BaseFragment extends Fragment {
  /**
   * Bundle key holding the back link's fully qualified class name.
   */
  private static final String KEY_BACK_LINK = "back_link";

  /**
   * Fragment class to return to on Back. Null means Back is not consumed here and no Up arrow is
   * shown.
   */
  private Class<?> mBackLink = null;

  /**
   * Package-private so subclasses in this package can reach the host directly. It is null after
   * onDetach, which is why many calls check it first.
   */
  OnFragmentInteractionListener mListener;
  /**
   * Created only when the layout has an error_message view, and null otherwise.
   */
  protected ErrorMessage mErrorMessage;

  private View mFormView;
  private ProgressBar mProgressView;

  // Subclasses need to call this method by themselves
  void initBaseView(View view, Bundle savedInstanceState) {
    // Each lookup may yield null if the layout lacks the id; showProgressAndForm skips views that
    // are missing.
    mFormView = view.findViewById(R.id.form);
    mProgressView = (ProgressBar)view.findViewById(R.id.progress_bar);
    LinearLayout errorMessageView = (LinearLayout) view.findViewById(R.id.error_message);
    if (errorMessageView != null) {
      mErrorMessage = new ErrorMessage(errorMessageView);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof OnFragmentInteractionListener) {
      mListener = (OnFragmentInteractionListener) context;
    } else {
      // A host that does not implement the listener fails at attach time rather than at first use.
      throw new RuntimeException(context.toString()
              + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mBackLink != null) {
      // Only the class name is saved; onViewStateRestored turns it back into a Class.
      outState.putString(KEY_BACK_LINK, mBackLink.getName());
    }
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (savedInstanceState != null) {
      String name = savedInstanceState.getString(KEY_BACK_LINK);
      if (name != null) {
        try {
          Context context = getContext();
          // The class is loaded through the context's class loader. Without a context, or when
          // loading throws, the link becomes null, and onBackPressed then returns false.
          mBackLink = (context != null ? context.getClassLoader().loadClass(name) : null);
        } catch (ClassNotFoundException e) {
          mBackLink = null;
          e.printStackTrace();
        }
      }
    }
  }

  protected void showProgress(final boolean show, int maxValue) {
    // The form is shown exactly when the progress bar is hidden, and the reverse.
    showProgressAndForm(show, maxValue, !show);
  }

  protected void showProgress(final boolean show) {
    // -1 skips setProgress, so only visibility changes.
    showProgressAndForm(show, -1, !show);
  }

  protected void showProgressAndForm(final boolean showProgress, int maxValue, final boolean showForm) {
    // A 200 ms fallback is used when the fragment is not attached and its resources cannot be
    // read.
    int shortAnimTime = 200;
    if (getActivity() != null && isAdded()) {
      shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    if (mFormView != null) {
      // Visibility is set before the fade and again when it ends, so the end state holds even if
      // the animation is cancelled. For example, hiding sets GONE at once and fades alpha to 0.
      mFormView.setVisibility(showForm ? View.VISIBLE : View.GONE);
      mFormView.animate().setDuration(shortAnimTime).alpha(
          showForm ? 1 : 0).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          mFormView.setVisibility(showForm ? View.VISIBLE : View.GONE);
        }
      });
    }

    if (mProgressView != null) {
      // A positive maxValue is written as the current progress, so showProgress(true, 40) sets 40;
      // zero or negative leaves the value as it is.
      if (maxValue > 0) {
        mProgressView.setProgress(maxValue);
      }
      mProgressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
      mProgressView.animate().setDuration(shortAnimTime).alpha(
          showProgress ? 1 : 0).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          mProgressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        }
      });
    }
  }

  /**
   * No-op hook for a notice dialog's positive click.
   */
  public void onNoticeDialogPositiveClick(Object obj) {}

  /**
   * Default hook ignores clear and obj and returns null.
   */
  public Object onReplace(boolean clear, Object obj) {
    return null;
  }

  public void setBackLink(Class<?> backLink) {
    mBackLink = backLink;
  }

  /**
   * Returns true when Back was handled by putting the back-link fragment into containerId. False
   * leaves Back to the caller.
   */
  public boolean onBackPressed(int containerId) {
    if (mListener != null && mBackLink != null) {
      mListener.replaceFragment(containerId, mBackLink, null);
      return true;
    }
    return false;
  }

  // Called before hiding of a fragment
  public void onHiding() {
    // Hides the keyboard and clears field errors so a hidden page leaves neither behind.
    hideSoftKeyboard();
    resetErrors();
  }

  // Called on visibility change of a fragment
  public void onVisibilityChange(boolean visible) {
    if (visible) {
      // Set back enabled
      setActionBarDisplayHomeAsUp();
    } else {
      hideSoftKeyboard();
    }
    resetErrors();
  }

  public void setActionBarDisplayHomeAsUp() {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      // The cast assumes the host is an AppCompatActivity.
      ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled((mBackLink != null));
      }
    }
  }

  protected void resetErrors() {
  }

  void hideSoftKeyboard() {
    // Needs an attached fragment, because the listener is the host activity cast back.
    Activity activity = (Activity)mListener;
    View view = activity.getCurrentFocus();
    if (view == null) {
      // When nothing has focus, the fragment's root view supplies the window token.
      view = getView();
    }
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    }
  }

  void setFreeWifiStatusFragment() {
    if (mListener != null) {
      // The FreeWiFi page, the same one onLoginComplete uses.
      mListener.replaceFragment(ViewPagerAdapter.ITEM_FREEWIFI, FreeWifiStatusFragment.class, null);
    }
  }

  void alertUser(int messageResource) {
    // Show the dialog without a title
    alertUser(0, messageResource);
  }

  void alertUser(int titleResource, int messageResource) {
    Context activity = getContext();
    if (activity != null) {
      // Resolves the message text; nothing is shown without a context.
      alertUser(titleResource, activity.getText(messageResource));
    }
  }

  void alertUser(int titleResource, CharSequence message) {
    try {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      // Not cancelable, so only the OK button closes the dialog.
      builder.setMessage(message)
          .setCancelable(false)
          .setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
      // A title resource of 0 means no title, which is what the one-argument overload passes.
      if (titleResource != 0) {
        builder.setTitle(titleResource);
      }
      AlertDialog alert = builder.create();
      alert.show();
    } catch (NullPointerException e) {
      // Activity has been destroyed
    }
  }

  /**
   * Empty hooks from here down; a subclass overrides only the events it reacts to.
   */
  public void onRssiChange(int rssi) {
  }

  public void onLoggedIn() {
  }

  public void onUpdateState() {
  }

  public void onPermissionGranted(String permission) {
  }

  public void onPermissionDenied(String permission) {
  }

  public void onDeferralResponse(long phoneNumber) {
  }

  public void onCabinetError(String message) {
  }

  public void onFreeWifiCabinetProfile() {
  }

  public void onInvalidToken() {
  }

  public void onFreeWifiTrialEnd() {
  }

  public void onFreeWifiError(String message) {
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity and potentially other fragments contained in that
   * activity.
   */
  public interface OnFragmentInteractionListener {

    ConnectState getConnectState();
    CabinetState getCabinetState();
    DeferralInfo getDeferralInfo();
    /**
     * BaseFreeWifiLoginFragment treats a false result as credentials stored rather than login
     * started.
     */
    boolean hotspotLogin(String login, String password);
    void hotspotLogout();
    void hotspotStatus();
    void hotspotTrial();
    void cabinetLogin(String certificate, String code);
    void cabinetLogout();
    void cabinetAddFreeWifiNumber(String number);
    void cabinetRequestDeferralActivation(int month, String number);
    void replaceFragment(int containerId, Class<?> link, Class<?> parent);
    ArrayList<FreeWifiNumber> getFreeWifiNumbers();
    void setPagingEnabled(boolean enabled);
    NetworkTestConfig getNetworkTestConfig();
    int getRssi();
    void sendFeedback();
    void sendDesiredLocation();
    boolean isLocationPermissionGranted();
    void getPhoneCallPermission(BaseFragment fragment);
    void getLocationPermission(BaseFragment fragment, int messageResource);
    void createFusedLocationProviderClient();
    void getLastLocation(OnCompleteListener<Location> listener);
  }
}
