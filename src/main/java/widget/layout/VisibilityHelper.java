/*
 * Base for constraint helpers that can pass their own visibility and elevation to the views they
 * reference. init only records whether android:visibility or android:elevation appeared in XML;
 * onAttachedToWindow then copies the helper's visibility to each referenced view and adds its
 * elevation to their translationZ. Later setVisibility or setElevation calls go through the
 * library's applyLayoutFeatures.
 */
package widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.core.widgets.VirtualLayout;
import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.R;

public abstract class VisibilityHelper extends ConstraintHelper {
    public boolean applyVisibility, applyElevation;

    //region constructors
    public VisibilityHelper(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    //endregion constructors

    //region Override functions
    public abstract void updateConstraints(VirtualLayout widget, int w, int h);

    @Override
    public final void applyLayoutFeaturesInConstraintSet(ConstraintLayout constraintLayout) {
        // Delegates to the base applyLayoutFeatures for the given layout.
        applyLayoutFeatures(constraintLayout);
    }

    @Override
    public void init(AttributeSet attributeSet) {
        // The base init runs first so its own attributes are read; with a null attribute set, as
        // when the helper is built in code, both flags stay false.
        super.init(attributeSet);
        if (attributeSet != null) {
            final TypedArray array = getContext().obtainStyledAttributes(
                    attributeSet, R.styleable.ConstraintLayout_Layout);
            final int N = array.getIndexCount();
            for (int i = 0; i < N; i++) {
                final int index = array.getIndex(i);
                if (index == R.styleable.ConstraintLayout_Layout_android_visibility) {
                    applyVisibility = true;
                } else if (index == R.styleable.ConstraintLayout_Layout_android_elevation) {
                    applyElevation = true;
                }
            }
            array.recycle();
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (applyVisibility || applyElevation) {
            final ViewParent viewParent = getParent();
            // Referenced views are looked up in the parent by id, so nothing is applied unless
            // the parent is a ConstraintLayout; ids with no child are skipped.
            if (viewParent instanceof ConstraintLayout) {
                ConstraintLayout constraintLayout = (ConstraintLayout) viewParent;
                // The helper's values are read once, before the loop, and the same pair goes to
                // every referenced view.
                final int visibility = getVisibility();
                final float elevation = getElevation();
                for (int i = 0; i < mCount; i++) {
                    int id = mIds[i];
                    final View view = constraintLayout.getViewById(id);
                    if (view != null) {
                        if (applyVisibility) {
                            view.setVisibility(visibility);
                        }
                        // Elevation is added to the view's existing translationZ rather than
                        // replacing it, and zero or negative elevation is skipped.
                        if (applyElevation && elevation > 0f) {
                            view.setTranslationZ(view.getTranslationZ() + elevation);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setElevation(float elevation) {
        super.setElevation(elevation);
        // The base class reapplies features after super has stored the new value.
        applyLayoutFeatures();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        applyLayoutFeatures();
    }
    //endregion Override functions
}
