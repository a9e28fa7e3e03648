/*
 * Keeps a static ground made of line segments, each stored as a left end, a right end and a type,
 * sorted by the left end's x, and finds where bodies and particles touch them. addPair inserts
 * segments. A sweep calls reset, then collectContacts once per body; that keeps a list of segments
 * overlapping the body in x, hands those overlapping in y to ContactFactory, and appends the
 * results to the Model. Ground contacts registered with addContact are recycled by compactContacts
 * and then marked by finishContacts. collide tests moving particles against all segments in one
 * left-to-right pass.
 */
package unnamed;

public final class ContactManager {
   /**
    * Static body that stands for the ground; getContactPoints compares against it to tell which
    * side of a contact carries the segment index.
    */
   private Body staticBody;
   private Polygon groundShape;
   protected int contactCount = 0;
   /**
    * After addPair, contactPointsA holds each segment's end with the smaller x and contactPointsB
    * the other end; index i in the three arrays describes one segment, and only the first
    * contactCount entries are used.
    */
   protected Vec2[] contactPointsA = new Vec2[128];
   protected Vec2[] contactPointsB = new Vec2[128];
   protected short[] contactTypes = new short[128];
   /**
    * Index of the next segment the current sweep has not looked at; it only moves forward until
    * reset, which works because segments are sorted by left x.
    */
   private int pairCursor = 0;
   /**
    * Indices of segments overlapping the current body in x, with -1 marking a free slot;
    * activeCount is the number of slots in use and activeTrueCount the number not holding -1.
    */
   private int[] activeIndices = new int[32];
   private int activeCount = 0;
   private int activeTrueCount = 0;
   private int contactsUsed = 0;
   /**
    * Ground contacts registered through addContact; the first contactsUsed slots are in use and
    * may hold nulls until compactContacts closes the gaps.
    */
   private Contact[] contacts = new Contact[32];

   public ContactManager() {
      // The default ground has no vertices; read replaces it with a stored polygon.
      this.groundShape = new Polygon(new Vec2[0]);
      this.staticBody = new Body(0, 0, this.groundShape, false);
   }

   public ContactManager(ContactManager source) {
      this.groundShape = new Polygon(new Vec2[0]);
      this.staticBody = new Body(0, 0, this.groundShape, false);
      if(source != null) {
         // Only friction and elasticity of the source ground are carried over; the ground polygon
         // itself stays empty.
         this.groundShape.friction = source.groundShape.friction;
         this.groundShape.elasticity = source.groundShape.elasticity;
         this.contactCount = source.contactCount;
         // Arrays keep at least 128 slots even for a short source, and each point goes into a new
         // Vec2 so the two managers do not share point objects; sweep state and contacts start
         // empty.
         this.contactPointsA = new Vec2[Math.max(128, this.contactCount)];
         this.contactPointsB = new Vec2[Math.max(128, this.contactCount)];
         this.contactTypes = new short[Math.max(128, this.contactCount)];

         for(int index = 0; index < this.contactCount; ++index) {
            this.contactPointsA[index] = new Vec2(source.contactPointsA[index]);
            this.contactPointsB[index] = new Vec2(source.contactPointsB[index]);
            this.contactTypes[index] = source.contactTypes[index];
         }

      }
   }

   public static ContactManager read(BitReader reader) {
      ContactManager manager = new ContactManager();
      // Pairs go through addPair, so stored segments are reordered to left-to-right ends and
      // sorted again, with nonzero types flipped where the ends are swapped.
      int count = reader.readShort();

      for(int index = 0; index < count; ++index) {
         manager.addPair(reader.readVec2(), reader.readVec2(), (short)reader.readByte());
      }

      // The static body is rebuilt because the one made by the constructor still refers to the
      // empty polygon.
      manager.groundShape = Polygon.read(reader, null);
      manager.staticBody = new Body(0, 0, manager.groundShape, false);
      return manager;
   }

