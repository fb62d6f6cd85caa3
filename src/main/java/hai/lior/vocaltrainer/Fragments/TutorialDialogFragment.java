/*
 * Shows a list of tutorial frames one at a time, moving a highlight onto each frame's target and
 * pointing an arrow at it. onAttach requires the host activity to be a DialogListener.
 * onCreateView inflates the layout and wires the Next and Skip buttons. The caller then passes the
 * frames to populateTutorial, which starts at the first frame. Each Next click draws the following
 * frame through insertPage, and after the last frame it sends EXIT_TUTORIAL_DIALOG to the
 * activity, which is also what Skip sends at once.
 */
package hai.lior.vocaltrainer.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Classes.TutorialFrameData;
import hai.lior.vocaltrainer.Components.TutorialBgFrame;
import hai.lior.vocaltrainer.Interfaces.DialogListener;
import hai.lior.vocaltrainer.R;

/**
 * Tutorial class: a step-by-step guide for using the app.
 * Insert messages with tutorialArrow and frame location markers to notify the user about specific
 * elements in the screen. When a step is finish show the next one until there is no any next step,
 * it will then notify the activity.
 */
public class TutorialDialogFragment extends Fragment {
    protected TextView tutorialTitle1;
    protected TextView tutorialTitle2;
    protected TextView tutorialContent1;
    protected TextView tutorialContent2;
    /**
     * Stays null until populateTutorial stores the caller's array.
     */
    protected TutorialFrameData[] frames;
    /**
     * Zero-based index of the frame on screen; the counter shows it plus one.
     */
    protected int currentFrame = 0;
    protected TextView frameCounter;
    protected FrameLayout tutorialArrow;
    protected ImageView tutorialArrowLeft;
    protected ImageView tutorialArrowRight;
    protected AppData appData;
    protected TextView skipBtn;
    protected TextView nextBtn;
    protected TutorialBgFrame tutorialBgFrame;
    protected DialogListener dialogCallback;
    private View thisView;

    /**
     * Increments before checking, so with 3 frames a click at index 2 moves to 3, fails the bounds
     * test and sends the exit message instead of drawing.
     */
    protected View.OnClickListener onNextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentFrame++;
            if (currentFrame < frames.length) {
                insertPage(frames[currentFrame]);
            } else {
                dialogCallback.onDialogMessage(EXIT_TUTORIAL_DIALOG);
            }
        }
    };

    /**
     * Sends the same message as finishing the last frame, so the activity gets one exit signal
     * either way.
     */
    protected View.OnClickListener onSkipClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogCallback.onDialogMessage(EXIT_TUTORIAL_DIALOG);
        }
    };

    public static final String EXIT_TUTORIAL_DIALOG = "exit_tutorial_dialog";
    public static final String NEXT_TUTORIAL_DIALOG = "next_tutorial_dialog";
    public static final String SKIP_TUTORIAL_DIALOG = "skip_tutorial_dialog";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Initializing views and related settings
        thisView = inflater.inflate(R.layout.tutorial_dialog, container, false);
        appData = AppData.getInstance(getActivity());
        tutorialTitle1 = thisView.findViewById(R.id.exercise_tutorial_title_1);
        tutorialContent1 = thisView.findViewById(R.id.exercise_tutorial_content_1);
        tutorialTitle2 = thisView.findViewById(R.id.exercise_tutorial_title_2);
        tutorialContent2 = thisView.findViewById(R.id.exercise_tutorial_content_2);
        tutorialArrow = thisView.findViewById(R.id.tutorial_arrow);
        tutorialArrowLeft = thisView.findViewById(R.id.tutorial_arrow_left);
        tutorialArrowRight = thisView.findViewById(R.id.tutorial_arrow_right);
        tutorialBgFrame = thisView.findViewById(R.id.tutorialBg);
        skipBtn = thisView.findViewById(R.id.skipBtn);
        nextBtn = thisView.findViewById(R.id.nextBtn);
        frameCounter = thisView.findViewById(R.id.tutorialFrameCounter);

        // The buttons respond only once the view exists, because their listeners are attached
        // here.
        nextBtn.setOnClickListener(onNextClick);
        skipBtn.setOnClickListener(onSkipClick);

        return thisView;
    }

    /**
     * When the fragment attaches we mark the activity with the callback interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting at attach time makes a host without DialogListener fail at once, with a
            // message naming the activity.
            dialogCallback = (DialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DialogListener");
        }
    }

    /**
     * Processes an array of frames to show one by one.
     * @param frames a frames collection sequence to show in this tutorial dialog
     */
    public void populateTutorial(TutorialFrameData[] frames) {
        // Rejects null or empty input because frame 0 is drawn immediately below.
        if (frames == null || frames.length < 1)
            throw new IllegalArgumentException("location must be an array of one frame");

        // Resetting lets a repeated call restart from the first frame.
        currentFrame = 0;
        this.frames = frames;
        insertPage(this.frames[currentFrame]);
    }

    protected void insertPage(TutorialFrameData frame) {
        // Skips drawing while detached from an activity, though currentFrame has already moved.
        if (getActivity() == null)
            return;

        // Top frames use the first title and content pair and bottom frames use the second; the
        // unused pair is blanked so only one message shows.
        if (!frame.isBottom) {
            tutorialBgFrame.moveHighlight(frame);
            tutorialTitle1.setText(frame.title);
            tutorialContent1.setText(frame.content);

            tutorialTitle2.setText("");
            tutorialContent2.setText("");
        } else {
            tutorialBgFrame.moveHighlight(frame);
            tutorialTitle2.setText(frame.title);
            tutorialContent2.setText(frame.content);

            tutorialTitle1.setText("");
            tutorialContent1.setText("");
        }

        // Read after moveHighlight so the position matches the new target; loc[0] and loc[1] place
        // the target and loc[2] offsets the arrow horizontally from it.
        int[] loc = tutorialBgFrame.getTargetLocation();

        // Setting the direction of the arrow
        boolean isCircleLeft = (thisView.getWidth() / 2) > loc[0];
        // Exactly one arrow is visible, the one chosen by which half of the view the target lies
        // in.
        tutorialArrowLeft.setVisibility(isCircleLeft ? View.VISIBLE : View.GONE);
        tutorialArrowRight.setVisibility(!isCircleLeft ? View.VISIBLE : View.GONE);


        // Setting the arrow location based on the circle location
        int x = loc[0]
                + (isCircleLeft ? loc[2] : -loc[2] - tutorialArrowRight.getWidth());
        int y = loc[1] - 30;
        // For a 1000-wide view and loc {300, 500, 80}, the target is left of 500, so x = 380; with
        // loc[0] = 700 and a 100-wide arrow, x = 700 - 80 - 100 = 520. In both cases y = 470.
        tutorialArrow.setPadding(x, y, 0, 0);
        tutorialArrow.invalidate();

        // Index 0 of four frames shows "1/4".
        frameCounter.setText((currentFrame + 1) + "/" + frames.length);
    }
}
