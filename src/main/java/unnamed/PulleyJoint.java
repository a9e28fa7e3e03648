/*
 * Holds two bodies together at a point given by an anchor local to each, and when angleLocked is
 * set also keeps their relative angle at the value found on loading. prepare must run each step
 * before solve: it turns the anchors into world lever arms, builds and inverts the 2x2 effective
 * mass matrix, and turns the current anchor gap and angle error into bias terms. solve is then
 * called repeatedly, applying a corrective impulse each time and reporting whether it has settled.
 * All arithmetic is integer, with products shifted back by fixed amounts.
 */
package unnamed;

import java.util.Vector;

public final class PulleyJoint implements Joint2 {
   private Body bodyA;
   private Body bodyB;
   private Vec2 localAnchorA;
   private Vec2 localAnchorB;
   private boolean angleLocked;
   /**
    * Relative angle bodyA minus bodyB, normalized, taken when the joint is read; the copy
    * constructor keeps it rather than recomputing it.
    */
   private int referenceAngle;
   private Matrix2 pointMass = new Matrix2();
   private Vec2 armA = new Vec2();
   private Vec2 armB = new Vec2();
   private Vec2 bias = new Vec2();
   private int targetSpin = 0;
   private long invInertiaSum;
   private Vec2 cachedImpulse = new Vec2();
   /**
    * Static scratch vectors shared by every PulleyJoint; their values matter only within one
    * prepare or solve call and are overwritten by the next.
    */
   private static Vec2 sharedVecA = new Vec2();
   private static Vec2 sharedVecB = new Vec2();
   private Extension userData = null;

   private PulleyJoint(PulleyJoint source, Body[] bodies) {
      // With no array the copy stays attached to the source's own bodies.
      if(bodies == null) {
         this.bodyA = source.bodyA;
         this.bodyB = source.bodyB;
      } else {
         // Body ids must be valid positions in the new array; the copy is rebound to the
         // bodies at the same indices.
         this.bodyA = bodies[source.bodyA.id];
         this.bodyB = bodies[source.bodyB.id];
      }

      // Anchors go into new vectors, while arms, mass matrix, bias and targetSpin are left for
      // prepare, so a copy needs prepare before solve.
      this.localAnchorA = new Vec2(source.localAnchorA);
      this.localAnchorB = new Vec2(source.localAnchorB);
      this.angleLocked = source.angleLocked;
      this.referenceAngle = source.referenceAngle;
      if(source.userData != null) {
         this.userData = source.userData.copy();
      }

   }

   public final Joint2 copyWithBodies(Body[] bodies) {
      return new PulleyJoint(this, bodies);
   }

   private PulleyJoint() {
   }

   public static PulleyJoint read(BitReader reader, Vector bodies, Extension extension) {
      PulleyJoint joint = new PulleyJoint();
      // Body references are bytes indexing the already loaded bodies vector, so bodies must be
      // read before joints.
      joint.bodyA = (Body)bodies.elementAt(reader.readByte());
      joint.localAnchorA = reader.readVec2();
      joint.bodyB = (Body)bodies.elementAt(reader.readByte());
      joint.localAnchorB = reader.readVec2();
      joint.angleLocked = reader.readByte() > 0;
      // The locked angle is the bodies' relative angle at load time, so the stored poses define
      // it.
      joint.referenceAngle = MathUtil.normalizeAngle(joint.bodyA.angle - joint.bodyB.angle);
      // formats after version 1792 carry user data
      if(reader.getVersion() > 1792) {
         // The stored block is skipped unparsed; user data is a fresh object from extension, or
         // stays null without one.
         reader.skipBlock();
         if(extension != null) {
            joint.userData = extension.create();
         }
      }

      return joint;
   }

