package com.mivorio.dev894708.app1053564;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * LinearLayout whose animation duration is read from its styleable attributes. It falls back to
 * 300 when the attribute is unset.
 */
public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        a.recycle();
        
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // Hides the panel once its animation has finished.
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE, unlike INVISIBLE, also frees the panel's space in the layout.
            setVisibility(View.GONE);
        }
    };

    /**
     * Adds the panel's visibility to the view state saved by the superclass.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Fields must be read in the same order writeToParcel wrote them: superclass state first,
         * then visibility.
         */
        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }
    }
}
