/*
 * Robolectric tests of the transition package's TransitionManager and TransitionSet on a three-row
 * LinearLayout. scene() builds the rows. change() makes the caller's edit, lays out again and
 * fires pre-draw, which starts the pending delayed transition, then returns the one set running on
 * the root. Recorder listeners log each start and end into the shared events list, and idling the
 * main looper plays the animators to their end.
 */
package transition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.os.Looper;
import android.transition.ArcMotion;
import android.transition.PathMotion;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** beginDelayedTransition with the default AutoTransition, and TransitionSet. */
@RunWith(RobolectricTestRunner.class)
public class TransitionTest {
    /**
     * Shared by all Recorders, so the assertions can check the order of starts and ends across a
     * set and its children.
     */
    private final List<String> events = new ArrayList<>();
    private LinearLayout root;
    private View gone;
    private View moved;
    private View shown;

    private final class Recorder implements TransitionListener {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void onTransitionStart() {
            events.add("start " + name);
        }

        @Override
        public void onTransitionEnd(Transition transition) {
            events.add("end " + name);
        }
    }

    /** Three rows of 50 px; the first will be hidden, the second moves up, the third is shown. */
    private void scene() {
        // The root is 100 by 150 px. The first row starts at top 0 and the second at top 50, while
        // the third is GONE and takes no space.
        root = new LinearLayout(RuntimeEnvironment.getApplication());
        root.setOrientation(LinearLayout.VERTICAL);
        gone = row();
        moved = row();
        shown = row();
        shown.setVisibility(View.GONE);
        layout();
    }

    private View row() {
        View view = new View(root.getContext());
        root.addView(view, new LinearLayout.LayoutParams(100, 50));
        return view;
    }

    private void layout() {
        root.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 100, 150);
    }

    /** Changes the layout and draws the next frame, as the caller's change does. */
    private TransitionSet change() {
        // After this edit the second row moves from top 50 to 0, and the third row takes the space
        // at 50.
        gone.setVisibility(View.GONE);
        shown.setVisibility(View.VISIBLE);
        layout();
        // The delayed transition is captured and started on pre-draw, so without this call nothing
        // runs. The root must then hold exactly one running set.
        root.getViewTreeObserver().dispatchOnPreDraw();
        ArrayList running = (ArrayList) TransitionManager.getRunningTransitions().get(root);
        assertEquals(1, running.size());
        return (TransitionSet) running.get(0);
    }

    @Test
    public void theNextLayoutChangeIsAnimatedByTheDefaultAutoTransition() {
        scene();
        // The default transition's three steps, in order, are fade out, bounds and fade in. The
        // names array labels them the same way.
        List<Transition> steps = TransitionManager.defaultTransition.transitions;
        String[] names = {"fade out", "bounds", "fade in"};
        for (int i = 0; i < 3; i++) {
            steps.get(i).addListener(new Recorder(names[i]));
        }
        try {
            // Called twice on purpose: only one transition runs, because the second call is
            // ignored while the root is pending.
            TransitionManager.beginDelayedTransition(root, null);
            TransitionManager.beginDelayedTransition(root, null);
            assertTrue(change() instanceof AutoTransition);
            assertTrue(TransitionManager.transitioningRoots.isEmpty());
            // At the first frame the start values are applied: the hidden row is still VISIBLE so
            // it can fade out, the moved row sits at its old top 50, and the shown row starts at
            // alpha 0.
            assertEquals(View.VISIBLE, gone.getVisibility());
            assertEquals(50, moved.getTop());
            assertEquals(0f, shown.getTransitionAlpha(), 0f);

            // The log shows the three steps play in turn, each ending before the next starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(List.of("start fade out", "end fade out", "start bounds", "end bounds", "start fade in",
                    "end fade in"), events);
            assertEquals(View.GONE, gone.getVisibility());
            assertEquals(1f, gone.getTransitionAlpha(), 0f);
            assertEquals(0, moved.getTop());
            assertEquals(1f, shown.getTransitionAlpha(), 0f);
            // The running list is kept for the root but emptied once every step ends.
            assertTrue(((ArrayList) TransitionManager.getRunningTransitions().get(root)).isEmpty());

            TransitionManager.beginDelayedTransition(root, null);
            assertTrue(TransitionManager.transitioningRoots.contains(root));
        } finally {
            // defaultTransition and transitioningRoots are static. Without this cleanup, the
            // Recorders and the pending root would carry into other tests.
            for (Transition step : steps) {
                step.listeners.clear();
            }
            TransitionManager.transitioningRoots.clear();
        }
    }

    @Test
    public void aSetPlaysItsChildrenTogetherOrInTurnAndPassesItsSettingsOn() {
        LinearInterpolator linear = new LinearInterpolator();
        PathMotion path = new ArcMotion();
        TransitionPropagation tenMs = new TransitionPropagation() {
            @Override
            public void captureValues(TransitionValues values) {
            }

            @Override
            public long getStartDelay(TransitionValues values) {
                return 10;
            }
        };
        // Each pass builds a new scene and clears the log, so the together and in-turn runs do not
        // affect each other.
        for (boolean together : new boolean[] {true, false}) {
            scene();
            events.clear();
            TransitionSet set = new TransitionSet();
            set.playTogether = together;
            set.setDuration(120);
            set.setStartDelay(30);
            set.setInterpolator(linear);
            set.setPathMotion(path);
            set.setPropagation(tenMs);
            set.addTransition(new ChangeBounds());
            set.addTransition(new Fade(Fade.IN));
            ((Transition) set.transitions.get(0)).addListener(new Recorder("bounds"));
            ((Transition) set.transitions.get(1)).addListener(new Recorder("fade in"));
            set.addListener(new Recorder("set"));

            TransitionManager.beginDelayedTransition(root, set);
            TransitionSet played = change();
            // What plays is a copy of the set, and its children are copies too; each copy's parent
            // is the played set. The path motion is passed on to the children.
            assertNotSame(set, played);
            Transition bounds = (Transition) played.transitions.get(0);
            Transition fade = (Transition) played.transitions.get(1);
            assertNotSame(set.transitions.get(0), bounds);
            assertSame(played, bounds.parent);
            assertSame(path, fade.pathMotion);
            Animator move = bounds.animators.get(0);
            assertEquals(120, move.getDuration());
            assertSame(linear, move.getInterpolator());
            // The delay is 40, which is the set's 30 plus the propagation's 10. Played in turn,
            // the fade gets 10, the propagation alone, because it waits for bounds to end instead.
            assertEquals(40, move.getStartDelay());
            assertEquals(together ? 40 : 10, fade.animators.get(0).getStartDelay());
            // Played in turn, the fade has not started yet at this point. The bounds child starts
            // before its set does.
            assertEquals(together ? List.of("start bounds", "start set", "start fade in")
                    : List.of("start bounds", "start set"), events);

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(together
                    ? List.of("start bounds", "start set", "start fade in", "end bounds", "end fade in", "end set")
                    : List.of("start bounds", "start set", "end bounds", "start fade in", "end fade in", "end set"), events);
        }

        // The target is added after the child, yet the child still accepts the shown row and
        // rejects the moved one, so the set's targets apply to children already added.
        TransitionSet targeted = new TransitionSet();
        targeted.addTransition(new Fade(Fade.IN));
        targeted.addTarget(shown);
        assertTrue(((Transition) targeted.transitions.get(0)).isValidTarget(shown));
        assertFalse(((Transition) targeted.transitions.get(0)).isValidTarget(moved));
    }
}
