/*
 * Collects a service request (name, mobile phone, street, house, flat), checks it, and sends it
 * through a CommunicationTask for which this fragment is the listener. The fragment builds the
 * request body in the prepare callback and handles the response or cancellation callback.
 * mSendTask is non-null while a send is in flight and blocks further sends; both callbacks clear
 * it. Typing in the street field feeds a debounced watcher: once the text has at least 3
 * characters and 1.2 s pass with no further change, a background AsyncTask asks the server for
 * matching street names and puts them in the field's dropdown. The nested helpers reach the
 * fragment only through a WeakReference, so a pending lookup does not keep it alive.
 */
package net.valnoria.mobilecabinet.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import net.valnoria.mobilecabinet.Logging;
import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.net.APIRequest;
import net.valnoria.mobilecabinet.net.CommunicationTask;
import net.valnoria.mobilecabinet.net.RequestResponse;

import org.json.JSONArray;
import org.json.JSONException;

public class CabinetRequestFragment extends BaseFragment implements CommunicationTask.Listener {
	/**
	 * Busy flag. It is set in attemptSend just before the task runs and reset to null by either
	 * completion callback.
	 */
	private CommunicationTask mSendTask;

	private EditText mNameView;
	private EditText mMobilePhoneView;
	private AutoCompleteTextView mStreetView;
	private EditText mHouseView;
	private EditText mFlatView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cabinet_request, container, false);
		initBaseView(rootView, savedInstanceState);

		mNameView = rootView.findViewById(R.id.name);
		mMobilePhoneView = rootView.findViewById(R.id.mobile_phone);
		mStreetView = rootView.findViewById(R.id.street);
		mHouseView = rootView.findViewById(R.id.house);
		mFlatView = rootView.findViewById(R.id.flat);
		// One watcher per created view; it schedules street lookups on its own Handler.
		mStreetView.addTextChangedListener(new StreetTextWatcher(this));

		View sendButton = rootView.findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptSend();
			}
		});
		return rootView;
	}

	@Override
	public void onCommunicationTaskCancelled(int requestId, RequestResponse response) {
		mSendTask = null;
		showProgress(false);
	}

	@Override
	public APIRequest onCommunicationTaskPrepare(int requestId) throws IOException {
		// The body is built as key=value pairs joined by '&', with each user value HTML-encoded
		// and then URL-encoded before it is appended.
		APIRequest request = new APIRequest("request");
		// The first pair has no leading '&' and every later pair starts with one. For example, a
		// name "A&B" becomes "A&amp;B" after htmlEncode and then "A%26amp%3BB" after URL encoding.
		request.addField("name=")
			.addField(URLEncoder.encode(TextUtils.htmlEncode(mNameView.getText().toString()), "utf-8"))
			.addField("&m_phone=")
			.addField(URLEncoder.encode(TextUtils.htmlEncode(mMobilePhoneView.getText().toString()), "utf-8"))
			.addField("&street=")
			.addField(URLEncoder.encode(TextUtils.htmlEncode(mStreetView.getText().toString()), "utf-8"))
			.addField("&house=")
			.addField(URLEncoder.encode(TextUtils.htmlEncode(mHouseView.getText().toString()), "utf-8"))
			.addField("&flat=")
			.addField(URLEncoder.encode(TextUtils.htmlEncode(mFlatView.getText().toString()), "utf-8"));
		return request;
	}

	@Override
	public void onCommunicationTaskResponse(int requestId, RequestResponse response) {
		mSendTask = null;
		showProgress(false);

		// On failure the server's own message is preferred, and the generic bad-response text is
		// used only when it gives none.
		if (!response.isSuccess()) {
			String message = response.getErrorMessage();
			if (message == null)
				message = getResources().getString(R.string.error_bad_response);
			mErrorMessage.show(message);
		} else {
			// The success icon is set here, and attemptSend switches it back to the error icon on
			// the next try.
			mErrorMessage.setIcon(true);
			mErrorMessage.show(R.string.req_sent);

			// Fields are cleared only on success, so after an error the user can resend without
			// retyping. Clearing the street field also reaches the watcher, and with length 0 that
			// only cancels any pending lookup.
			clearAllFields();
		}
	}

	@Override
	protected void resetErrors() {
		mNameView.setError(null);
		mMobilePhoneView.setError(null);
		mStreetView.setError(null);
		mHouseView.setError(null);
		mFlatView.setError(null);
	}

	/**
	 * Validation checks name, phone, street, house, then flat, and stops at the first failure, so
	 * at most one field shows an error. Street needs at least 3 characters (for example "ab"
	 * fails); the other fields only need to be non-empty.
	 */
	private void attemptSend() {
		// If already working, ignore
		if (mSendTask != null)
			return;

		resetErrors();
		mErrorMessage.hide();
		mErrorMessage.setIcon(false);
		View focusView = null;

		// Check the required fields
		Editable checkField;
		checkField = mNameView.getText();
		if (checkField.length() == 0) {
			mNameView.setError(getString(R.string.error_field_required));
			focusView = mNameView;
		} else {
			checkField = mMobilePhoneView.getText();
			if (checkField.length() == 0) {
				mMobilePhoneView.setError(getString(R.string.error_field_required));
				focusView = mMobilePhoneView;
			} else {
				checkField = mStreetView.getText();
				if (checkField.length() < 3) {
					mStreetView.setError(getString(R.string.error_3_letters_min));
					focusView = mStreetView;
				} else {
					checkField = mHouseView.getText();
					if (checkField.length() == 0) {
						mHouseView.setError(getString(R.string.error_field_required));
						focusView = mHouseView;
					} else {
						checkField = mFlatView.getText();
						if (checkField.length() == 0) {
							mFlatView.setError(getString(R.string.error_field_required));
							focusView = mFlatView;
						}
					}
				}
			}
		}

		if (focusView != null) {
			// There was an error; don't attempt to send anything and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Connectivity is checked only after the form passes. Without a connection an alert is
			// shown and no task is made, so mSendTask stays null.
			if (!mListener.getConnectState().hasConnection()) {
				alertUser(R.string.cant_proceed, R.string.status_no_connection);
				return;
			}
			// Show a progress spinner, and kick off a background task to
			// send the request.
			showProgress(true);
			// The task is stored before execute so the guard at the top of this method already
			// sees it.
			mSendTask = new CommunicationTask(this);
			mSendTask.execute();
		}
	}

	private void clearAllFields() {
		mNameView.getText().clear();
		mMobilePhoneView.getText().clear();
		mStreetView.getText().clear();
		mHouseView.getText().clear();
		mFlatView.getText().clear();
	}

	/**
	 * Each result replaces the whole adapter and opens the dropdown. It does nothing when
	 * getContext() is null, for example when results arrive after the fragment has detached.
	 */
	private void updateStreetVariantsArray(String[] streetVariants) {
		Context context = getContext();
		if (context != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_list_item_1, streetVariants);
			mStreetView.setAdapter(adapter);
			mStreetView.showDropDown();
		}
	}

	private static class StreetTextWatcher implements TextWatcher {
		private static final long REQUEST_INTERVAL = 1200L;
		private final Handler mHandler = new Handler();
		private final StreetRequestRunnable mRunnable;

		StreetTextWatcher(CabinetRequestFragment fragment) {
			mRunnable = new StreetRequestRunnable(fragment);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// NOP.
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every edit cancels the lookup still waiting, so only the last edit within 1200 ms
			// triggers one. For example, typing "Mai" and then "n" 500 ms later runs a single
			// lookup, 1200 ms after the "n", with "Main".
			mHandler.removeCallbacks(mRunnable);
			// Text shorter than 3 characters only cancels the pending lookup, which matches the
			// 3-letter minimum in attemptSend.
			if (s.length() >= 3) {
				mRunnable.setStreetPart(s);
				mHandler.postDelayed(mRunnable, REQUEST_INTERVAL);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// NOP.
		}

		private static class StreetRequestRunnable implements Runnable {
			private final WeakReference<CabinetRequestFragment> mFragmentRef;
			private CharSequence mStreetPart;

			StreetRequestRunnable(CabinetRequestFragment fragment) {
				mFragmentRef = new WeakReference<>(fragment);
			}

			void setStreetPart(CharSequence streetPart) {
				mStreetPart = streetPart;
			}

			@Override
			public void run() {
				// mStreetPart is cleared once a task has started, so running again with no new
				// text starts nothing.
				if (mStreetPart != null) {
					CabinetRequestFragment fragment = mFragmentRef.get();
					if (fragment != null) {
						// The task is given the same weak reference, not the strong local, so it
						// never holds the fragment firmly.
						StreetListTask task = new StreetListTask(mFragmentRef);
						task.execute(mStreetPart);
						mStreetPart = null;
					}
				}
			}
		}

		private static class StreetListTask extends AsyncTask<CharSequence, Void, String[]> {
			private final WeakReference<CabinetRequestFragment> mFragmentRef;

			StreetListTask(WeakReference<CabinetRequestFragment> fragmentRef) {
				mFragmentRef = fragmentRef;
			}

			@Override
			protected String[] doInBackground(CharSequence... streets) {
				// Returns null when the fragment is gone, there is no connection, the response is
				// unsuccessful, or an IO or JSON error occurs; onPostExecute ignores null, so the
				// dropdown stays as it was.
				CabinetRequestFragment fragment = mFragmentRef.get();
				if (fragment != null) {
					if (fragment.mListener.getConnectState().hasConnection()) {
						try {
							APIRequest request = new APIRequest("request/street");
							request.addField("street=")
									.addField(URLEncoder.encode(streets[0].toString(), "utf-8"));
							request.finish();
							RequestResponse response = new RequestResponse(request);
							if (response.isSuccess()) {
								JSONArray jsonArray = response.getJsonArray();
								// The response is read as a JSON array of strings, and each
								// element is copied in order.
								String[] arrStreets = new String[jsonArray.length()];
								for (int i = 0; i < jsonArray.length(); ++i) {
									arrStreets[i] = jsonArray.getString(i);
								}
								return arrStreets;
							}
						} catch (IOException | JSONException e) {
							Log.e(Logging.TAG, "Exception", e);
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String[] result) {
				if (result != null) {
					// onPostExecute runs on the UI thread; the fragment is looked up again because
					// it may have been collected during the request.
					CabinetRequestFragment fragment = mFragmentRef.get();
					if (fragment != null)
						fragment.updateStreetVariantsArray(result);
				}
			}
		}
	}
}
