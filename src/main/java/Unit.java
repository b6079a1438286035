/**
 * Drives one game character of entity type 9 as a byte state machine that onEnd advances once per
 * update. setState resets stateCounter, and onEnd counts only the updates spent in an unchanged
 * state, so most states time out by comparing that counter. Subtypes 0, 1 and 2 are placed party
 * members and the player. Subtypes 3 and 4 are walkers that look for party members with canSee and
 * findTarget, follow waypoints from Main.findPath and fire Walker objects through walk. Subtype 7
 * units are created by applyTile as a lift linked through partner. Movement passes through
 * moveInDirection, which probes one stepSize ahead, tests both body edges for blocking and slides
 * around corners.
 */
final class Unit extends GameCanvas
{
	/**
	 * Unit being pursued. findTarget and setTarget set it; giveUp and states 40 and 48 clear it.
	 */
	private Unit target;
	/**
	 * Facing as a single bit (1, 2, 4 or 8), so setDirection(1 << n) can derive it from a tile
	 * number.
	 */
	byte direction = 4;
	/**
	 * Fixed-point length of one move in moveInDirection. retargetAndGo grows and shrinks it, and
	 * states 13, 14, 42 and 8 reset it to 4096.
	 */
	protected int stepSize = 4096;
	byte state;
	/**
	 * Number of onEnd updates spent in the current state. setState sets it to 0.
	 */
	private int stateCounter;
	/**
	 * Shared slot: the low bits hold a direction to return to in states 40 and 44, and the upper
	 * 32 bits hold the state that state 55 resumes.
	 */
	long savedValue;
	/**
	 * onEnd clears this before running the state and onTouch sets it, so the state 41 test sees
	 * true only if onTouch ran during that same update.
	 */
	private boolean acted;
	boolean moving;
	/**
	 * Tick of the last Walker that walk launched. State 52 and walk compare against it as the
	 * attack cooldown.
	 */
	int lastAttackTick;
	/**
	 * Set when state 52 switches to a moving player. walk holds fire for 50 ticks afterwards; -1
	 * means not set.
	 */
	private int playerSpottedTick;
	/**
	 * Handed to Main.onEnemyDefeated when a walking unit is toggled off. Lifts made in applyTile
	 * get Integer.MIN_VALUE.
	 */
	int returnPosX;
	int returnPosY;
	/**
	 * Position and level recorded by create, and again when a lift changes the floor height.
	 */
	long homePosition;
	int homeLevel;
	/**
	 * Two-way link between a unit standing on a transform tile and the subtype 7 lift created for
	 * it.
	 */
	Unit partner;
	/**
	 * Floor tile for state 10 to put back when the lift stops; -1 means nothing to restore.
	 */
	byte savedFloor;
	/**
	 * State 10 moves liftPosition one unit per update until it equals liftTarget.
	 */
	int liftPosition;
	int liftTarget;
	/**
	 * When set, the stopping lift changes its floor tile by plus or minus 2, moves home to the new
	 * spot and removes itself.
	 */
	boolean toggleFloor;
	int marker;
	/**
	 * Set by giveUp, state 40 and state 48. It lets state 41 try searchNearby only after a failed
	 * search.
	 */
	private boolean searchFailed;
	/**
	 * While true, onEnd skips the state logic of walking units only. Placed units and lifts keep
	 * updating.
	 */
	static boolean enemiesFrozen;
	/**
	 * Jittered tick from scheduleThink. alertNearby ignores a unit until more than 67 ticks have
	 * passed since it.
	 */
	private int idleThinkTimer;
	// each entry holds the column in the high byte and the row in the low byte
	short[] waypoints;
	/**
	 * Index of the next waypoint. Paths are followed from high indices down toward entry 0, the
	 * destination, and a negative index means no path.
	 */
	int waypointIndex;
	/**
	 * Tick when state 52 first lost sight of its target, or -1. Pursuit is abandoned once it is
	 * 250 ticks old (subtype 3) or 330 ticks old (others).
	 */
	private int blockedTicks;
	/**
	 * Tick when followWaypoints first failed to move, or -1. After more than 50 ticks stuck it
	 * re-plans.
	 */
	private int stuckTick;
	/**
	 * Tick when subtype 4 turned aside from a Walker in state 52, or -1. For the next 5 ticks
	 * state 41 moves faster without alignment.
	 */
	private int bridgeTick;
	/**
	 * Direction for the scripted moves of states 13 and 14, set to 1 on their first update.
	 */
	private int exitDirection;

	/**
	 * Starts the unit in the state given by its subtype's attribute 3, facing 4, with every tick
	 * marker set to -1 for "not set".
	 */
	Unit(byte subtype, int returnX, int returnY)
	{
		super((byte) 9, subtype);
		setState((byte) Main.getAttribute(super.type, subtype, 3));
		if (state != 0) {
			super.flagged = true;
		}
		returnPosX = returnX;
		returnPosY = returnY;
		setDirection(4);
		savedFloor = -1;
		marker = -1;
		blockedTicks = -1;
		scheduleThink(0);
		// Only walking subtypes get waypoint storage, which the path-following states 52 and 53
		// index into.
		if (isWalking()) {
			waypointIndex = 0;
			waypoints = new short[40];
		}
		stuckTick = -1;
		playerSpottedTick = -1;
		bridgeTick = -1;
	}

	/**
	 * Places the unit at the fixed-point position of the given tile and records that spot as home,
	 * after place has set key and level.
	 */
	static Unit create(byte subtype, int col, int row, int returnX, int returnY)
	{
		Unit u = new Unit(subtype, returnX, returnY);
		u.place(Main.packXY(Main.tileToFixed(col), Main.tileToFixed(row)));
		u.homePosition = u.key;
		u.homeLevel = u.level;
		return u;
	}

	/**
	 * Length of state 16 in updates: 10 for a subtype 2 unit that is not the player, 20 for all
	 * others.
	 */
	final int attackDuration()
	{
		if (super.subtype == 2 && Main.player != this) {
			return 10;
		}
		return 20;
	}

	private void scheduleThink(int now)
	{
		// Jitters the think time around now by Main.random(10) - 5.
		idleThinkTimer = now + Main.random(10) - 5;
	}

	public final void setTarget(Unit t)
	{
		if (t == target) {
			return;
		}
		target = t;
	}

