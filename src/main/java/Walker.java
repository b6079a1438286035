/**
 * Spawned only through create, which caps live walkers at 5 through activeCount; act() gives the
 * slot back.
 */
final class Walker extends GameCanvas {
    public Unit owner;
    int heading;
    private int speed;
    boolean placed;
    int startX;
    int startY;
    int screenX;
    int screenY;
    private boolean repeating;
    static int activeCount = 0;
    static int spawnTime = 0;

    private Walker(Unit owner, int heading, int speed, boolean repeating) {

        super((byte) 10, (byte) 2);
        this.flagged = false;
        this.owner = owner;
        this.heading = heading;
        this.speed = speed;
        this.placed = false;
        this.repeating = repeating;
    }

    /**
     * Returns null when the cap is reached or the spawn is rejected. Every rejection after the cap
     * check spawns a type 4 effect at key with the walker's own level.
     */
    static Walker create(Unit unit, long key, int heading, int speed, boolean repeating, boolean useTarget) {
        // Enforce the global cap on concurrent walkers.
        if (activeCount >= 5) {
            return null;
        }
        // Same offset as the walker's level set after construction, so rejection effects share
        // that level.
        int walkerLevel = unit.level + 1843;
        // Reject spawns that would land outside the playable bounds.
        if (!Main.isValidPosition(key)) {
            GameCanvas.spawn((byte) 4, key, walkerLevel);
            return null;
        }
        // Refuse to spawn when a matching entity in the cell ahead of the unit is too close to it.
        Unit block = (Unit) Main.findEntity(unit.col + Main.dirX(unit.direction), unit.row + Main.dirY(unit.direction), 9, 6, -1, null, unit.level);
        if (block != null && Main.isWithin(unit.key, block.key, 65536)) {
            GameCanvas.spawn((byte) 4, key, walkerLevel);
            Unit.alertNearby(key, 393216, false);
            return null;
        }
        // Reject spawns into terrain that is neither open, blocked, nor reachable from the current chain level.
        int tx = Main.getX(key);
        int ty = Main.getY(key);
        // Floor division for negative coordinates: tx = -1 gives (-65537)/65536 = -1, where plain
        // division would give 0. tx = 131072 gives 2.
        int cx = tx < 0 ? (tx - 65536) / 65536 : tx / 65536;
        int cy = ty < 0 ? (ty - 65536) / 65536 : ty / 65536;
        byte terrain = Main.getFloorTile(cx, cy);
        if (!Main.isBlocked(terrain) && !Main.isOpen(terrain) && Main.levelOf(walkerLevel) < Main.limitOf(terrain, false)) {
            GameCanvas.spawn((byte) 4, key, walkerLevel);
            Unit.alertNearby(key, 393216, false);
            return null;
        }
        // If the source unit is placed, aim at a unit found ahead of it, else adjust the requested heading.
        if (unit.isPlaced()) {
            //  Scan up to four cells ahead along the unit's facing for a unit of subtype 3 or 4.
            byte axis = unit.direction;
            tx = Main.dirX(axis);
            ty = Main.dirY(axis);
            cx = unit.col;
            cy = unit.row;
            Unit enemy = null;
            // Four cells are checked, starting at the unit's own cell and moving one step along
            // its facing each pass.
            for (int step = 3; step >= 0; step--) {
                Unit hit;
                if ((hit = (Unit) Main.findEntity(cx, cy, 9, -1, -1, unit, -1)) != null && (hit.subtype == 3 || hit.subtype == 4)) {
                    enemy = hit;
                    break;
                }
                cx += tx;
                cy += ty;
            }
            //  If such a unit was found, take the bearing toward it from the spawn point.
            if (enemy != null) {
                heading = Main.angleOf(Main.subtractPositions(enemy.key, key));
            } else if (useTarget) {
                if (unit.direction == 1 || unit.direction == 4) {
                    // This can leave the heading below 0. The jitter below adds 360 before taking
                    // the modulo to keep it non-negative.
                    heading -= 4;

                }
                if (Main.tick - spawnTime < 1000) {
                    heading = (heading + 360 + Main.random(17) - 8) % 360; // jitter the heading when the previous walker was spawned less than a second ago

                }
            }
        }
        // The level must be set before refresh(), and refresh() must run before cellX/cellY are
        // copied to the screen position.
        Walker walker = new Walker(unit, heading, speed, repeating);
        walker.place(key);
        walker.level = unit.level + 1843;
        walker.refresh();
        walker.screenX = walker.cellX;
        walker.screenY = walker.cellY;

        Main.playSound(10);
        // Incremented only on a successful spawn, paired with the decrement in act().
        activeCount++;
        // Only walkers from placed units restart the jitter window checked above.
        if (unit.isPlaced()) {
            spawnTime = walker.birth;
        }
        return walker;
    }

