/*
 * Drives one body with a motor whose total impulse builds up over solver passes and is clamped to
 * plus or minus maxImpulse. With pumpEnabled it drives angular velocity toward targetX using only
 * the x component of motorImpulse; otherwise it drives linear velocity toward (targetX, targetY),
 * optionally taken through the body's rotation and optionally only along the target's direction.
 * prepare reapplies the impulse built up so far and, outside pump mode, fixes the target; each
 * solve call then applies only the change in the clamped total.
 */
package unnamed;

import java.util.Vector;

public final class SpringJoint implements Joint2 {
   private Body body;
   private int targetX;
   private int targetY;
   private boolean pumpEnabled;
   private boolean localFrame;
   private boolean allDirections;
   private int maxImpulse;
   /**
    * Static scratch shared by all SpringJoint instances; in solve sharedVecC holds the previous
    * total and sharedVecB the change applied.
    */
   private static Vec2 sharedVecA = new Vec2();
   private static Vec2 sharedVecB = new Vec2();
   private static Vec2 sharedVecC = new Vec2();
   private Vec2 deltaVel = new Vec2();
   private Vec2 targetVelocity = new Vec2();
   private Vec2 direction = new Vec2();
   /**
    * Running impulse total kept across steps; prepare applies it again before solving begins.
    */
   private Vec2 motorImpulse = new Vec2();
   private Extension userData = null;

   private SpringJoint(SpringJoint source, Body[] bodies) {
      if(bodies != null) {
         // Body ids must be valid positions in the new array.
         this.body = bodies[source.body.id];
      } else {
         this.body = source.body;
      }

      this.targetX = source.targetX;
      this.targetY = source.targetY;
      this.pumpEnabled = source.pumpEnabled;
      this.localFrame = source.localFrame;
      this.allDirections = source.allDirections;
      this.maxImpulse = source.maxImpulse;
      if(source.userData != null) {
         this.userData = source.userData.copy();
      }

   }

   public final Joint2 copyWithBodies(Body[] bodies) {
      return new SpringJoint(this, bodies);
   }

   private SpringJoint() {
   }

   public static SpringJoint read(BitReader reader, Vector bodies, Extension extension) {
      SpringJoint joint = new SpringJoint();
      joint.body = (Body)bodies.elementAt(reader.readByte());
      joint.targetX = reader.readInt();
      joint.targetY = reader.readInt();
      joint.maxImpulse = reader.readInt();
      // Flag bits: 1 pump mode, 2 local frame, 4 all directions.
      int flags = reader.readByte();
      joint.pumpEnabled = (flags & 1) > 0;
      joint.localFrame = (flags & 2) > 0;
      joint.allDirections = (flags & 4) > 0;
      // formats after version 1792 carry user data
      if(reader.getVersion() > 1792) {
         reader.skipBlock();
         if(extension != null) {
            joint.userData = extension.create();
         }
      }

      return joint;
   }

   public final void prepare(long timeStep) {
      if(this.pumpEnabled) {
         this.body.applyAngularImpulse(this.motorImpulse.x);
      } else {
         sharedVecA.set(this.targetX, this.targetY);
         if(this.localFrame) {
            // The rotation is copied first because invert changes the matrix in place, so the
            // body's own rotation is left alone.
            Matrix2 rotation = new Matrix2(this.body.getRotation());
            rotation.invert();
            rotation.transformInto(sharedVecA, this.targetVelocity);
         } else {
            this.targetVelocity.x = sharedVecA.x;
            this.targetVelocity.y = sharedVecA.y;
         }

         if(!this.allDirections) {
            // direction is the unit vector of the target velocity and is only read when
            // allDirections is off.
            this.direction.x = this.targetVelocity.x;
            this.direction.y = this.targetVelocity.y;
            this.direction.normalize();
         }

         this.body.applyImpulse(this.motorImpulse);
      }
   }

   public final boolean solve(long timeStep) {
      int impulse;
      if(this.pumpEnabled) {
         // In pump mode targetX is the target angular velocity; the error is weighted by the
         // shape's inertia and shifted by 24.
         impulse = (int)((this.body.angularVelocity - this.targetX) * this.body.shape.inertia >> 24);
         sharedVecC.x = this.motorImpulse.x;
         // Clamp the running total, then apply only what changed: with maxImpulse 100, a total of
         // 90 and an impulse of 30 the total becomes 100 and 10 is applied.
         this.motorImpulse.x = Math.max(Math.min(this.motorImpulse.x + impulse, this.maxImpulse), -this.maxImpulse);
         impulse = this.motorImpulse.x - sharedVecC.x;
         this.body.applyAngularImpulse(impulse);
         return Math.abs(impulse) < 16;
      } else {
         this.deltaVel.x = this.targetVelocity.x;
         this.deltaVel.y = this.targetVelocity.y;
         if(this.allDirections) {
            // The -4096 factor subtracts the whole body velocity, leaving target minus velocity.
            this.deltaVel.addScaled(this.body.velocity, -4096L);
         } else {
            // only the velocity component along the direction is driven
            long projection = (long)this.direction.x * (long)this.body.velocity.x + (long)this.direction.y * (long)this.body.velocity.y >> 12;
            // projection is the body's speed along direction, so deltaVel becomes target minus
            // that component and sideways velocity is left alone.
            this.deltaVel.addScaled(this.direction, -projection);
         }

         // The velocity change is scaled by the shape's scale value to turn it into an impulse.
         this.deltaVel.scale((long)this.body.shape.scale);
         sharedVecC.copyFrom(this.motorImpulse);
         this.motorImpulse.x += this.deltaVel.x;
         this.motorImpulse.y += this.deltaVel.y;
         this.motorImpulse.clampMax(this.maxImpulse);
         this.motorImpulse.clampMin(-this.maxImpulse);
         sharedVecB.setDifference(this.motorImpulse, sharedVecC);
         this.body.applyImpulse(sharedVecB);
         // Settled once the change applied this pass is shorter than 16.
         return sharedVecB.length() < 16;
      }
   }
}
