/*
 * Simulates and draws the player skier in fixed-point arithmetic. It has two modes: an on-snow
 * body of three points and an airborne skeleton of fourteen. Each updatePose call reads an input
 * bitmask, adjusts targetSpeed, yaw, angular velocity and damping, then calls integrate to advance
 * every point by a damped Verlet step with gravity. solveConstraints pulls linked point pairs back
 * toward their rest lengths. tryMove, or moveJoint once airborne, resolves one point against one
 * terrain segment and can switch the skier into the airborne mode. draw and its helpers render
 * sprites and lines, and also compute speed and write the joints that resetSegments copies into
 * the skeleton; start puts the body back on the track.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Skier character. On snow the body is reduced to three points (tail, head, mid) that are
 * rotated rigidly by the angular velocity each frame. Airborne, a skeleton of 14 points is
 * integrated with Verlet steps and held together by distance constraints.
 */
public final class Skier extends FixedMath {

   /**
    * Added to the Y of every stepped point in each integrate() call, in both modes. Resting points
    * sit at smaller Y than the track height (see start), so positive Y points down the screen.
    */
   private static final long GRAVITY = divide(196200L, 1000000L);
   /**
    * start places tail and head half of this either side of mid, so they begin one SEGMENT_LENGTH
    * apart. That matches the tail–head rest length BEND_STIFFNESS used in solveConstraints.
    */
   private static final long SEGMENT_LENGTH = toFixed(30);
   // Squared rest lengths used by the distance constraints in solveConstraints().
   private static final long BEND_STIFFNESS = multiply(SEGMENT_LENGTH, SEGMENT_LENGTH);
   /**
    * Rest length of 20 for the tail–mid and head–mid links that are solved only on snow.
    */
   private static final long STIFFNESS = multiply(toFixed(20), toFixed(20));
   // Speed control: SPEED_STEP changes targetSpeed, MIN/MAX bound it.
   private static final long SPEED_STEP = toFixed(1);
   /**
    * Besides bounding targetSpeed, MAX_SPEED - MIN_SPEED normalises targetSpeed in the pose
    * formulas of drawSkis and the lean formula of updatePose. start also reuses MAX_SPEED's value
    * as mid's height above the track.
    */
   public static final long MAX_SPEED = toFixed(22);
   public static final long MIN_SPEED = toFixed(13);
   // midpoint between MIN and MAX — the baseline speed when no turn input.
   private static final long NOMINAL_SPEED = (MIN_SPEED + MAX_SPEED) >> 1;
   // Yaw clamps; halved on hard snow.
   private static long LEFT_TURN_LIMIT = toFixed(-12);
   /**
    * Both limits are static, so setHardSnow on any Skier changes them for every instance. They
    * clamp yaw on the ground and supply landingYaw and the forced yaw in tryMove and start.
    */
   private static long RIGHT_TURN_LIMIT = -LEFT_TURN_LIMIT;

   // --- Body point pairs (cur + prev, used by Verlet integration) ---
   public long tailX = toFixed(80);
   /**
    * Setting prev 65536 below the current x gives each on-snow point an initial Verlet velocity of
    * 65536 per update in +x.
    */
   private long prevTailX = tailX - 65536;
   public long tailY = toFixed(100);
   private long prevTailY = tailY;
   public long headX = toFixed(100);
   private long prevHeadX = headX - 65536;
   public long headY = toFixed(100);
   private long prevHeadY = headY;
   /**
    * mid starts between tail and head in x, and 20 units above them in y.
    */
   private long midX = toFixed(90), prevMidX = midX - 65536, midY = toFixed(80), prevMidY = midY;

   // --- Arm / pole / leg / ski chain joints (airborne skeleton) ---
   private long hipX, hipY, prevHipX, prevHipY;
   /**
    * All skeleton joints stay zero until resetSegments seeds them. solveConstraints treats hipX ==
    * 0 as "not built yet", and start writes 0 into hipX to force a rebuild.
    */
   private long poleTipX, poleTipY, prevPoleTipX, prevPoleTipY;
   private long leftPoleX, leftPoleY, prevLeftPoleX, prevLeftPoleY;
   private long rightPoleX, rightPoleY, prevRightPoleX, prevRightPoleY;
   private long leftSkiTipX, leftSkiTipY, prevLeftSkiTipX, prevLeftSkiTipY;
   private long rightSkiTipX, rightSkiTipY, prevRightSkiTipX, prevRightSkiTipY;
   private long handX, handY, prevHandX, prevHandY;
   private long leftFootX, leftFootY, prevLeftFootX, prevLeftFootY;
   private long rightFootX, rightFootY, prevRightFootX, prevRightFootY;
   private long skiBaseX, skiBaseY, prevSkiBaseX, prevSkiBaseY;
   private long tailSkiX, tailSkiY, prevTailSkiX, prevTailSkiY;

   // --- Segment lengths of the airborne skeleton ---
   private long ELBOW_WEIGHT = toFixed(10);
   /**
    * These fields are rest lengths for solveConstraints. ELBOW+SHOULDER serves hand–hip and
    * hand–pole tip, POLE serves hand–mid, SKI serves both ski tips to mid, and BODY serves both
    * foot links. POLE and ELBOW together also set the minimum hip and pole-tip distance from mid.
    */
   private long SHOULDER_WEIGHT = toFixed(8);
   private long POLE_WEIGHT = toFixed(10);
   private long SKI_WEIGHT = toFixed(10);
   private long BODY_WEIGHT = toFixed(21);

   // --- Damping: per-frame velocity retention factor. Varies with state; see updatePose(). ---
   private long damping = divide(9950L, 10000L);
   /**
    * Changed in updatePose and read back into damping when no steering key is held. drawSkis also
    * uses it to choose the thigh, torso and arm frames.
    */
   public long targetSpeed = MAX_SPEED;
   /**
    * Written only in draw's on-snow path, from the three points' summed displacement. It stays 0
    * until the first such draw.
    */
   public long speed = 0;
   // Angular velocity for on-snow turning; halves each frame without turn input.
   private long angularVelocity = 0;
   // Angular step added per frame while a turn key is held.
   private static final long TURN_UNIT = divide(2L, 1000L);

   // Packed point arrays. shortPoints: [tail, head, mid].
   // fullPoints: [tail, head, leftPole, rightPole, mid, leftSki, rightSki,
   //  hand, hip, pole, leftFoot, skiBase, rightFoot, tailSki].
   private int[] shortPoints, fullPoints;
   /**
    * Provides track heights, trackFlags, screen size and state. This class writes its
    * countdownTimer (100 or 200) at collisions, skeleton builds and airborne updates.
    */
   private RaceScreen course;

   /**
    * tryMove sets this to INIT_FRAME on every resolved contact, and updatePose increments it
    * afterwards. A value above 0 therefore means at least six updates have passed without a
    * contact: -5 becomes -4, -3, -2, -1, 0, then 1.
    */
   public int frameCount;
   /**
    * Set by mid's first contact in tryMove, and cleared only by start. While set, every tail or
    * head contact turns the skier airborne.
    */
   private boolean crashed = false;
   // Frames spent airborne; the skier is restarted after 70.
   public int fallTimer = 0;
   // Column at which the skier left the ground; used to restart there.
   private int restartColumn = 0;
   /**
    * Selects the 14-point skeleton in getPoints, integrate, solveConstraints and draw. tryMove
    * sets it and start clears it.
    */
   public boolean airborne = false;
   /**
    * Added to camY before drawing, so it shifts the drawn body vertically. On the ground it is
    * clamped to the turn limits; airborne or nearEdge, it steps 65536 toward 0 per update.
    */
   public long yaw = 0;

   // Direction of yaw change: +65536 or -65536.
   public long yawStep = 65536;
   // Arm pose of the previous frame (0..15).
   private int poseIndex = 0;
   // Yaw used when restarting after a fall.
   public long landingYaw = 0;
   /**
    * Set by updatePose while slow and braking. draw reads it to cycle leanAngle and to keep a
    * minimum forward velocity.
    */
   public boolean isStopping = false;
   /**
    * draw changes it and updatePose reads it back into targetSpeed. drawSkis adds it to the arm
    * pose and the forearm angle.
    */
   public int leanAngle = 0;
   /**
    * Counts skeleton builds. Only start with resetStats clears it.
    */
   public int resetCount = 0;
   /**
    * When true, grounded updates ignore yaw input: yaw steps 65536 toward 0 and targetSpeed drops
    * half a step. start sets it back to false.
    */
   public boolean nearEdge = false;
   /**
    * Only its sign matters here. Non-zero forces targetSpeed to MAX_SPEED in draw and blocks
    * topSpeed updates; above 0 and below 0 pick different head, arm and forearm offsets.
    */
   public int jumpState = 0;
   // Speed at the moment the skeleton was set up.
   private long lastSpeed = 0;
   /**
    * tryMove writes this into frameCount on a contact. The next updatePose sees the match and
    * re-baselines takeoffX.
    */
   private int INIT_FRAME = -5;
   // Highest on-snow speed observed this run.
   public long topSpeed = 0;
   /**
    * x column of the body centre at the last contact baseline. jumpDistance is measured from it.
    */
   private int takeoffX = 0;
   /**
    * jumpDistance is refreshed on every on-snow update except a baselining one, and
    * maxJumpDistance keeps its largest value.
    */
   public int jumpDistance = 0, maxJumpDistance = 0;
   /**
    * A single sprite is repositioned and repainted many times per draw call. Its frame and
    * position afterwards are those of the last part painted.
    */
   private FaceSprite sprite;
   /**
    * Added to damping after all other grounded damping choices, so it shifts the fraction of
    * velocity each point keeps. For example, 0.994 + friction when no key is held and targetSpeed
    * is nominal.
    */
   public long friction = 0;
   // midX at the moment stopping began.
   private long anchorX;
   /**
    * When set, drawSkis replaces the computed pole end with the midpoint between head and the ski
    * anchor.
    */
   public boolean useFixedPose = false;