    public final void onTouch(int x, int y) {
    }

    /**
     * Must run exactly once per walker created, or the cap in create drifts.
     */
    public final void act() {

        activeCount--;
    }

    /**
     * Freezes the walker and retypes it to 10/3, restarting birth. isTarget() turns false, and
     * checkExpiry then only times it out. startX and startY are kept, and callers pass -1
     * when they have none.
     */
    private void stopAt(long pos, int startX, int startY, int i) {

        this.speed = 0;
        this.birth = Main.tick;
        this.type = 10;
        this.subtype = 3;
        this.placed = true;
        this.startX = startX;
        this.startY = startY;
        Main.moveEntity(this, Main.getX(pos), Main.getY(pos), true);
        Unit.alertNearby(this.key, 393216, false);
    }

    /**
     * Projects one step ahead. A true result from canStep sends the walker into the stop branch,
     * and a false one lets it move.
     */
    public final void checkExpiry() {
        long key = Main.offsetPosition(this.key, this.heading, this.speed);
        int nextX = Main.getX(key);
        int nextY = Main.getY(key);
        // Derive integer grid cell coordinates from the projected position for terrain classification calls.
        if (!this.placed) {
            int tx = nextX < 0 ? (nextX - 65536) / 65536 : nextX / 65536;
            int ty = nextY < 0 ? (nextY - 65536) / 65536 : nextY / 65536;
            byte terrain = Main.getFloorTile(tx, ty);
            // On open terrain, steep headings take the level from the destination cell.
            if (Main.isOpen(this.resolveZone())) {
                // Java's % keeps the sign, so this yields 0..359 only for non-negative headings.
                // The ranges below exclude headings within 20 of 0 and 180.
                this.heading %= 360;
                if (this.heading > 200 && this.heading < 340 || this.heading > 20 && this.heading < 160) {
                    if (!Main.isOpen(terrain)) {
                        this.level = Main.levelAt(tx, ty, terrain, nextY) + 1843;
                    } else {
                        this.refreshLevel();
                        this.level += 1843;
                    }
                }
            }
            if (!Main.canStep(terrain, tx, ty, nextX, nextY, this.level)) {
                // On a collision the walker is not moved this frame.
                if (this.collides(key)) {

                    return;
                }
                Main.moveEntity(this, nextX, nextY, true);
            } else {
                boolean reverse = Main.isReverse(terrain);
                if (reverse) {
                    terrain = Main.oppositeTerrain(-Main.angleTo(tx, ty));
                }
                // React to the tile that stopped the walker.
                if (Main.isWall(terrain) && !isFar(this.level, Main.heightToLevel(Main.limitOf(terrain, false)) - 2048)) {
                    GameCanvas.spawn((byte) 0, this.key, this.level);
                    Main.markTile(tx, ty, true);
                    Unit.alertToTile(tx, ty, 458752);
                } else if (Main.isBlocked(terrain) && this.heading > 200 && this.heading < 340) {
                    Main.carve(this.key, this.level, tx, ty, terrain);
                    Main.flipTile(terrain);
                    Unit.alertToTile(tx, ty + 1, 458752);
                }
                // Step back along the reverse heading at a sixth of the speed until clear, then stop there.
                long backPos = key;
                // Integer division: a speed of 30 backs off in steps of 5.
                this.speed /= 6;
                int stepX;
                int stepY;
                int backCol;
                int backRow;
                // The do-while takes at least one back-step, since the projected cell already
                // stopped the walker.
                do {
                    stepX = Main.getX(backPos = Main.offsetPosition(backPos, (this.heading + 180) % 360, this.speed));
                    stepY = Main.getY(backPos);
                    backCol = stepX < 0 ? (stepX - 65536) / 65536 : stepX / 65536;
                    backRow = stepY < 0 ? (stepY - 65536) / 65536 : stepY / 65536;
                } while (Main.canStep(Main.getFloorTile(backCol, backRow), backCol, backRow, stepX, stepY, this.level));
                this.stopAt(backPos, -1, -1, -1);
                return;
            }
        }
        if (!this.active) {
            return;
        }
        this.refresh();
        if (this.repeating && !this.dirty) {
            Main.removeEntity(this);
        }
        if (this.placed) {
            // Birth and type/subtype were reset by stopAt, so the timeout counts from the stop.
            if (Main.tick - this.birth > Main.getAttribute(this.type, this.subtype, 0) && this.active) {
                Main.removeEntity(this);
            }
        }
    }

