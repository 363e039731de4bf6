/*
 * Shows contact details: a zoomable map with a small preview, plus phone and email rows that
 * become tappable when they carry data. Tapping an email opens a mail chooser with a preset
 * subject and body. Tapping a mobile number stores it in mPhoneCallNumber and asks the host for
 * the call permission. The host's onPermissionGranted callback then reads the stored number and
 * starts the call, so the order is tap, permission request, grant. The host's paging is turned off
 * while this view exists or is visible and turned back on when the view is destroyed or hidden.
 */
package net.valnoria.mobilecabinet.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import net.valnoria.mobilecabinet.Logging;
import net.valnoria.mobilecabinet.R;

public class ContactsFragment extends BaseFragment {
	private SubsamplingScaleImageView mAddressMapImageView;

	/**
	 * Links the click listener to the permission callback. Until a mobile number is tapped its
	 * type is 0 and its number null, so an earlier grant callback starts no call.
	 */
	private PhoneCallNumber mPhoneCallNumber = new PhoneCallNumber();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);

		mAddressMapImageView = rootView.findViewById(R.id.address_image);
		// Full-size map with a small preview shown while it loads
		mAddressMapImageView.setImage(
				ImageSource.resource(R.drawable.map1110x750).dimensions(1110, 750),
				ImageSource.resource(R.drawable.map320x216));

		{
			// Each phone view's tag holds a three-letter kind prefix, one separator character,
			// then the number. For example, a tag "mob:5551234" gives the mobile type and the
			// number "5551234". Views with an empty tag stay plain and untappable.
			int[] phoneViewIds = {
					R.id.phone_city, R.id.phone_mobile1, R.id.phone_mobile2, R.id.phone_nadofon
			};
			for (int viewId : phoneViewIds) {
				TextView phoneTextView = rootView.findViewById(viewId);
				String tag = phoneTextView.getTag().toString();
				if (!tag.isEmpty()) {
					int primaryColor;
					primaryColor = getResources().getColor(R.color.colorPrimary);
					phoneTextView.setTextColor(primaryColor);
					phoneTextView.setOnClickListener(new PhoneCallStarter(tag));
				}
			}
		}
		{
			int[] emailViewIds = {
					R.id.email1, R.id.email2, R.id.email3, R.id.email4
			};
			// For email views the displayed text itself is used as the address.
			for (int viewId : emailViewIds) {
				TextView emailTextView = rootView.findViewById(viewId);
				String email = emailTextView.getText().toString();
				if (!email.isEmpty()) {
					int primaryColor;
					primaryColor = getResources().getColor(R.color.colorPrimary);
					emailTextView.setTextColor(primaryColor);
					emailTextView.setOnClickListener(new EmailStarter(email));
				}
			}
		}

		if (mListener != null)
			mListener.setPagingEnabled(false);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		if (mListener != null)
			mListener.setPagingEnabled(true);

		// Releases the image loaded into the map view when the fragment's view goes away.
		mAddressMapImageView.recycle();
	}

	@Override
	public void onPermissionGranted(String permission) {
		// Only the mobile type leads to a call. The permission argument is not checked, so any
		// grant acts on the last stored number.
		switch (mPhoneCallNumber.getType()) {
			default:
				break;
			case PhoneCallStarter.NUMBER_TYPE_MOBILE:
				if (mPhoneCallNumber.getNumber() != null) {
					try {
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse("tel:" + mPhoneCallNumber.getNumber()));
						startActivity(intent);
					} catch (SecurityException e) {
						Log.e(Logging.TAG, "Couldn't make a call: " + e.getMessage());
					}
				}
				break;
		}
	}

	@Override
	public void onVisibilityChange(boolean visible) {
		super.onVisibilityChange(visible);

		// Paging is disabled while this page is visible and enabled when it is hidden.
		if (mListener != null)
			mListener.setPagingEnabled(!visible);
	}

	/**
	 * An inner, non-static class so its clicks can write the outer mPhoneCallNumber and reach
	 * mListener.
	 */
	private class PhoneCallStarter implements View.OnClickListener {
		private static final int NUMBER_TYPE_UNKNOWN = 0;
		private static final int NUMBER_TYPE_CITY = 1;
		static final int NUMBER_TYPE_MOBILE = 2;
		private static final int NUMBER_TYPE_NADOFON = 3;

		private String mNumber;
		private byte mNumberType;

		PhoneCallStarter(String tag) {
            // An unknown prefix returns early, leaving mNumber null. Only the mobile type does
            // anything on click; the city and nadofon branches are empty.
            switch (tag.substring(0, 3)) {
                default:
                    mNumberType = NUMBER_TYPE_UNKNOWN;
                    return;
                case "cit":
                    mNumberType = NUMBER_TYPE_CITY;
                    break;
                case "mob":
                    mNumberType = NUMBER_TYPE_MOBILE;
                    break;
                case "nad":
                    mNumberType = NUMBER_TYPE_NADOFON;
                    break;
            }
			mNumber = tag.substring(4);
		}

		@Override
		public void onClick(View view) {
			switch (mNumberType) {
				default:
					break;
				case NUMBER_TYPE_CITY:
					break;
				case NUMBER_TYPE_MOBILE:
					mPhoneCallNumber.setTypeAndNumber(mNumberType, mNumber);
					mListener.getPhoneCallPermission(ContactsFragment.this);
					break;
				case NUMBER_TYPE_NADOFON:
					break;
			}
		}
	}

	private class EmailStarter implements View.OnClickListener {
		private String mEmail;

		EmailStarter(String email) {
			mEmail = email;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mEmail, null));
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body));
			startActivity(Intent.createChooser(intent, getString(R.string.email_chooser_title)));
		}
	}

	/**
	 * Holds the type and number from the last mobile tap until the permission callback reads them
	 * back.
	 */
	private static class PhoneCallNumber {
		private byte mType;
		private String mNumber;

		void setTypeAndNumber(byte type, String number) {
			mType = type;
			mNumber = number;
		}

		byte getType() {
			return mType;
		}

		String getNumber() {
			return mNumber;
		}
	}
}
