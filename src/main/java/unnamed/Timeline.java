package unnamed;

import java.util.Vector;

/**
 * A sequence of Keyframes that are applied one after another to a target body, optionally looping.
 */
public final class Timeline {

    private Vector events; // A list of Keyframes in the Timeline
    private boolean looping;

    private Timeline (boolean loop) {

        events = new Vector();
        this.looping = loop;

    }

    public Timeline (Timeline original) {

        events = new Vector();
        looping = original.looping;
        Keyframe current;

        // Copy each event
        for (int i = 0; i < original.events.size(); i++) {
            current = (Keyframe)original.events.elementAt(i);
            events.addElement(new Keyframe(current));
        }

    }

    /**
     * Updates the destination body according to the timeline of the motor.
     *
     * @param slot The index of the target slot in the Model that this Timeline drives.
     * @param model The Model holding the current frames, timers and target bodies.
     */
    protected final void apply (int slot, Model model) {

        // Update the timer and switch events, if necessary
        if (model.keyframeIndices[slot] < events.size()) {

            // keyframeIndices holds the index of the active Keyframe and keyframeTicks counts the
            // frames spent in it; both are per-target slots in the Model.
            Keyframe current = (Keyframe)(events.elementAt(model.keyframeIndices[slot]));

            // A duration of zero or less never advances, so that Keyframe stays active until
            // something else resets the index.
            if (current.duration > 0) {

                model.keyframeTicks[slot]++;

                // The strict comparison keeps a Keyframe active for duration + 1 frames: with
                // duration 3 the offset runs 1, 2, 3 and switches on reaching 4.
                if (model.keyframeTicks[slot] > current.duration) {
                    model.keyframeIndices[slot]++;
                    model.keyframeTicks[slot] = 0;
                }

            }

        } else {
            // Past the last Keyframe a looping timeline restarts at index 0 and applies that
            // Keyframe in the same frame.
            if (looping)
                model.keyframeIndices[slot] = 0;
            else {
                // A finished non-looping timeline drops its target, so it no longer drives any
                // body.
                model.targets[slot] = null;
                return;
            }
        }

        // Apply the current event
        if (model.keyframeIndices[slot] < events.size()) {

            Keyframe current = (Keyframe)(events.elementAt(model.keyframeIndices[slot]));
            // The target slot must be non-null here; every case dereferences it.
            Body target = model.targets[slot];

            switch (current.type) {

                // Set the position
                case (1): {

                    target.position.x = current.argument;
                    target.position.y = current.extra;
                    break;

                }

                // Set the velocity
                case (2): {

                    target.velocity.set(current.argument, current.extra);
                    break;

                }

                // Set a velocity scaled by the model's precision
                case (3): {

                    // Unlike case 2, the stored values pass through the model's precision before
                    // they reach the velocity.
                    target.velocity.setScaled(current.argument, current.extra, model.getPrecision());
                    break;

                }

                // Set a velocity relative to the previous one
                case (4): {

                    target.scaleVelocity(current.argument);
                    break;

                }

                // Set the destination body's angle directly
                case (5): {

                    target.angle = current.argument;
                    break;

                }

                // Use the argument as the angle's velocity
                case (6): {

                    // The angle advances by the argument scaled by the model's precision
                    target.angle += ((long)current.argument * model.getPrecision()) >> 12;
                    // The product is widened to long before the shift so the 4096-scaled multiply
                    // cannot overflow int; with precision 4096 the angle advances by exactly the
                    // argument.
                    break;

                }

            }

        }

    }

    /**
     * Reads an object of this class from a file with a given binary reader.
     *
     * @param input The BitReader to read the Timeline from.
     * @return A Timeline with the given settings.
     */
    public static Timeline read (BitReader input) {

        // Any positive value turns looping on; zero or a negative value leaves it off.
        int loop = input.readInt();
        Timeline timeline = new Timeline((loop > 0));

        // Load the Keyframes in this Timeline
        int total = input.readInt();
        Keyframe keyframe;

        // A non-positive count gives an empty timeline, and apply then at once loops or drops its
        // target.
        for (int i = 0; i < total; i++) {

            // The field order is type, argument, extra, duration; the second and third are read as
            // fixed-point values.
            keyframe = new Keyframe(input.readInt(),
                    input.readFixed(),
                    input.readFixed(),
                    input.readInt());
            timeline.events.addElement(keyframe);

        }

        return timeline;

    }

}
