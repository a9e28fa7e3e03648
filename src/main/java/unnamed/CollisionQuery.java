/*
 * Runs a particle emitter in 12-bit fixed point, where 4096 means 1. Each slot holds a position,
 * the previous position and a lifetime in steps; a slot with a lifetime of 0 or less is free. step
 * spawns into free slots up to a per-step allowance, moves live particles by Verlet integration
 * (each move repeats pos minus prev) and sorts them by x. applyForce adds an acceleration and
 * constrainParticle resolves a contact with bounce; read builds an emitter from a stream and
 * copyWithBodies clones one. The rotator and scratch vectors are static and shared by every
 * instance, so calls must not run on several threads at once.
 */
package unnamed;

import java.util.Random;

public final class CollisionQuery {

    private int emitRate = 4096;
    private int emitSpread = 0;
    /**
     * Particles allowed per step times 4096, derived in read from emitRate and the model's
     * precision.
     */
    private int emitLimit;
    private int emitSpreadLimit;
    /**
     * Grows by 4096 for each particle spawned; spawning stops once it reaches emitLimit.
     */
    private int emittedAmount = 0;
    private int lifeBase = 0;
    private int lifeSpread = 0;
    protected int particleCount = 0;
    /**
     * Share of the normal speed returned on contact; 2048 is half.
     */
    private int bounce = 2048;
    private int forceScale = 4096;
    private int damping = 0;
    private Body attachedTo;
    private Vec2 spawnMin;
    private Vec2 spawnMax;
    /**
     * With a body set, true offsets spawn points by the body position only, while false also
     * rotates the points and the direction by the body.
     */
    private boolean attached;
    private int speedBase = 4096;
    private int speedSpread = 0;
    private int directionBase = 0;
    private int directionSpread = 0;
    boolean enabled = true;
    protected int[] posX;
    protected int[] posY;
    protected int[] prevX;
    protected int[] prevY;
    protected short[] lifetimes;
    private Random random = new Random();
    private static Matrix2 rotator = new Matrix2();
    private static Vec2 scratchA = new Vec2();
    private static Vec2 scratchB = new Vec2();
    private Extension effect = null;

    private CollisionQuery(int count) {
        this.allocateArrays(count);
    }

    /**
     * The copy gets new zeroed particle arrays, so every slot starts free and emittedAmount starts
     * at 0. spawnMin, spawnMax and the body are shared references; only the effect is copied.
     */
    private CollisionQuery(CollisionQuery collisionQuery) {
        this(collisionQuery.particleCount);
        this.emitRate = collisionQuery.emitRate;
        this.emitLimit = collisionQuery.emitLimit;
        this.emitSpread = collisionQuery.emitSpread;
        this.emitSpreadLimit = collisionQuery.emitSpreadLimit;
        this.lifeBase = collisionQuery.lifeBase;
        this.lifeSpread = collisionQuery.lifeSpread;
        this.attachedTo = collisionQuery.attachedTo;
        this.spawnMin = collisionQuery.spawnMin;
        this.spawnMax = collisionQuery.spawnMax;
        this.attached = collisionQuery.attached;
        this.speedBase = collisionQuery.speedBase;
        this.speedSpread = collisionQuery.speedSpread;
        this.directionBase = collisionQuery.directionBase;
        this.directionSpread = collisionQuery.directionSpread;
        this.bounce = collisionQuery.bounce;
        this.forceScale = collisionQuery.forceScale;
        this.damping = collisionQuery.damping;
        if (collisionQuery.effect != null) {
            this.effect = collisionQuery.effect.copy();
        }
    }

    /**
     * Used by read, which sizes the arrays later.
     */
    private CollisionQuery() {
    }

    /**
     * The array must be indexed by Body.id. Passing null keeps the same body.
     */
    public final CollisionQuery copyWithBodies(Body[] array) {
        CollisionQuery copy = new CollisionQuery(this);
        if (this.attachedTo != null) {
            if (array == null) {
                copy.attachedTo = this.attachedTo;
            } else {
                // An emitter with no body stays without one, whatever the array holds.
                copy.attachedTo = array[this.attachedTo.id];
            }
        }
        return copy;
    }

    /**
     * Scans linearly from start and returns the first free slot, or -1 if none. After step's sort,
     * free slots come after all live ones.
     */
    private final int findDeadSlot(int start) {
        while (start < this.particleCount) {
            if (this.lifetimes[start] <= 0) {
                return start;
            }
            ++start;
        }
        return -1;
    }