    /**
     * Counted only in the contact branch of updatePose. idleCount counts every such update,
     * turnLeftCount those with bit 4, and turnRightCount those with bit 8.
     */
    public int turnRightCount = 0, turnLeftCount = 0, idleCount = 0;
    /**
     * Raises the targetSpeed floor to MIN_SPEED + 131072 and adds 65536 to the eased target. It
     * also lowers the forearm angle in drawSkis.
     */
    private boolean hardSnow = false;

   /**
    * Until start is called, the three points keep their field initialisers and the skeleton is
    * unbuilt.
    */
   public Skier(RaceScreen track) {
      setCourse(track);
   }

   private void setCourse(RaceScreen track) {
      // getPoints fills these arrays in place and returns them. A caller gets the same array on
      // each call, overwritten by the next call.
      shortPoints = new int[3];
      fullPoints = new int[14];
      this.course = track;
      this.sprite = AlpineMain.playerSprite;
   }

   /**
    * Because the limits are static, hard snow halves them for all instances: -6 and +6 instead of
    * -12 and +12.
    */
   public final void setHardSnow(boolean hard) {
      hardSnow = hard;
      LEFT_TURN_LIMIT = toFixed(hard ? -6 : -12);
      RIGHT_TURN_LIMIT = -LEFT_TURN_LIMIT;
   }

   // Return points array: 3 points on snow (tail, head, mid), 14 points airborne.
   public final int[] getPoints() {
      // Each point packs integer x into the upper 16 bits and integer y into the lower 16. For x =
      // 80 and y = 100 the value is 80·65536 + 100 = 5242980.
      if (!airborne) {
         shortPoints[0] = toInt(tailX) << 16 | toInt(tailY);
         shortPoints[1] = toInt(headX) << 16 | toInt(headY);
         shortPoints[2] = toInt(midX) << 16 | toInt(midY);
         return shortPoints;
      }

      // Slot i is the same point as case i in moveJoint. On snow, the three slots match tryMove's
      // indices 0 tail, 1 head and 2 mid.
      fullPoints[0] = toInt(tailX) << 16 | toInt(tailY);
      fullPoints[1] = toInt(headX) << 16 | toInt(headY);
      fullPoints[2] = toInt(leftPoleX) << 16 | toInt(leftPoleY);
      fullPoints[3] = toInt(rightPoleX) << 16 | toInt(rightPoleY);
      fullPoints[4] = toInt(midX) << 16 | toInt(midY);
      fullPoints[5] = toInt(leftSkiTipX) << 16 | toInt(leftSkiTipY);
      fullPoints[6] = toInt(rightSkiTipX) << 16 | toInt(rightSkiTipY);
      fullPoints[7] = toInt(handX) << 16 | toInt(handY);
      fullPoints[8] = toInt(hipX) << 16 | toInt(hipY);
      fullPoints[9] = toInt(poleTipX) << 16 | toInt(poleTipY);
      fullPoints[10] = toInt(leftFootX) << 16 | toInt(leftFootY);
      fullPoints[11] = toInt(skiBaseX) << 16 | toInt(skiBaseY);
      fullPoints[12] = toInt(rightFootX) << 16 | toInt(rightFootY);
      fullPoints[13] = toInt(tailSkiX) << 16 | toInt(tailSkiY);
      return fullPoints;
   }

   /**
    * Since >> binds looser than +, this is ((tail + head)/2 + mid)/2: mid weighs one half, tail
    * and head one quarter each. For tail 80, head 100 and mid 90 the result is 90. Airborne, the
    * hand joint is used instead.
    */
   public final int getCenterX() {
      if (!airborne) return toInt((tailX + headX >> 1) + midX >> 1);
      return toInt(this.handX);
   }

   public final long getCenterXFixed() {
      if (!airborne) return (tailX + headX >> 1) + midX >> 1;
      return this.handX;
   }

   /**
    * Same weighting as getCenterX, kept in fixed point. Airborne it returns handY.
    */
   public final long getCenterYFixed() {
      if (!airborne) return (tailY + headY >> 1) + midY >> 1;
      return this.handY;
   }

   public final int getCenterY() {
      if (!airborne) return toInt((tailY + headY >> 1) + midY >> 1);
      return toInt(this.handY);
   }

   // --- Main physics update ---
   //
   // Input bits: 1 flips yawStep, 4 and 8 steer, 0x20 and 0x40 set yawStep.
   public final void updatePose(int input) {
      // Taken from the on-snow points before frameCount changes, even when airborne.
      int centerX = toInt((tailX + headX >> 1) + midX >> 1);
      // Baseline the body position when frameCount reaches INIT_FRAME.
      if (frameCount == INIT_FRAME) {
         // Runs on the first update after a contact, because tryMove just wrote INIT_FRAME.
         // Distance then counts from this column.
         this.takeoffX = centerX;
         this.jumpDistance = 0;
      } else if (!airborne) {
         // Only tracked in on-snow mode; airborne updates leave jumpDistance unchanged.
         this.jumpDistance = centerX - takeoffX;
         if (this.jumpDistance > maxJumpDistance) this.maxJumpDistance = this.jumpDistance;
      }
      this.frameCount++;
      // Reset on every update so that the per-branch damping values below never carry over to the
      // next frame.
      this.damping = divide(994L, 1000L);

      if (!this.airborne) {
         // No contact for six or more updates: input spins the body through angularVelocity, while
         // on contact it changes speed and yaw instead.
         if (this.frameCount > 0) {
            long absAngular = angularVelocity;
            if (angularVelocity < 0) absAngular = -angularVelocity;
            // Turning hard pulls targetSpeed toward MAX_SPEED, otherwise it slowly drops.
            if (absAngular > TURN_UNIT * 4) {
               // |angularVelocity| above 4·TURN_UNIT moves targetSpeed one full step toward
               // MAX_SPEED. Otherwise it loses a quarter step per update until it reaches the
               // floor.
               if (this.targetSpeed < MAX_SPEED)
                  this.targetSpeed += SPEED_STEP;
               else if (this.targetSpeed > MAX_SPEED) this.targetSpeed -= SPEED_STEP;
            } else if (hardSnow ? this.targetSpeed > MIN_SPEED + 131072 : this.targetSpeed > MIN_SPEED)
               this.targetSpeed -= (SPEED_STEP >> 2);

            // Pressing against the current spin first zeroes it, then adds TURN_UNIT per held
            // update. From 0, the fifth held update exceeds the 4·TURN_UNIT threshold checked
            // above.
            if ((input & 1 << 2) != 0) {
               this.angularVelocity = this.angularVelocity < 0 ? 0 : this.angularVelocity + TURN_UNIT;
            }
            if ((input & 1 << 3) != 0) {
               this.angularVelocity = this.angularVelocity > 0 ? 0 : this.angularVelocity - TURN_UNIT;
            }
            if ((input & 1 << 2 | input & 1 << 3) == 0) {
               // No turn input: angular velocity decays toward 0.
               this.angularVelocity = this.angularVelocity >> 1;
            }
            // Here the setters run before the flip, so bit 1 reverses whatever 0x20 or 0x40 just
            // chose. The contact branch below flips first, so its setters win.
            if ((input & 1 << 5) != 0)
               this.yawStep = -65536;
            if ((input & 1 << 6) != 0)
               this.yawStep = 65536;
            if ((input & 1) != 0)
               this.yawStep = -this.yawStep;
         } else {
            // Contact branch: frameCount is at most 0, meaning a segment was touched within the
            // last five updates.
            this.idleCount++;
            // Bit 4 raises targetSpeed half a step while below MAX_SPEED and drops damping to
            // 0.98, so velocity bleeds faster.
            if ((input & 1 << 2) != 0) {
               if (this.targetSpeed < MAX_SPEED)
                  this.targetSpeed += (SPEED_STEP >> 1);
               this.damping = divide(980L, 1000L);
               this.turnLeftCount++;
            }
            // Bit 8 lowers targetSpeed half a step down to the floor and sets damping to 0.998. If
            // both keys are held, this later assignment wins.
            if ((input & 1 << 3) != 0) {
               if (hardSnow ? this.targetSpeed > MIN_SPEED + 131072 : this.targetSpeed > MIN_SPEED)
                  this.targetSpeed -= (SPEED_STEP >> 1);
               this.damping = divide(998L, 1000L);
               this.turnRightCount++;
            }
            // On contact, spin halves every update whatever the input.
            this.angularVelocity = this.angularVelocity >> 1;
            // For example, a yaw of 3·65536 reaches 0 after three updates. No yaw input is applied
            // meanwhile.
            if (nearEdge) {
                if (yaw > 0) {
                    this.yaw -= 65536;
                } else if (yaw < 0) {
                    this.yaw += 65536;
                }
                if (hardSnow ? this.targetSpeed > MIN_SPEED + 131072 : this.targetSpeed > MIN_SPEED)
                    this.targetSpeed -= (SPEED_STEP >> 1);
            } else {
            if ((input & 1) != 0)
               this.yawStep = -this.yawStep;
            if ((input & 1 << 5) != 0)
               this.yawStep = -65536;
            if ((input & 1 << 6) != 0)
               this.yawStep = 65536;
            // With neither steering key held, targetSpeed moves 1/8 of the way to NOMINAL_SPEED.
            // For 22 → (7·22 + 17.5)/8 = 21.4375. On hard snow the extra 65536 makes it settle
            // 65536 above NOMINAL_SPEED.
            if ((input & 1 << 2 | input & 1 << 3) == 0) {
               // Ease targetSpeed toward NOMINAL_SPEED.
               this.targetSpeed = hardSnow ? this.targetSpeed * 7 + NOMINAL_SPEED + 65536 >> 3 : this.targetSpeed * 7 + NOMINAL_SPEED >> 3;
               // Gives 0.994 at NOMINAL_SPEED, 0.998 at MIN_SPEED and 0.990 at MAX_SPEED, since
               // both speed gaps are 4.5. The raw product divided by a raw difference stays in
               // fixed-point units.
               this.damping = divide(994L, 1000L) + divide(4L, 1000L) * (NOMINAL_SPEED - this.targetSpeed) / (NOMINAL_SPEED - MIN_SPEED);
            }
            // yawStep sets the direction. The magnitude is 65536 plus a cosine of yaw taken as a
            // fraction of RIGHT_TURN_LIMIT, so the step varies with how far yaw already is toward
            // the limit.
            this.yaw += multiply(this.yawStep, 65536 + cos(102946 * this.yaw / RIGHT_TURN_LIMIT));
            if (this.yaw < LEFT_TURN_LIMIT) {
               this.yaw = LEFT_TURN_LIMIT;
            } else if (this.yaw > RIGHT_TURN_LIMIT) {
               this.yaw = RIGHT_TURN_LIMIT;
            }
            }
            // Applied after both the nearEdge path and the steering path of the contact branch.
            this.damping += this.friction;
         }
      } else {
         // Held at 200 for every airborne update.
         this.course.countdownTimer = 200;
         if (yaw > 0) {
            this.yaw -= 65536;
         } else if (yaw < 0) {
            this.yaw += 65536;
         }
         this.fallTimer++;
         // The restart happens on the 71st airborne update, unless course.state is 4. Passing
         // false keeps the run statistics.
         if (this.fallTimer > 70 && this.course.state != 4) {
            this.start(restartColumn, landingYaw, false);
            this.course.clearParticles();
         }
         // lastSpeed is captured when the skeleton is built. If speed has risen above it, joints
         // keep only 0.98 of their velocity.
         if (speed > lastSpeed) {
            this.damping = divide(980L, 1000L);
         }
      }
      // Slow and braking: lean back and lower targetSpeed with the lean.
      if (speed < toFixed(20) && (input & 1 << 3) != 0) {
         // Braking below 20 units runs after both branches, so it overrides their targetSpeed
         // changes, airborne too. anchorX is captured only on entry.
         if (!isStopping) {
            anchorX = midX;
            isStopping = true;
         }
         // For lean -3: 17.5 + 4.5·3/6 = 19.75. For lean 2: 17.5 − 1.5 = 16.
         this.targetSpeed = NOMINAL_SPEED - (NOMINAL_SPEED - MIN_SPEED) * leanAngle / 6;
      } else {
         isStopping = false;
      }
      // Integration comes last, so this update's step uses the damping chosen above.
      integrate();
   }

