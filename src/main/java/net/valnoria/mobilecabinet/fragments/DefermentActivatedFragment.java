/*
 * Builds the dialog shown after a deferred-payment service is activated. It shows the number of
 * hours requested and the earlier deferred time split into hours and minutes. Arguments must come
 * from newInstance; onCreateDialog throws when none are set.
 */
package net.valnoria.mobilecabinet.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.Utils;

public class DefermentActivatedFragment extends DialogFragment {
	private static final String KEY_HOURS = "hours";
	/**
	 * The stored value is treated as a count of seconds by the divisions in onCreateDialog.
	 */
	private static final String KEY_SECONDS = "seconds";

	public static DefermentActivatedFragment newInstance(int hoursRequested, long oldDeferredPay) {
		Bundle args = new Bundle();
		args.putInt(KEY_HOURS, hoursRequested);
		args.putLong(KEY_SECONDS, oldDeferredPay);
		DefermentActivatedFragment fragment = new DefermentActivatedFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args == null) {
			throw new RuntimeException("Construct DefermentActivatedFragment using newInstance()");
		}
		int hoursRequested = args.getInt(KEY_HOURS);
		long oldDeferredPay = args.getLong(KEY_SECONDS);

		// For example, 5400 seconds gives 1 hour and 30 minutes, and 7200 gives 2 hours and 0
		// minutes. Leftover seconds under a minute are dropped, so 3659 shows as 1 hour and 0
		// minutes.
		int oldHours = (int) (oldDeferredPay / 3600);
		int oldMinutes = (int) ((oldDeferredPay % 3600) / 60);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View customTitle = inflater.inflate(R.layout.fragment_deferment_activated, null);
		Resources res = getResources();
		TextView hoursRequestedTextView = customTitle.findViewById(R.id.hours_requested);
		// Utils.chooseUnit picks the unit string resource that fits the count, and both the count
		// and the unit word are filled into the activation text.
		hoursRequestedTextView.setText(
				res.getString(R.string.deferpay_service_activated,
				hoursRequested, res.getString(Utils.chooseUnit(hoursRequested, Utils.UNIT_HOUR))));

		TextView tv;
		tv = customTitle.findViewById(R.id.hours);
		tv.setText(res.getString(Utils.chooseUnit(oldHours, Utils.UNIT_FHOUR),
				oldHours));
		tv = customTitle.findViewById(R.id.minutes);
		// Zero minutes leaves the minutes line blank instead of showing "0 minutes".
		if (oldMinutes == 0) {
			tv.setText("");
		} else {
			tv.setText(res.getString(Utils.chooseUnit(oldMinutes, Utils.UNIT_FMINUTE),
					oldMinutes));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(customTitle)
		.setNegativeButton(R.string.text_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		return builder.create();
	}
}
