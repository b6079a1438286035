final class Unit extends GameCanvas
{
	private Unit target;
	byte direction = 4;
	protected int width = 4096;
	byte state;
	private int stateCounter;
	long savedValue;
	private boolean acted;
	boolean moving;
	int lastAttackTick;
	private int playerSpottedTick;
	int returnPosX;
	int returnPosY;
	long homePosition;
	int homeLevel;
	Unit partner;
	byte savedFloor;
	int liftPosition;
	int liftTarget;
	boolean toggleFloor;
	int marker;
	private boolean searchFailed;
	static boolean enemiesFrozen;
	private int idleThinkTimer;
	// each entry holds the column in the high byte and the row in the low byte
	short[] waypoints;
	int waypointIndex;
	private int blockedTicks;
	private int stuckTick;
	private int bridgeTick;
	private int exitDirection;

	Unit(byte type, int returnX, int returnY)
	{
		super((byte) 9, type);
		setState((byte) Main.getAttribute(super.type, type, 3));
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
		// Only walking units get a path buffer, of 40 entries.
		if (isWalking()) {
			waypointIndex = 0;
			waypoints = new short[40];
		}
		stuckTick = -1;
		playerSpottedTick = -1;
		bridgeTick = -1;
	}

	static Unit create(byte type, int col, int row, int returnX, int returnY)
	{
		Unit u = new Unit(type, returnX, returnY);
		u.place(Main.packXY(Main.tileToFixed(col), Main.tileToFixed(row)));
		// Home is taken after place(), so it matches the position and level that place() set.
		u.homePosition = u.key;
		u.homeLevel = u.level;
		return u;
	}

	final int attackDuration()
	{
		if (super.subtype == 2 && Main.player != this) {
			return 10;
		}
		return 20;
	}

	private void scheduleThink(int now)
	{
		idleThinkTimer = now + Main.random(10) - 5;
	}

	public final void setTarget(Unit t)
	{
		if (t == target) {
			return;
		}
		target = t;
	}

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
						GameCanvas itm = GameCanvas.spawn(lucky ? (byte) 9 : (byte) 10,
								Main.tileCenter(x, y), Main.player.level);
						itm.variant = 13408614;
					} else if (tile == 60) {
						setState((byte) 19);
					} else if (Main.isCollectibleTile(tile)) {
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
			// A patrolling walker that reaches an attractor tile centres itself (state 42). Then
			// state 43 reads its new heading from the tile.
			if (!Main.isBusy(this) && state == 41 && Main.isAttractorTile(tile)) {
				setState((byte) 42);
			} else {
				applyTile(x, y, floor);
			}
		}
		acted = true;
	}

	public final void onRelease(int x, int y) {
		if (this == Main.player) {
			byte tile;

			// Stepping off tile 60 with no unit on it turns it back into 33.
			if ((tile = Main.getObjectTile(x, y)) == 60
					&& Main.findEntity(x, y, 9, -1, -1, null, super.level) == null) {
				Main.setObjectTile(x, y, (byte) 33);
				Main.redrawTile(x, y);
				Main.onItemPlaced();
				return;
			}
			// This pairs with state 8, which sets revertTick on finishing. Leaving the tile clears
			// it.
			if (super.subtype == 0 && (tile == 34 || tile == 35)) {
				Main.revertTick = -1;
			}
		}
	}

	private void applyTile(int x, int y, byte tile) {
		if (GameCanvas.verifyHash6())
			return;

		if (Main.isTransformTile(tile)
				&& (Unit) Main.findEntity(x, y, 9, 7, 0, null, -1) == null)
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

	final boolean isSolid()
	{
		return !(isWalking() || isPlaced());
	}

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
				GameCanvas itm = GameCanvas.spawn((byte) 15, super.key, super.level);
				itm.variant = super.subtype;
				Main.onEnemyDefeated(returnPosX, returnPosY);
			}
		}

		if (super.active) {
			Main.removeEntity(this);
		}
	}

	public final void onStart() {
		width = 4096;
		moving = false;
		super.baseX = 0;
		super.baseY = 0;

		if (isPlaced()) {
			boolean inParty = false;
			// Party members start by walking in (state 14).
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

	public final void onEnd() {
		// State 1 skips all updates and does not advance stateCounter.
		if (state == 1) {
			return;
		}
		moving = false;
		byte prevState = state;
		acted = false;

		update: {
			// enemiesFrozen stops only walking units. State 0 never updates.
			if ((!enemiesFrozen || !isWalking()) && state != 0) {
				if (state == 40) {
					target = null;

					if (!searchNearby(this)) {
						searchFailed = true;
						alertNearby(this, (int) savedValue, true);
					}
				} else if (state == 41) {
					// After a dodge, the unit runs at 1.5 times speed. For up to 5 ticks it keeps
					// going without alignment or acceleration.
					if (bridgeTick != -1) {
						width = getSpeed() * 3 / 2;
					}
					boolean moved = retargetAndGo(direction, bridgeTick == -1, bridgeTick == -1);
					if (bridgeTick != -1) {
						if (moved && Main.tick - bridgeTick < 5L) {
							break update;
						}
						bridgeTick = -1;
					}

					if (state == 41 && !findTarget(this, false, false)
							&& (!searchFailed || !acted || !searchNearby(this))
							&& !moved && stateCounter > 10) {
						setState((byte) 40);
						savedValue = direction;
					}
				} else if (state == 42) {
					width = 4096;
					if (!moveToward(-1, 0, 1) || stateCounter > 20) {
						setState((byte) 43);
					}
				} else if (state == 43) {
					if (!findTarget(this, false, false) && stateCounter > Main.random(6)) {
						searchFailed = false;
						byte tile;
						if ((tile = Main.getObjectTile(col, row)) == 17) {
							alertNearby(this, 0, true);
						} else {
							// direction tiles start at 13
							setDirection(1 << tile - 13);
							setState((byte) 41);
						}
					}
				} else if (state == 44) {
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
						if ((r = Main.findPath(this,
								ttX < 0 ? (ttX - 65536) / 65536 : ttX / 65536,
								ttY < 0 ? (ttY - 65536) / 65536 : ttY / 65536)) != 1 && r != 2) {
							giveUp(this);
						} else {
							setState((byte) 52);
						}
					}
				} else if (state == 52) {
					if (super.subtype == 4) {
						int x = col;
						int y = row;
						int dx = Main.dirX(direction);
						int dy = Main.dirY(direction);
						boolean dodged = false;
						// A subtype 4 unit scans its own tile and four ahead for a Walker owned by
						// a placed unit, and sidesteps if it finds one.
						for (int i = 4; i >= 0; i--) {
							Walker w;
							if ((w = (Walker) Main.findEntity(x, y, 10, 2, -1, null, -1)) != null
									&& w.owner.isPlaced()) {
								alertNearby(this, direction, false);
								bridgeTick = (int) Main.tick;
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

					if (t != null && t.state == 17) {
						Unit mouse = Main.player;
						if (mouse.moving
								&& Main.isWithin(mouse.key, key, 327680)
								&& isSafeAngle(this, mouse.key, 327680)) {
							setTarget(mouse);
							playerSpottedTick = (int) Main.tick;
							setState((byte) 52);
							Main.findPath(this, mouse.col, mouse.row);
						}
					} else {
						GameCanvas current = target;
						if (!(current != null && current.col == col && current.row == row
								&& !tryStep(direction, 0, 1, current.key))) {
							if (t != target) {
								setState((byte) 45);
								blockedTicks = -1;
							} else if (waypointIndex < 0) {
								boolean found = false;
								if (isSafeAngle(this, target.key, level, true)) {
									blockedTicks = -1;
									found = true;
								} else if (blockedTicks == -1
										|| Main.tick - blockedTicks < (super.subtype == 3 ? 250 : 330)) {
									found = true;
									if (blockedTicks == -1) {
										blockedTicks = (int) Main.tick;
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
								if (Main.tick - lastAttackTick >= (isSnake ? 30 : 15)
										&& Main.isWithin(last.key, key, isSnake ? 196608 : 262144)
										&& isSafeAngle(this, last.key, 327680)) {
									setState((byte) 46);
									attacked = true;
								} else {
									attacked = false;
								}
								if (attacked) {
									blockedTicks = -1;
								}

								// periodically re-plan when the target is in sight
								if (stateCounter % 14 == 0 && isSafeAngle(this, t.key, level, true)) {
									Main.findPath(this, t.col, t.row);
								}
							}
						}
					}
				} else if (state == 53) {
					if (findTarget(this, false) != null) {
						setState((byte) 45);
						blockedTicks = -1;
					} else if (waypointIndex < 0) {
						giveUp(this);
					} else {
						followWaypoints(this);
					}
				} else if (state == 46) {
					if (stateCounter > 1) {
						setDirection(distanceTo(target));
						setState((byte) 47);
					}
				} else if (state == 47) {
					setDirection(distanceTo(target));
					boolean isSnake = super.subtype == 3;
					walk(this, target, isSnake ? 10 : 5, isSnake ? 30 : 15, true);
					Main.findPath(this, target.col, target.row);
					setState((byte) 52);
				} else if (state == 48) {
					if (stateCounter > 10) {
						target = null;
						searchFailed = true;
						long threatKey = Main.player.key;

						int flank;
						// The unit turns sideways toward the player: along x when facing along y,
						// and the other way round.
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
					if ((captor = (Unit) Main.findEntity(col, row, 9, 3, -1, null, -1)) == null) {
						captor = (Unit) Main.findEntity(col, row, 9, 4, -1, null, -1);
					}
					if (captor != null) {
						boolean alive = false;
						for (int i = 2; i >= 0; i--) {
							Unit k2;
							if ((k2 = Main.party[i]) != null && k2.state != 17) {
								alive = true;
								break;
							}
						}
						if (!alive) {
							Main.allCaptured = true;
						} else if (Main.tick % 40L == 0L) {
							Main.playAlarm();
						}
					} else {
						setState((byte) 1);
						Main.playSound(4 + Main.frameCounter % 2);
					}
				} else if (state == 15) {
					Main.updateTransformed();
				} else if (state == 10) {
					// The lift moves one step per tick until liftPosition reaches liftTarget,
					// carrying its partner's level with it.
					if (liftTarget == liftPosition) {
						Unit rider;
						if ((rider = partner) != null) {
							// On arrival the rider gets back the default state from attribute 3.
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
							// The floor tile switches by 2 between its raised and lowered forms.
							// Home is then moved to match.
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
					if (Main.findEntity(col, row, 9, -1, -1, this, -1) == null) {
						setState((byte) 11);
					}
				} else if (state == 11) {
					byte floor;
					Main.shiftFloor(!Main.isRaisedTile(floor = Main.getFloorTile(col, row)), this, floor);
				} else if (state == 8) {
					width = 4096;
					if (!moveToward(direction, 0, 1) || stateCounter > 20) {
						Main.revertTick = (int) Main.tick;
						setState((byte) 1);
					}
				} else if (state == 9) {
					width = 4096;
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
						// Units in the cells left, right and below the lift are pushed to state
						// 55, but not the cell above.
						pushUnitsAt(lift.col - 1, lift.row, lift.level);
						pushUnitsAt(lift.col + 1, lift.row, lift.level);
						pushUnitsAt(lift.col, lift.row + 1, lift.level);
					}
				} else if (state == 18) {
					if (stateCounter > 5 && Main.inputKeys != 0) {
						setState((byte) 1);
					}
				} else if (state == 13) {
					if (stateCounter == 0) {
						exitDirection = 1;
					}
					width = 4096;
					boolean moved = retargetAndGo(exitDirection, false, false);
					moving = true;
					if (!moved || stateCounter > 19) {
						setState((byte) 0);
						Main.slideFinished = true;
					}
				} else if (state == 14) {
					if (stateCounter == 0) {
						exitDirection = 1;
					}
					width = 4096;
					retargetAndGo(exitDirection, false, false);
					if (stateCounter > (this == Main.player ? 25 : 15)) {
						moving = false;
						setState((byte) 1);
					}
				} else if (state == 4) {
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

		// stateCounter is 0 on the first tick after a state change. It counts up only while the
		// state holds.
		if (state == prevState) {
			stateCounter++;
		}
	}

	private final void tryMove(int absZ, boolean balloonPhase) {
		if (stateCounter == 16) {
			if (balloonPhase) {
				Main.removeEntity(this);
				return;
			}
			relocate(Main.tileCenter(super.col, super.row));
			setState((byte) 0);
			return;
		}
		relocate(Main.packXY(Main.getX(super.key) + Main.scaleStep(Main.dirX(absZ)), Main.getY(super.key)));

		if (state == 6 || state == 7) {
			collides(super.key);
		}
	}

	public final void checkExpiry()
	{
		updateCell();
	}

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

					// The party is indexed by subtype. Only placed subtypes 0 to 2 can fill its
					// three slots.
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
					alertNeighbor(n, this);
				}
			} else if (n.isWalking()) {
				if (isWalking()) {
					return true;
				}
				if (isPlaced()) {
					return tryDisplace(n, this);
				}
				if (super.subtype == 6) {
					alertNeighbor(n, this);
				}
			} else {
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
					alertNeighbor(this, n);
				}
			}
		}

		return true;
	}

	private static void alertNeighbor(Unit self, Unit neighbor)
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

	final void setState(byte val)
	{
		// Setting the same state again does not reset stateCounter. flagged follows whether the
		// state is nonzero.
		if (state == val)
			return;
		state = val;
		stateCounter = 0;
		super.flagged = val != 0;
	}

	final int getSpeed()
	{
		boolean type = isWalking();
		int speed;
		if (type) {
			// Both branches scale attribute 2 by 4096 / 100. For example, 250 gives 10240. On a
			// ramp, directions 1 and 4 run at a third, and the result is never below 4096.
			speed = (Main.getAttribute(super.type, super.subtype, 2) << 12) / 100;
		} else {
			speed = (Main.getAttribute(super.type, super.subtype, 2) << 12) * 60 / 6000;
		}
		if (Main.isRampTile(Main.getFloorTile(super.col, super.row))
				&& (direction == 1 || direction == 4)) {
			speed /= 3;
		}
		if (type)
			speed = speed * 100 / 100;
		if (speed > 4096)
			return speed;
		return 4096;
	}

	final int distanceTo(Unit a)
	{
		long k = a.key;
		return Main.directionOf(Main.getX(k) - Main.getX(super.key),
				Main.getY(k) - Main.getY(super.key));
	}

	final boolean moveToward(int dir, int iX, int iY)
	{
		return tryStep(dir, 0, iY, Main.tileCenter(super.col, super.row));
	}

	private boolean tryStep(int dir, int dx, int dy, long targetKey)
	{
		int px = Main.getX(targetKey);
		int py = Main.getY(targetKey) + dx * 4096;
		int cx = Main.getX(super.key);
		int cy = Main.getY(super.key);
		int i = px - cx;
		int j = py - cy;
		int ai = Main.abs(i);
		int aj = Main.abs(j);

		// The unit has arrived. It snaps to the target exactly, and the collision result of that
		// snap is ignored.
		if (ai <= dy * 4096 && aj <= 4096) {
			moving = false;
			tryMoveTo(px, py);
			return false;
		}
		// Each call covers half the remaining distance. It works on x while x is more than 4096
		// off, then on y. A blocked half-step counts as stopping.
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
			setDirection((byte) Main.directionOf(i, j));
		}
		moving = true;
		return true;
	}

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

	final int pickFrame(int f0, int f1, int cj)
	{
		// In stage 12, states 16 and 17 loop through 16 frames, one per call. Otherwise the frame
		// is the row cj * 4 plus the moving cycle modulo 4.
		if (state != 17 && state != 16 || Main.currentStage() != 12) {
			int gg = cj << 2;
			if (moving) {
				gg += cycleFrame() % 4;
			} else {
				super.baseX = 0;
			}
			return gg;
		}
		super.baseX++;
		return super.baseX % 16;
	}

	final int cycleFrame() {
		int frameRate = Main.getAttribute(super.type, super.subtype, 4);
		int now;

		// The animation frame advances once attribute 4 worth of frame time has passed.
		if ((now = Main.tick) - super.baseY >= frameRate) {
			super.baseY = now;
			super.baseX++;
		}

		return super.baseX;
	}

	final void setDirection(int val) {
		// Direction 0 is ignored. For the player, the last nonzero x and y components are
		// recorded.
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
		if (dir == 0)
			return false;
		boolean success = moveInDirection(dir, align);
		if (success) {
			moving = true;

			// width is the step length. It grows by 4096 per successful step up to getSpeed(), and
			// shrinks by 4096 per blocked step, never below 4096.
			if (updateSpeed) {
				final int max = getSpeed();
				if (width > max) {
					width = max;
				}
				if (width < max) {
					width += 4096;
				}
			}
		} else if (updateSpeed && width > 4096) {
			width -= 4096;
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
		int back;
		int right;
		int x;
		int y;
		int lenFwd;
		int lenRight;
		int v4;

		if (vert) {
			back = Main.dirX(dir);
			right = Main.dirY(dir);
			x = Main.getX(super.key);
			y = Main.getY(super.key);
			lenFwd = width();
			lenRight = height();
			v4 = super.row;
		} else {
			back = Main.dirY(dir);
			right = Main.dirX(dir);
			x = Main.getY(super.key);
			y = Main.getX(super.key);
			lenFwd = height();
			lenRight = width();
			v4 = super.col;
		}
		int newX = x;
		int initY = y;
		int halfFwd = lenFwd / 2;
		int halfRight = lenRight / 2;
		// The probe point is the body's leading edge plus one step of length width.
		int probe = y + right * (lenRight / 2 + width);

		int newDir;
		if (!(vert ? Main.isInsideMap(x, probe) : Main.isInsideMap(probe, x))) {
			newDir = 0;
		} else {
			int iRight;
			// This is rounded toward negative infinity for coordinates below zero. Only crossing
			// into a new tile needs the corner tests.
			if ((iRight = probe < 0 ? (probe - 65536) / 65536 : probe / 65536) != v4) {
				int jRight = x - lenFwd / 2;
				int lR = jRight < 0 ? (jRight - 65536) / 65536 : jRight / 65536;

				int col2 = 0 | ((vert ? Main.isBlocked(this, lR, iRight, x, probe, level, true, false)
						: Main.isBlocked(this, iRight, lR, probe, x, level, true, false)) ? 1 : 0);

				// The minus one puts an edge lying exactly on a boundary into the lower tile. If
				// both corners fall in the same tile, one test is enough.
				jRight = x + lenFwd / 2 - 1;
				int rR = jRight < 0 ? (jRight - 65536) / 65536 : jRight / 65536;

				if (col2 != 0 || lR != rR) {
					col2 |= (vert ? Main.isBlocked(this, rR, iRight, x, probe, level, true, false)
							: Main.isBlocked(this, iRight, rR, probe, x, level, true, false)) ? 2 : 0;

					// Bit 1 means the left corner is blocked and bit 2 the right one. One blocked
					// corner turns the unit sideways to slip past it. Both blocked means it cannot
					// move.
					if (col2 == 1) {
						newDir = vert ? 2 : 4;
					} else if (col2 == 2) {
						newDir = vert ? 8 : 1;
					} else if (col2 == 3) {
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
			// tile 3, half size 6144, right = +1 gives 196608 + 32768 + 26624 = 256000, and 256000
			// + 6144 = 262144, the start of tile 4.
			int aligned = (v4 << 16) + 32768 + right * (32768 - halfRight);

			// No room is left to slide along the current axis, so the unit either turns or fails.
			// The nested call passes false for setAngle, which this branch needs, so it recurses
			// at most once.
			if (right * (aligned - initY) <= 0) {
				if (setAngle && newDir != 0) {
					int dist = ((vert ? super.col : super.row) << 16) + 32768 + back * (32768 - halfFwd) - newX;
					int max = getSpeed();
					dist = dist < 0 ? -dist : dist;
					width = max < dist ? max : dist;
					return moveInDirection(newDir, false);
				}
				return false;
			}
			newY = aligned;
		} else {
			newX = x + back * width;
			newY = y + right * width;
		}

		if (collides(vert ? Main.packXY(newX, newY) : Main.packXY(newY, newX))) {
			return false;
		}

		// The collision check may leave the entity inactive, so the move is skipped if it is.
		if (!super.active) {
			return false;
		}
		if (vert) {
			Main.moveEntity(this, newX, newY, false);
		} else {
			Main.moveEntity(this, newY, newX, false);
		}

		refreshLevel();
		return true;
	}

	final long projectedPosition() {
		// When halted, 0 is returned instead of a position.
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

	private static boolean searchNearby(Unit self)
	{
		// Three of the four directions are tried, clockwise from a random start. Each one is
		// scanned straight along until a blocked tile or an attractor tile.
		int dir = Main.randomDirection();

		for (int i = 2; i >= 0; i--) {
			int facing = self.level;
			int dx = Main.dirX(dir);
			int dy = Main.dirY(dir);
			int checkCol = self.col + dx;
			int checkRow = self.row + dy;
			boolean ok;

			while (true) {
				if (Main.isValidTile(checkCol, checkRow)) {
					if (Main.isRampTile(Main.getFloorTile(checkCol, checkRow))) {
						if (dir == 1) {
							// On ramp tiles the probe height shifts by 4096 for directions 1 and
							// 4.
							facing += 4096;
						} else if (dir == 4) {
							facing -= 4096;
						}
					}

					if (!Main.isBlocked(self, checkCol, checkRow, Main.tileToFixed(checkCol),
							Main.tileToFixed(checkRow), facing, true, false)) {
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

	private static void alertNearby(Unit self, int dir, boolean taunt) {
		boolean clockwise = Main.random(2) == 0;

		// Only the three directions after one rotation are tried, so dir itself is never chosen.
		// If all three are blocked, direction and state stay unchanged.
		if (dir != 0) {
			dir = clockwise ? Main.rotateCW(dir) : Main.rotateCCW(dir);
		} else {
			dir = Main.randomDirection();
		}

		for (int i = 2; i >= 0; i--) {
			if (!Main.isDirectionBlocked(self, dir)) {
				self.setDirection(dir);
				self.setState(taunt ? (byte) 49 : (byte) 41);
				return;
			}
			dir = clockwise ? Main.rotateCW(dir) : Main.rotateCCW(dir);
		}
	}

	private static final boolean followWaypoints(Unit me)
	{
		// Paths are walked from the highest index down to 0, and entry 0 is the destination.
		// Callers must make sure waypointIndex is not negative, because a negative index means no
		// path is left.
		final short val = me.waypoints[me.waypointIndex];
		// The shift keeps the sign of the short, so this scheme only holds columns 0 to 127. Rows
		// use the full low byte, 0 to 255.
		final int tX = val >> 8;
		final int tY = val & 0xff;
		if (me.col == tX && me.row == tY) {
			// If the next waypoint lies straight ahead, keep going without stopping at the tile
			// centre. This keeps straight runs smooth.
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
			// The x tolerance is 5 * 4096 but the y tolerance is only 4096. The index moves on
			// once the unit counts as centred.
			if (!me.moveToward(-1, 0, 5)) {
				me.waypointIndex--;
			}
		} else {
			me.retargetAndGo(Main.directionOf(tX - me.col, tY - me.row), true, true);
			if (!me.moving) {
				// The path is re-planned only after 50 ticks without movement. The unit heads for
				// its target if it is chasing one, otherwise for the path's end.
				if (me.stuckTick == -1) {
					me.stuckTick = (int) Main.tick;
				} else if (Main.tick - me.stuckTick > 50L) {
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

	static final void alertNearby(final long pos, final int range, boolean distance) {
		for (GameCanvas n = Main.firstEntity(); n != null; n = n.nextActive()) {
			Unit u;
			if (n instanceof Unit && (u = (Unit) n).isWalking()
					&& Main.tick - u.idleThinkTimer > 67L
					&& Main.canAct(u)
					&& Main.isWithin(pos, u.key, range)
					&& (!distance || isSafeAngle(u, pos, 327680))) {
				// The old facing goes into savedValue so state 44 can restore it. direction is
				// written directly, so the player's last-direction tracking is skipped.
				u.savedValue = u.direction;
				u.direction = (byte) Main.directionOf(Main.getX(pos) - Main.getX(u.key),
						Main.getY(pos) - Main.getY(u.key));
				if (!findTarget(u, false, true)) {
					u.setState((byte) 44);
					u.scheduleThink((int) Main.tick);
				}
			}
		}
	}

	private static Unit findTarget(Unit self, boolean bL) {
		Unit current;
		// The current target is kept while the player stands still.
		if ((current = self.target) != null && !Main.player.moving) {
			return current;
		}
		Unit ret = null;
		int weight = Integer.MIN_VALUE;

		for (int t = 2; t >= 0; t--) {
			final Unit n = Main.party[t];
			if (n != null) {
				// Ties go to the higher party index, because the loop counts down and needs a
				// strictly larger weight. A unit in state 17 loses 10 and an invisible one loses
				// 30.
				int d = n.subtype;
				if (n.state == 16) {
					d += 10;
				} else if (n.state == 17) {
					d -= 10;
				}

				if (!n.dirty) {
					d -= 30;
				}

				if (d > weight && isSafeAngle(self, n.key, n.level, bL)) {
					ret = n;
					weight = d;
				}
			}
		}

		// If nobody is visible, the previous target is returned, which may be null.
		if (ret == null)
			ret = current;
		return ret;
	}

	private static boolean isSafeAngle(Unit self, long yellowKey, int eH, boolean roaming) {
		if (!isSafeAngle(self, yellowKey, 327680))
			return false;

		// With roaming set, only line of sight within five tiles is checked, not where the unit
		// faces.
		if (roaming) {
			return true;
		}
		// The angle difference is folded into 0 to 180. For example, facing 90 with the target at
		// 350 gives 260, then 100, which is outside the 70-degree cone.
		int a = Main.abs(Main.angleOf(Main.subtractPositions(yellowKey, self.key))
				- Main.directionAngle(self.direction));
		if (a > 180)
			a = 360 - a;
		return a < 70;
	}

	static final boolean isSafeAngle(Unit self, long yellowKey, int eH) {
		long bK = self.key;
		int xE = Main.getX(yellowKey);
		int yE = Main.getY(yellowKey);
		int xS = Main.getX(bK);
		int yS = Main.getY(bK);

		if (!Main.isWithin(bK, yellowKey, eH))
			return false;

		int checkX = xS;
		int checkY = yS;
		int ray = self.level;

		// About four sight samples per tile along the longer axis, never fewer than one. A target
		// 2.5 tiles away (163840 units) gives 4 * 163840 / 65536 = 10 steps. The loop then runs 11
		// samples, counting both ends.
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
				// A ramp updates the height used for the sight test instead of blocking. A unit of
				// subtype 6 on a tile blocks sight.
				ray = Main.levelAt(tX, tY, f, checkY % 65536);
			} else {
				if (Main.canStep(f, tX, tY, checkX, checkY, ray)) {
					canSee = false;
					break;
				}
				if ((Unit) Main.findEntity(tX, tY, 9, 6, -1, null, -1) != null) {
					canSee = false;
					break;
				}
			}

			checkX += dX;
			checkY += dY;
		}

		return canSee;
	}

	static final Walker walk(Unit self, Unit crow, int delay, int min, boolean sightBlocked)
	{
		int now = (int) Main.tick;

		// Two gates block firing: the cooldown since the last attack, and 50 ticks after the
		// player was spotted.
		if (min != -1 && now - self.lastAttackTick < min
				|| self.playerSpottedTick != -1 && now - self.playerSpottedTick < 50) {
			return null;
		}

		// Within two tiles, delay becomes 1 to narrow the random spread around the aim. Adding 360
		// keeps the angle positive before the offset.
		if (Main.isWithin(crow.key, self.key, 131072)) {
			delay = 1;
		}

		long pos = self.projectedPosition();
		Walker w;
		if ((w = Walker.create(self, pos,
				360 + Main.angleOf(Main.subtractPositions(crow.key, pos)) + Main.random(delay) - delay / 2,
				28672, sightBlocked, false)) == null) {
			return null;
		}

		self.lastAttackTick = now;
		self.blockedTicks = -1;
		return w;
	}

	private static boolean findTarget(Unit self, boolean z, boolean preventBrick) {
		Unit t;

		if ((t = findTarget(self, false)) != null) {
			self.setTarget(t);
			self.setDirection(self.distanceTo(self.target));
			self.setState(preventBrick ? (byte) 50 : (byte) 45);
			return true;
		}
		return false;
	}

	private static void giveUp(Unit self)
	{
		self.blockedTicks = -1;
		self.searchFailed = true;
		self.target = null;
		self.setState((byte) 48);
	}

	static final void alertToTile(int bX, int bY, int r)
	{
		long key = Main.tileCenter(bX, bY);
		for (GameCanvas n = Main.firstEntity(); n != null; n = n.nextActive()) {
			Unit u;
			if (n instanceof Unit && (u = (Unit) n).isWalking() && Main.canAct(u)
					&& Main.isWithin(key, u.key, r) && Main.findPath(u, bX, bY) == 1) {
				u.target = null;
				u.setState((byte) 53);
				u.scheduleThink((int) Main.tick);
				// Only the first walking unit that can reach the tile is sent.
				return;
			}
		}
	}

	private static boolean tryDisplace(Unit self, final Unit y)
	{
		if (y.state == 17)
			return false;
		// Units whose levels differ by 2457 or more cannot reach each other.
		if (Main.abs(self.level - y.level) >= 2457)
			return false;
		// If the party slot is empty there is nothing to capture, so the call counts as handled.
		if (Main.party[y.subtype] == null)
			return true;

		self.setDirection(self.distanceTo(y));
		final int x = self.col;
		final int row = self.row;
		// Any unit already in state 17 in the surrounding 3x3 cells is freed first.
		for (int i = x - 1; i <= x + 1; i++) {
			for (int j = row - 1; j <= row + 1; j++) {
				for (GameCanvas k = Main.firstInCell(i, j); k != null; k = k.getParent()) {
					Unit k2;
					if (k instanceof Unit && (k2 = (Unit) k).state == 17) {
						k2.setState((byte) 1);
					}
				}
			}
		}

		y.setState((byte) 17);
		// The captor steps onto the captive, so that state 17 finds him in the captive's tile.
		Main.moveEntity(self, Main.getX(y.key), Main.getY(y.key), false);
		self.setTarget(y);
		return true;
	}

	private static void pushUnitsAt(int bX, int bY, int r)
	{
		for (GameCanvas n = Main.firstInCell(bX, bY); n != null; n = n.getParent()) {
			Unit u;
			if (n instanceof Unit && ((u = (Unit) n).isPlaced() || u.isWalking()) && u.level == r) {
				// State 55 brings back the saved state once easing ends. It goes above the low bits,
				// where states 40 and 44 keep a direction.
				u.savedValue = u.savedValue & 0xffffffffL | (long) u.state << 32;
				u.setState((byte) 55);
			}
		}
	}
}