    /**
     * Several branches call stopAt as a side effect even when they return false.
     */
    public final boolean canInteract(GameCanvas other) {
        if (other instanceof Walker) {
            return false;
        }
        if (other == this.owner) {
            return false;
        }
        if (isFar(this.level, other.level) && !Main.isOpen(other.resolveZone())) {
            return false;
        }
        if (other instanceof Unit) {
            Unit unit = (Unit) other;
            if (other.subtype == 7 || unit.subtype == 5) {
                return false;
            }
            if (unit.isWalking()) {
                // A walker from a walking owner ignores walking units, and one from a placed owner
                // ignores placed units.
                if (this.owner.isWalking()) {
                    return false;
                }
                int frame = unit.pickFrame(16, 4, Main.angleFrom(unit.direction));
                this.stopAt(unit.key, unit.subtype == 3 ? 16 : 18, frame, -1);
                unit.onToggle(false);

            } else if (unit.isPlaced()) {
                if (this.owner.isPlaced()) {
                    return false;
                }

                if(unit.state == 1 || unit.state == 16)
                {
                    this.owner.setTarget(unit);

                    if (unit.state != 16) {

                        GameCanvas.spawn((byte) 0, unit.key, unit.level);
                        Main.nextRoll();
                        unit.setState((byte) 16);
                        // nextRoll must run first so lastRoll holds the fresh value.
                        unit.marker = (int) Main.lastRoll;
                    }
                    this.stopAt(unit.key, -1, -1, -1);
                }
                else
                {
                    return false;
                }
            } else if (unit.subtype == 6) {
                this.stopAt(unit.key, -1, -1, -1);
                return false;
            }
        } else if (other.subtype == 16) {
            // Fires once per target: state 1 marks it as hit, and targets aged 500 ticks or less
            // are skipped.
            if (other.state == 1 || Main.tick - other.birth <= 500) {

                return false;
            }
            GameCanvas.spawn((byte) 0, other.key, other.level);
            // Variant 3 for horizontal terrain, otherwise 4.
            int index = Main.isHorizontal(Main.getFloorTile(other.col, other.row)) ? 3 : 4;
            GameCanvas effect = GameCanvas.spawn((byte) 15, other.key, other.level);

            effect.variant = index;
            other.state = 1;
            this.stopAt(other.key, -1, -1, -1);
            return false;
        }
        return true;
    }

    private static boolean isFar(int level, int otherLevel) {
        // Levels count as far apart when their abs reaches 2048.
        return Main.abs(level - otherLevel) >= 2048;
    }

    public final boolean isTarget() {
        return !this.placed;
    }
}