	/**
	 * Reacts to entering tile (x, y). For the player the object tile picks the action: slide tiles
	 * start state 13, tile 33 becomes 60 and spawns entity 9 or 10 at random, and tiles 34 and 35
	 * start state 8 for subtype 0. Every placed unit then checks the floor tile for a transform.
	 */
	public final void onTouch(int x, int y) {
		byte floor = Main.getFloorTile(x, y);
		byte tile = Main.getObjectTile(x, y);

		if (isPlaced()) {
			if (this == Main.player) {
				if (Main.isSlideTile(tile)) {
					setState((byte) 13);
				} else if (Main.isPickupTile(tile)) {
					Main.collectItem(Main.player.col, Main.player.row, Main.player.level);
					Main.setObjectTile(x, y, (byte) 0);
					Main.redrawTile(x, y);
					Main.playSound(8);
				} else if (tile == 38) {
					GameCanvas.spawn((byte) 21, Main.tileCenter(x, y),
							Main.heightToLevel(Main.limitOf(Main.getFloorTile(x, y), false)));
					Main.updateScore();
					Main.setObjectTile(x, y, (byte) 0);
					Main.redrawTile(x, y);
					Main.playSound(8);
				} else if (tile != 34 && tile != 35) {
					if (tile == 33) {
						Main.setObjectTile(x, y, (byte) 60);
						Main.redrawTile(x, y);
						setState((byte) 19);
						boolean lucky = Main.randomBoolean();
						GameCanvas item = GameCanvas.spawn(lucky ? (byte) 9 : (byte) 10,
								Main.tileCenter(x, y), Main.player.level);
						item.variant = 13408614;
					} else if (tile == 60) {
						setState((byte) 19);
					} else if (Main.isCollectibleTile(tile)) {
						// The message index is the tile number plus 50, so tile 21 shows message
						// 71.
						Main.showMessage(Main.getObjectTile(x, y) + 71 - 21);
						Main.setObjectTile(x, y, (byte) 0);
						Main.redrawTile(x, y);
					}
				} else if (Main.player.subtype == 0) {
					setState((byte) 8);
					Main.redrawTile(x, y);
				}
			}
			applyTile(x, y, floor);
		} else if (isWalking()) {
			// A walking unit in state 41 stops at an attractor tile (state 42) unless Main.isBusy
			// holds. Otherwise it may trigger a transform like a placed unit.
			if (!Main.isBusy(this) && state == 41 && Main.isAttractorTile(tile)) {
				setState((byte) 42);
			} else {
				applyTile(x, y, floor);
			}
		}
		acted = true;
	}

	/**
	 * Undoes onTouch when the player leaves a tile. Tile 60 goes back to 33 once no type 9 entity
	 * remains on it, and subtype 0 leaving tile 34 or 35 resets Main.revertTick.
	 */
	public final void onRelease(int x, int y) {
		if (this == Main.player) {
			byte tile;

			if ((tile = Main.getObjectTile(x, y)) == 60
					&& Main.findEntity(x, y, 9, -1, -1, null, super.level) == null) {
				Main.setObjectTile(x, y, (byte) 33);
				Main.redrawTile(x, y);
				Main.onItemPlaced();
				return;
			}
			if (super.subtype == 0 && (tile == 34 || tile == 35)) {
				Main.revertTick = -1;
			}
		}
	}

	/**
	 * On a transform floor tile with no subtype 7 unit found there, creates that lift, links both
	 * partners and puts this unit in state 9 to walk onto it.
	 */
	private void applyTile(int x, int y, byte tile) {
		if (GameCanvas.verifyHash6())
			return;

		if (Main.isTransformTile(tile)
				&& Main.findEntity(x, y, 9, 7, 0, null, -1) == null)
		{
			Unit u = create((byte) 7, x, y, Integer.MIN_VALUE, Integer.MIN_VALUE);
			partner = u;
			u.partner = this;
			setState((byte) 9);
		}
	}

	final boolean isPassable()
	{
		return (isWalking() || isPlaced());
	}

	/**
	 * Exact complement of isPassable. Lifts and other subtypes count as solid.
	 */
	final boolean isSolid()
	{
		return !(isWalking() || isPlaced());
	}

	/**
	 * With active true, a placed unit reports a lost hero and spawns entity 1 offset from itself.
	 * A walking unit spawns entity 0 plus entity 15 carrying its subtype and reports a defeat.
	 * Either way the unit then leaves the active list if it is still in it.
	 */
	final void onToggle(boolean active)
	{
		if (GameCanvas.verifyHash6())
			return;

		if (active) {
			if (isPlaced()) {
				Main.onHeroLost(super.subtype);
				GameCanvas.spawn((byte) 1, Main.offsetPosition(super.key, 270, 32768), super.level);
			} else if (isWalking()) {
				GameCanvas.spawn((byte) 0, super.key, super.level);
				GameCanvas item = GameCanvas.spawn((byte) 15, super.key, super.level);
				item.variant = super.subtype;
				Main.onEnemyDefeated(returnPosX, returnPosY);
			}
		}

		if (super.active) {
			Main.removeEntity(this);
		}
	}

	/**
	 * Resets motion and animation, sends any party member into the scripted walk of state 14, and
	 * restarts the counter even if the state did not change.
	 */
	public final void onStart() {
		stepSize = 4096;
		moving = false;
		super.animFrame = 0;
		super.animTick = 0;

		if (isPlaced()) {
			boolean inParty = false;
			// Checks all three party slots; the order does not affect the result.
			for (int i = 2; i >= 0; i--) {
				if (this == Main.party[i]) {
					inParty = true;
				}
			}
			if (inParty) {
				setState((byte) 14);
			}
		}

		stateCounter = 0;
		refreshLevel();
	}

	/**
	 * Body size: 15 for walkers and subtypes 0, 1 and 2, 21 for subtype 8, 16 for the rest.
	 */
	public final int getBodySize()
	{
		if (super.subtype != 1 && !isWalking()) {
			if (super.subtype == 2)
				return 15;
			if (super.subtype == 0)
				return 15;
			if (super.subtype == 8)
				return 21;
			return 16;
		}
		return 15;
	}

	public final int getBonus() {
		if (GameCanvas.verifyHash6()) {
			return 0;
		}
		if (super.subtype != 1 && !isWalking()) {
			if (super.subtype == 2)
				return 2;
			if (super.subtype == 0)
				return 2;
			return 0;
		}
		return 2;
	}