   // Builds the airborne skeleton from the current body, with small random velocities.
   private void resetSegments() {
      // Builds the skeleton from the on-snow points and from joint positions that drawSkis stored
      // in world space.
      resetCount++;
      // Offsets are in raw units. nextInt() >> 12 lies in [-524288, 524288) and >> 16 in [-32768,
      // 32768). Each offset added to prev becomes part of the joint's first Verlet velocity.
      Random random = new Random();
      // The two pole ends start on tail and head, with jittered previous positions so they drift
      // apart.
      this.leftPoleX = tailX;
      this.leftPoleY = tailY;
      prevLeftPoleX = prevTailX + (random.nextInt() >> 12);
      prevLeftPoleY = prevTailY + (random.nextInt() >> 12);
      this.rightPoleX = this.headX;
      this.rightPoleY = this.headY;
      prevRightPoleX = prevHeadX + (random.nextInt() >> 12);
      prevRightPoleY = prevHeadY + (random.nextInt() >> 12);

      // Hip starts midway between tail and head, and its velocity is the average of theirs.
      this.hipX = this.headX + tailX >> 1;
      this.hipY = this.headY + tailY >> 1;
      prevHipX = prevHeadX + prevTailX >> 1;
      prevHipY = prevHeadY + prevTailY >> 1;
      // Pole tip starts on the hip with the smaller jitter.
      this.poleTipX = this.hipX;
      this.poleTipY = this.hipY;
      prevPoleTipX = prevHipX + (random.nextInt() >> 16);
      prevPoleTipY = prevHipY + (random.nextInt() >> 16);

      // Give the remaining joints the hip's velocity.
      long dx = prevHipX - this.hipX;
      // dx and dy are prev − current, so setting prev = current + dx gives each following joint
      // the hip's velocity.
      long dy = prevHipY - this.hipY;
      prevHandX = this.handX + dx;
      prevHandY = this.handY + dy;
      prevLeftSkiTipX = this.leftSkiTipX + dx;
      prevLeftSkiTipY = this.leftSkiTipY + dy;
        // Right ski tip, right foot and tail ski start on their left partners. They separate only
        // through the random offset in their prev values.
        this.rightSkiTipX = this.leftSkiTipX;
        this.rightSkiTipY = this.leftSkiTipY;
        prevRightSkiTipX = prevLeftSkiTipX + (random.nextInt() >> 16);
        prevRightSkiTipY = prevLeftSkiTipY + (random.nextInt() >> 16);

        prevLeftFootX = this.leftFootX + dx;
        prevLeftFootY = this.leftFootY + dy;
        this.rightFootX = this.leftFootX;
        this.rightFootY = this.leftFootY;
        prevRightFootX = prevLeftFootX + (random.nextInt() >> 12);
        prevRightFootY = prevLeftFootY + (random.nextInt() >> 12);

      prevSkiBaseX = this.skiBaseX + dx;
      prevSkiBaseY = this.skiBaseY + dy;
        this.tailSkiX = this.skiBaseX;
        this.tailSkiY = this.skiBaseY;
        prevTailSkiX = prevSkiBaseX + (random.nextInt() >> 12);
        prevTailSkiY = prevSkiBaseY + (random.nextInt() >> 12);

      // Captured after the build for the airborne damping check in updatePose.
      this.course.countdownTimer = 100;
      lastSpeed = speed;
   }

    /**
     * Relaxes each link once without square roots. With rest length r and gap d, t = r²/(d² + r²)
     * − 0.5 is 0 at d = r and negative when stretched, and both ends move by t·d in opposite
     * directions. For r = 20 and d = 30: t = 400/1300 − 0.5 ≈ −0.19, each end moves about 5.8 and
     * the gap becomes about 18.5. start calls this four times to settle a fresh body.
     */
    public final void solveConstraints() {
        if (!this.airborne) {
            // On snow: tail–mid link, then head–mid link, both with rest length 20.
            long dx = tailX - midX;
            long dy = tailY - midY;
            long dot = multiply(dx, dx) + multiply(dy, dy) + STIFFNESS;
            long t = divideBy(STIFFNESS, dot) - 32768;
            long corr_x = multiply(t, dx);
            long corr_y = multiply(t, dy);
            tailX += corr_x;
            tailY += corr_y;
            midX -= corr_x;
            midY -= corr_y;
            dx = headX - midX;
            dy = headY - midY;
            dot = multiply(dx, dx) + multiply(dy, dy) + STIFFNESS;
            t = divideBy(STIFFNESS, dot) - 32768;
            corr_x = multiply(t, dx);
            corr_y = multiply(t, dy);
            midX -= corr_x;
            midY -= corr_y;
            headX += corr_x;
            headY += corr_y;
        } else {

            // An unbuilt skeleton is detected here, so the first airborne solve after start builds
            // it before any link is used.
            if (this.hipX == 0) {
                resetSegments();
            }
            // Hand → Hip
            long dx = handX - hipX;
            // Hand–hip link, rest length ELBOW_WEIGHT + SHOULDER_WEIGHT = 18.
            long dy = handY - hipY;
            long s = multiply(ELBOW_WEIGHT + SHOULDER_WEIGHT, ELBOW_WEIGHT + SHOULDER_WEIGHT);
            long t = divideBy(s, multiply(dx, dx) + multiply(dy, dy) + s) - 32768;
            long cx = multiply(t, dx);
            long cy = multiply(t, dy);
            handX += cx;
            handY += cy;
            hipX -= cx;
            hipY -= cy;

            // Hand → Pole tip
            dx = handX - poleTipX;
            // Hand–pole tip link, reusing the same squared length.
            dy = handY - poleTipY;
            t = divideBy(s, multiply(dx, dx) + multiply(dy, dy) + s) - 32768;
            cx = multiply(t, dx);
            cy = multiply(t, dy);
            handX += cx;
            handY += cy;
            poleTipX -= cx;
            poleTipY -= cy;

            // Hand → Midspine
            dx = handX - midX;
            // Hand–mid link, rest length POLE_WEIGHT = 10.
            dy = handY - midY;
            s = multiply(POLE_WEIGHT, POLE_WEIGHT);
            t = divideBy(s, multiply(dx, dx) + multiply(dy, dy) + s) - 32768;
            cx = multiply(t, dx);
            cy = multiply(t, dy);
            handX += cx;
            handY += cy;
            midX -= cx;
            midY -= cy;

            // Left ski tip → Midspine
            dx = leftSkiTipX - midX;
            // Left ski tip to mid, rest length SKI_WEIGHT = 10. The same s serves the right ski
            // tip below.
            dy = leftSkiTipY - midY;
            s = multiply(SKI_WEIGHT, SKI_WEIGHT);
            t = divideBy(s, multiply(dx, dx) + multiply(dy, dy) + s) - 32768;
            cx = multiply(t, dx);
            cy = multiply(t, dy);
            leftSkiTipX += cx;
            leftSkiTipY += cy;
            midX -= cx;
            midY -= cy;

            // Right ski tip → Midspine
            dx = this.rightSkiTipX - midX;
            dy = this.rightSkiTipY - midY;
            t = divideBy(s, multiply(dx, dx) + multiply(dy, dy) + s) - 32768;
            cx = multiply(t, dx);
            cy = multiply(t, dy);
            this.rightSkiTipX += cx;
            this.rightSkiTipY += cy;
            midX -= cx;
            midY -= cy;

            // Left pole → Right pole
            dx = leftPoleX - rightPoleX;
            // Pole pair link, using the same rest length as tail–head.
            dy = leftPoleY - rightPoleY;
            s = BEND_STIFFNESS;
            t = divideBy(s, multiply(dx, dx) + multiply(dy, dy) + s) - 32768;
            cx = multiply(t, dx);
            cy = multiply(t, dy);
            leftPoleX += cx;
            leftPoleY += cy;
            rightPoleX -= cx;
            rightPoleY -= cy;

            // Ski base → Left foot
            s = multiply(BODY_WEIGHT, BODY_WEIGHT);
            // Both foot links use BODY_WEIGHT = 21.
            dx = skiBaseX - leftFootX;
            dy = skiBaseY - leftFootY;
            t = divideBy(s, multiply(dx, dx) + multiply(dy, dy) + s) - 32768;
            cx = multiply(t, dx);
            cy = multiply(t, dy);
            skiBaseX += cx;
            skiBaseY += cy;
            leftFootX -= cx;
            leftFootY -= cy;

            // Tail ski → Right foot
            dx = tailSkiX - rightFootX;
            dy = tailSkiY - rightFootY;
            t = divideBy(s, multiply(dx, dx) + multiply(dy, dy) + s) - 32768;
            cx = multiply(t, dx);
            cy = multiply(t, dy);
            tailSkiX += cx;
            tailSkiY += cy;
            rightFootX -= cx;
            rightFootY -= cy;

            // Keep hip and pole tip at least a minimum distance from the midspine.
            dx = hipX - midX;
            // A minimum distance, not a fixed one: s = 10² + 10² = 200, about 14.1. Only hip
            // moves, and only when closer than that; a positive t pushes it away from mid.
            dy = hipY - midY;
            s = multiply(POLE_WEIGHT, POLE_WEIGHT) + multiply(ELBOW_WEIGHT, ELBOW_WEIGHT);
            if (multiply(dx, dx) + multiply(dy, dy) < s) {
                t = divideBy(s, multiply(dx, dx) + multiply(dy, dy) + s) - 32768;
                cx = multiply(t, dx);
                cy = multiply(t, dy);
                hipX += cx;
                hipY += cy;
            }
            // Same minimum distance for the pole tip.
            dx = poleTipX - midX;
            dy = poleTipY - midY;
            if (multiply(dx, dx) + multiply(dy, dy) < s) {
                t = divideBy(s, multiply(dx, dx) + multiply(dy, dy) + s) - 32768;
                cx = multiply(t, dx);
                cy = multiply(t, dy);
                poleTipX += cx;
                poleTipY += cy;
            }
        }

        // The tail–head link is solved in both modes.
        long dx = tailX - headX;
        long dy = tailY - headY;
        long dot = multiply(dx, dx) + multiply(dy, dy) + BEND_STIFFNESS;
        long t = divideBy(BEND_STIFFNESS, dot) - 32768;
        long corr_x = multiply(t, dx);
        long corr_y = multiply(t, dy);
        tailX += corr_x;
        tailY += corr_y;
        headX -= corr_x;
        headY -= corr_y;

        // On snow, mirror the midspine back to the correct side of the tail-head line.
        if (multiply(midX - tailX, headY - tailY) - multiply(midY - tailY, headX - tailX) < 0 && !this.airborne) {
            // The negative cross product is the case handled here. Mid is reflected through the
            // tail–head midpoint c as 2c − mid: c = (90, 100) and mid = (90, 110) give (90, 90).
            long mid_tx = headX + tailX >> 1;
            long mid_ty = headY + tailY >> 1;

            midX = mid_tx + (mid_tx - midX);
            midY = mid_ty + (mid_ty - midY);
        }
    }

