/*
 * Adds a free Wi-Fi number: the typed password goes to the host through cabinetAddFreeWifiNumber,
 * and the host answers through onFreeWifiCabinetProfile or onCabinetError. In plain mode a
 * confirmed addition returns to the free Wi-Fi page. In login-after-add mode, which is turned on
 * through onReplace and kept across recreation, the first listed number's password is hashed and
 * checked with a CommunicationTask, and a successful check ends in onLoginComplete. mSendTask
 * blocks a second login attempt while one is running.
 */
package net.valnoria.mobilecabinet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.URLEncoder;

import net.valnoria.mobilecabinet.FreeWifiNumber;
import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.Utils;
import net.valnoria.mobilecabinet.ViewPagerAdapter;
import net.valnoria.mobilecabinet.net.APIRequest;
import net.valnoria.mobilecabinet.net.CommunicationTask;
import net.valnoria.mobilecabinet.net.RequestResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeWifiAddNumberFragment extends BaseFreeWifiLoginFragment implements CommunicationTask.Listener {
	private static final String KEY_LOGIN_AFTER_ADD = "login-after-add";
	/**
	 * Kept across recreation by onSaveInstanceState; onCreateView re-applies the matching labels
	 * when it is restored as true.
	 */
	private boolean mLoginAfterAddition;
	private FreeWifiNumber mChosenNumber;
	/**
	 * Set once the host confirms the addition, and returned to whoever reads it through
	 * onReplace(false, ...).
	 */
	private boolean mButtonAddPressed;
	private TextView mTitleText;
	private TextView mHelpText;
	private EditText mPasswordView;
	private Button mButtonAdd;

	private CommunicationTask mSendTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_freewifi_addnumber, container, false);
		initBaseView(rootView, savedInstanceState);

		mTitleText = rootView.findViewById(R.id.title);
		mHelpText = rootView.findViewById(R.id.help);
		mPasswordView = rootView.findViewById(R.id.password);
		mPasswordView.requestFocus();
		mButtonAdd = rootView.findViewById(R.id.button_add);
		mButtonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onButtonAdd();
			}
		});

		if (savedInstanceState != null) {
			mLoginAfterAddition = savedInstanceState.getBoolean(KEY_LOGIN_AFTER_ADD);
			if (mLoginAfterAddition) {
				updateUI();
			}
		}

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_LOGIN_AFTER_ADD, mLoginAfterAddition);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The password field is emptied on every resume, so no typed password stays in it.
		mPasswordView.getText().clear();
	}

	@Override
	public void onCabinetError(String error) {
		showProgress(false);
		mErrorMessage.show(error);
	}

	@Override
	public void onCommunicationTaskCancelled(int requestId, RequestResponse response) {
		mSendTask = null;
		showProgress(false);
	}

	@Override
	public APIRequest onCommunicationTaskPrepare(int requestId) throws IOException {
		// The password is sent as Utils.calculateHash of its bytes, while the number is
		// URL-encoded as text.
		String hash = Utils.calculateHash(mChosenNumber.getPassword().getBytes());
		if (hash == null)
			return null;

		APIRequest request = new APIRequest("free-wifi/check_password");
		request.addField("number=")
				.addField(URLEncoder.encode(mChosenNumber.getNumber(),"utf-8"))
				.addField("&password=").addField(hash);
		return request;
	}

	@Override
	public void onCommunicationTaskResponse(int requestId, RequestResponse response) {
		mSendTask = null;
		// Only failure paths hide the spinner; on success it stays up while onLoginComplete takes
		// over.
		if (!response.isSuccess()) {
			showProgress(false);
			String message = response.getErrorMessage();
			if (message == null)
				message = getResources().getString(R.string.error_bad_response);
			mErrorMessage.show(message);
		} else {
			try {
				JSONObject jsonObject = response.getJsonObject();
				// A number returned by the server replaces mNumber; when the key is absent,
				// mNumber keeps its earlier value.
				if (jsonObject.has("number")) {
					mNumber = jsonObject.getString("number");
				}
				onLoginComplete(mNumber, mChosenNumber.getPassword());
			} catch (JSONException e) {
				showProgress(false);
				mErrorMessage.show(R.string.error_bad_response);
			}
		}
	}

	@Override
	public void onFreeWifiCabinetProfile() {
		mButtonAddPressed = true;
		if (mLoginAfterAddition) {
			loginAttempt();
		} else {
			showProgress(false);
			onBackPressed(ViewPagerAdapter.ITEM_FREEWIFI);
		}
	}

	@Override
	public Object onReplace(boolean set, Object value) {
		// A set call with any value that is not a NumberStruct switches to login-after-add mode,
		// while a NumberStruct leaves the mode unchanged.
		if (set) {
			if (!(value instanceof NumberStruct)) {
				mLoginAfterAddition = true;
				updateUI();
			}
			return null;
		} else {
			return mButtonAddPressed;
		}
	}

	@Override
	public void onUpdateState() {
		if (mListener != null) {
			// Leaves this page whenever the cabinet reports it is not logged in.
			if (!mListener.getCabinetState().getLoginState()) {
				onBackPressed(ViewPagerAdapter.ITEM_FREEWIFI);
			}
		}
	}

	private void onButtonAdd() {
		resetErrors();
		mErrorMessage.hide();

		if (mPasswordView.getText().length() == 0) {
			mPasswordView.setError(getString(R.string.error_field_required));
			mPasswordView.requestFocus();
		} else {
			if (!mListener.getConnectState().hasConnection()) {
				alertUser(R.string.cant_proceed, R.string.status_no_connection);
				return;
			}
			// Reset errors.
			resetErrors();
			mErrorMessage.hide();

			hideSoftKeyboard();

			// Show a progress spinner and ask the cabinet to add the number.
			showProgress(true);
			// The spinner stays up until the host calls back with the profile or an error.
			mListener.cabinetAddFreeWifiNumber(mPasswordView.getText().toString());
		}
	}

	private void loginAttempt() {
		// If already working, ignore
		if (mSendTask != null)
			return;

		try {
			// The first number in the list is used. With an empty list only the spinner goes, and
			// mSendTask stays null so a later attempt can still run.
			mChosenNumber = mListener.getFreeWifiNumbers().get(0);
		} catch (IndexOutOfBoundsException e) {
			showProgress(false);
			return;
		}

		resetErrors();
		mErrorMessage.hide();

		// The spinner was turned on in onButtonAdd, so this early exit has to hide it as well.
		if (!mListener.getConnectState().hasConnection()) {
			showProgress(false);
			alertUser(R.string.cant_proceed, R.string.status_no_connection);
			return;
		}
		// Kick off a background task to perform the login attempt.
		mSendTask = new CommunicationTask(this);
		mSendTask.execute();
	}

	/**
	 * Only switches the labels to login mode; nothing switches them back.
	 */
	private void updateUI() {
		mTitleText.setText(R.string.freewifi_button_enter);
		mHelpText.setText(R.string.prompt_add_number);
		mButtonAdd.setText(R.string.freewifi_button_register);
	}
}