	/**
	 * Runs one update of the state machine. State 1 returns at once, so its counter never
	 * advances. The labelled block lets a state end early and still reach the counter step.
	 */
	public final void onEnd() {
		if (state == 1) {
			return;
		}
		moving = false;
		byte prevState = state;
		acted = false;

		update: {
			// State 0 and frozen walkers do nothing here.
			if ((!enemiesFrozen || !isWalking()) && state != 0) {
				if (state == 40) {
					target = null;

					if (!searchNearby(this)) {
						searchFailed = true;
						turnAside(this, (int) savedValue, true);
					}
				} else if (state == 41) {
					// While a dodge is fresh the step is 1.5 times speed. For example, speed 8192
					// gives 12288, with alignment and speed ramping turned off.
					if (bridgeTick != -1) {
						stepSize = getSpeed() * 3 / 2;
					}
					boolean moved = retargetAndGo(direction, bridgeTick == -1, bridgeTick == -1);
					if (bridgeTick != -1) {
						if (moved && Main.tick - bridgeTick < 5) {
							break update;
						}
						bridgeTick = -1;
					}

					// The state is checked again because the move above can change it. findTarget
					// switches to state 45 when it succeeds, so the later tests run only without a
					// target. The unit drops to state 40 after more than 10 updates with no move
					// and no attractor found.
					if (state == 41 && !findTarget(this, false, false)
							&& (!searchFailed || !acted || !searchNearby(this))
							&& !moved && stateCounter > 10) {
						setState((byte) 40);
						savedValue = direction;
					}
				} else if (state == 42) {
					// Walks to the attractor tile's centre, giving up after 20 updates.
					stepSize = 4096;
					if (!moveToward(-1, 0, 1) || stateCounter > 20) {
						setState((byte) 43);
					}
				} else if (state == 43) {
					// Waits a random number of updates. Tile 17 then picks a random open turn; any
					// other tile sets the direction, e.g. tile 15 gives 1 << 2 = 4.
					if (!findTarget(this, false, false) && stateCounter > Main.random(6)) {
						searchFailed = false;
						byte tile;
						if ((tile = Main.getObjectTile(col, row)) == 17) {
							turnAside(this, 0, true);
						} else {
							// direction tiles start at 13
							setDirection(1 << tile - 13);
							setState((byte) 41);
						}
					}
				} else if (state == 44) {
					// After 8 updates with nothing spotted, turns back to the direction
					// alertNearby saved and resumes state 41.
					if (stateCounter > 8 && !findTarget(this, false, false)) {
						setDirection((byte) savedValue);
						savedValue = 0L;
						setState((byte) 41);
					}
				} else if (state == 45) {
					Unit t = findTarget(this, false);
					if (t == null) {
						setState((byte) 40);
					} else {
						target = t;
						long targetPos = t.key;
						int ttX = Main.getX(targetPos);
						int ttY = Main.getY(targetPos);
						int r;
						// Coordinates are turned into tiles with rounding toward minus infinity
						// for negatives, e.g. -1 gives tile -1 rather than 0. findPath results 1
						// and 2 count as a path.
						if ((r = Main.findPath(this,
								ttX < 0 ? (ttX - 65536) / 65536 : ttX / 65536,
								ttY < 0 ? (ttY - 65536) / 65536 : ttY / 65536)) != 1 && r != 2) {
							giveUp(this);
						} else {
							setState((byte) 52);
						}
					}
				} else if (state == 52) {
					// A subtype 4 unit scans its own tile and the next four ahead for a subtype 2
					// Walker owned by a placed unit, and turns aside instead of walking into it.
					if (super.subtype == 4) {
						int x = col;
						int y = row;
						int dx = Main.dirX(direction);
						int dy = Main.dirY(direction);
						boolean dodged = false;
						for (int i = 4; i >= 0; i--) {
							Walker w;
							if ((w = (Walker) Main.findEntity(x, y, 10, 2, -1, null, -1)) != null
									&& w.owner.isPlaced()) {
								turnAside(this, direction, false);
								bridgeTick = Main.tick;
								dodged = true;
								break;
							}
							x += dx;
							y += dy;
						}
						if (dodged) {
							break update;
						}
					}

					Unit t = findTarget(this, false);

					// When the best target is held in state 17, the unit switches to the player
					// only if the player is moving, in range and visible.
					if (t != null && t.state == 17) {
						Unit player = Main.player;
						if (player.moving
								&& Main.isWithin(player.key, key, 327680)
								&& canSee(this, player.key, 327680)) {
							setTarget(player);
							playerSpottedTick = Main.tick;
							setState((byte) 52);
							Main.findPath(this, player.col, player.row);
						}
					} else {
						GameCanvas current = target;
						// On the target's own tile the unit first closes in with tryStep. The
						// pursuit logic below runs unless that step reports no further movement.
						if (!(current != null && current.col == col && current.row == row
								&& !tryStep(direction, 0, 1, current.key))) {
							if (t != target) {
								setState((byte) 45);
								blockedTicks = -1;
							} else if (waypointIndex < 0) {
								boolean found = false;
								if (canSee(this, target.key, level, true)) {
									blockedTicks = -1;
									found = true;
								} else if (blockedTicks == -1
										|| Main.tick - blockedTicks < (super.subtype == 3 ? 250 : 330)) {
									found = true;
									if (blockedTicks == -1) {
										blockedTicks = Main.tick;
									}
								}

								int r;
								if (!found || (r = Main.findPath(this, t.col, t.row)) != 1 && r != 2) {
									giveUp(this);
								}
							} else if (followWaypoints(this)) {
								Unit last = target;
								boolean isSnake = super.subtype == 3;
								boolean attacked;
								// Attack needs the cooldown (30 ticks for subtype 3, else 15),
								// distance within 196608 or 262144, and a clear line of sight.
								if (Main.tick - lastAttackTick >= (isSnake ? 30 : 15)
										&& Main.isWithin(last.key, key, isSnake ? 196608 : 262144)
										&& canSee(this, last.key, 327680)) {
									setState((byte) 46);
									attacked = true;
								} else {
									attacked = false;
								}
								if (attacked) {
									blockedTicks = -1;
								}

								// periodically re-plan when the target is in sight
								if (stateCounter % 14 == 0 && canSee(this, t.key, level, true)) {
									Main.findPath(this, t.col, t.row);
								}
							}
						}
					}
				} else if (state == 53) {
					// A target seen while walking to an alert tile takes over. Reaching the end of
					// the path without one gives up.
					if (findTarget(this, false) != null) {
						setState((byte) 45);
						blockedTicks = -1;
					} else if (waypointIndex < 0) {
						giveUp(this);
					} else {
						followWaypoints(this);
					}
				} else if (state == 46) {
					// Pauses two updates before aiming.
					if (stateCounter > 1) {
						setDirection(directionTo(target));
						setState((byte) 47);
					}
				} else if (state == 47) {
					setDirection(directionTo(target));
					boolean isSnake = super.subtype == 3;
					// Subtype 3 shoots with a wider random spread (10) and a longer cooldown (30).
					// Planning again afterwards keeps the waypoints pointing at the target.
					walk(this, target, isSnake ? 10 : 5, isSnake ? 30 : 15, true);
					Main.findPath(this, target.col, target.row);
					setState((byte) 52);
				} else if (state == 48) {
					if (stateCounter > 10) {
						target = null;
						searchFailed = true;
						long threatKey = Main.player.key;

						int flank;
						// Turns across the current axis toward the player. Facing along y, the new
						// direction is the sign of the player's x offset, and facing along x it is
						// the sign of the y offset.
						if (Main.dirX(direction) == 0) {
							flank = Main.directionOf(Main.getX(threatKey) - Main.getX(key), 0);
						} else {
							flank = Main.directionOf(0, Main.getY(threatKey) - Main.getY(key));
						}

						setDirection(flank);
						setState((byte) 41);
					}
				} else if (state == 49) {
					if (!findTarget(this, false, false) && stateCounter > 10) {
						setState((byte) 41);
					}
				} else if (state == 50) {
					if (stateCounter > 3) {
						setState((byte) 45);
					}
				} else if (state == 16) {
					if (stateCounter > attackDuration()) {
						setState((byte) 1);
					}
				} else if (state == 17) {
					Unit captor;
					// A captive stays in state 17 only while a subtype 3 or 4 unit shares its
					// tile. Without one it returns to state 1 with sound 4 or 5, chosen by frame
					// parity.
					if ((captor = (Unit) Main.findEntity(col, row, 9, 3, -1, null, -1)) == null) {
						captor = (Unit) Main.findEntity(col, row, 9, 4, -1, null, -1);
					}
					if (captor != null) {
						boolean alive = false;
						for (int i = 2; i >= 0; i--) {
							Unit member;
							if ((member = Main.party[i]) != null && member.state != 17) {
								alive = true;
								break;
							}
						}
						// allCaptured is set only when every filled party slot is in state 17.
						// Otherwise the alarm sounds on every 40th tick.
						if (!alive) {
							Main.allCaptured = true;
						} else if (Main.tick % 40 == 0) {
							Main.playAlarm();
						}
					} else {
						setState((byte) 1);
						Main.playSound(4 + Main.frameCounter % 2);
					}
				} else if (state == 15) {
					Main.updateTransformed();
				} else if (state == 10) {
					// At its target the lift restores its rider's default state and waits in state
					// 12, or removes itself if it has no rider. It then puts back any saved floor
					// tile.
					if (liftTarget == liftPosition) {
						Unit rider;
						if ((rider = partner) != null) {
							rider.setState((byte) Main.getAttribute(9, rider.subtype, 3));
							rider.partner = null;
							setState((byte) 12);
						} else if (super.active) {
							Main.removeEntity(this);
						}

						liftPosition = 0;
						liftTarget = 0;
						if (savedFloor != -1) {
							Main.setFloorTile(col, row, savedFloor, true);
							savedFloor = -1;
						}
						partner = null;

						if (toggleFloor) {
							byte floor = Main.getFloorTile(col, row);
							// A raised tile drops by 2 and any other rises by 2, and the new spot
							// becomes home.
							int delta = Main.isRaisedTile(floor) ? -2 : 2;
							Main.setFloorTile(col, row, (byte) (floor + delta), true);
							refreshLevel();
							homePosition = key;
							homeLevel = level;
							toggleFloor = false;

							if (super.active) {
								Main.removeEntity(this);
							}
						}
					} else {
						// Moves one unit per update and carries the rider's level along.
						if (liftTarget > liftPosition) {
							liftPosition++;
						} else {
							liftPosition--;
						}

						refreshLevel();

						if (partner != null) {
							partner.level = level;
							partner.updateCell();
						}
					}
				} else if (state == 12) {
					// Waits until no other type 9 entity shares its tile before moving the floor
					// in state 11.
					if (Main.findEntity(col, row, 9, -1, -1, this, -1) == null) {
						setState((byte) 11);
					}
				} else if (state == 11) {
					byte floor;
					Main.shiftFloor(!Main.isRaisedTile(floor = Main.getFloorTile(col, row)), this, floor);
				} else if (state == 8) {
					stepSize = 4096;
					// Steps to the tile centre for up to 20 updates, then records the tick in
					// Main.revertTick and goes idle.
					if (!moveToward(direction, 0, 1) || stateCounter > 20) {
						Main.revertTick = Main.tick;
						setState((byte) 1);
					}
				} else if (state == 9) {
					stepSize = 4096;
					// After walking onto the lift, shifts its floor and starts the lift in state
					// 10. Units on the tiles left, right and below are pushed into state 55.
					if (!moveToward(direction, 0, 1) || stateCounter > 20) {
						Unit lift = partner;
						byte floor;
						Main.shiftFloor(Main.isRaisedTile(floor = Main.getFloorTile(lift.col, lift.row)), lift, floor);
						if (this == Main.player) {
							setState((byte) 15);
						} else {
							setState((byte) 0);
						}
						lift.setState((byte) 10);
						pushUnitsAt(lift.col - 1, lift.row, lift.level);
						pushUnitsAt(lift.col + 1, lift.row, lift.level);
						pushUnitsAt(lift.col, lift.row + 1, lift.level);
					}
				} else if (state == 18) {
					// Needs more than 5 updates and a held key to leave.
					if (stateCounter > 5 && Main.inputKeys != 0) {
						setState((byte) 1);
					}
				} else if (state == 13) {
					if (stateCounter == 0) {
						exitDirection = 1;
					}
					stepSize = 4096;
					boolean moved = retargetAndGo(exitDirection, false, false);
					moving = true;
					// moving stays true for the animation even when blocked. The slide ends when
					// the move fails or after 20 updates.
					if (!moved || stateCounter > 19) {
						setState((byte) 0);
						Main.slideFinished = true;
					}
				} else if (state == 14) {
					if (stateCounter == 0) {
						exitDirection = 1;
					}
					stepSize = 4096;
					retargetAndGo(exitDirection, false, false);
					// No stop on a blocked move: the walk lasts 26 updates for the player and 16
					// for others.
					if (stateCounter > (this == Main.player ? 25 : 15)) {
						moving = false;
						setState((byte) 1);
					}
				} else if (state == 4) {
					// States 4 and 6 move in direction 2, states 5 and 7 in direction 8. States 4
					// and 5 remove the unit at the end, states 6 and 7 stop at the tile centre.
					tryMove(2, true);
				} else if (state == 5) {
					tryMove(8, true);
				} else if (state == 6) {
					tryMove(2, false);
				} else if (state == 7) {
					tryMove(8, false);
				} else if (state == 19) {
					if (!moveToward(-1, 0, 1) || stateCounter > 20) {
						setState((byte) 1);
					}
				} else if (state == 55) {
					long center = Main.tileCenter(col, row);
					int centerX = Main.getX(center);
					int centerY = Main.getY(center);
					int posX = Main.getX(key);
					int posY = Main.getY(key);
					// ease toward the tile centre for a few ticks, then resume the saved state
					if (stateCounter <= 3 && (Main.abs(posX - centerX) >= 8192 || Main.abs(posY - centerY) >= 8192)) {
						// Halves the gap each update, e.g. x 0 toward centre 32768 goes to 16384.
						relocate(Main.packXY((centerX + posX) / 2, (centerY + posY) / 2));
						moving = true;
					} else {
						setState((byte) (savedValue >> 32));
					}
				} else if (state == 21) {
					Main.updateIdle(this);
				}
			}
		}

		// A state entered during this update starts counting at 0 on the next one.
		if (state == prevState) {
			stateCounter++;
		}
	}

