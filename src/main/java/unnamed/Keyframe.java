package unnamed;

// Defines a section in a Timeline.
public final class Keyframe {

    /**
     * Values 1 to 6 are handled; any other type keeps argument and extra at zero and is ignored by
     * Timeline.apply.
     */
    public int type; // Defines the kind of Keyframe it is
    public int argument;
    public int extra; // Additional information for certain kinds of Keyframes
    public int duration; // Number of frames to stay active

    protected Keyframe (int type, int argument, int extra, int time) {

        this.type = type;

        switch(type) {

            // Move to a specific location
            case (1): {
                this.argument = argument;
                this.extra = extra;
                break;
            }

            // Set a specific velocity
            case (2): {
                this.argument = argument;
                this.extra = extra;
                break;
            }

            // Set a velocity scaled by the model's precision
            case (3): {
                this.argument = argument;
                this.extra = extra;
                break;
            }

            // Set a velocity relative to the previous one
            case (4): {
                // Types 4, 5 and 6 use only the argument, so the extra value passed in is dropped
                // and stays zero.
                this.argument = argument;
                break;
            }

            // Set the destination body's angle to a certain value
            case (5): {
                this.argument = argument;
                break;
            }

            // Set a certain angular velocity
            case (6): {
                this.argument = argument;
                break;
            }

        }

        // The duration is stored for every type, including unknown ones.
        this.duration = time;

    }

    /**
     * A field-by-field copy, so edits to the copy never change the original Keyframe.
     */
    Keyframe (Keyframe original) {

        this.type = original.type;
        this.argument = original.argument;
        this.extra = original.extra;
        this.duration = original.duration;

    }

}