    public final void step(int dt) {
        // Spawns into free slots until emittedAmount reaches emitLimit or none is free. Example:
        // emitLimit 12288 with emittedAmount 0 and enough free slots spawns 3 particles.
        for (int index = this.findDeadSlot(0); this.emittedAmount < this.emitLimit && index != -1; index = this.findDeadSlot(index)) {
            // The jitter runs from -2048 to 2047, so life is lifeBase plus or minus half of
            // lifeSpread. Example: lifeBase 8192 and lifeSpread 4096 give 6144 to 10239.
            int life = this.lifeBase + ((int) ((long) ((this.random.nextInt() & 0xFFF) - 2048) * this.lifeSpread) >> 12);
            this.lifetimes[index] = (short) (MathUtil.mul(life, dt) >> 12);
            // One t from 0 to 4095 serves both axes, so spawn points lie on the line from spawnMin
            // to spawnMax rather than anywhere in the box. Example: spawnMin (0, 0), spawnMax
            // (4096, 8192) and t 2048 give (2048, 4096).
            long t = this.random.nextInt() & 0xFFF;
            if (this.attachedTo == null) {
                this.posX[index] = this.spawnMin.x + (int) (t * (this.spawnMax.x - this.spawnMin.x) >> 12);
                this.posY[index] = this.spawnMin.y + (int) (t * (this.spawnMax.y - this.spawnMin.y) >> 12);
            } else if (this.attached) {
                this.posX[index] = this.attachedTo.position.x + this.spawnMin.x + (int) (t * (this.spawnMax.x - this.spawnMin.x) >> 12);
                this.posY[index] = this.attachedTo.position.y + this.spawnMin.y + (int) (t * (this.spawnMax.y - this.spawnMin.y) >> 12);
            } else {
                scratchA.set(this.spawnMin.x + (int) (t * (this.spawnMax.x - this.spawnMin.x) >> 12),
                        this.spawnMin.y + (int) (t * (this.spawnMax.y - this.spawnMin.y) >> 12));
                this.attachedTo.getRotation().transformInto(scratchA, scratchB);
                this.posX[index] = scratchB.x + this.attachedTo.position.x;
                this.posY[index] = scratchB.y + this.attachedTo.position.y;
            }
            // The direction is directionBase plus or minus half of directionSpread, turned by the
            // body angle only in the rotated case.
            int directionJitter = (this.random.nextInt() & 0xFFF) - 2048;
            int direction = this.directionBase + (int) ((long) this.directionSpread * directionJitter >> 12);
            if (!this.attached && this.attachedTo != null) {
                direction += this.attachedTo.angle;
            }
            rotator.setAngle(MathUtil.toAngle(direction));
            long speedJitter = (this.random.nextInt() & 0xFFF) - 2048;
            // Builds a vector of the jittered speed along the direction, then adds the body's
            // velocity so particles inherit its motion.
            rotator.transformComponents(this.speedBase + (int) (this.speedSpread * speedJitter >> 12), 0, scratchA);
            if (this.attachedTo != null) {
                scratchA.x += this.attachedTo.velocity.x;
                scratchA.y += this.attachedTo.velocity.y;
            }
            scratchA.scale((long) dt);
            // prev is placed one displacement behind pos, so the next Verlet update moves the
            // particle by the spawn velocity.
            this.prevX[index] = this.posX[index] - scratchA.x;
            this.prevY[index] = this.posY[index] - scratchA.y;
            this.emittedAmount += 4096;
        }
        int emitJitter = (this.random.nextInt() & 0xFFF) - 2048;
        this.emittedAmount = Math.max(0, this.emittedAmount - this.emitLimit - (int) ((long) emitJitter * this.emitSpreadLimit) >> 12);
        // damping slows the particles: 0 takes the plain path, and 410 keeps about 90% of
        // the speed each step.
        int velocityScale = 4096 - this.damping;
        // Free slots are not moved. Each live particle moves by pos minus prev times
        // velocityScale, then loses one step of life. Example: damping 0, pos 100 and prev 90 give
        // 110; a particle at lifetime 1 moves once more and is then free.
        for (int i = 0; i < this.particleCount; ++i) {
            if (this.lifetimes[i] > 0) {
                int oldX = this.posX[i];
                int oldY = this.posY[i];
                // Both branches give the same result when velocityScale is 4096; this one only
                // skips the multiply.
                if (velocityScale != 4096) {
                    this.posX[i] += (int) ((long) velocityScale * (this.posX[i] - this.prevX[i])) >> 12;
                    this.posY[i] += (int) ((long) velocityScale * (this.posY[i] - this.prevY[i])) >> 12;
                } else {
                    this.posX[i] += this.posX[i] - this.prevX[i];
                    this.posY[i] += this.posY[i] - this.prevY[i];
                }
                this.prevX[i] = oldX;
                this.prevY[i] = oldY;
                --this.lifetimes[i];
            }
        }
        // insertion sort of live particles by x, moving them ahead of dead slots
        for (int j = 1; j < this.particleCount; ++j) {
            if (this.lifetimes[j] > 0) {
                int x = this.posX[j];
                int y = this.posY[j];
                short life = this.lifetimes[j];
                int px = this.prevX[j];
                int py = this.prevY[j];
                int k;
                // Moves a live particle in front of every free slot and every particle with a
                // greater x. All five arrays shift together so each slot's fields stay matched.
                for (k = j - 1; k >= 0 && (this.posX[k] > x || this.lifetimes[k] <= 0); k--) {
                    this.posX[k + 1] = this.posX[k];
                    this.posY[k + 1] = this.posY[k];
                    this.lifetimes[k + 1] = this.lifetimes[k];
                    this.prevX[k + 1] = this.prevX[k];
                    this.prevY[k + 1] = this.prevY[k];
                }
                this.posX[k + 1] = x;
                this.posY[k + 1] = y;
                this.lifetimes[k + 1] = life;
                this.prevX[k + 1] = px;
                this.prevY[k + 1] = py;
            }
        }
    }