    /**
     * Each point takes one Verlet step: new = cur + (cur − prev)·damping, plus GRAVITY on Y, and
     * prev takes the old cur. For x = 100, prev = 99 and damping 0.994, x becomes 100.994. Tail,
     * head and mid step in both modes; airborne, the eleven skeleton joints step too.
     */
    private void integrate() {
        // Spin rotates only tail and head about their midpoint and leaves their prev values alone.
        // The rotation therefore also shows up in the next Verlet velocity.
        if (!this.airborne && this.angularVelocity != 0) {
            // Rotate tail and head around their midpoint.
            long sinA = sin(-angularVelocity);
            // Rotating by −angularVelocity with the usual 2D matrix: x' = x·cos − y·sin, y' =
            // x·sin + y·cos.
            long cosA = cos(-angularVelocity);

            long cx = headX + tailX >> 1;
            long cy = this.headY + tailY >> 1;
            long dx = 0, dy = 0;

            dx = tailX - cx;
            dy = tailY - cy;
            tailX = multiply(dx, cosA) - multiply(dy, sinA) + cx;
            tailY = multiply(dx, sinA) + multiply(dy, cosA) + cy;

            dx = headX - cx;
            dy = this.headY - cy;
            this.headX = multiply(dx, cosA) - multiply(dy, sinA) + cx;
            this.headY = multiply(dx, sinA) + multiply(dy, cosA) + cy;
        } else if (this.airborne) {

            // Each joint is stepped independently; the links are restored only by
            // solveConstraints.
            long tempX = this.leftPoleX;
            this.leftPoleX += multiply(this.leftPoleX - prevLeftPoleX, this.damping);
            prevLeftPoleX = tempX;
            long tempY = this.leftPoleY;
            this.leftPoleY += multiply(this.leftPoleY - prevLeftPoleY, this.damping) + GRAVITY;
            prevLeftPoleY = tempY;

            tempX = this.rightPoleX;
            this.rightPoleX += multiply(this.rightPoleX - prevRightPoleX, this.damping);
            prevRightPoleX = tempX;
            tempY = this.rightPoleY;
            this.rightPoleY += multiply(this.rightPoleY - prevRightPoleY, this.damping) + GRAVITY;
            prevRightPoleY = tempY;

            tempX = this.hipX;
            this.hipX += multiply(this.hipX - prevHipX, this.damping);
            prevHipX = tempX;
            tempY = this.hipY;
            this.hipY += multiply(this.hipY - prevHipY, this.damping) + GRAVITY;
            prevHipY = tempY;

            tempX = this.poleTipX;
            this.poleTipX += multiply(this.poleTipX - prevPoleTipX, this.damping);
            prevPoleTipX = tempX;
            tempY = this.poleTipY;
            this.poleTipY += multiply(this.poleTipY - prevPoleTipY, this.damping) + GRAVITY;
            prevPoleTipY = tempY;

            tempX = this.leftSkiTipX;
            this.leftSkiTipX += multiply(this.leftSkiTipX - prevLeftSkiTipX, this.damping);
            prevLeftSkiTipX = tempX;
            tempY = this.leftSkiTipY;
            this.leftSkiTipY += multiply(this.leftSkiTipY - prevLeftSkiTipY, this.damping) + GRAVITY;
            prevLeftSkiTipY = tempY;

            tempX = this.rightSkiTipX;
            this.rightSkiTipX += multiply(this.rightSkiTipX - prevRightSkiTipX, this.damping);
            prevRightSkiTipX = tempX;
            tempY = this.rightSkiTipY;
            this.rightSkiTipY += multiply(this.rightSkiTipY - prevRightSkiTipY, this.damping) + GRAVITY;
            prevRightSkiTipY = tempY;

            tempX = this.handX;
            this.handX += multiply(this.handX - prevHandX, this.damping);
            prevHandX = tempX;
            tempY = this.handY;
            this.handY += multiply(this.handY - prevHandY, this.damping) + GRAVITY;
            prevHandY = tempY;

            tempX = this.leftFootX;
            this.leftFootX += multiply(this.leftFootX - prevLeftFootX, this.damping);
            prevLeftFootX = tempX;
            tempY = this.leftFootY;
            this.leftFootY += multiply(this.leftFootY - prevLeftFootY, this.damping) + GRAVITY;
            prevLeftFootY = tempY;

            tempX = this.rightFootX;
            this.rightFootX += multiply(this.rightFootX - prevRightFootX, this.damping);
            prevRightFootX = tempX;
            tempY = this.rightFootY;
            this.rightFootY += multiply(this.rightFootY - prevRightFootY, this.damping) + GRAVITY;
            prevRightFootY = tempY;

            tempX = this.skiBaseX;
            this.skiBaseX += multiply(this.skiBaseX - prevSkiBaseX, this.damping);
            prevSkiBaseX = tempX;
            tempY = this.skiBaseY;
            this.skiBaseY += multiply(this.skiBaseY - prevSkiBaseY, this.damping) + GRAVITY;
            prevSkiBaseY = tempY;

            tempX = this.tailSkiX;
            this.tailSkiX += multiply(this.tailSkiX - prevTailSkiX, this.damping);
            prevTailSkiX = tempX;
            tempY = this.tailSkiY;
            this.tailSkiY += multiply(this.tailSkiY - prevTailSkiY, this.damping) + GRAVITY;
            prevTailSkiY = tempY;
        }

        // The three main points use the same rule.
        long tempX = tailX;
        tailX += multiply(tailX - prevTailX, this.damping);
        prevTailX = tempX;
        long tempY = tailY;
        tailY += multiply(tailY - prevTailY, this.damping) + GRAVITY;
        prevTailY = tempY;

        tempX = headX;
        headX += multiply(headX - prevHeadX, this.damping);
        prevHeadX = tempX;
        tempY = headY;
        headY += multiply(headY - prevHeadY, this.damping) + GRAVITY;
        prevHeadY = tempY;

        tempX = midX;
        midX += multiply(midX - prevMidX, this.damping);
        prevMidX = tempX;
        tempY = midY;
        midY += multiply(midY - prevMidY, this.damping) + GRAVITY;
        prevMidY = tempY;
    }