	/**
	 * Moves horizontally by Main.scaleStep of the direction's x component, and on the 16th update
	 * either removes the unit or snaps it to its tile centre in state 0.
	 */
	private final void tryMove(int dir, boolean dropAway) {
		if (stateCounter == 16) {
			if (dropAway) {
				Main.removeEntity(this);
				return;
			}
			relocate(Main.tileCenter(super.col, super.row));
			setState((byte) 0);
			return;
		}
		relocate(Main.packXY(Main.getX(super.key) + Main.scaleStep(Main.dirX(dir)), Main.getY(super.key)));

		if (state == 6 || state == 7) {
			collides(super.key);
		}
	}

	public final void checkExpiry()
	{
		updateCell();
	}

	/**
	 * Decides how this unit meets another entity. The player recruits a placed unit into the empty
	 * party slot indexed by its subtype, showing message subtype plus 68. A walker meeting a
	 * placed unit tries to capture it. Two walkers return true and two placed units false. Subtype
	 * 6 crushes units beside it while it is in state 6 or 7.
	 */
	public final boolean canInteract(GameCanvas other)
	{
		if (other instanceof Walker) {
			if (((Walker) other).owner == this) {
				return false;
			}
		} else if (other instanceof Unit) {
			Unit n = (Unit) other;
			if (n.isPlaced()) {
				if (this == Main.player) {
					final byte idx = n.subtype;

					if (Main.party[idx] == null) {
						Main.showMessage(idx + 68);
						Main.party[idx] = n;
						return true;
					}
					return false;
				}
				if (isPlaced())
					return false;
				if (isWalking()) {
					return tryDisplace(this, n);
				}
				if (super.subtype == 6) {
					crushIfSliding(n, this);
				}
			} else if (n.isWalking()) {
				if (isWalking()) {
					return true;
				}
				if (isPlaced()) {
					return tryDisplace(n, this);
				}
				if (super.subtype == 6) {
					crushIfSliding(n, this);
				}
			} else {
				// A lift in state 11 returns false only to a unit in state 9. In state 10 it
				// returns true only to a unit facing it.
				if (n.subtype == 7) {
					if (n.state == 11) {
						if (state != 9) {
							return true;
						}
						return false;
					}
					if (n.state == 10) {
						int dir = Main.directionOf(n.col - super.col, n.row - super.row);
						if (direction == dir) {
							return true;
						}
						return false;
					}
					return false;
				}
				if (n.subtype == 6 && (isPlaced() || isWalking())) {
					crushIfSliding(this, n);
				}
			}
		}

		return true;
	}

