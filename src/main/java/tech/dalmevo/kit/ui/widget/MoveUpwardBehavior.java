/*
 * Lifts the attached view out of the way of a Snackbar in a CoordinatorLayout: layoutDependsOn
 * makes the parent watch Snackbar layouts on API 11 and up, and onDependentViewChanged re-sets the
 * child's vertical offset each time one moves.
 */
package tech.dalmevo.kit.ui.widget;

import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;

public class MoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {

    private static final boolean SNACKBAR_BEHAVIOR_ENABLED = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return SNACKBAR_BEHAVIOR_ENABLED && dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Worked example: a 48px Snackbar at translation 0 gives -48, raising the child by its
        // height; once slid fully down (translation 48) the result is 0, and Math.min keeps the
        // child from moving below its own place.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

}
