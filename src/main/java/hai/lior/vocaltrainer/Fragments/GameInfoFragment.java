/*
 * Shows the live game state: a command banner, the current note circle, a progress ring, the
 * detected frequency and a timer. onCreateView finds the views, and the public setters update
 * them. Most setters post their change with runOnUiThread, so they can be called from a non-UI
 * thread, and they do nothing while the fragment has no activity. onAttach requires the host to
 * implement GameListener.
 */
package hai.lior.vocaltrainer.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hai.lior.vocaltrainer.Components.CircleNoteLayout;
import hai.lior.vocaltrainer.Components.CircleNoteProgress;
import hai.lior.vocaltrainer.Interfaces.GameListener;
import hai.lior.vocaltrainer.R;

public class GameInfoFragment extends Fragment {

    /**
     * These are the accepted values for the color argument of setCommand, and each one maps to a
     * single color resource for the command background.
     */
    public static final String COLOR_IDLE = "color_idle";
    public static final String COLOR_PLAYING = "color_playing";
    public static final String COLOR_LISTENING = "color_listening";

    protected TextView frequency, command, timer;
    protected CircleNoteLayout noteCircle;
    protected CircleNoteProgress noteProgress;

    protected GameListener gameCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listenRootView = inflater.inflate(R.layout.game_info, container, false);
        command = listenRootView.findViewById(R.id.command);
        noteCircle = listenRootView.findViewById(R.id.noteCircle);
        noteProgress = listenRootView.findViewById(R.id.noteProgress);
        frequency = listenRootView.findViewById(R.id.frequency);
        timer = listenRootView.findViewById(R.id.timer);
        return listenRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            gameCallback = (GameListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GameListener");
        }
    }

    /**
     * An unrecognized color string still sets the text, but the previous background stays in
     * place.
     */
    public void setCommand(final String text, final String color){
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    command.setText(text);
                    if(color.equals(COLOR_IDLE)){
                        setBackgroundAPI(command, R.color.command_idle);
                    }else if(color.equals(COLOR_PLAYING)){
                        setBackgroundAPI(command, R.color.command_playing);
                    }else if(color.equals(COLOR_LISTENING)){
                        setBackgroundAPI(command, R.color.command_listening);
                    }
                }
            });
        }
    }

    /**
     * Both note-circle calls go straight to the view, without the UI-thread post the other setters
     * use, so they must be called on the UI thread.
     */
    public TextView getNoteCircle(){
        return noteCircle.getNoteCircle();
    }

    public void setNoteText(String note){
        noteCircle.setNoteText(note);
    }

    public void setFrequencyText(final double freq){
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Concatenating with "" turns the double into text as Java prints it, with no
                    // rounding; for example, 440.0 shows as "440.0".
                    frequency.setText("" + freq);
                }
            });
        }
    }

    public void setNoteState(final String state){
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    noteCircle.setNoteState(state);
                }
            });
        }
    }

    public void setTimerText(final String time){
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    timer.setText(time);
                }
            });
        }
    }

    public void updateProgress(final float perc){
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    noteProgress.updateProgress(perc);
                }
            });
        }
    }

    /**
     * Behaves the same as updateProgress(0): it also posts to the UI thread and is skipped when
     * there is no activity.
     */
    public void resetProgress(){
        updateProgress(0);
    }

    /**
     * Takes a resource id and sets it as the view background; in this class it is used with color
     * resources.
     */
    protected void setBackgroundAPI(View v, int drawableId){
        v.setBackgroundResource(drawableId);
    }
}