	/**
	 * Toggles self off when it shares a level with a neighbour in state 6 or 7.
	 */
	private static void crushIfSliding(Unit self, Unit neighbor)
	{
		if (self.level != neighbor.level)
			return;

		byte s = neighbor.state;
		if (s == 6 || s == 7) {
			self.onToggle(true);
		}
	}

	public final boolean isTarget()
	{
		return true;
	}

	/**
	 * Setting the current state again is ignored so the counter keeps running. flagged tracks
	 * whether the state is nonzero.
	 */
	final void setState(byte val)
	{
		if (state == val)
			return;
		state = val;
		stateCounter = 0;
		super.flagged = val != 0;
	}

	/**
	 * Turns attribute 2 into a fixed-point step, e.g. 200 gives 819200 / 100 = 8192. A ramp moving
	 * 1 or 4 cuts it to a third, and the result never goes below 4096.
	 */
	final int getSpeed()
	{
		boolean walking = isWalking();
		int speed;
		if (walking) {
			speed = (Main.getAttribute(super.type, super.subtype, 2) << 12) / 100;
		} else {
			speed = (Main.getAttribute(super.type, super.subtype, 2) << 12) * 60 / 6000;
		}
		if (Main.isRampTile(Main.getFloorTile(super.col, super.row))
				&& (direction == 1 || direction == 4)) {
			speed /= 3;
		}
		if (speed > 4096)
			return speed;
		return 4096;
	}

	final int directionTo(Unit a)
	{
		long k = a.key;
		return Main.directionOf(Main.getX(k) - Main.getX(super.key),
				Main.getY(k) - Main.getY(super.key));
	}

	/**
	 * Moves toward the own tile's centre, allowing toleranceX tile steps of 4096 in x.
	 */
	final boolean moveToward(int dir, int iX, int toleranceX)
	{
		return tryStep(dir, 0, toleranceX, Main.tileCenter(super.col, super.row));
	}

	/**
	 * Returns false once within tolerance of the target (after a final move onto it) or when a
	 * half-way move is blocked. Otherwise it moves half the gap, the x gap first if above 4096,
	 * e.g. x 0 toward 20000 goes to 10000, then updates facing and returns true.
	 */
	private boolean tryStep(int dir, int offsetY, int toleranceX, long targetKey)
	{
		int px = Main.getX(targetKey);
		int py = Main.getY(targetKey) + offsetY * 4096;
		int cx = Main.getX(super.key);
		int cy = Main.getY(super.key);
		int i = px - cx;
		int j = py - cy;
		int ai = Main.abs(i);
		int aj = Main.abs(j);

		if (ai <= toleranceX * 4096 && aj <= 4096) {
			moving = false;
			tryMoveTo(px, py);
			return false;
		}
		if (ai > 4096) {
			if (tryMoveTo((cx + px) / 2, cy)) {
				moving = false;
				return false;
			}
		} else if (tryMoveTo(cx, (cy + py) / 2)) {
			moving = false;
			return false;
		}

		if (dir != -1) {
			setDirection(dir);
		} else {
			setDirection(Main.directionOf(i, j));
		}
		moving = true;
		return true;
	}

	/**
	 * Returns true when blocked, and moves only when not blocked.
	 */
	private final boolean tryMoveTo(int x, int y)
	{
		boolean fail;
		if (!(fail = collides(Main.packXY(x, y)))) {
			Main.moveEntity(this, x, y, false);
		}
		return fail;
	}

	final boolean isWalking()
	{
		return super.subtype == 3 || super.subtype == 4;
	}

	final boolean isPlaced()
	{
		return super.subtype == 1 || super.subtype == 0 || super.subtype == 2;
	}

