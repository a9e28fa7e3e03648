package unnamed;

import java.util.Vector;

/**
 * The Joint class defines a section of a constraint that subjects an object to an acceleration
 * that depends on the velocity of one point or angle relative to the position and angle of another.
 * Two Rigid bodies can be attached to each other with a certain spring constant.
 */
public final class Joint implements Joint2 {

    private Body bodyA, bodyB; // The references to the two attached bodies
    private Vec2 anchorA, anchorB; // The anchor points where the joint is attaching to the bodies,
                                   // in local coordinates
    private int length; // The distance between both points when no separating force is applied
    private int stiffness; // The spring constant of the joint
    private Extension limits; // Optional extension data for this joint

    private long tangentA;
    private long tangentB;

    // Calculated values
    private Vec2 axis; // Unit direction between the two anchor points in world coordinates
    private int axisLength;
    private Vec2 offsetA; // The anchor of bodyA rotated into world orientation
    private Vec2 offsetB; // The anchor of bodyB rotated into world orientation
    private long effectiveMass;
    private int accumulated;

    /**
     * These scratch vectors are static and shared by every Joint, so prepare and solve must not
     * run at the same time on different threads.
     */
    private static Vec2 scratchA = new Vec2();
    private static Vec2 scratchB = new Vec2();
    private static Vec2 scratchC = new Vec2();

    /**
     * Private constructor used to create a new Joint that reflects old.
     * @param old The Joint to copy.
     * @param replacements The bodies to attach, looked up by the old bodies' ids; if null,
     *        the old bodies are kept.
     */
    private Joint (Joint old, Body[] replacements) {

        this.stiffness = 0;
        this.limits = null;

        axis = new Vec2();
        offsetA = new Vec2();
        offsetB = new Vec2();
        accumulated = 0;

        // Copy the data from the old Joint to this one
        if (replacements == null) {
            this.bodyA = old.bodyA;
            this.bodyB = old.bodyB;
        } else {
            // The replacement array is indexed by each old body's id field, so it must follow
            // the same order as the old bodies.
            this.bodyA = replacements[old.bodyA.id];
            this.bodyB = replacements[old.bodyB.id];
        }

        this.anchorA = new Vec2(old.anchorA);
        this.anchorB = new Vec2(old.anchorB);
        this.length = old.length;
        this.stiffness = old.stiffness;

        // Copy the extension data if there was any
        if (old.limits != null) {
            this.limits = old.limits.copy();
        }

    }

    public final Joint2 copyWithBodies (Body[] replacements) {
        return new Joint(this, replacements);
    }

    private Joint () {

        this.stiffness = 0;
        this.limits = null;

        axis = new Vec2();
        offsetA = new Vec2();
        offsetB = new Vec2();
        accumulated = 0;

    }

    /**
     * Reads an object of this class from a file with a given binary reader, including
     * the indices of its bodies.
     *
     * @param input The BitReader to read the Joint from.
     * @param bodies A Vector containing all of the bodies in this scene, used to associate
     *        the indices saved with the bodies.
     * @param limits An optional Extension object related to limits.
     * @return A Joint with the given settings.
     */
    public static Joint read (BitReader input, Vector bodies, Extension limits) {

        Joint joint = new Joint();
        // The order of the indices, anchors, length and stiffness matches the file layout; an
        // out-of-range index throws from the Vector.
        joint.bodyA = (Body)bodies.elementAt(input.readInt());
        joint.anchorA = input.readVec2();
        joint.bodyB = (Body)bodies.elementAt(input.readInt());
        joint.anchorB = input.readVec2();
        joint.length = input.readFixed();
        joint.stiffness = input.readFixed();

        int version = input.readShort();

        // Newer versions store an extension section; it is skipped, and the limits come from the
        // given Extension, not from the stream.
        if (version > 1792) {
            input.skipBlock();
            joint.limits = (limits != null) ? limits.getLimits() : null;
        }

        return joint;

    }