    // Collides one skeleton point with the terrain segment (x1,y1)-(x2,y2).
    private boolean moveJoint(int pointIdx, int x1, int y1, int x2, int y2, int segmentFlags) {
        // Collides one skeleton joint with a terrain segment. n = (y2 − y1, x1 − x2) is the
        // segment normal. For the segment (0,100)–(10,100), n = (0, −10): a point at (5, 90) gives
        // a dot of −100 and is free, while (5, 105) gives 50 and collides. Unknown indices return
        // false untouched.
        long p1_x = toFixed(x1), p1_y = toFixed(y1);
        long p2_x = toFixed(x2), p2_y = toFixed(y2);
        long n_x = p2_y - p1_y, n_y = p1_x - p2_x;
        long pos_x = 0, pos_y = 0, old_x = 0, old_y = 0;

        switch (pointIdx) {
            case 0:
                pos_x = this.tailX;
                pos_y = this.tailY;
                old_x = this.prevTailX;
                old_y = this.prevTailY;
                break;
            case 1:
                pos_x = this.headX;
                pos_y = this.headY;
                old_x = this.prevHeadX;
                old_y = this.prevHeadY;
                break;
            case 2:
                pos_x = this.leftPoleX;
                pos_y = this.leftPoleY;
                old_x = this.prevLeftPoleX;
                old_y = this.prevLeftPoleY;
                break;
            case 3:
                pos_x = this.rightPoleX;
                pos_y = this.rightPoleY;
                old_x = this.prevRightPoleX;
                old_y = this.prevRightPoleY;
                break;
            case 4:
                pos_x = this.midX;
                pos_y = this.midY;
                old_x = this.prevMidX;
                old_y = this.prevMidY;
                break;
            case 5:
                pos_x = this.leftSkiTipX;
                pos_y = this.leftSkiTipY;
                old_x = this.prevLeftSkiTipX;
                old_y = this.prevLeftSkiTipY;
                break;
            case 6:
                pos_x = this.rightSkiTipX;
                pos_y = this.rightSkiTipY;
                old_x = this.prevRightSkiTipX;
                old_y = this.prevRightSkiTipY;
                break;
            case 7:
                pos_x = this.handX;
                pos_y = this.handY;
                old_x = this.prevHandX;
                old_y = this.prevHandY;
                break;
            case 8:
                pos_x = this.hipX;
                pos_y = this.hipY;
                old_x = this.prevHipX;
                old_y = this.prevHipY;
                break;
            case 9:
                pos_x = this.poleTipX;
                pos_y = this.poleTipY;
                old_x = this.prevPoleTipX;
                old_y = this.prevPoleTipY;
                break;
            case 10:
                pos_x = this.leftFootX;
                pos_y = this.leftFootY;
                old_x = this.prevLeftFootX;
                old_y = this.prevLeftFootY;
                break;
            case 11:
                pos_x = this.skiBaseX;
                pos_y = this.skiBaseY;
                old_x = this.prevSkiBaseX;
                old_y = this.prevSkiBaseY;
                break;
            case 12:
                pos_x = this.rightFootX;
                pos_y = this.rightFootY;
                old_x = this.prevRightFootX;
                old_y = this.prevRightFootY;
                break;
            case 13:
                pos_x = this.tailSkiX;
                pos_y = this.tailSkiY;
                old_x = this.prevTailSkiX;
                old_y = this.prevTailSkiY;
                break;
            default:
                return false;
        }

        // Point is on the free side of the segment: no collision.
        if (multiply(n_x, p1_x - pos_x) + multiply(n_y, p1_y - pos_y) < 0) return false;

        // h is the point relative to p1; d is the segment direction.
        long h_x = pos_x - p1_x, h_y = pos_y - p1_y;
        long d_x = p2_x - p1_x, d_y = p2_y - p1_y;

        // Project the point onto the segment and slide along it.
        long[] proj = project(h_x, h_y, d_x, d_y);
        // slide is p1 plus the projection of h onto d, a point on the segment's line. vel is the
        // move from the previous position to that surface point.
        long slide_x = p1_x + proj[0], slide_y = p1_y + proj[1];
        long vel_x = slide_x - old_x, vel_y = slide_y - old_y;

        // Scale the velocity by how closely it follows the terrain direction; below 0.5 it stops.
        long[] dir = normalize(d_x, d_y);
        // factor is |cos| of the angle between vel and the segment. Motion along the segment keeps
        // factor 1, while a hit more than 60 degrees off the surface zeroes vel, leaving the point
        // at old.
        long len = length(vel_x, vel_y);
        // A zero-length vel skips the division and keeps vel as zero.
        if (len != 0) {
            long factor = abs(dotComponents(dir[0], dir[1], divideBy(vel_x, len), divideBy(vel_y, len)));
            if (factor < 32768) {
                factor = 0;
            }
            vel_x = multiply(vel_x, factor);
            vel_y = multiply(vel_y, factor);
        }
        // With factor 1 the point lands on slide; smaller factors stop it short along the same
        // line.
        long new_x = old_x + vel_x, new_y = old_y + vel_y;

        // Bounce: previous position mirrored along the segment normal.
        long bounce_x, bounce_y;
        // When vel_y ≥ 0, prev is set to old plus twice the component of vel perpendicular to the
        // segment. Because the next Verlet step uses cur − prev, this sets the rebound. Otherwise
        // prev becomes old.
        if (vel_y >= 0) {
            long[] perp = project(vel_x, vel_y, -d_y, d_x);
            bounce_x = old_x + perp[0] * 2;
            bounce_y = old_y + perp[1] * 2;
        } else {
            bounce_x = old_x;
            bounce_y = old_y;
        }

        // Cases 0–3 write only the position and keep their prev, so their next velocity is new −
        // old prev. Cases 4–13 also store the bounce.
        switch (pointIdx) {
            case 0:
                this.tailX = new_x;
                this.tailY = new_y;
                break;
            case 1:
                this.headX = new_x;
                this.headY = new_y;
                break;
            case 2:
                this.leftPoleX = new_x;
                this.leftPoleY = new_y;
                break;
            case 3:
                this.rightPoleX = new_x;
                this.rightPoleY = new_y;
                break;
            case 4:
                this.midX = new_x;
                this.midY = new_y;
                this.prevMidX = bounce_x;
                this.prevMidY = bounce_y;
                // Mid contact keeps countdownTimer at 100.
                this.course.countdownTimer = 100;
                // Midspine ahead of the hand: rotate the upper body a little.
                if (midX > handX) {
                    // (−dz, dx)/10 is perpendicular to hand − mid. Hand 10 left of mid at equal
                    // height gives dx = −10 and dz = 0, so hand, hip and pole tip each move 1
                    // toward smaller y.
                    long dx = handX - midX;
                    long dz = handY - midY;
                    handX -= dz / 10;
                    handY += dx / 10;
                    hipX -= dz / 10;
                    hipY += dx / 10;
                    poleTipX -= dz / 10;
                    poleTipY += dx / 10;
                }
                // Particles appear at the contact point for mid, both ski tips, hand and pole tip.
                this.course.spawnParticles(1, new_x, new_y);
                break;
            case 5:
                this.leftSkiTipX = new_x;
                this.leftSkiTipY = new_y;
                this.prevLeftSkiTipX = bounce_x;
                this.prevLeftSkiTipY = bounce_y;
                this.course.spawnParticles(1, new_x, new_y);
                break;
            case 6:
                this.rightSkiTipX = new_x;
                this.rightSkiTipY = new_y;
                this.prevRightSkiTipX = bounce_x;
                this.prevRightSkiTipY = bounce_y;
                this.course.spawnParticles(1, new_x, new_y);
                break;
           case 7:
                this.handX = new_x;
                this.handY = new_y;
                this.prevHandX = bounce_x;
                this.prevHandY = bounce_y;
                this.course.spawnParticles(1, new_x, new_y);
                break;
            case 8:
                this.hipX = new_x;
                this.hipY = new_y;
                this.prevHipX = bounce_x;
                this.prevHipY = bounce_y;
                // Hip contact spawns particles only while hip is ahead of hand.
                if (hipX > handX) {
                    this.course.spawnParticles(1, new_x, new_y);
                }
                break;
            case 9:
                poleTipX = new_x;
                poleTipY = new_y;
                prevPoleTipX = bounce_x;
                prevPoleTipY = bounce_y;
                this.course.spawnParticles(1, new_x, new_y);
                break;
            // Foot and ski joints collide silently.
            case 10:
                leftFootX = new_x;
                leftFootY = new_y;
                prevLeftFootX = bounce_x;
                prevLeftFootY = bounce_y;
                break;
            case 11:
                skiBaseX = new_x;
                skiBaseY = new_y;
                prevSkiBaseX = bounce_x;
                prevSkiBaseY = bounce_y;
                break;
            case 12:
                rightFootX = new_x;
                rightFootY = new_y;
                prevRightFootX = bounce_x;
                prevRightFootY = bounce_y;
                break;
            case 13:
                tailSkiX = new_x;
                tailSkiY = new_y;
                prevTailSkiX = bounce_x;
                prevTailSkiY = bounce_y;
                break;
            default:
                break;
        }
        // True means a known index was on the solid side and has been moved.
        return true;
    }