	final int pickFrame(int f0, int f1, int spriteRow)
	{
		// In stage 12, states 16 and 17 loop through 16 frames, one per call. Otherwise the frame
		// is the row spriteRow * 4 plus the moving cycle modulo 4.
		if (state != 17 && state != 16 || Main.currentStage() != 12) {
			// Standing still sets animFrame to 0, so walking starts its cycle from the first
			// frame.
			int frame = spriteRow << 2;
			if (moving) {
				frame += cycleFrame() % 4;
			} else {
				super.animFrame = 0;
			}
			return frame;
		}
		super.animFrame++;
		return super.animFrame % 16;
	}

	/**
	 * Advances animFrame once every attribute-4 ticks, e.g. with rate 3 a frame last stepped at
	 * tick 10 steps again at tick 13.
	 */
	final int cycleFrame() {
		int frameRate = Main.getAttribute(super.type, super.subtype, 4);
		int now;

		if ((now = Main.tick) - super.animTick >= frameRate) {
			super.animTick = now;
			super.animFrame++;
		}

		return super.animFrame;
	}

	/**
	 * Direction 0 is ignored. A player's turn records each nonzero axis component in Main.lastDirX
	 * and lastDirY, so a vertical turn keeps the last horizontal sign.
	 */
	final void setDirection(int val) {
		if (val == 0)
			return;

		if (this == Main.player && val != direction) {
			int a = Main.dirX(val);
			int b = Main.dirY(val);

			if (a != 0) {
				Main.lastDirX = a;
			}

			if (b != 0) {
				Main.lastDirY = b;
			}
		}

		direction = (byte) val;
	}

	final boolean retargetAndGo(int dir, boolean align, boolean updateSpeed)
	{
		// Direction 0 fails outright. Otherwise the facing is set even when the move fails.
		if (dir == 0)
			return false;
		boolean success = moveInDirection(dir, align);
		if (success) {
			moving = true;

			// stepSize is the step length. It grows by 4096 per successful step up to getSpeed(), and
			// shrinks by 4096 per blocked step, never below 4096.
			if (updateSpeed) {
				// For example, with max 10000, stepSize goes 4096, 8192, 12288 and is clamped back
				// to 10000 on the next successful call.
				final int max = getSpeed();
				if (stepSize > max) {
					stepSize = max;
				}
				if (stepSize < max) {
					stepSize += 4096;
				}
			}
		} else if (updateSpeed && stepSize > 4096) {
			stepSize -= 4096;
		}
		setDirection(dir);
		return success;
	}

	final boolean moveInDirection(int dir, boolean setAngle)
	{
		if (setAngle)
			setDirection(dir);

		// directions 1 and 4 move along y, the others along x
		boolean vert = (dir & 5) != 0;
		int side;
		int forward;
		int x;
		int y;
		int sizeAcross;
		int sizeAlong;
		int ownTile;

		// The axes are swapped so that x is across the motion and y is along it, and one body of
		// code serves both directions.
		if (vert) {
			side = Main.dirX(dir);
			forward = Main.dirY(dir);
			x = Main.getX(super.key);
			y = Main.getY(super.key);
			sizeAcross = width();
			sizeAlong = height();
			ownTile = super.row;
		} else {
			side = Main.dirY(dir);
			forward = Main.dirX(dir);
			x = Main.getY(super.key);
			y = Main.getX(super.key);
			sizeAcross = height();
			sizeAlong = width();
			ownTile = super.col;
		}
		int newX = x;
		int initY = y;
		int halfAcross = sizeAcross / 2;
		int halfAlong = sizeAlong / 2;
		// The probe point is the body's leading edge plus one step of length stepSize.
		int probe = y + forward * (sizeAlong / 2 + stepSize);

		int newDir;
		// Leaving the map counts as fully blocked.
		if (!(vert ? Main.isInsideMap(x, probe) : Main.isInsideMap(probe, x))) {
			newDir = 0;
		} else {
			int probeTile;
			// Blocking is tested only when the probe enters a new tile, at the tiles under both
			// edges across the body. Bit 1 marks the low edge blocked and bit 2 the high edge.
			if ((probeTile = probe < 0 ? (probe - 65536) / 65536 : probe / 65536) != ownTile) {
				int edge = x - sizeAcross / 2;
				int leftTile = edge < 0 ? (edge - 65536) / 65536 : edge / 65536;

				int blocked = ((vert ? Main.isBlocked(this, leftTile, probeTile, x, probe, level, true, false)
						: Main.isBlocked(this, probeTile, leftTile, probe, x, level, true, false)) ? 1 : 0);

				edge = x + sizeAcross / 2 - 1;
				int rightTile = edge < 0 ? (edge - 65536) / 65536 : edge / 65536;

				// When both edges sit in one tile and the low edge is clear, that single test
				// covers the whole body.
				if (blocked != 0 || leftTile != rightTile) {
					blocked |= (vert ? Main.isBlocked(this, rightTile, probeTile, x, probe, level, true, false)
							: Main.isBlocked(this, probeTile, rightTile, probe, x, level, true, false)) ? 2 : 0;

					// One blocked edge turns the move toward the open side to slide round the
					// corner. Both blocked gives 0.
					if (blocked == 1) {
						newDir = vert ? 2 : 4;
					} else if (blocked == 2) {
						newDir = vert ? 8 : 1;
					} else if (blocked == 3) {
						newDir = 0;
					} else {
						newDir = dir;
					}
				} else {
					newDir = dir;
				}
			} else {
				newDir = dir;
			}
		}

		int newY;
		if (newDir != dir) {
			// This is where the leading edge sits flush with the next tile's boundary. Example:
			// tile 3, half size 6144, forward = +1 gives 196608 + 32768 + 26624 = 256000, and 256000
			// + 6144 = 262144, the start of tile 4.
			int aligned = (ownTile << 16) + 32768 + forward * (32768 - halfAlong);

			// If the body is already flush and a turn was found, it moves sideways by at most one
			// speed step toward the tile's centre line, offset by side. It recurses once with
			// setAngle false, and the shortened stepSize remains set afterwards.
			if (forward * (aligned - initY) <= 0) {
				if (setAngle && newDir != 0) {
					int dist = ((vert ? super.col : super.row) << 16) + 32768 + side * (32768 - halfAcross) - newX;
					int max = getSpeed();
					dist = dist < 0 ? -dist : dist;
					stepSize = max < dist ? max : dist;
					return moveInDirection(newDir, false);
				}
				return false;
			}
			newY = aligned;
		} else {
			newX = x + side * stepSize;
			newY = y + forward * stepSize;
		}

		// The move is dropped if the new position collides or the unit is no longer active.
		if (collides(vert ? Main.packXY(newX, newY) : Main.packXY(newY, newX))) {
			return false;
		}

		if (!super.active) {
			return false;
		}
		if (vert) {
			Main.moveEntity(this, newX, newY, false);
		} else {
			Main.moveEntity(this, newY, newX, false);
		}

		// The height is refreshed after every move, since ramps change it.
		refreshLevel();
		return true;
	}

