/*
 * Binds Letter objects to rows that show the title, a formatted date, the HTML text and an unread
 * marker. Row taps and delete taps are reported to the listener. setLetters replaces the whole
 * list, while notifyLetterDeleted only tells RecyclerView which position went away.
 */
package net.valnoria.mobilecabinet.fragments;

import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.valnoria.mobilecabinet.Letter;
import net.valnoria.mobilecabinet.R;
import net.valnoria.mobilecabinet.Utils;

public class LetterRecyclerViewAdapter extends RecyclerView.Adapter<LetterRecyclerViewAdapter.ViewHolder> {

    /**
     * setLetters assigns the caller's list here as is, so changes the caller makes later show up
     * in this adapter.
     */
    private ArrayList<Letter> mLetters;
    private final LetterListFragment.OnListFragmentInteractionListener mListener;

    LetterRecyclerViewAdapter(LetterListFragment.OnListFragmentInteractionListener listener) {
        mListener = listener;
        // Starts empty, so getItemCount returns 0 until setLetters is called.
        mLetters = new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_letter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mLetter = mLetters.get(position);
        holder.mTitleView.setText(holder.mLetter.getTitle());
        // getTime is in seconds and is multiplied by 1000L into milliseconds. The long operand
        // keeps, for example, 3,000,000 s × 1000 from overflowing int.
        holder.mDateView.setText(Utils.getDate(holder.mLetter.getTime() * 1000L, "dd/MM/yyyy HH:mm"));
        String text = holder.mLetter.getText();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.mTextView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        } else {
            holder.mTextView.setText(Html.fromHtml(text));
        }

        // The marker is shown only for unread letters.
        holder.mSignNewView.setVisibility(holder.mLetter.isUnread() ?
                View.VISIBLE : View.GONE);

        // The listener captures the holder, not the position, so the current position is looked up
        // at click time.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION is returned while a row is being removed or laid out again; such
                // clicks are ignored.
                int adapterPosition = holder.getAdapterPosition();
                if (RecyclerView.NO_POSITION != adapterPosition) {
                    if (null != mListener) {
                        // Notify the active callbacks interface (the activity, if the
                        // fragment is attached to one) that an item has been selected.
                        mListener.onLetterSelected(mLetters.get(adapterPosition));
                    }

                    // Only the view is hidden here; the letter's unread state is not changed by
                    // this adapter.
                    holder.mSignNewView.setVisibility(View.GONE);
                }
            }
        });

        holder.mButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int adapterPosition = holder.getAdapterPosition();
                if (RecyclerView.NO_POSITION != adapterPosition) {
                    if (null != mListener) {
                        // The id comes from the letter last bound to this holder, not from a
                        // lookup by position.
                        mListener.onLetterDelete(holder.mLetter.getId());
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLetters.size();
    }

    void setLetters(ArrayList<Letter> letters) {
        mLetters = letters;
        notifyDataSetChanged();
    }

    void notifyLetterDeleted(String letterId) {
        // A linear scan notifies only the first letter whose id matches. If none matches, nothing
        // happens, and the list itself is never changed here.
        for (int i = 0; i < mLetters.size(); ++i) {
            if (mLetters.get(i).getId().equals(letterId)) {
                notifyItemRemoved(i);
                break;
            }
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View mView;
        private final TextView mTitleView;
        private final TextView mDateView;
        private final TextView mTextView;
        private final View mSignNewView;
        private final View mButtonDelete;
        /**
         * The letter last bound to this row, set in onBindViewHolder.
         */
        private Letter mLetter;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = view.findViewById(R.id.title);
            mDateView = view.findViewById(R.id.date);
            mTextView = view.findViewById(R.id.text);
            mSignNewView = view.findViewById(R.id.sign_new);
            mButtonDelete = view.findViewById(R.id.button_delete);
        }

        @Override
        public String toString() {
            // Adds the row's displayed text to the default description, for debugging output.
            return super.toString() + " '" + mTextView.getText() + "'";
        }
    }
}
