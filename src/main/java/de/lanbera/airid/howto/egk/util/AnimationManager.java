package de.lanbera.airid.howto.egk.util;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import de.lanbera.airid.howto.egk.R;

/**
 * A class containing methods for AirID animations.
 *
 * <p>
 *     The gates slide away and slide back.
 *     After the opening animation ends, a button for reading egk appears.
 * </p>
 */
public class AnimationManager {

    private Activity activity;

    private View fetchEgkButton;
    private View airIdImage;
    private View gateLeft;
    private View gateRight;

    public AnimationManager(Activity activity) {
        this.activity = activity;

        initViews();
    }

    /**
     * Handles opening animation.
     *
     * <p>
     *     Slide away the gates and then show the button for reading egk.
     *     This method is synchronized.
     * </p>
     */
    public synchronized void startOpeningAnimation() {
        // The left gate moves left by twice its width plus half the image width, with integer
        // division of the image width. For a 100 px gate and a 61 px image: (-100 - 30) * 2 = -260
        // px. getWidth() is 0 before layout, so called earlier the gates do not move.
        Animation animLeft = new TranslateAnimation(0, (-gateLeft.getWidth() - airIdImage.getWidth() / 2) * 2, 0, 0);
        animLeft.setDuration(2000);
        // Keeps the views at the end offset; without it they snap back once the animation ends.
        animLeft.setFillAfter(true);

        Animation animRight = new TranslateAnimation(0, gateLeft.getWidth() * 2, 0, 0);
        animRight.setFillAfter(true);
        animRight.setDuration(2000);

        airIdImage.startAnimation(animLeft);
        // The image and the left gate share one Animation instance, so they move in step and a
        // single listener covers both.
        gateLeft.startAnimation(animLeft);
        gateRight.startAnimation(animRight);
        animLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fetchEgkButton.setVisibility(View.VISIBLE);
                fetchEgkButton.setEnabled(true);
            }
        });
    }

    /**
     * Handles closing animation.
     *
     * <p>
     *     Hide the button for reading the egk and the gates slide back.
     *     This method is synchronized.
     * </p>
     */
    public synchronized void startClosingAnimation() {
        // The button is hidden and disabled before the gates close, so it cannot be tapped during
        // the animation.
        fetchEgkButton.setVisibility(View.INVISIBLE);
        fetchEgkButton.setEnabled(false);

        // Mirrors the opening offset, so the views return from the open position to their layout
        // position.
        Animation animLeft = new TranslateAnimation((-gateLeft.getWidth() - airIdImage.getWidth() / 2) * 2, 0, 0, 0);
        animLeft.setDuration(2000);
        animLeft.setFillAfter(true);

        Animation animRight = new TranslateAnimation(gateRight.getWidth() * 2, 0, 0, 0);
        animRight.setDuration(2000);
        animRight.setFillAfter(true);

        airIdImage.startAnimation(animLeft);
        gateLeft.startAnimation(animLeft);
        gateRight.startAnimation(animRight);
    }

    /**
     * A method that declares all views needed for animations.
     */
    private void initViews() {
        // findViewById returns null for ids missing from the current content view, so construct
        // this after setContentView.
        fetchEgkButton = activity.findViewById(R.id.fetch_egk_button);
        airIdImage = activity.findViewById(R.id.air_id_image);
        gateLeft = activity.findViewById(R.id.gate_left);
        gateRight = activity.findViewById(R.id.gate_right);
    }

}
