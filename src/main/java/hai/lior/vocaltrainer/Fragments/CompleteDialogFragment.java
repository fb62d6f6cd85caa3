/*
 * Shows the end-of-round result screen and passes the player's choice to the host activity.
 * onAttach casts the host to DialogListener. onCreateView inflates the layout and wires the exit,
 * again and next views to listeners, each of which sends one of the three string constants through
 * that callback. insertData fills in the title, the image and the three stat lines. It can only
 * run after onCreateView, because it writes to the views found there.
 */
package hai.lior.vocaltrainer.Fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hai.lior.vocaltrainer.Classes.AppData;
import hai.lior.vocaltrainer.Interfaces.DialogListener;
import hai.lior.vocaltrainer.R;

public class CompleteDialogFragment extends Fragment {

    /**
     * These three constants are the only messages this fragment sends, and the host tells the
     * buttons apart by comparing the received string with them.
     */
    public static final String EXIT_COMPLETE_DIALOG = "exit_complete_dialog";
    public static final String AGAIN_COMPLETE_DIALOG = "again_complete_dialog";
    public static final String NEXT_COMPLETE_DIALOG = "next_complete_dialog";
    /**
     * Set in onAttach. The click listeners call it without a null check, so a click needs the
     * fragment to be attached to a DialogListener host.
     */
    protected DialogListener dialogCallback;
    protected AppData appData;
    ImageView exitBtn;
    ImageView completeDialogImage;
    TextView againBtn, nextBtn, completeDialogTitle, successCompleteDialogText, timeCompleteDialogText, bestCompleteDialogText;

    protected View.OnClickListener onExitClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogCallback.onDialogMessage(EXIT_COMPLETE_DIALOG);
        }
    };

    protected View.OnClickListener onAgainClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogCallback.onDialogMessage(AGAIN_COMPLETE_DIALOG);
        }
    };

    protected View.OnClickListener onNextClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialogCallback.onDialogMessage(NEXT_COMPLETE_DIALOG);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listenRootView = inflater.inflate(R.layout.complete_dialog, container, false);
        appData = AppData.getInstance(getActivity());
        completeDialogTitle = listenRootView.findViewById(R.id.completeDialogTitle);
        successCompleteDialogText = listenRootView.findViewById(R.id.successCompleteDialogText);
        timeCompleteDialogText = listenRootView.findViewById(R.id.timeCompleteDialogText);
        bestCompleteDialogText = listenRootView.findViewById(R.id.bestCompleteDialogText);
        exitBtn = listenRootView.findViewById(R.id.exitBtn);
        exitBtn.setOnClickListener(onExitClick);
        againBtn = listenRootView.findViewById(R.id.againBtn);
        againBtn.setOnClickListener(onAgainClick);
        nextBtn = listenRootView.findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(onNextClick);
        completeDialogImage = listenRootView.findViewById(R.id.completeDialogImage);
        return listenRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement DialogListener fails here at attach time, with a
            // message naming the activity, instead of later on the first click.
            dialogCallback = (DialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DialogListener");
        }
    }

    /**
     * Picks the success or fail title string. It does nothing while the fragment has no activity,
     * because the strings are read through the activity.
     */
    protected void insertTitle(boolean success){
        if(getActivity() != null){
            String title;
            if(success){
                title = getActivity().getString(R.string.complete_title_success);
            }else{
                title = getActivity().getString(R.string.complete_title_fail);
            }
            completeDialogTitle.setText(title);
        }
    }

    protected void insertImage(boolean success){
        if(getActivity() != null){
            int img;
            if(success){
                img = R.drawable.success_image;
            }else{
                img = R.drawable.fail_image;
            }
            // From Lollipop on, the drawable is loaded through ContextCompat with the activity as
            // context; earlier versions use Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                completeDialogImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), img));
            } else {
                completeDialogImage.setImageDrawable(getResources().getDrawable(img));
            }
        }
    }

    /**
     * Call only after onCreateView. Each stat line is a localized label, then ": ", then the
     * value; for example, completed 80 gives "<success label>: 80%". The time and bestTime strings
     * are shown exactly as passed, with no formatting.
     */
    public void insertData(boolean success, int completed,  String time,  String bestTime){
        insertTitle(success);
        insertImage(success);

        successCompleteDialogText.setText(getString(R.string.complete_field_success) + ": " + completed + "%");
        timeCompleteDialogText.setText(getString(R.string.complete_field_time) + ": " + time);
        bestCompleteDialogText.setText(getString(R.string.complete_field_best_time) + ": " + bestTime);
    }
}