    /**
     * Resolves one on-snow point (0 tail, 1 head, 2 mid) against a segment, or defers to moveJoint
     * when airborne; other indices return false. For mid, flag bits 16/18 or 17/19 can launch
     * before any collision test. The launch needs prevMidX before the segment start and yaw within
     * one unit of the flagged side; it returns true, restores mid to its previous position and
     * presets landingYaw and yawStep.
     */
    public final boolean tryMove(int pointIdx, int x1, int y1, int x2, int y2, int segmentFlags) {
        if (this.airborne) return moveJoint(pointIdx, x1, y1, x2, y2, segmentFlags);
        long p1_x = toFixed(x1), p1_y = toFixed(y1);
        long p2_x = toFixed(x2), p2_y = toFixed(y2);
        long n_x = p2_y - p1_y, n_y = p1_x - p2_x;
        long pos_x = 0, pos_y = 0, old_x = 0, old_y = 0;

        switch (pointIdx) {
            case 0:
                pos_x = this.tailX;
                pos_y = this.tailY;
                old_x = this.prevTailX;
                old_y = this.prevTailY;
                break;
            case 1:
                pos_x = this.headX;
                pos_y = this.headY;
                old_x = this.prevHeadX;
                old_y = this.prevHeadY;
                break;
            case 2:
                pos_x = this.midX;
                pos_y = this.midY;
                old_x = this.prevMidX;
                old_y = this.prevMidY;

                // Segment flagged for a launch: go airborne toward the flagged side.
                if ((segmentFlags & 1 << 16 | segmentFlags & 1 << 18) != 0 && this.prevMidX < p1_x && this.yaw < 65536) {
                    // mid goes back to its previous position so the launch starts from the last
                    // free spot; restartColumn records that column for the restart.
                    this.airborne = true;
                    this.midX = this.prevMidX;
                    this.midY = this.prevMidY;
                    this.restartColumn = toInt(this.midX);
                    this.landingYaw = RIGHT_TURN_LIMIT;
                    this.yawStep = 65536;
                    return true;
                }
                if ((segmentFlags & 1 << 17 | segmentFlags & 1 << 19) != 0 && this.prevMidX < p1_x && this.yaw > -65536) {
                    this.airborne = true;
                    this.midX = this.prevMidX;
                    this.midY = this.prevMidY;
                    this.restartColumn = toInt(this.midX);
                    this.landingYaw = LEFT_TURN_LIMIT;
                    this.yawStep = -65536;
                    return true;
                }
                break;
            default:
                return false;
        }

        // Same free-side test as moveJoint. A free point returns false, leaving frameCount
        // untouched.
        if (multiply(n_x, p1_x - pos_x) + multiply(n_y, p1_y - pos_y) < 0) return false;

        // Every resolved contact restarts the six-update countdown before free spin is allowed.
        frameCount = INIT_FRAME;

        long h_x = pos_x - p1_x, h_y = pos_y - p1_y;
        long d_x = p2_x - p1_x, d_y = p2_y - p1_y;
        // Projects the point onto the segment's line, as in moveJoint.
        long[] proj = project(h_x, h_y, d_x, d_y);

        long slide_x = p1_x + proj[0], slide_y = p1_y + proj[1];
        long vel_x = slide_x - old_x, vel_y = slide_y - old_y;

        // Grip falls with the angle between the skis and the terrain.
        long[] dir = normalize(d_x, d_y);
        // abs makes skis pointing either way along the segment count the same. The angle is
        // measured between their unit vectors.
        long angle = acos(abs(dot(dir, normalize(headX - this.tailX, headY - this.tailY))));
        // Grip is 1.15 when skis lie along the segment, and falls linearly to 0.15 at an angle of
        // 102946.
        long grip = 65536 - divideBy(angle, 102946) + divide(15L, 100L);

        switch (pointIdx) {
            case 0:
                // Tail keeps sliding while grip exceeds 0.5. Otherwise it is pushed one unit along
                // the segment and the skier goes airborne.
                if (grip > 32768) {
                    this.tailX = old_x + vel_x;
                    this.tailY = old_y + vel_y;
                } else {
                    this.tailX = old_x + vel_x + dir[0];
                    this.tailY = old_y + vel_y + dir[1];
                    this.restartColumn = toInt(this.midX);
                    this.airborne = true;
                }
                // After a crash, tail and head contacts force airborne whatever the grip.
                if (this.crashed) this.airborne = true;
                break;
            case 1:
                // Head needs more grip, 0.7. On failure it stays at its old position and the skier
                // goes airborne.
                if (grip > divide(7L, 10L)) {
                    this.headX = old_x + vel_x;
                    this.headY = old_y + vel_y;
                } else {
                    this.headX = old_x;
                    this.headY = old_y;
                    this.restartColumn = toInt(this.midX);
                    this.airborne = true;
                }
                if (this.crashed) this.airborne = true;
                break;
            case 2: {
                // mid moves the fraction (1 − grip)/2 of the way from old to the surface point.
                // Grip 0.65 gives 0.175.
                long weight = this.airborne ? 65536 : (65536 - grip) >> 1;
                this.midX = old_x + multiply(vel_x, weight);
                this.midY = old_y + multiply(vel_y, weight);
                // Only the first mid contact records the restart column, yaw direction and landing
                // limit from yaw's sign; later ones skip this until start clears crashed.
                if (!this.crashed) {
                    this.restartColumn = toInt(this.midX);
                    this.yawStep = this.yaw > 0 ? 65536 : -65536;
                    this.landingYaw = this.yaw > 0 ? RIGHT_TURN_LIMIT : LEFT_TURN_LIMIT;
                    this.crashed = true;
                    this.course.countdownTimer = 200;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Draws the skeleton: five link angles become sprite frames 0–15, painted in bands offset by
     * 0, 16, 32, 48 and 64. Black lines follow for the foot links, the tail–head bar and the pole
     * pair, each bar with a short tip stub.
     */
    private void drawPoles(Graphics g, long camX, long camY) {

        // The same yaw offset as the on-snow drawing.
        camY += this.yaw;
        // Hand → hip
        long[] fwd = normalize(handX - hipX, handY - hipY);
        // acos measures against the straight-up vector (0, −65536). When fwd points to −x, the
        // angle is mirrored as 411784 − angle to cover the other side.
        long poleAngle = acos(dotComponents(fwd[0], fwd[1], 0, -65536));
        if (fwd[0] < 0) poleAngle = 411784 - poleAngle;
        // Frame index = angle / 25736; the next line wraps one step either way into 0–15.
        int frame1 = toInt(divideBy(poleAngle, 25736));
        frame1 = frame1 < 0 ? frame1 + 16 : (frame1 >= 16 ? frame1 - 16 : frame1);

        // Sprite positions are offset from the hand along the snapped frame direction, 18 and 8
        // raw multiples of the unit vector.
        long lof = 25736L * frame1;
        long s1 = sin(lof);
        long c1 = cos(lof);
        long topX1 = handX - s1 * 18;
        long topY1 = handY + c1 * 18;
        long botX1 = handX - s1 * 8;
        long botY1 = handY + c1 * 8;

        // Hand → pole tip
        fwd = normalize(handX - poleTipX, handY - poleTipY);
        poleAngle = acos(dotComponents(fwd[0], fwd[1], 0, -65536));
        if (fwd[0] < 0) poleAngle = 411784 - poleAngle;
        int frame2 = toInt(divideBy(poleAngle, 25736));
        frame2 = frame2 < 0 ? frame2 + 16 : (frame2 >= 16 ? frame2 - 16 : frame2);

        lof = 25736L * frame2;
        long s2 = sin(lof);
        long c2 = cos(lof);
        long topX2 = handX - s2 * 18;
        long topY2 = handY + c2 * 18;
        long botX2 = handX - s2 * 8;
        long botY2 = handY + c2 * 8;

        // Midspine → hand
        fwd = normalize(midX - handX, midY - handY);
        // tX and tY, 10 steps from the hand toward mid, anchor three sprites below.
        poleAngle = acos(dotComponents(fwd[0], fwd[1], 0, -65536));
        if (fwd[0] < 0) poleAngle = 411784 - poleAngle;
        int frame3 = toInt(divideBy(poleAngle, 25736));
        frame3 = frame3 < 0 ? frame3 + 16 : (frame3 >= 16 ? frame3 - 16 : frame3);

        long l = 25736L * frame3;
        long s3 = sin(l);
        long c3 = cos(l);
        long tX = handX + s3 * 10;
        long tY = handY - c3 * 10;

        // Left ski tip → midspine
        fwd = normalize(leftSkiTipX - midX, leftSkiTipY - midY);
        // Ski-tip frames are computed only to choose sprite frames, both painted at tX.
        poleAngle = acos(dotComponents(fwd[0], fwd[1], 0, -65536));
        if (fwd[0] < 0) poleAngle = 411784 - poleAngle;
        int frame4 = toInt(divideBy(poleAngle, 25736));
        frame4 = frame4 < 0 ? frame4 + 16 : (frame4 >= 16 ? frame4 - 16 : frame4);

        // Right ski tip → midspine
        fwd = normalize(rightSkiTipX - midX, rightSkiTipY - midY);
        poleAngle = acos(dotComponents(fwd[0], fwd[1], 0, -65536));
        if (fwd[0] < 0) poleAngle = 411784 - poleAngle;
        int frame5 = toInt(divideBy(poleAngle, 25736));
        frame5 = frame5 < 0 ? frame5 + 16 : (frame5 >= 16 ? frame5 - 16 : frame5);

        // Paint order sets the overlap: later sprites cover earlier ones.
        this.sprite.setFrame(frame4 + 48);
        this.sprite.setPosition(toInt(tX + camX), toInt(tY + camY));
        this.sprite.paint(g);

        this.sprite.setFrame(frame1 + 16);
        this.sprite.setPosition(toInt(topX1 + camX), toInt(topY1 + camY));
        this.sprite.paint(g);

        this.sprite.setFrame(frame1 + 64);
        this.sprite.setPosition(toInt(botX1 + camX), toInt(botY1 + camY));
        this.sprite.paint(g);

        this.sprite.setFrame(frame3 + 32);
        this.sprite.setPosition(toInt(handX + camX), toInt(handY + camY));
        this.sprite.paint(g);

        this.sprite.setFrame(frame3);
        this.sprite.setPosition(toInt(tX + camX), toInt(tY + camY));
        this.sprite.paint(g);

        this.sprite.setFrame(frame2 + 16);
        this.sprite.setPosition(toInt(topX2 + camX), toInt(topY2 + camY));
        this.sprite.paint(g);

        this.sprite.setFrame(frame2 + 64);
        this.sprite.setPosition(toInt(botX2 + camX), toInt(botY2 + camY));
        this.sprite.paint(g);

        this.sprite.setFrame(frame5 + 48);
        this.sprite.setPosition(toInt(tX + camX), toInt(tY + camY));
        this.sprite.paint(g);

        // Lines draw with the clip set to the course's full screen size.
        g.setClip(0, 0, this.course.screenWidth, this.course.screenHeight);
        g.setColor(0);
        g.drawLine(toInt(leftFootX + camX), toInt(leftFootY + camY), toInt(skiBaseX + camX), toInt(skiBaseY + camY));
        g.drawLine(toInt(rightFootX + camX), toInt(rightFootY + camY), toInt(tailSkiX + camX), toInt(tailSkiY + camY));

        g.setColor(0);
        int sX = toInt(tailX + camX);
        int sY = toInt(tailY + camY);
        int bX = toInt(headX + camX);
        int bY = toInt(this.headY + camY);
        fwd = normalize(headX - tailX, this.headY - tailY);
        // The stub adds fwd plus its perpendicular (fwd[1], −fwd[0]) at the head end, one unit
        // diagonally.
        int tipX = toInt(headX + camX + fwd[0] + fwd[1]);
        int tipY = toInt(this.headY + camY + fwd[1] - fwd[0]);
        g.drawLine(sX, sY, bX, bY);
        g.drawLine(bX, bY, tipX, tipY);

        sX = toInt(leftPoleX + camX);
        sY = toInt(leftPoleY + camY);
        bX = toInt(rightPoleX + camX);
        bY = toInt(rightPoleY + camY);
        fwd = normalize(rightPoleX - leftPoleX, rightPoleY - leftPoleY);
        tipX = toInt(rightPoleX + camX + fwd[0] + fwd[1]);
        tipY = toInt(rightPoleY + camY + fwd[1] - fwd[0]);
        g.drawLine(sX, sY, bX, bY);
        g.drawLine(bX, bY, tipX, tipY);
    }

    /**
     * Renders the skier and, on snow, also advances lean, computes speed and may rewrite the prev
     * positions. Those are physics side effects that happen only when this runs.
     */
    public final void draw(Graphics g, long camX, long camY) {
        if (this.airborne) {
            this.drawPoles(g, camX, camY);
            return;
        }

        // While stopping, the lean cycles through -3..2 with the distance from anchorX;
        // otherwise it returns to 0.
        if (this.isStopping) {
            // Integer division of raw values counts whole 4-unit steps from anchorX. At 10 units,
            // 2 steps give lean −1; the % 6 keeps the result in −3..2.
            this.leanAngle = (int) (-3 + abs(midX - anchorX) / toFixed(4) % 6);
            if (this.leanAngle > 3) this.leanAngle = -3;
        } else if (this.leanAngle > 0) this.leanAngle--;
        else if (this.leanAngle < 0) this.leanAngle++;

        // Any non-zero jumpState pins targetSpeed to MAX_SPEED.
        if (this.jumpState != 0) this.targetSpeed = MAX_SPEED;

        camY += yaw;
        int mo_x = toInt(this.tailX + camX);
        int ne_x = toInt(this.headX + camX);
        int mi_x = toInt(this.midX + camX);

        g.setColor(0x888888);
        // The grey triangle joins the track heights under tail, head and mid as a shadow.
        int mo_z = toInt(this.course.getTrackHeightAt(this.tailX) + camY);
        int ne_z = toInt(this.course.getTrackHeightAt(this.headX) + camY);
        int mi_z = toInt(this.course.getTrackHeightAt(this.midX) + camY);
        g.drawLine(mo_x, mo_z, ne_x, ne_z);
        g.drawLine(mo_x, mo_z, mi_x, mi_z);
        g.drawLine(ne_x, ne_z, mi_x, mi_z);

        this.drawSkis(g, camX, camY);
        // The sum of three displacements is three times their mean. Multiplied by 3.6, speed is
        // 10.8 times the mean per-update displacement.
        long vel_x = this.midX + this.headX + this.tailX - this.prevMidX - this.prevHeadX - this.prevTailX;
        long vel_y = this.midY + this.headY + this.tailY - this.prevMidY - this.prevHeadY - this.prevTailY;
        this.speed = sqrt(multiply(vel_x, vel_x) + multiply(vel_y, vel_y));
        this.speed = multiply(this.speed, divide(360000L, 100000L));
        // Nearly stopped while braking: keep a small forward velocity.
        if (speed < toFixed(10) && this.isStopping) {
            // Braking near standstill: vel_x is floored at 65536, normalised, and x is made
            // non-negative. Every point's prev is set so the next step moves by that unit vector;
            // vel (0.2, 0.5) becomes (1, 0.5), then (0.894, 0.447).
            if (vel_x < 65536) vel_x = 65536;
            long[] out = normalize(vel_x, vel_y);
            vel_x = out[0] < 0 ? -out[0] : out[0];
            vel_y = out[1];
            this.prevMidX = this.midX - vel_x;
            this.prevMidY = this.midY - vel_y;
            this.prevHeadX = this.headX - vel_x;
            this.prevHeadY = this.headY - vel_y;
            this.prevTailX = this.tailX - vel_x;
            this.prevTailY = this.tailY - vel_y;
        }
        // Highest on-snow speed of the run.
        if (!this.airborne && speed > this.topSpeed && this.jumpState == 0)
            this.topSpeed = speed;
    }

    // --- Draw skis + body (sprites and line segments) ---
    private void drawSkis(Graphics g, long camX, long camY) {
        // Ski direction vector.
        long[] segment = normalize(this.headX - this.tailX, this.headY - this.tailY);
        // Draws the on-snow figure from the tail–head direction, chaining knee, hip, neck,
        // shoulder, elbow and pole with fixed lengths. It also writes hand, left ski tip, left
        // foot and ski base in world space, which resetSegments reads.
        long dx = segment[0], dy = segment[1];
        // The anchor is the tail–head midpoint in screen space, shifted by −dx + dy along the ski
        // axes.
        long ski_x = (this.headX + this.tailX >> 1) + camX - dx + dy;
        long ski_y = (this.headY + this.tailY >> 1) + camY - dx - dy;

        long skiAngle;
        // For near-vertical directions the angle is taken against the x axis; otherwise it is
        // taken against the y axis plus 102946. The sign tests mirror the acos result into the
        // other half circle.
        if (abs(dx) < abs(dy)) {
            skiAngle = acos(dotComponents(dx, dy, 65536, 0));
            if (dy < 0) {
                skiAngle = 411784 - skiAngle;
            }
        } else {
            skiAngle = acos(dotComponents(dx, dy, 0, 65536));
            if (dx > 0) skiAngle = 411784 - skiAngle;
            skiAngle += 102946;
        }

        g.setClip(0, 0, GameManager.displayWidth, GameManager.displayHeight);
        g.setColor(0x804A2D);
        // Two ski lines run from two units behind to six ahead, the second offset by half a
        // perpendicular.
        g.drawLine(toInt(ski_x - dx * 2), toInt(ski_y - dy * 2), toInt(ski_x + dx * 6), toInt(ski_y + dy * 6));
        g.drawLine(toInt(ski_x - dx * 2 - dy / 2), toInt(ski_y - dy * 2 + dx / 2), toInt(ski_x + dx * 6 - dy / 2),
                toInt(ski_y + dy * 6 + dx / 2));

        // Boot
        int bootFrame = toInt(divideBy(25736 + skiAngle, 25736));
        bootFrame = bootFrame < 0 ? bootFrame + 16 : (bootFrame >= 16 ? bootFrame - 16 : bootFrame);
        this.sprite.setFrame(16 + bootFrame);
        this.sprite.setPosition(toInt(ski_x), toInt(ski_y));
        this.sprite.paint(g);

        long bootAngle = bootFrame * 25736L;
        long bodyAngle = bootAngle - 25736;
        long s0 = sin(bootAngle);
        long c0 = cos(bootAngle);
        long shin = toFixed(10);
        // knee is 10 units from the snapped ski anchor along the boot angle.
        long knee_x = snap(ski_x) + multiply(shin, s0);
        long knee_y = snap(ski_y) + multiply(shin, -c0);

        // Thigh: bends more the lower targetSpeed is.
        int thighFrame = toInt(divideBy(-102946 - divideBy(multiply(68630, MIN_SPEED - this.targetSpeed), MAX_SPEED - MIN_SPEED) + bodyAngle, 25736));
        // The thigh base angle is −102946 + bodyAngle, and it grows by 68630 as targetSpeed rises
        // from MIN_SPEED to MAX_SPEED. During free spin above 2·TURN_UNIT it shifts −2 frames, or
        // +1 frame below −2·TURN_UNIT.
        if (frameCount > 0) {
            if (this.angularVelocity > TURN_UNIT << 1) thighFrame -= 2;
            else if (angularVelocity < -TURN_UNIT << 1) ++thighFrame;
        }
        thighFrame = thighFrame < 0 ? (thighFrame + 16) : (thighFrame >= 16 ? (thighFrame - 16) : thighFrame);

        long thighAngle = thighFrame * 25736L;
        long thigh = toFixed(8);
        long hip_x = snap(knee_x) + multiply(thigh, sin(thighAngle));
        long hip_y = snap(knee_y) + multiply(thigh, -cos(thighAngle));
        // Stored in world space by removing the camera offset. It is overwritten by every on-snow
        // draw.
        this.handX = hip_x - camX;
        this.handY = hip_y - camY;

        // Torso
        int torsoFrame = toInt(divideBy(25736 + divideBy(multiply(51473, MAX_SPEED - this.targetSpeed), MAX_SPEED - MIN_SPEED) + bodyAngle, 25736));
        // Torso angle adds 51473 at MIN_SPEED and nothing at MAX_SPEED. Free spin shifts it −1 or
        // +2 frames.
        if (frameCount > 0) {
            if (this.angularVelocity > TURN_UNIT << 1) torsoFrame--;
            else if (angularVelocity < -TURN_UNIT << 1) torsoFrame += 2;
        }
        torsoFrame = torsoFrame < 0 ? (torsoFrame + 16) : (torsoFrame >= 16 ? (torsoFrame - 16) : torsoFrame);
        // The torso is painted before the thigh, so the thigh covers it.
        this.sprite.setFrame(32 + torsoFrame);
        this.sprite.setPosition(toInt(hip_x), toInt(hip_y));
        this.sprite.paint(g);

        long torsoAngle = torsoFrame * 25736L;
        this.sprite.setFrame(64 + thighFrame);
        this.sprite.setPosition(toInt(knee_x), toInt(knee_y));
        this.sprite.paint(g);

        // up is the torso's unit direction; neck is 10 units along it from the hip.
        long up_x = sin(torsoAngle);
        long up_y = -cos(torsoAngle);
        long torso = toFixed(10);
        long neck_x = snap(hip_x) + multiply(torso, up_x);
        long neck_y = snap(hip_y) + multiply(torso, up_y);

        // Head
        int headFrame = toInt(divideBy(bodyAngle, 25736));
        // The head sits 3 frames ahead when jumpState is negative, otherwise 1.
        if (this.jumpState < 0) {
            headFrame += 3;
        } else {
            headFrame++;
        }
        headFrame = headFrame < 0 ? (headFrame + 16) : (headFrame >= 16 ? (headFrame - 16) : headFrame);
        this.sprite.setFrame(headFrame);
        this.sprite.setPosition(toInt(neck_x), toInt(neck_y));
        this.sprite.paint(g);

        // Upper arm: turning hard swings it relative to the previous frame's pose.
        int armFrame = toInt(divideBy(180152 - divideBy(multiply(51473, MAX_SPEED - this.targetSpeed), MAX_SPEED - MIN_SPEED) + bodyAngle, 25736));
        // Spin above 6·TURN_UNIT ignores the speed-based angle and steps 2 frames from last
        // update's pose. The arm keeps turning while the spin lasts.
        if (frameCount > 0) {
            if (this.angularVelocity > TURN_UNIT * 6) armFrame = poseIndex - 2;
            else if (angularVelocity < -TURN_UNIT * 6) armFrame = poseIndex + 2;
        }
        // Lean and jumpState offsets come next; the result is wrapped into 0–15 and stored as
        // poseIndex.
        int pose = armFrame + leanAngle;
        if (this.jumpState > 0) pose -= 5;
        else if (this.jumpState < 0) pose += 3;
        if (pose >= 16) pose -= 16;
        if (pose < 0) pose += 16;
        // poseAngle is pose·205892/8.
        long poseAngle = pose * 205892L / 8;
        this.poseIndex = pose;

        // The shoulder sits one unit back down the torso from the neck.
        long shoulder_x = neck_x - up_x;
        long shoulder_y = neck_y - up_y;

        // Forearm
        long forearmAngle = 51473 + divideBy(multiply(41178, MAX_SPEED - this.targetSpeed), MAX_SPEED - MIN_SPEED) + bodyAngle;
        // The forearm base is 51473 + 41178·(MAX_SPEED − targetSpeed)/range + bodyAngle. A
        // positive jumpState adds 205892, lean adds 12868·(lean − 2) (−64340 at −3), and hard snow
        // subtracts 12868.
        if (this.jumpState > 0) forearmAngle += 205892;
        if (leanAngle != 0) forearmAngle += 12868L * (leanAngle - 2);
        if (hardSnow) forearmAngle -= 12868;

        long upperArm = toFixed(10);
        long elbow_x = shoulder_x + multiply(upperArm, sin(poseAngle));
        long elbow_y = shoulder_y + multiply(upperArm, -cos(poseAngle));
        long forearm = toFixed(21);
        long pole_x = elbow_x - multiply(forearm, sin(forearmAngle));
        long pole_y = elbow_y - multiply(forearm, -cos(forearmAngle));

        // The fixed pose uses the midpoint between head and the ski anchor, both in screen space.
        if (useFixedPose) {
            pole_x = (this.headX + ski_x + camX) / 2;
            pole_y = (this.headY + ski_y + camY) / 2;
        }

        // Both leftSkiTip and leftFoot take the elbow, and skiBase takes the pole end. These
        // become the skeleton's start positions.
        this.leftSkiTipX = elbow_x - camX;
        this.leftSkiTipY = elbow_y - camY;
        this.leftFootX = elbow_x - camX;
        this.leftFootY = elbow_y - camY;
        this.skiBaseX = pole_x - camX;
        this.skiBaseY = pole_y - camY;

        g.setClip(0, 0, GameManager.displayWidth, GameManager.displayHeight);
        g.setColor(0);
        g.drawLine(toInt(elbow_x), toInt(elbow_y), toInt(pole_x), toInt(pole_y));

        this.sprite.setFrame(48 + pose);
        this.sprite.setPosition(toInt(shoulder_x), toInt(shoulder_y));
        this.sprite.paint(g);

        g.setClip(0, 0, GameManager.displayWidth, GameManager.displayHeight);
        g.setColor(0);
        // Ski bar from head to tail, plus a stub of 2·(dy + dx, −dx + dy) at the head.
        g.drawLine(toInt(headX + camX), toInt(headY + camY), toInt(tailX + camX), toInt(tailY + camY));
        g.drawLine(toInt(headX + camX), toInt(headY + camY), toInt(headX + (dy + dx) * 2 + camX), toInt(headY + camY + (-dx + dy) * 2));
    }

    // Start (or restart) on-snow play: place the 3-point body on the terrain at the given column,
    // reset velocity and set yaw.
    public final void start(int column, long yaw, boolean resetStats) {
        // Clearing hipX marks the skeleton for a rebuild on the next airborne solve.
        this.crashed = false;
        this.airborne = false;
        this.fallTimer = 0;
        this.hipX = 0;
        // mid starts MAX_SPEED's value above the track; tail and head start half a segment either
        // side, one unit above it.
        midX = toFixed(column);
        midY = this.course.getTrackHeightAt(midX) - MAX_SPEED;
        tailX = midX - (SEGMENT_LENGTH >> 1);
        tailY = this.course.getTrackHeightAt(tailX) - 65536;
        headX = midX + (SEGMENT_LENGTH >> 1);
        headY = this.course.getTrackHeightAt(headX) - 65536;

        // The first solve shifts tail and head horizontally, so they are re-seated on the track.
        // Three more passes settle the links, and mid may move.
        solveConstraints();
        tailY = this.course.getTrackHeightAt(tailX) - 65536;
        headY = this.course.getTrackHeightAt(headX) - 65536;
        solveConstraints();
        solveConstraints();
        solveConstraints();
        // Setting every prev equal to current gives zero Verlet velocity.
        this.angularVelocity = 0;
        this.prevMidX = midX;
        this.prevMidY = midY;
        this.prevHeadX = headX;
        this.prevHeadY = headY;
        this.prevTailX = tailX;
        this.prevTailY = tailY;
        this.yaw = yaw;
        this.targetSpeed = NOMINAL_SPEED;
        this.jumpState = 0;
        this.isStopping = false;
        this.nearEdge = false;
        // A flagged segment just ahead forces the yaw to a limit.
        int cell = column / 20;
        // Cells are 20 columns wide. For column 100, cells 4 through 8 are scanned, and the first
        // flagged one forces yaw to a limit using the same bits as the launch test in tryMove.
        if (cell > 0) cell--;
        for (int i = 0; cell < course.trackFlags.length && i < 5; i++) {
            int flags = course.trackFlags[cell++];
            if ((flags & (1 << 16 | 1 << 18)) != 0) { this.yaw = RIGHT_TURN_LIMIT; this.yawStep = 65536; break; }
            if ((flags & (1 << 17 | 1 << 19)) != 0) { this.yaw = LEFT_TURN_LIMIT; this.yawStep = -65536; break; }
        }
        // A restart after a fall passes false and keeps these statistics.
        if (resetStats) {
            this.maxJumpDistance = 0;
            this.resetCount = 0;
            this.topSpeed = 0;
            this.takeoffX = 0;
            this.jumpDistance = 0;
            this.maxJumpDistance = 0;

            this.turnRightCount = 0;
            this.turnLeftCount = 0;
            this.idleCount = 0;
        }
    }

    // Pushes the body by setting previous positions dx behind the current ones.
    public final void shiftX(int dx) {
        // Setting prev = cur − fx gives a velocity of fx, scaled by damping on the next step. For
        // dx = 2, x advances by 2·damping.
        long fx = toFixed(dx);
        // Airborne, hip, pole tip, hand and both ski tips get fx on both X and Y, and mid on X
        // only. The other joints are untouched.
        if (this.airborne) {
            prevHipX = hipX - fx;
            prevHipY = hipY - fx;
            prevPoleTipX = poleTipX - fx;
            prevPoleTipY = poleTipY - fx;
            prevHandX = this.handX - fx;
            prevHandY = this.handY - fx;
            prevLeftSkiTipX = this.leftSkiTipX - fx;
            prevLeftSkiTipY = this.leftSkiTipY - fx;
            this.prevRightSkiTipX = this.rightSkiTipX - fx;
            this.prevRightSkiTipY = this.rightSkiTipY - fx;
            this.prevMidX = midX - fx;
            return;
        }
        // On snow, only the X of mid, head and tail change.
        this.prevMidX = midX - fx;
        this.prevHeadX = headX - fx;
        this.prevTailX = tailX - fx;
    }
}
