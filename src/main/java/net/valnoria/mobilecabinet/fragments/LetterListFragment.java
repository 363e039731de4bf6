/*
 * Hosts a RecyclerView of letters backed by a LetterRecyclerViewAdapter. The adapter gets the host
 * activity as its listener. The activity must implement OnListFragmentInteractionListener, which
 * onAttach enforces. It pushes data in through updateMessages and notifyLetterDeleted, and both
 * simply forward to the adapter.
 */
package net.valnoria.mobilecabinet.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.valnoria.mobilecabinet.Letter;
import net.valnoria.mobilecabinet.R;

public class LetterListFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * One column or fewer gives a vertical list; more columns give a grid.
     */
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    private LetterRecyclerViewAdapter mAdapter;

    public LetterListFragment() {
    }

    public static LetterListFragment newInstance() {
        LetterListFragment fragment = new LetterListFragment();
        Bundle args = new Bundle();
        // newInstance always asks for a single column.
        args.putInt(ARG_COLUMN_COUNT, 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_letter_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            // mAdapter is created only when the layout root is a RecyclerView.
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // For example, a count of 3 gives a three-column grid, while 1 or 0 gives a linear
            // list.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // onAttach runs before onCreateView, so the adapter receives the activity as its
            // listener.
            mAdapter = new LetterRecyclerViewAdapter(mListener);
            recyclerView.setAdapter(mAdapter);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // Any host that lacks the callbacks fails as soon as the fragment attaches.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The adapter keeps the listener reference it was given in onCreateView.
        mListener = null;
    }

    public void updateMessages(ArrayList<Letter> letters) {
        // The adapter exists only after onCreateView has run, so this must not be called before
        // then.
        mAdapter.setLetters(letters);
    }

    public void notifyLetterDeleted(String letterId) {
        mAdapter.notifyLetterDeleted(letterId);
    }

    /**
     * Callbacks the host activity implements: one for tapping a letter and one for asking to
     * delete it by id.
     */
    public interface OnListFragmentInteractionListener {
        void onLetterSelected(Letter letter);
        void onLetterDelete(String letterId);
    }
}
