package net.valnoria.mobilecabinet.sip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.TintableImageView;
import net.valnoria.mobilecabinet.fragments.BaseNoticeDialogFragment;

public class CallEvaluationFragment extends BaseNoticeDialogFragment {
	/**
	 * Указатель на кнопку в нижней части окна.
	 */
	private Button mButtonOK;

	/**
	 * Ссылка на массив графических элементов отображения звезд.
	 */
	private TintableImageView[] mStars;

	/**
	 * Ссылка на текстовую метку, отображающую качество связи.
	 */
	private TextView mQualityDescView;

	/**
	 * Индекс выбранной звезды.
	 */
	private int mChosenStarIndex;

	/**
	 * Рейтинг.
	 */
	private int mRate;

	/**
	 * Индекс звезды, выбор которой еще не осуществлен.
	 */
	public static final int STAR_INDEX_PENDING = -1;

	/**
	 * Вместо индекса звезды - состояние, когда пользователь не выбрал никакого
	 * варианта.
	 */
	public static final int STAR_NOT_CHOSEN = -2;

	/**
	 * Идентификационные номера ресурсов.
	 */
	private static final int[] STARS_ID = new int[] {R.id.star1, R.id.star2,
			R.id.star3, R.id.star4, R.id.star5};

	/**
	 * Идентификационные номера текстовых меток.
	 */
	private static final int[] EVAL_ID = new int[] {R.string.text_eval_eval1,
			R.string.text_eval_eval2, R.string.text_eval_eval3,
			R.string.text_eval_eval4, R.string.text_eval_eval5};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.fragment_call_evaluation, null);
		mQualityDescView = (TextView) view.findViewById(R.id.quality_desc);

		mStars = new TintableImageView[ STARS_ID.length ];
		// Both start at STAR_NOT_CHOSEN (-2), so closing the dialog without pressing the button
		// reports -2.
		mChosenStarIndex = STAR_NOT_CHOSEN;
		mRate = STAR_NOT_CHOSEN;

		// Инициализируем набор ресурсов, каждый из которых - логическая "звезда"
		for (int i = 0; i < STARS_ID.length; i++) {
			final TintableImageView star =
					(TintableImageView) view.findViewById(STARS_ID[ i ]);
			mStars[ i ] = star;
			// The tag carries the star's position so the click handler can read it back as an int.
			star.setTag(i);

			star.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mChosenStarIndex = (int) view.getTag();
					touchHandler(mChosenStarIndex);
				}
			});

			star.setOnTouchMoveListener(new TintableImageView.OnTouchMoveListener() {
				@Override
				public void onTouchMove(int starIndex) {
					mChosenStarIndex = starIndex;
					touchHandler(starIndex);
				}
			});
		}

		AlertDialog.Builder builder =
				new AlertDialog.Builder(getActivity()).setView(view).setNegativeButton(
						R.string.text_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The rating is committed only here. Any other way of closing
								// leaves mRate at STAR_NOT_CHOSEN.
								mRate = mChosenStarIndex;
								dialog.cancel();
							}
						});

		// Доступ к кнопке появляется только после показа окна
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				AlertDialog dialog = (AlertDialog) dialogInterface;
				// The button exists only once the dialog is shown. Until then mButtonOK is null,
				// which touchHandler checks for.
				mButtonOK = dialog.getButton(Dialog.BUTTON_NEGATIVE);
				// The button stays disabled until touchHandler runs, which always sets a star
				// index first. So this button never commits -2.
				mButtonOK.setEnabled(false);
			}
		});
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if (mListener != null) {
			// The rate is a star index 0..4, or STAR_NOT_CHOSEN when the dialog closed another
			// way.
			mListener.onDialogPositiveClick(null, mRate);
		}
	}

	/**
	 * Устанавливает оценку состояния звезд.
	 *
	 * @param starSelected
	 *            последняя выбранная (нажатая пользователем) звезда
	 */
	private void touchHandler(int starSelected) {
		// starSelected must lie in 0..STARS_ID.length-1, or the array lookups throw. For 2: stars
		// 0-2 get the accent colour, stars 3-4 grey, and the text is text_eval_eval3.
		Resources res = getResources();
		final int colorGOOD = res.getColor(R.color.colorAccent);
		final int colorGREY = res.getColor(R.color.colorGrey3);

		int i;
		for (i = 0; i <= starSelected; i++) {
			mStars[ i ].setColorFilter(colorGOOD);
		}

		// Continues from starSelected + 1.
		for (/*продолжаем нумерацию*/; i < STARS_ID.length; i++) {
			mStars[ i ].setColorFilter(colorGREY);
		}

		mQualityDescView.setText(EVAL_ID[ starSelected ]);
		if (mButtonOK != null) {
			mButtonOK.setEnabled(true);
		}
	}
}