	/**
	 * Point ahead of the unit where walk launches Walkers. It is farther ahead while moving, e.g.
	 * facing 2 while moving gives +40960 in x and -4096 in y.
	 */
	final long projectedPosition() {
		if (GameCanvas.verifyHash6()) {
			return 0L;
		}
		int i;
		int j;

		// offset in front of the unit, depending on facing and movement
		switch (direction) {
			case 1:
				i = 24576;
				j = moving ? -24576 : -12288;
				break;
			case 2:
				i = moving ? 40960 : 16384;
				j = moving ? -4096 : 0;
				break;
			case 4:
				i = -24576;
				j = moving ? 24576 : 4096;
				break;
			default:
				i = moving ? -40960 : -16384;
				j = moving ? -4096 : 0;
				break;
		}

		return Main.addPositions(super.key, Main.packXY(i, j));
	}

	/**
	 * Tries a random direction and then two clockwise turns, scanning each in a straight line
	 * until a tile is off the map or blocked. The first attractor reached sets the facing and
	 * state 49. Each ramp tile moves the probe height by 4096, up for direction 1 and down for 4.
	 */
	private static boolean searchNearby(Unit self)
	{
		int dir = Main.randomDirection();

		for (int i = 2; i >= 0; i--) {
			int probeLevel = self.level;
			int dx = Main.dirX(dir);
			int dy = Main.dirY(dir);
			int checkCol = self.col + dx;
			int checkRow = self.row + dy;
			boolean ok;

			while (true) {
				if (Main.isValidTile(checkCol, checkRow)) {
					if (Main.isRampTile(Main.getFloorTile(checkCol, checkRow))) {
						if (dir == 1) {
							probeLevel += 4096;
						} else if (dir == 4) {
							probeLevel -= 4096;
						}
					}

					if (!Main.isBlocked(self, checkCol, checkRow, Main.tileToFixed(checkCol),
							Main.tileToFixed(checkRow), probeLevel, true, false)) {
						if (Main.isAttractorTile(Main.getObjectTile(checkCol, checkRow))) {
							ok = true;
							break;
						}
						checkCol += dx;
						checkRow += dy;
						continue;
					}
				}
				ok = false;
				break;
			}

			if (ok) {
				self.searchFailed = false;
				self.setDirection(dir);
				self.setState((byte) 49);
				return true;
			}

			dir = Main.rotateCW(dir);
		}
		return false;
	}

	/**
	 * Tests up to three directions turned one way, picked at random. The first is one turn from
	 * dir, so dir itself is never chosen; a random start is used when dir is 0. If all three are
	 * blocked nothing changes.
	 */
	private static void turnAside(Unit self, int dir, boolean lookAround) {
		boolean clockwise = Main.random(2) == 0;

		if (dir != 0) {
			dir = clockwise ? Main.rotateCW(dir) : Main.rotateCCW(dir);
		} else {
			dir = Main.randomDirection();
		}

		for (int i = 2; i >= 0; i--) {
			if (!Main.isDirectionBlocked(self, dir)) {
				self.setDirection(dir);
				self.setState(lookAround ? (byte) 49 : (byte) 41);
				return;
			}
			dir = clockwise ? Main.rotateCW(dir) : Main.rotateCCW(dir);
		}
	}

	private static final boolean followWaypoints(Unit me)
	{
		// Unpacks column and row, e.g. 0x0305 gives column 3, row 5.
		final short val = me.waypoints[me.waypointIndex];
		final int tX = val >> 8;
		final int tY = val & 0xff;
		if (me.col == tX && me.row == tY) {
			// If the next waypoint lies straight ahead in the current facing, the unit keeps
			// moving without centring, which keeps its speed.
			if (me.waypointIndex > 0) {
				int prev = me.waypointIndex - 1;
				int nextDir = Main.directionOf((me.waypoints[prev] >> 8) - tX,
						(me.waypoints[prev] & 0xff) - tY);
				if (nextDir == me.direction) {
					me.retargetAndGo(me.direction, false, true);
					me.waypointIndex--;
					return true;
				}
			}
			// Centres loosely (x tolerance 5 steps) before taking the next waypoint.
			if (!me.moveToward(-1, 0, 5)) {
				me.waypointIndex--;
			}
		} else {
			me.retargetAndGo(Main.directionOf(tX - me.col, tY - me.row), true, true);
			// After more than 50 ticks without movement it re-plans toward the target (state 52)
			// or the path's end. A findPath result other than 1 gives up and returns false.
			if (!me.moving) {
				if (me.stuckTick == -1) {
					me.stuckTick = Main.tick;
				} else if (Main.tick - me.stuckTick > 50) {
					me.stuckTick = -1;

					int eX;
					int eY;
					if (me.state == 52 && me.target != null) {
						eX = me.target.col;
						eY = me.target.row;
					} else {
						short first = me.waypoints[0];
						eX = first >> 8;
						eY = first & 0xff;
					}

					if (Main.findPath(me, eX, eY) != 1) {
						giveUp(me);
						return false;
					}
				}
				me.moving = false;
			} else {
				me.stuckTick = -1;
			}
		}
		return true;
	}

	/**
	 * Turns each eligible walker toward pos, saving its old direction in savedValue. A visible
	 * target sends it to state 50; otherwise it enters state 44 to look around, and its think
	 * timer restarts so it ignores new alerts for a while.
	 */
	static final void alertNearby(final long pos, final int range, boolean needSight) {
		for (GameCanvas n = Main.firstEntity(); n != null; n = n.nextActive()) {
			Unit u;
			if (n instanceof Unit && (u = (Unit) n).isWalking()
					&& Main.tick - u.idleThinkTimer > 67
					&& Main.canAct(u)
					&& Main.isWithin(pos, u.key, range)
					&& (!needSight || canSee(u, pos, 327680))) {
				u.savedValue = u.direction;
				u.direction = (byte) Main.directionOf(Main.getX(pos) - Main.getX(u.key),
						Main.getY(pos) - Main.getY(u.key));
				if (!findTarget(u, false, true)) {
					u.setState((byte) 44);
					u.scheduleThink(Main.tick);
				}
			}
		}
	}

	/**
	 * Keeps the current target while the player stands still. Otherwise it scores each visible
	 * party member as subtype, +10 in state 16, -10 in state 17 and -30 when not dirty, so subtype
	 * 1 held and not dirty scores -39. Ties keep the higher slot, and the current target is the
	 * fallback.
	 */
	private static Unit findTarget(Unit self, boolean roaming) {
		Unit current;
		if ((current = self.target) != null && !Main.player.moving) {
			return current;
		}
		Unit ret = null;
		int weight = Integer.MIN_VALUE;

		for (int t = 2; t >= 0; t--) {
			final Unit n = Main.party[t];
			if (n != null) {
				int d = n.subtype;
				if (n.state == 16) {
					d += 10;
				} else if (n.state == 17) {
					d -= 10;
				}

				if (!n.dirty) {
					d -= 30;
				}

				if (d > weight && canSee(self, n.key, n.level, roaming)) {
					ret = n;
					weight = d;
				}
			}
		}

		if (ret == null)
			ret = current;
		return ret;
	}