   public final void addPair(Vec2 first, Vec2 second, short type) {
      // With equal x the second point becomes the left end, which counts as a swap below. Example:
      // first (5,0), second (2,3), type 1 gives left (2,3), right (5,0) and type 2; type 0 never
      // changes, and any nonzero type other than 2 becomes 2.
      Vec2 left = first.x < second.x?first:second;
      Vec2 right = first.x < second.x?second:first;
      // swapping the end points flips a one-sided type
      if((second.x <= first.x) & (type != 0)) {
         type = (short)(type == 2?1:2);
      }

      ContactManager manager = this;
      // The arrays are replaced by whatever Model returns for the current count, so the writes at
      // contactCount below land in the returned arrays.
      manager.contactPointsA = Model.growPoints(manager.contactPointsA, manager.contactCount);
      manager.contactPointsB = Model.growPoints(manager.contactPointsB, manager.contactCount);
      manager.contactTypes = Model.growShorts(manager.contactTypes, manager.contactCount);
      manager.contactPointsA[manager.contactCount] = left;
      manager.contactPointsB[manager.contactCount] = right;
      manager.contactTypes[manager.contactCount] = type;
      ++manager.contactCount;
      manager = this;

      // insertion sort by the left x coordinate
      for(int index = 1; index < manager.contactCount; ++index) {
         Vec2 pointA = manager.contactPointsA[index];
         Vec2 pointB = manager.contactPointsB[index];
         short pointType = manager.contactTypes[index];

         int target;
         // Only entries with a strictly larger x are shifted, so segments with equal left x keep
         // their insertion order; as all earlier entries are already sorted, only the new last
         // entry moves, one step per entry to its right.
         for(target = index - 1; target >= 0 && manager.contactPointsA[target].x > pointA.x; --target) {
            manager.contactPointsA[target + 1] = manager.contactPointsA[target];
            manager.contactPointsB[target + 1] = manager.contactPointsB[target];
            manager.contactTypes[target + 1] = manager.contactTypes[target];
         }

         manager.contactPointsA[target + 1] = pointA;
         manager.contactPointsB[target + 1] = pointB;
         manager.contactTypes[target + 1] = pointType;
      }

   }

   protected final void reset() {
      // Must run before each sweep: collectContacts never moves pairCursor back and drops active
      // segments for good, so bodies within one sweep have to come in ascending minX order.
      this.pairCursor = 0;
      this.activeIndices = new int[32];
      this.activeCount = 0;
      this.activeTrueCount = 0;
   }

   protected final void collectContacts(Model model, Body body) {
      if(body.active) {
         // Bodies sharing any collision group bit with the ground body are skipped.
         if(!((body.collisionGroup & this.staticBody.collisionGroup) != 0)) {
            int index;
            for(index = 0; index < this.activeCount; ++index) {
               // A segment whose right end lies left of this body's minX is freed; it is not
               // picked up again this sweep because pairCursor is already past it.
               if(this.activeIndices[index] != -1 && this.contactPointsB[this.activeIndices[index]].x < body.minX) {
                  --this.activeTrueCount;
                  this.activeIndices[index] = -1;
               }
            }

            // the search for a free slot goes on from where the previous one stopped
            for(index = 0; this.pairCursor < this.contactCount && this.contactPointsA[this.pairCursor].x < body.maxX; ++this.pairCursor) {
               // Segments starting left of maxX are consumed from the cursor, but only those
               // reaching at least minX become active; one that ends before minX is passed over
               // for the rest of the sweep.
               if(this.contactPointsB[this.pairCursor].x >= body.minX) {
                  boolean needsAppend = true;

                  for(; index < this.activeCount; ++index) {
                     if(this.activeIndices[index] == -1) {
                        this.activeIndices[index] = this.pairCursor;
                        ++this.activeTrueCount;
                        needsAppend = false;
                        break;
                     }
                  }

                  if(needsAppend) {
                     this.activeIndices = Model.growInts(this.activeIndices, this.activeCount);
                     this.activeIndices[this.activeCount++] = this.pairCursor;
                     ++this.activeTrueCount;
                  }

                  // Slots are compacted once more than half of them are free, e.g. 9 slots holding
                  // 4 live indices; Model.compactIndices returns the new slot count.
                  if(this.activeCount > this.activeTrueCount << 1) {
                     this.activeCount = Model.compactIndices(this.activeIndices, this.activeCount);
                  }
               }
            }

            for(index = 0; index < this.activeCount; ++index) {
               // The body's y range must overlap the segment's y range, taken between the lower
               // and higher of its two end y values, before ContactFactory is asked for a contact.
               if(this.activeIndices[index] >= 0 && body.minY <= Math.max(this.contactPointsB[this.activeIndices[index]].y, this.contactPointsA[this.activeIndices[index]].y) && Math.min(this.contactPointsA[this.activeIndices[index]].y, this.contactPointsB[this.activeIndices[index]].y) <= body.maxY) {
                  int pairIndex = this.activeIndices[index];
                  Body shapeBody = body;
                  Model targetModel = model;
                  ContactManager manager = this;
                  Contact contact;
                  // A Cloth shape gets one contact attempt per part, so one segment can add
                  // several contacts; a null from the factory adds nothing.
                  if(shapeBody.shape instanceof Cloth) {
                     int partCount = ((Cloth)shapeBody.shape).partCount();

                     for(int part = 0; part < partCount; ++part) {
                        if((contact = ContactFactory.createPartContact(shapeBody, part, manager, pairIndex)) != null) {
                           targetModel.contacts = Model.growContacts(targetModel.contacts, targetModel.contactCount);
                           targetModel.contacts[targetModel.contactCount] = contact;
                           ++targetModel.contactCount;
                        }
                     }
                  } else if((contact = ContactFactory.createContact(shapeBody, manager, pairIndex)) != null) {
                     targetModel.contacts = Model.growContacts(targetModel.contacts, targetModel.contactCount);
                     targetModel.contacts[targetModel.contactCount] = contact;
                     ++targetModel.contactCount;
                  }
               }
            }

         }
      }
   }