   public final void prepare(long timeStep) {
      int invMassA = (int)this.bodyA.getInverseMass();
      int invMassB = (int)this.bodyB.getInverseMass();
      long invInertiaA = this.bodyA.getInverseInertia();
      long invInertiaB = this.bodyB.getInverseInertia();
      // Both inverse masses enter as one term shifted right by 9; e.g. 1024 and 1024 give 2048 >>
      // 9 = 4.
      int invMassTerm = invMassA + invMassB >> 9;
      // Each anchor is turned a quarter turn, A and B in opposite directions, then rotated by its
      // body's rotation; the results are the lever arms used in the mass matrix and when solve
      // turns spin into anchor velocity.
      this.bodyA.getRotation().transformComponents(-this.localAnchorA.y, this.localAnchorA.x, this.armA);
      this.bodyB.getRotation().transformComponents(this.localAnchorB.y, -this.localAnchorB.x, this.armB);
      // effective mass matrix of the point constraint, inverted below
      this.pointMass.m00 = invMassTerm + (int)((((long)armA.x * (long)armA.x >> 12) * invInertiaA + ((long)armB.x * (long)armB.x >> 12) * invInertiaB >> 21));
      this.pointMass.m10 = (int)((((long)armA.x * (long)armA.y >> 12) * invInertiaA + ((long)armB.x * (long)armB.y >> 12) * invInertiaB >> 21));
      // The matrix is symmetric, so the off-diagonal entry is copied rather than recomputed.
      this.pointMass.m01 = this.pointMass.m10;
      this.pointMass.m11 = invMassTerm + (int)((((long)armA.y * (long)armA.y >> 12) * invInertiaA + ((long)armB.y * (long)armB.y >> 12) * invInertiaB >> 21));
      // The matrix is inverted in place, so from here pointMass holds the effective mass and
      // solve multiplies by it directly.
      this.pointMass.invert();
      this.bodyA.getWorldPoint(this.localAnchorA, sharedVecA);
      this.bodyB.getWorldPoint(this.localAnchorB, sharedVecB);
      // bias is the world gap between the anchors, A minus B, scaled by timeStep and 1024; solve
      // adds it to the velocity error so position drift is pushed back toward zero.
      this.bias.setDifference(sharedVecA, sharedVecB);
      this.bias.scale(timeStep);
      this.bias.scale(1024L);
      if(this.angleLocked) {
         this.invInertiaSum = invInertiaA + invInertiaB;
         // targetSpin is the angle error times timeStep shifted by 12, then taken at 3072/4096;
         // e.g. a scaled error of 400 gives 400 * 3072 >> 12 = 300, and solve drives the spin
         // difference toward it.
         this.targetSpin = (int)((MathUtil.angleDifference(this.referenceAngle, MathUtil.normalizeAngle(this.bodyA.angle - this.bodyB.angle)) * timeStep >> 12) * 3072L >> 12);
      }

   }

   public final boolean solve(long timeStep) {
      // Skipped when both bodies have zero inverse inertia, since invInertiaSum is the divisor.
      if(this.angleLocked && this.invInertiaSum != 0L) {
         // Equal and opposite angular impulses remove the spin difference beyond targetSpin,
         // divided by the combined inverse inertia.
         int angularImpulse = (int)(((long)(this.bodyA.angularVelocity - this.bodyB.angularVelocity) - (long)this.targetSpin << 12) / this.invInertiaSum);
         this.bodyA.applyAngularImpulse(angularImpulse);
         this.bodyB.applyAngularImpulse(-angularImpulse);
      }

      Vec2 velocityError = sharedVecB;
      // Relative velocity of the two anchor points: each body's velocity minus its arm times its
      // spin shifted by 24, B subtracted from A.
      velocityError.set((int)((long)this.bodyA.velocity.x - ((long)this.armA.x * (long)this.bodyA.angularVelocity >> 24) - (long)this.bodyB.velocity.x - ((long)this.armB.x * (long)this.bodyB.angularVelocity >> 24)), (int)((long)this.bodyA.velocity.y - ((long)this.armA.y * (long)this.bodyA.angularVelocity >> 24) - (long)this.bodyB.velocity.y - ((long)this.armB.y * (long)this.bodyB.angularVelocity >> 24)));
      velocityError.add(this.bias);
      velocityError.multiply(-1);
      this.pointMass.transformInto(velocityError, sharedVecA);
      Vec2 impulse = sharedVecA;
      this.bodyA.applyImpulse(sharedVecA);
      this.bodyA.applyAngularImpulse((int)((long)impulse.x * (long)this.armA.x >> 12) + (int)((long)impulse.y * (long)this.armA.y >> 12));
      this.bodyB.applyAngularImpulse((int)((long)impulse.x * (long)this.armB.x >> 12) + (int)((long)impulse.y * (long)this.armB.y >> 12));
      // impulse is negated for bodyB and negated back, so cachedImpulse receives the value applied
      // to bodyA.
      impulse.multiply(-1);
      this.bodyB.applyImpulse(impulse);
      impulse.multiply(-1);
      this.cachedImpulse.x = impulse.x;
      this.cachedImpulse.y = impulse.y;
      // converged once the applied impulse is small
      return impulse.length() < 16;
   }
}