    /**
     * Prepares this Joint to be solved in the simulation step by calculating its axis and
     * effective mass, and applies the spring impulse when the stiffness is positive.
     *
     * @param dt The length of one timestep.
     */
    public final void prepare (long dt) {

        // Position the points in world coordinates
        bodyA.getWorldPoint(anchorA, scratchB);
        bodyB.getWorldPoint(anchorB, scratchC);

        axis.setDifference(scratchC, scratchB);
        axisLength = axis.length();

        // Coincident anchors give no direction, so the axis, tangents and effective mass keep
        // their values from the previous step.
        if (axisLength == 0) {
            return;
        }

        bodyA.getRotation().transformInto(anchorA, offsetA);
        bodyB.getRotation().transformInto(anchorB, offsetB);

        // This normalizes the difference by dividing it by the length already measured, giving a
        // unit direction.
        axis.setLength(axisLength);

        tangentA = -((((long)axis.x * offsetA.y) - ((long)axis.y * offsetA.x)) >> 12);
        tangentB = -((((long)axis.x * offsetB.y) - ((long)axis.y * offsetB.x)) >> 12);

        int inverseA = (int)((bodyA.getInverseInertia() * ((tangentA * tangentA) >> 12)) >> 12);
        int inverseB = (int)((bodyB.getInverseInertia() * ((tangentB * tangentB) >> 12)) >> 12);

        // This is the sum of the inverse masses along the axis plus the rotational terms; bodies
        // with zero inverse mass and inertia give 0, which solve treats as nothing to solve.
        effectiveMass = bodyA.getInverseMass() + inverseA + bodyB.getInverseMass() + inverseB;

        // A positive stiffness makes the joint act as a spring
        if (stiffness > 0) {

            // The spring impulse is proportional to how far the joint is stretched past its rest
            // length, divided by dt; dt must not be zero.
            int impulse = -(int)((((long)stiffness * (length - axisLength) << 12) / dt) >> 12);
            scratchA.x = axis.x;
            scratchA.y = axis.y;
            scratchA.scale((long)impulse);

            bodyA.applyImpulse(scratchA, offsetA);
            // Equal and opposite impulses keep the combined momentum of the pair unchanged.
            scratchA.multiply(-1);
            bodyB.applyImpulse(scratchA, offsetB);

        }

    }

    /**
     * Applies an impulse to the bodies that this Joint joins if they are moving in
     * separate directions. If the Joint has a stiffness greater than zero, no velocities
     * are changed.
     * @param dt The length of one timestep.
     * @return true once the applied impulse is small enough.
     */
    public final boolean solve (long dt) {

        // Springs and joints without an effective mass need no solving
        if (stiffness > 0 || effectiveMass == 0) {
            return true;
        }

        // The relative velocity along the axis plus a quarter-strength term pulling toward the
        // rest length (1024 is 0.25), divided by the effective mass.
        int force = -(int)(((((((long)bodyA.velocity.x * axis.x)
                + ((long)bodyA.velocity.y * axis.y)) >> 12)
                - ((bodyA.angularVelocity * tangentA) >> 24)
                - ((((long)bodyB.velocity.x * axis.x)
                + ((long)bodyB.velocity.y * axis.y)) >> 12)
                + ((bodyB.angularVelocity * tangentB) >> 24)
                + ((((1024L * (length - axisLength)) >> 12) * dt) >> 12))
                << 24)
                / effectiveMass);

        scratchA.x = axis.x;
        scratchA.y = axis.y;
        scratchA.scale((long)force);

        bodyA.applyImpulse(scratchA, offsetA);
        scratchA.multiply(-1);
        bodyB.applyImpulse(scratchA, offsetB);

        accumulated += force;

        // The solver treats a correction below 16 units, about 0.004, as converged.
        if (Math.abs(force) < 16) {
            return true;
        }

        return false;

    }

}