   protected final void compactContacts() {
      int index;
      for(index = 0; index < this.contactsUsed; ++index) {
         // Contacts still not alive, because the last sweep did not find them again, go back to
         // Model.contactPool while it has room, marked alive for reuse, and are removed from this
         // list either way.
         if(this.contacts[index] != null && !this.contacts[index].alive) {
            if(Model.poolCount < Model.contactPool.length) {
               Model.contactPool[Model.poolCount++] = this.contacts[index];
               this.contacts[index].alive = true;
            }

            this.contacts[index] = null;
         }
      }

      ContactManager manager = this;
      int newCount = this.contactsUsed;

      // move contacts from the back into the gaps at the front
      int back;
      // index stops at the first null and back at the last non-null; a contact moves only while
      // index is below back, so survivors do not keep their order.
      for(index = 0, back = manager.contactsUsed - 1; index < back; --back) {
         while(manager.contacts[index] != null && index < back) {
            ++index;
         }

         while(manager.contacts[back] == null && index < back) {
            --back;
         }

         if(index < back) {
            manager.contacts[index] = manager.contacts[back];
            manager.contacts[back] = null;
            newCount = back;
         }
      }

      // newCount is where the last move came from, or the old count if nothing moved; trailing
      // nulls below it are cut off to give the new contactsUsed.
      for(back = newCount; back > 0 && manager.contacts[back - 1] == null; --back) {
         ;
      }

      manager.contactsUsed = back;
   }

   /**
    * Run after compactContacts: marks the kept ground contacts not alive, so those that the next
    * sweep does not find again are dropped by the next compactContacts.
    */
   protected final void finishContacts() {
      for(int index = 0; index < this.contactsUsed; ++index) {
         this.contacts[index].alive = false;
      }
   }

   protected final void addContact(Contact contact) {
      // No duplicate check is made, so adding a contact already in the list stores it twice.
      this.contacts = Model.growContacts(this.contacts, this.contactsUsed);
      this.contacts[this.contactsUsed] = contact;
      ++this.contactsUsed;
   }

   public final void getContactPoints(Vec2[] points, Contact contact) {
      // The segment index sits on whichever side of the contact holds staticBody; when bodyA is
      // not the static body, indexB is taken. points needs at least two slots.
      int pairIndex = contact.bodyA == this.staticBody?contact.indexA:contact.indexB;
      points[0] = this.contactPointsA[pairIndex];
      points[1] = this.contactPointsB[pairIndex];
   }

   protected final Contact findContact(Body body, int bodyIndex, int pairIndex) {
      for(int index = 0; index < this.contactsUsed; ++index) {
         Contact contact;
         // A match needs body with bodyIndex on one side and pairIndex as the other side's index,
         // in either order; e.g. bodyA == body, indexA == 2 and indexB == 7 matches
         // findContact(body, 2, 7). The first match is returned.
         if((contact = this.contacts[index]) != null && (contact.bodyA == body && bodyIndex == contact.indexA && pairIndex == contact.indexB || contact.bodyB == body && bodyIndex == contact.indexB && pairIndex == contact.indexA)) {
            return this.contacts[index];
         }
      }

      return null;
   }

   public final void collide(CollisionQuery query) {
      int start = 0;

      for(int pair = 0; pair < this.contactCount; ++pair) {
         // start skips dead particles and those whose current and previous x both lie left of this
         // segment's left end; as left ends never decrease, such particles stay skipped for later
         // segments too.
         while(start < query.particleCount && (query.lifetimes[start] <= 0 || this.contactPointsA[pair].x > query.posX[start] && this.contactPointsA[pair].x > query.prevX[start])) {
            ++start;
         }

         // The scan stops at the first live particle with both x values at or right of the
         // segment's right end, so particles after it are not tested against this segment; this
         // relies on the query's particles being ordered by x.
         for(int entry = start; entry < query.particleCount && (query.lifetimes[entry] <= 0 || this.contactPointsB[pair].x > query.posX[entry] || this.contactPointsB[pair].x > query.prevX[entry]); ++entry) {
            if(query.lifetimes[entry] > 0) {
               Vec2 hit;
               // A null result means the path from the previous to the current position misses the
               // segment; otherwise the particle is constrained at the returned point.
               if((hit = ContactFactory.intersectSegment(this, pair, query.posX[entry], query.posY[entry], query.prevX[entry], query.prevY[entry])) != null) {
                  query.constrainParticle(hit, entry);
               }
            }
         }
      }

   }

   public final Body getBody() {
      return this.staticBody;
   }

   public final int getCount() {
      return this.contactCount;
   }

   public final Vec2 getPointA(int index) {
      return this.contactPointsA[index];
   }

   public final Vec2 getPointB(int index) {
      return this.contactPointsB[index];
   }
}