	/**
	 * Needs range and clear sight. Unless roaming, the target must also lie within 70 degrees of
	 * the facing, e.g. 100 degrees against a facing of 350 differs by 110 and fails.
	 */
	private static boolean canSee(Unit self, long targetKey, int targetLevel, boolean roaming) {
		if (!canSee(self, targetKey, 327680))
			return false;

		if (roaming) {
			return true;
		}
		int a = Main.abs(Main.angleOf(Main.subtractPositions(targetKey, self.key))
				- Main.directionAngle(self.direction));
		if (a > 180)
			a = 360 - a;
		return a < 70;
	}

	/**
	 * Samples the line about four times per tile plus the start, e.g. 131072 apart gives 8 steps
	 * and 9 samples. Ramps update the ray height, while canStep returning true or a subtype 6 unit
	 * on a sampled tile ends sight.
	 */
	static final boolean canSee(Unit self, long targetKey, int range) {
		long ownKey = self.key;
		int xE = Main.getX(targetKey);
		int yE = Main.getY(targetKey);
		int xS = Main.getX(ownKey);
		int yS = Main.getY(ownKey);

		if (!Main.isWithin(ownKey, targetKey, range))
			return false;

		int checkX = xS;
		int checkY = yS;
		int ray = self.level;

		int steps = Main.max(1, 4 * Main.max(Main.abs(checkX - xE), Main.abs(checkY - yE)) / 65536);

		int dX = (xE - checkX) / steps;
		int dY = (yE - checkY) / steps;
		boolean canSee = true;

		// walk along the line of sight one sample at a time
		for (int i = steps; i >= 0; i--) {
			int tX = checkX < 0 ? (checkX - 65536) / 65536 : checkX / 65536;
			int tY = checkY < 0 ? (checkY - 65536) / 65536 : checkY / 65536;

			byte f = Main.getFloorTile(tX, tY);
			if (Main.isRampTile(f)) {
				ray = Main.levelAt(tX, tY, f, checkY % 65536);
			} else {
				if (Main.canStep(f, tX, tY, checkX, checkY, ray)) {
					canSee = false;
					break;
				}
				if (Main.findEntity(tX, tY, 9, 6, -1, null, -1) != null) {
					canSee = false;
					break;
				}
			}

			checkX += dX;
			checkY += dY;
		}

		return canSee;
	}

	/**
	 * Launches a Walker aimed from projectedPosition at the target with a random spread of delay
	 * degrees, reduced to 1 when within 131072. It returns null inside the min cooldown (-1 skips
	 * this check) or within 50 ticks of spotting the player. The cooldown and lost-sight timer
	 * reset only when a Walker is made.
	 */
	static final Walker walk(Unit self, Unit target, int delay, int min, boolean sightBlocked)
	{
		int now = Main.tick;

		if (min != -1 && now - self.lastAttackTick < min
				|| self.playerSpottedTick != -1 && now - self.playerSpottedTick < 50) {
			return null;
		}

		if (Main.isWithin(target.key, self.key, 131072)) {
			delay = 1;
		}

		long pos = self.projectedPosition();
		Walker w;
		if ((w = Walker.create(self, pos,
				360 + Main.angleOf(Main.subtractPositions(target.key, pos)) + Main.random(delay) - delay / 2,
				28672, sightBlocked, false)) == null) {
			return null;
		}

		self.lastAttackTick = now;
		self.blockedTicks = -1;
		return w;
	}

	/**
	 * On success it also faces the target and enters state 50 when hesitating, or 45 when not.
	 */
	private static boolean findTarget(Unit self, boolean z, boolean hesitate) {
		Unit t;

		if ((t = findTarget(self, false)) != null) {
			self.setTarget(t);
			self.setDirection(self.directionTo(self.target));
			self.setState(hesitate ? (byte) 50 : (byte) 45);
			return true;
		}
		return false;
	}

	/**
	 * Clears pursuit and enters state 48, which later turns toward the player.
	 */
	private static void giveUp(Unit self)
	{
		self.blockedTicks = -1;
		self.searchFailed = true;
		self.target = null;
		self.setState((byte) 48);
	}

	/**
	 * Sends only the first walker in range that has a path to the tile into state 53.
	 */
	static final void alertToTile(int col, int row, int range)
	{
		long key = Main.tileCenter(col, row);
		for (GameCanvas n = Main.firstEntity(); n != null; n = n.nextActive()) {
			Unit u;
			if (n instanceof Unit && (u = (Unit) n).isWalking() && Main.canAct(u)
					&& Main.isWithin(key, u.key, range) && Main.findPath(u, col, row) == 1) {
				u.target = null;
				u.setState((byte) 53);
				u.scheduleThink(Main.tick);
				return;
			}
		}
	}

	/**
	 * Captures captive unless it is already held or more than 2456 level units away. A unit in no
	 * party slot only returns true. Any unit already held in the 3 by 3 tiles around the captor is
	 * released to state 1 first.
	 */
	private static boolean tryDisplace(Unit self, final Unit captive)
	{
		if (captive.state == 17)
			return false;
		if (Main.abs(self.level - captive.level) >= 2457)
			return false;
		if (Main.party[captive.subtype] == null)
			return true;

		self.setDirection(self.directionTo(captive));
		final int x = self.col;
		final int row = self.row;
		for (int i = x - 1; i <= x + 1; i++) {
			for (int j = row - 1; j <= row + 1; j++) {
				for (GameCanvas k = Main.firstInCell(i, j); k != null; k = k.getParent()) {
					Unit held;
					if (k instanceof Unit && (held = (Unit) k).state == 17) {
						held.setState((byte) 1);
					}
				}
			}
		}

		captive.setState((byte) 17);
		// The captor steps onto the captive, so that state 17 finds him in the captive's tile.
		Main.moveEntity(self, Main.getX(captive.key), Main.getY(captive.key), false);
		self.setTarget(captive);
		return true;
	}

	private static void pushUnitsAt(int col, int row, int level)
	{
		for (GameCanvas n = Main.firstInCell(col, row); n != null; n = n.getParent()) {
			Unit u;
			if (n instanceof Unit && ((u = (Unit) n).isPlaced() || u.isWalking()) && u.level == level) {
				// State 55 brings back the saved state once easing ends. It goes above the low bits,
				// where states 40 and 44 keep a direction.
				u.savedValue = u.savedValue & 0xffffffffL | (long) u.state << 32;
				u.setState((byte) 55);
			}
		}
	}
}
