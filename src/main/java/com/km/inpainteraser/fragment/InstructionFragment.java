/*
 * Shows one line of instruction text inside a screen, taken from the msgForInstruction argument
 * or, with no arguments, the default erase message. setHintForMode later swaps the text for a hint
 * matching the current cut mode. It writes to the view found in onCreateView, so it can only be
 * called after the fragment's view has been created.
 */
package com.km.inpainteraser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.km.inpainteraser.R;

public class InstructionFragment extends Fragment {

    private TextView instructionText;
    private View rootView;

    /**
     * With no arguments set, onCreateView falls back to the default erase message.
     */
    public static InstructionFragment newInstance() {
        return new InstructionFragment();

    }

    /**
     * Stores the message in the arguments bundle so it is restored along with the fragment.
     */
    public static InstructionFragment newInstanceWithMessage(String msgForInstruction) {
        InstructionFragment fragment = new InstructionFragment();

        Bundle args = new Bundle();
        args.putString("msgForInstruction", msgForInstruction);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_fragment_instruction, container, false);
        instructionText = rootView.findViewById(R.id.textViewActivityStickerInfoSticker);
        String text = getString(R.string.label_screen_1_erase_message);
        if (getArguments() != null) {
            // If arguments exist but have no msgForInstruction entry, the text becomes null.
            text = getArguments().getString("msgForInstruction");

        }

        instructionText.setText(text);

        return rootView;
    }

    /**
     * Maps mode 0 to the smart cut hint, 1 to straight, 2 to circle and 3 to rectangle; any other
     * value leaves the current text unchanged.
     */
    public void setHintForMode(int cutMode) {


        switch (cutMode) {

            case 1:

                instructionText.setText(getString(R.string.hint_text_straight_cut));
                break;
            case 0:

                instructionText.setText(getString(R.string.hint_text_smart_cut));
                break;
            case 2:

                instructionText.setText(getString(R.string.hint_text_circle_cut));
                break;
            case 3:

                instructionText.setText(getString(R.string.hint_text_rectangle_cut));
                break;
        }

    }
}
