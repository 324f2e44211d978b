package unnamed;

import java.lang.reflect.Field;

// Skis the race on the screen as a player with the arrow keys (control scheme 0) would: through
// the intro texts and the start, then holding the tuck on snow, keeping the skis level with the
// slope in the air, and turning where the warning signs before a gate show the wrong side
final class Racer {
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static RaceScreen race() {
        Object current = field(GameManager.instance, "screen");
        return current instanceof RaceScreen ? (RaceScreen) current : null;
    }

    static void hold(int keyCode, boolean down) {
        // RIGHT is bit 0x20 of keyState and any other key bit 0x4. A key is pressed or released
        // only when its state differs, so a held key is not pressed again.
        if (down != ((GameManager.keyState & (keyCode == Phone.RIGHT ? 0x20 : 0x4)) != 0)) {
            if (down) {
                GameManager.instance.keyPressed(keyCode);
            } else {
                GameManager.instance.keyReleased(keyCode);
            }
        }
    }

    // From the loading screen to the skier's start
    static RaceScreen start() {
        Phone.await("a race", () -> race() != null);
        RaceScreen race = race();
        Phone.await("the loaded race", () -> !race.loading);
        // Fires through states 0, 14 and 1.
        while (race.state == 0 || race.state == 14 || race.state == 1) {
            Phone.press(Phone.FIRE);
        }
        // In state 2, waits until introProgress passes 58000 before firing; any other state ends
        // the wait at once.
        Phone.await("a full start gauge", () -> race.state != 2 || (Long) field(race, "introProgress") > 58000);
        if (race.state == 2) {
            Phone.press(Phone.FIRE);
        }
        return race;
    }

    // Skis to the finish; the first missedGates gates are passed on the wrong side
    static void ski(RaceScreen race, int missedGates) {
        Skier car = race.car;
        // A race that outlasts 180 seconds ends the loop.
        long deadline = System.currentTimeMillis() + 180000;
        while (race.state == 3 && System.currentTimeMillis() < deadline) {
            // Segments are 20 x-units wide, clamped to length - 2 so that segment + 1 stays in
            // range.
            int segment = Math.max(0, Math.min(race.trackFlags.length - 2, car.getCenterX() / 20));
            int flags = race.trackFlags[segment];
            boolean flying = car.frameCount > 0 && !car.airborne;
            // RIGHT stays held unless flying.
            hold(Phone.RIGHT, !flying);
            hold(Phone.LEFT, false);
            if (flying) {
                // The low 16 bits of a flag word hold the height, so the slope rises over 20
                // units.
                double slope = Math.atan2((race.trackFlags[segment + 1] & 0xffff) - (flags & 0xffff), 20);
                double skis = Math.atan2(car.headY - car.tailY, car.headX - car.tailX);
                // A 0.07 rad band around the slope keeps the keys from flickering.
                hold(Phone.LEFT, skis > slope + 0.07);
                hold(Phone.RIGHT, skis < slope - 0.07);
            } else if (!car.airborne && car.resetCount >= missedGates) {
                // Bit 0x100000 with negative yawStep turns with DOWN; bit 0x200000 with positive
                // yawStep turns with UP.
                if ((flags & 0x100000) != 0 && car.yawStep < 0) {
                    Phone.press(Phone.DOWN);
                } else if ((flags & 0x200000) != 0 && car.yawStep > 0) {
                    Phone.press(Phone.UP);
                }
            }
            Phone.sleep(20);
        }
        hold(Phone.RIGHT, false);
        hold(Phone.LEFT, false);
        // States 3 and 4 both count as still racing.
        Phone.await("the finish", () -> race.state != 3 && race.state != 4);
    }

    // Presses fire through the race's end texts until the one with the given state
    static void pressUntil(RaceScreen race, int state) {
        while (race.state != state) {
            Phone.press(Phone.FIRE);
        }
    }
}
