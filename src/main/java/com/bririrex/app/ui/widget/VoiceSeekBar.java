package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar for the camera's speaker volume, 0 to 100. The listener hears when a drag starts and
 * the chosen volume once the finger is lifted, not every step of the drag.
 */
public class VoiceSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnVoiceChangeListener {
        void onVoiceChange(int newVoice);

        void onStartChange();
    }

    private OnVoiceChangeListener voiceChangeListener;

    public VoiceSeekBar(Context context) {
        this(context, null);
    }

    public VoiceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        setOnSeekBarChangeListener(this);
    }

    public void setOnVoiceChangeListener(OnVoiceChangeListener listener) {
        voiceChangeListener = listener;
    }

    public void setVoice(int voice) {
        setProgress(voice);
    }

    public int getVoice() {
        return getProgress();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (voiceChangeListener != null) {
            voiceChangeListener.onStartChange();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (voiceChangeListener != null) {
            voiceChangeListener.onVoiceChange(getProgress());
        }
    }
}