    public final void applyForce(final Vec2 vec2, final int dt) {
        // dt squared carries 24 fraction bits, hence the shift by 24. Example: dt 4096 and
        // forceScale 4096 give a factor of 4096, so pos moves by exactly vec2.
        final int factor = (int) ((long) dt * dt * this.forceScale >> 24);
        for (int i = 0; i < this.particleCount; ++i) {
            if (this.lifetimes[i] > 0) {
                // Only pos changes, not prev, so the implied velocity for the coming step changes
                // by the force.
                this.posX[i] += (int) ((long) factor * vec2.x) >> 12;
                this.posY[i] += (int) ((long) factor * vec2.y) >> 12;
            }
        }
    }

    /**
     * vec2 is the overlap to remove and is normalized in place, so the caller's vector changes.
     * Shifting pos and prev together moves the particle out without changing its velocity.
     */
    protected final void constrainParticle(final Vec2 vec2, final int index) {
        this.posX[index] -= vec2.x;
        this.posY[index] -= vec2.y;
        this.prevX[index] -= vec2.x;
        this.prevY[index] -= vec2.y;
        vec2.normalize();
        CollisionQuery.scratchB.set(this.posX[index] - this.prevX[index], this.posY[index] - this.prevY[index]);
        CollisionQuery.scratchA.copyFrom(vec2);
        // scratchA becomes the normal part of the velocity: the unit normal scaled by the dot
        // product of velocity and normal.
        CollisionQuery.scratchA.scale((long) CollisionQuery.scratchB.x * vec2.x + (long) CollisionQuery.scratchB.y * vec2.y >> 12);
        // prev takes up the normal part of the velocity. pos is then pushed back by that part
        // scaled by bounce.
        this.prevX[index] += CollisionQuery.scratchA.x;
        this.prevY[index] += CollisionQuery.scratchA.y;
        // After this the normal part of the velocity is reversed and scaled by bounce; the default
        // 2048 returns half of it.
        CollisionQuery.scratchA.scale((long) this.bounce);
        this.posX[index] -= CollisionQuery.scratchA.x;
        this.posY[index] -= CollisionQuery.scratchA.y;
    }

    /**
     * Reallocates only when the count changes. New arrays are zeroed, so every slot starts free. A
     * count of 0 on a fresh object leaves the arrays null, but every loop is bounded by
     * particleCount, so they are never read.
     */
    private void allocateArrays(int count) {
        if (this.particleCount != count) {
            this.particleCount = count;
            this.posX = new int[count];
            this.posY = new int[count];
            this.prevX = new int[count];
            this.prevY = new int[count];
            this.lifetimes = new short[count];
        }
    }

    /**
     * Fields must be read in this fixed stream order. The fourth int pair sets lifeBase and
     * lifeSpread, which step uses for lifetimes.
     */
    public static CollisionQuery read(BitReader bitReader, Model model, Extension extension) {
        CollisionQuery query = new CollisionQuery();
        // attachedTo is the model node whose id matches this byte.
        query.attachedTo = model.findNodeById(bitReader.readByte());
        query.attached = (bitReader.readByte() != 0);
        query.spawnMin = bitReader.readVec2();
        query.spawnMax = bitReader.readVec2();
        int base = bitReader.readInt();
        int spread = bitReader.readInt();
        query.directionBase = base;
        query.directionSpread = spread;
        base = bitReader.readInt();
        spread = bitReader.readInt();
        query.speedBase = base;
        query.speedSpread = spread;
        base = bitReader.readInt();
        spread = bitReader.readInt();
        int precision = model.getPrecision();
        query.emitRate = base;
        // emitLimit is the rate scaled by the model's precision. Example: precision 2048 and rate
        // 8192 give 4096, one particle per step.
        query.emitLimit = (int) ((long) precision * base) >> 12;
        query.emitSpread = spread;
        query.emitSpreadLimit = (int) ((long) precision * spread) >> 12;
        base = bitReader.readInt();
        spread = bitReader.readInt();
        query.lifeBase = base;
        query.lifeSpread = spread;
        // The pool size comes from a short in the stream.
        query.allocateArrays(bitReader.readShort());
        query.bounce = bitReader.readInt();
        query.forceScale = bitReader.readInt();
        query.damping = bitReader.readInt();
        // The effect is derived only when the version is more than 1792. Otherwise effect stays
        // null.
        if (bitReader.getVersion() > 1792) {
            bitReader.skipBlock();
            if (extension != null) {
                query.effect = extension.derive();
            }
        }
        return query;
    }
}
