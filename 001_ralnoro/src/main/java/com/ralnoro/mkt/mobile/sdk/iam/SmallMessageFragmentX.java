/*
 * Shows the small in-app message as a fragment: onCreateView rebuilds PushData from the JSON
 * argument, builds a SmallIAMRootView with the graphic file named in the other argument, and
 * places it on a full-screen shade. The fragment listens to the root view, forwards each action or
 * dismiss to its own listener, then removes itself. showInAppFragment adds it over the activity
 * content under a fixed tag with a back stack entry, and removeFragment undoes both. onDetach
 * reports a dismiss for a detach that removeFragment did not cause.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

public class SmallMessageFragmentX extends Fragment implements BaseRootView.InAppActionListener, InAppFragmentInterface{

    private static final String TAG = SmallMessageFragmentX.class.getSimpleName();

    public static final Object TAG_SHADE = SmallMessageFragmentX.class.getName()+".TAG_SHADE";

    /**
     * Argument keys; ARG_BMP_PARCEL carries the graphic's file name as a string.
     */
    public static final String ARG_PUSH_DATA = "push_data";
    public static final String ARG_BMP_PARCEL = "bmp_parcel";

    private SmallIAMRootView root;
    private BaseRootView.InAppActionListener inAppActionListener;
    private PushData pushData;

    /**
     * True only while removeFragment runs, so a detach during that removal is not reported as a
     * second dismiss.
     */
    private boolean removeInProgress = false;
    /**
     * Back stack id returned by commit, used later to pop this entry and everything above it.
     */
    private int commitId;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        JsonHandler jh = new JsonHandler();
        //Create the view
        ShadeView shade = new ShadeView(getContext());
        shade.setTag(TAG_SHADE);
        // Being clickable lets the shade take touches, so they do not reach the views underneath
        // it.
        shade.setClickable(true);
        shade.setFocusable(true);
        shade.setFocusableInTouchMode(true);
        shade.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        //parse push data
        String data = getArguments().getString(ARG_PUSH_DATA);
        // Both arguments must be set before the fragment is shown, because getArguments() is used
        // without a null check.
        pushData = jh.fromJson(data, PushData.class);

        //read the graphic file name
        String imageFileName = getArguments().getString(ARG_BMP_PARCEL);

        root = new SmallIAMRootView(getContext(), pushData, imageFileName);
        root.setInAppActionListener(this);
        shade.addView(root);

        // Lifting a finger on the shade dismisses the message; touches that the banner's clickable
        // views consume never reach this listener, and returning false leaves the shade's own
        // click handling in place.
        shade.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SLog.d(TAG, "Shade touch!");

                if (event.getAction() == MotionEvent.ACTION_UP)
                    dismissInAppFragment();

                return false;
            }
        });

        return shade;
    }

    @Override
    public void setInAppActionListener(BaseRootView.InAppActionListener inAppActionListener) {
        this.inAppActionListener = inAppActionListener;
    }

    @Override
    public void onInAppMessageAction(BaseRootView baseRootView, String event, String link) {

        if (inAppActionListener != null)
            inAppActionListener.onInAppMessageAction(baseRootView, event, link);

        removeFragment();
    }

    @Override
    public void onInAppMessageDismiss() {

        if (inAppActionListener != null)
            inAppActionListener.onInAppMessageDismiss();

        removeFragment();
    }

    @Override
    public void showInAppFragment(FragmentManager fragmentManager) {
        // Adds the fragment over android.R.id.content under the same fixed tag that removeFragment
        // searches for.
        commitId = fragmentManager.beginTransaction().add(android.R.id.content, this,
                "sas.mobile.message.tag").addToBackStack("In-App Message").commit();
    }

    @Override
    public void dismissInAppFragment() {
        if (inAppActionListener != null)
            inAppActionListener.onInAppMessageDismiss();

        removeFragment();
    }

    @Override
    public void onDetach() {
        // A detach from any other cause, such as popping the back stack, still reports a dismiss.
        if (!removeInProgress && inAppActionListener != null){
            inAppActionListener.onInAppMessageDismiss();
        }


        super.onDetach();
    }

    private void removeFragment(){
        removeInProgress = true;
        Fragment frag = getParentFragmentManager().findFragmentByTag("sas.mobile.message.tag");

        if (frag != null) {
            SLog.d(TAG, "Removing fragment.");
            getParentFragmentManager().beginTransaction().remove(frag).commit();
            // Pops inclusively to commitId, so the back stack entry added by showInAppFragment is
            // removed as well.
            getParentFragmentManager().popBackStackImmediate(commitId, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        } else
            SLog.w(TAG, "Fragment not found.");

        removeInProgress = false;
    }
}
