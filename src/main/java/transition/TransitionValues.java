/*
 * Holds one view's captured values under string keys, plus the transitions that target it; the map
 * and the list start empty and, being final, are never replaced.
 */
package transition;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The values that the transitions captured of one view, and which transitions target it. */
public final class TransitionValues {
    public final View view;
    public final Map<String, Object> values = new HashMap<>();
    public final ArrayList<Transition> targetedTransitions = new ArrayList<>();

    public TransitionValues(View view) {
        this.view = view;
    }
}
