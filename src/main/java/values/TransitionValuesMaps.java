/*
 * Maps each view to its TransitionValues; the LinkedHashMap keeps views in the order they were put
 * in.
 */
package values;

import android.view.View;

import transition.TransitionValues;

import java.util.LinkedHashMap;

/** The values a transition captured, by view, in the order of the hierarchy. */
public final class TransitionValuesMaps {
    public final LinkedHashMap<View, TransitionValues> viewValues = new LinkedHashMap<>();
}
