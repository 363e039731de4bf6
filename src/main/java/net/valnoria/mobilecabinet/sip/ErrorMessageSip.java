package net.valnoria.mobilecabinet.sip;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.valnoria.mobilecabinet.R;

/**
 * Класс отображения сообщений о происходящих событиях.
 */
class ErrorMessageSip {
	private final TextView mMessageView;
	private final LinearLayout mLayout;


	private static final String KEY_ERROR_MESSAGE = "error.message";

	ErrorMessageSip(LinearLayout layout) {
		mLayout = layout;
		mMessageView = (TextView) layout.findViewById(R.id.message);

		// The message starts hidden until show is called.
		hide();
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

	/**
	 * Сохраняет текст в параметрах состояния
	 *
	 * @param outState
	 *            параметры состояния
	 */
	void saveState(Bundle outState) {
		String text = null;
		// Only a visible message is saved. Null records the hidden state.
		if (mLayout.getVisibility() == View.VISIBLE) {
			text = mMessageView.getText().toString();
		}
		outState.putString(KEY_ERROR_MESSAGE, text);
	}

	/**
	 * Восстанавливает видимость сообщения с текстом, если таковой был сохранен
	 *
	 * @param savedInstanceState
	 *            сохраненные параметры состояния
	 */
	void restoreState(Bundle savedInstanceState) {
		// A missing key and a stored null both give null, and both hide the message.
		String text = savedInstanceState.getString(KEY_ERROR_MESSAGE);
		if (text == null) {
			hide();
		} else {
			show(text);
		}
	}
}
