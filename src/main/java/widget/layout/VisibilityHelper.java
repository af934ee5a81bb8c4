package widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.constraintlayout.widget.ConstraintLayout;

import solver.Widget;

/**
 * Pushes this helper's visibility and elevation onto its referenced views, each only when its
 * layout attribute is present.
 */
public abstract class VisibilityHelper extends ReferenceHelper {
    public boolean applyVisibility, applyElevation;

    //region constructors
    public VisibilityHelper(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    //endregion constructors

    //region Override functions
    public abstract void updateConstraints(Widget widget, int w, int h);

    @Override
    public final void applyToLayout(ConstraintLayout constraintLayout) {
        updateLayout(constraintLayout);
    }

    @Override
    public void parseAttributes(AttributeSet attributeSet) {
        super.parseAttributes(attributeSet);
        if (attributeSet != null) {
            final TypedArray array = getContext().obtainStyledAttributes(
                    attributeSet, Styleables.LAYOUT);
            final int N = array.getIndexCount();
            for (int i = 0; i < N; i++) {
                final int index = array.getIndex(i);
                // Only the presence of these attributes matters; their values are not read.
                if (index == 6) {
                    applyVisibility = true;
                } else if (index == 22) {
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
            // Referenced views are found through the parent's id map, so nothing is applied unless
            // the parent is a ConstraintLayout; ids with no child are skipped.
            if (viewParent instanceof ConstraintLayout) {
                ConstraintLayout constraintLayout = (ConstraintLayout) viewParent;
                final int visibility = getVisibility();
                final float elevation = getElevation();
                for (int i = 0; i < referencedCount; i++) {
                    int id = referencedIds[i];
                    final View view = constraintLayout.mChildrenByIds.get(id);
                    if (view != null) {
                        if (applyVisibility) {
                            view.setVisibility(visibility);
                        }
                        // Elevation is added to translationZ, not assigned, and each attach adds
                        // it again: translationZ 2 with elevation 4 becomes 6. Zero or negative
                        // elevation is not applied.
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
        refresh();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        refresh();
    }
    //endregion Override functions
}
