/*
 * One page of the emoji keyboard: a seven-column grid built from an emoji array that newInstance
 * stores in the fragment arguments. Because onCreateView reads the array back from the arguments,
 * the page can be rebuilt after recreation. A tap casts the host activity to
 * OnEmojiconClickedListener and passes it the tapped emoji.
 */
package com.bririrex.app.ui.widget.emojicon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.bririrex.app.ui.widget.emojicon.emoji.Emojicon;
import com.fennera.peksunny.R;

/**
 * One page of the emoji keyboard: a grid of emojis. A tapped emoji goes to the activity, which
 * must be an OnEmojiconClickedListener.
 */
public class EmojiconGridFragment extends Fragment {
    /**
     * Key under which newInstance stores the array and onCreateView reads it back.
     */
    private static final String ARG_EMOJICONS = "emojicons";

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    public static EmojiconGridFragment newInstance(Emojicon[] emojicons) {
        EmojiconGridFragment fragment = new EmojiconGridFragment();
        Bundle args = new Bundle();
        // Stored as Serializable in the arguments so the system can restore it. A fragment created
        // without newInstance has no arguments, and onCreateView would fail on them.
        args.putSerializable(ARG_EMOJICONS, emojicons);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Emojicon[] emojicons = (Emojicon[]) getArguments().getSerializable(ARG_EMOJICONS);
        GridView grid = new GridView(getContext());
        // Seven emojis per row.
        grid.setNumColumns(7);
        // Without a text view id, ArrayAdapter needs the item layout to be a TextView, and each
        // cell shows the Emojicon's toString().
        grid.setAdapter(new ArrayAdapter<Emojicon>(getContext(), R.layout.emojicon_item, emojicons));
        // The position indexes the same array the adapter was given. If the activity does not
        // implement the listener, the cast throws ClassCastException.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((OnEmojiconClickedListener) getActivity()).onEmojiconClicked(emojicons[position]);
            }
        });
        // The grid is created in code and is the whole view of the fragment.
        return grid;
    }
}
