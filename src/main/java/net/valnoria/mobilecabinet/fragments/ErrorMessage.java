/*
 * Wraps a banner layout with an icon and a message text that fragments use for status messages.
 * Instances switch visibility, text and icon; the static show looks up the error_message layout
 * under any fragment root and fills it directly.
 */
package net.valnoria.mobilecabinet.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.valnoria.mobilecabinet.R;

public class ErrorMessage {
	private final LinearLayout mLayout;
    private final ImageView mIconView;
	private final TextView mMessageView;

	ErrorMessage(LinearLayout layout) {
		mLayout = layout;
		mIconView = layout.findViewById(R.id.icon);
		mMessageView = layout.findViewById(R.id.message);
	}

    /**
     * True selects the success icon and false the error icon. Neither show overload changes the
     * icon, so callers set it beforehand.
     */
    void setIcon(boolean success) {
        mIconView.setImageResource(success ? R.drawable.ic_success : R.drawable.ic_error);
    }

	void hide() {
    	mLayout.setVisibility(View.GONE);
	}

	void show(String message) {
    	mLayout.setVisibility(View.VISIBLE);
    	mMessageView.setText(message);
	}

	void show(int resId) {
		mLayout.setVisibility(View.VISIBLE);
		mMessageView.setText(resId);
	}

	public static void show(View fragmentRoot, int resId, boolean hasMarginTop) {
		LinearLayout layout = fragmentRoot.findViewById(R.id.error_message);
    	layout.setVisibility(View.VISIBLE);
		// Without a top margin all four margins are set to zero, not only the top one.
		if (!hasMarginTop) {
    		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
    		lp.setMargins(0, 0, 0, 0);
    		layout.setLayoutParams(lp);
		}
		TextView tv = layout.findViewById(R.id.message);
    	tv.setText(resId);
	}
}
