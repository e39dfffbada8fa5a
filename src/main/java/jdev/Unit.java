/*
 * Models one board object (a walking soldier or vehicle, a bomb, a switch, a type 6 shooter, a
 * type 5 unit, or the behaviour 0 unit whose cell sets board.cursor.canPlace) as one record whose
 * behaviour comes from the type packed into flags. The board drives each object through update. A
 * negative event runs one tick: the per-behaviour checks first, then the animation advance, then
 * the action stored in state[10], and on a wrapped animation updateAi picks the next direction and
 * action through setState. A non-negative event runs the event script chosen by state[8] instead.
 * Positions are kept twice, as pixels in pos and as cells in state[0] and state[1], and explode,
 * draw and the walk-over triggers read both. init must run before the first tick, because it fills
 * pos, flags and the waypoint target that the walking code reads.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public class Unit {
    /**
     * Visibility found by the last updateVisible call. When a new result differs, updateVisible
     * flips this field, marks board.dirty bit 4 and, for units whose sequence index is above 0,
     * runs script event 5 or 12.
     */
    protected boolean inView;
    /**
     * Shots left. init gives type 6 and type 11 units 3. Behaviours 7 and 8 only set off an idle
     * type 6 unit while this is at least 1 and take one away each time. Once it reaches 0, update
     * case 3 removes the unit with action 5 after its firing animation. The level 17 tutorial step
     * looks for a type 11 unit with ammo 2.
     */
    byte ammo;
    /**
     * Pixel point that soldiers measure the pan distance from in updateAi. While not halted it is
     * copied every tick from the kind 1 unit's position in update. alertNearby instead pins it to
     * the alerting unit's position, and a halted unit keeps that point because the copy skips
     * halted units.
     */
    short lastX;
    short lastY;
    /**
     * Half-extents of the hit box in pixels, unpacked from flags bits 16 to 23 (width) and 24 to
     * 31 (height) by init. Every trial step in updateAi, wander and update's move passes them to
     * board.collide, and overlaps builds its box from them.
     */
    byte hitW;
    byte hitH;
    /**
     * For walking types, badge is the row index in waypoints and always equals count + 1. For
     * bombs it is a label from 1 to 4 shown by draw. A bomb with a non-zero count or badge is
     * skipped by the walk-over triggers in update.
     */
    byte badge;
    /**
     * Pixel point the AI walks toward. init and nextWaypoint set it to a waypoint cell centre,
     * cellSize * cell + cellSize / 2. Behaviours 1, 3 and 10 replace it with a nearby type 5
     * unit's position while chasing. Behaviour 10 also re-aims it every tick at its paired type 9
     * unit or at the goal.
     */
    short targetX;
    short targetY;
    /**
     * Level that owns this unit. Every search for other units walks board.objects, and the cell
     * size, waypoints, view offsets and random numbers all come from here.
     */
    protected BombLevel board;
    /**
     * Hit points. Walking types receive their health bar maximum in init. A bomb's hp is instead
     * the damage it deals: explode subtracts it from every unit its pattern reaches.
     */
    short hp;
    /**
     * For behaviours 1, 3 and 10, update clears this every tick and sets it again while a type 5
     * unit is within 60 px, so it only lasts as long as the unit stays near. updateAi cases 7 and
     * 9 reuse it as the flag of their own ten-step cycle.
     */
    boolean chasing;
    /**
     * Set by alertNearby together with a step count in state[4]. updateAi clears it once state[4]
     * has counted down to 0. While it is set, update neither copies the leader position into lastX
     * and lastY nor starts a new chase.
     */
    boolean halted;
    /**
     * Set when explode kills a type 9 unit and when behaviour 7 removes a bomb without a blast.
     * init clears it for types 2 and 9.
     */
    boolean done;
    /**
     * Makes draw put a translucent block behind types 2, 5, 6 and 11 while board.phase is 1 or
     * cursor mode is 15. The behaviour 0 pass sets it on the objects that share its cell and
     * clears it on the rest. Reaching the goal sets it as well.
     */
    boolean revealed;
    /**
     * For behaviours 1, 3 and 10, update copies chasing into this at the end of each tick, and
     * updateAi then moves with action 10 instead of 1. A type 9 unit latches it when its state[11]
     * countdown ends, which stops its walk-over triggers.
     */
    boolean engaged;
    /**
     * Set on the first tick that a behaviour 7, 9, 10, 12 or 13 unit stands in column 15 or later.
     * For behaviour 10 that moment also plays action 15 and centres the view.
     */
    boolean started;
    /**
     * Gate for turning. In most updateAi cases a free direction is taken only on a step where
     * phase is 0. On other steps the unit keeps walking along state[9]. The toggle field supplies
     * the second bit of its cycle.
     */
    byte phase;
    /**
     * Script that update passes to board.runEvents for every unit whose state[8] is not above 0.
     * It is handed over unchanged, together with level string 0.
     */
    static int[] defaultEvents = {273678753, 689963808, -1991245422};
    /**
     * Byte registers. Index 0 and 1 hold the current cell column and row, 2 and 3 the spawn cell,
     * 4 an AI step counter, 5 the setTimer value, 6 the frame within the sequence, 7 the sequence
     * index into frames (-1 while hidden), 8 the event script id, 9 the heading 0 to 3, 10 the
     * current action, 11 a fuse or step countdown. Being bytes, values above 127 wrap negative.
     */
    protected byte[] state;
    /**
     * One int array of sprite ids per animation sequence, indexed first by state[7] and then by
     * state[6]. A null value marks a frameless unit. setState keeps such a unit hidden, update's
     * move step treats it as passable, and overlaps sizes it from mapInfo instead of hitW and
     * hitH.
     */
    protected int[][] frames;
    /**
     * For bombs it picks the blast pattern in explode and the hp in init. Among soldiers, 1 marks
     * the unit whose position the others follow, and changeCenter passes that role on. Types 9 and
     * 10 pair up when the type 10 unit's kind is one higher.
     */
    byte kind;
    /**
     * Movement mode handed to board.offsetPoint with every trial step and every move. init unpacks
     * it from flags bits 10 to 15. Chasing sets it to 5, and after a chase types 1 and 3 return to
     * 2 and type 10 to 1.
     */
    byte facing;
    /**
     * Packed settings stored by init. Bits 0 to 3 hold the frame delay, 4 to 9 the type, which
     * update also reads as behaviour, 10 to 15 the facing, 16 to 23 hitW and 24 to 31 hitH. For
     * example, 0x0C0A0813 unpacks to delay 3, type 1, facing 2, hitW 10 and hitH 12.
     */
    protected int flags;
    /**
     * pos[0] and pos[1] are the pixel position from cellToPixel and later moves. pos[2] is a tick
     * countdown that update decrements, running script event 8 when it reaches 0. init and update
     * both touch pos[2], so the array needs three entries.
     */
    protected short[] pos;
    /**
     * Object type, unpacked from flags by init. It selects the setState sequence mapping, the init
     * defaults, the health bar and how explode treats the unit, and other units test it to decide
     * whether this one blocks, can be hit or can be triggered.
     */
    byte type;
    /**
     * For walking types, count is the index of the current waypoint's column in board.waypoints
     * and always stays even. For bombs and switches it is the link number that triggerSwitch
     * matches.
     */
    byte count;
    /**
     * Second bit of the phase cycle. In updateAi case 1, starting from init's phase 1 with toggle
     * false, the phase seen after each step runs 0, 0, 1, 0, 0, 1, so the unit can turn on two
     * steps out of three.
     */
    boolean toggle;

    /**
     * Non-positive sizes fall back to 3 and 12, the smallest arrays that the highest indices used
     * here (pos[2] and state[11]) fit. state[7] starts at -1, so the unit counts as hidden and
     * disabled until setState gives it a sequence.
     */
    public Unit(BombLevel board, int posSize, int stateSize) {
        this.board = board;
        if (posSize <= 0) {
            posSize = 3;
        }
        if (stateSize <= 0) {
            stateSize = 12;
        }
        pos = new short[posSize];
        state = new byte[stateSize];
        state[7] = -1;
    }

    /**
     * Runs one AI step for behaviour aiType, normally on the tick the current animation wraps.
     * Most cases follow the same order. First the phase toggle advances and state[4] counts down.
     * Then the four directions from directionsToward are tried in order. A step is free when
     * collide finds nothing there or finds a hidden unit. If a moving type (1, 3, 4, 7, 8, 9, 10,
     * 12-15) blocks a direction other than 1, the unit idles with setState(9, 0). If all four
     * directions are blocked, the current action is kept.
     */
    private void updateAi(int aiType) {
        // A frameless unit has no sequence to choose, so there is nothing to decide.
        if (frames == null) {
            return;
        }
        switch (aiType) {
            // aiType 0 only restarts the idle action on the current heading.
            case 0:
                setState(state[9], 0);
                return;
            // Case 1 chooses between chasing a type 5 unit, walking the route near the leader,
            // catching up with the leader, and reacting while halted after an alert.
            case 1:
                if (phase > 0) {
                    phase--;
                } else if (toggle) {
                    phase = 1;
                    toggle = false;
                } else {
                    phase = 0;
                    toggle = true;
                }
                // state[4] holds the alert steps left from alertNearby. Once it is exhausted,
                // halted is cleared. A type 1 unit alerted with 2 is still halted on the next two
                // steps and is released on the third.
                if (state[4] > 0) {
                    state[4]--;
                } else {
                    halted = false;
                }
                // When board.cleared is set, update recomputes chasing on this same tick before
                // calling here, so targetX and targetY hold the type 5 unit's position. The first
                // direction whose trial step is free wins. With all four blocked, the method
                // returns and the current action stays.
                if (chasing) {
                    byte[] dirs = {0, 0, 0, 0};
                    directionsToward(dirs, targetX, targetY);
                    int d = 0;
                    while (true) {
                        if (d >= dirs.length) {
                            return;
                        }
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if (other == null || other.state[7] < 0) {
                            break;
                        }
                        d++;
                    }
                    // update sets engaged together with chasing, so a chase moves with action 10.
                    if (engaged) {
                        setState(dirs[d], 10);
                        return;
                    }
                    setState(dirs[d], 1);
                    return;
                }
                // Not halted: walk the route while near the leader, otherwise catch up with the
                // leader.
                if (!halted) {
                    // Within panWidth and panHeight of the leader's last position, the unit follows
                    // its own waypoint target. Further away it walks toward the leader's position
                    // instead.
                    if (Math.abs(pos[0] - lastX) <= board.panWidth && Math.abs(pos[1] - lastY) <= board.panHeight) {
                        byte[] dirs = {0, 0, 0, 0};
                        directionsToward(dirs, targetX, targetY);
                        for (int d = 0; d < dirs.length; d++) {
                            short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                            Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                            if (other == null || other.state[7] < 0) {
                                // A free direction is taken only on a phase 0 step that passes the
                                // random check. Otherwise the unit keeps walking along state[9],
                                // which is not tested here; update's move step refuses the move if
                                // that way is blocked.
                                if (board.randomInt(10) >= 0 && phase == 0) {
                                    if (engaged) {
                                        setState(dirs[d], 10);
                                    } else {
                                        setState(dirs[d], 1);
                                    }
                                } else {
                                    setState(state[9], 1);
                                }
                                break;
                            }
                            // When a direction other than 1 is blocked by another moving unit, the
                            // search stops and the unit idles with direction 9. setState stores
                            // that as heading 1 but uses the 9 to pick the type's idle sequence.
                            // Other blockers, or a blocked direction 1, move on to the next
                            // preference.
                            if (dirs[d] != 1 && other != this && (other.type == 15 || other.type == 1
                                    || other.type == 3 || other.type == 7 || other.type == 8 || other.type == 13
                                    || other.type == 12 || other.type == 4 || other.type == 14 || other.type == 10
                                    || other.type == 9)) {
                                setState(9, 0);
                                break;
                            }
                        }
                        return;
                    }
                    // Outside the pan range the unit heads for lastX, lastY. If the best free
                    // direction toward it is 3, the unit idles instead of taking that step.
                    if (board.randomInt(10) >= 0) {
                        byte[] dirs = {0, 0, 0, 0};
                        directionsToward(dirs, lastX, lastY);
                        int d = 0;
                        while (true) {
                            if (d >= dirs.length) {
                                return;
                            }
                            short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                            Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                            if (other == null || other.state[7] < 0) {
                                break;
                            }
                            d++;
                        }
                        if (dirs[d] == 3) {
                            setState(9, 0);
                            return;
                        }
                        setState(dirs[d], 1);
                        return;
                    }
                    // If the random check fails, the unit idles facing direction 1.
                    setState(1, 0);
                    return;
                }
                // Halted: if the random check passes, the unit steps away from lastX, lastY in the
                // first free direction other than 1. Otherwise it plays action 6 toward a
                // direction from randomInt(4).
                if (board.randomInt(10) >= 11) {
                    byte[] dirs = {0, 0, 0, 0};
                    directionsAway(dirs, lastX, lastY);
                    for (int d = 0; d < dirs.length; d++) {
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if ((other == null || other.state[7] < 0) && dirs[d] != 1) {
                            setState(dirs[d], 1);
                            return;
                        }
                    }
                    return;
                }
                setState(board.randomInt(4), 6);
                return;
            // Type 3 follows exactly the same decision tree as case 1.
            case 3:
                if (phase > 0) {
                    phase--;
                } else if (toggle) {
                    phase = 1;
                    toggle = false;
                } else {
                    phase = 0;
                    toggle = true;
                }
                if (state[4] > 0) {
                    state[4]--;
                } else {
                    halted = false;
                }
                if (chasing) {
                    byte[] dirs = {0, 0, 0, 0};
                    directionsToward(dirs, targetX, targetY);
                    int d = 0;
                    while (true) {
                        if (d >= dirs.length) {
                            return;
                        }
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if (other == null || other.state[7] < 0) {
                            break;
                        }
                        d++;
                    }
                    if (engaged) {
                        setState(dirs[d], 10);
                        return;
                    }
                    setState(dirs[d], 1);
                    return;
                }
                if (!halted) {
                    if (Math.abs(pos[0] - lastX) <= board.panWidth && Math.abs(pos[1] - lastY) <= board.panHeight) {
                        byte[] dirs = {0, 0, 0, 0};
                        directionsToward(dirs, targetX, targetY);
                        for (int d = 0; d < dirs.length; d++) {
                            short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                            Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                            if (other == null || other.state[7] < 0) {
                                if (board.randomInt(10) >= 0 && phase == 0) {
                                    if (engaged) {
                                        setState(dirs[d], 10);
                                    } else {
                                        setState(dirs[d], 1);
                                    }
                                } else {
                                    setState(state[9], 1);
                                }
                                break;
                            }
                            if (dirs[d] != 1 && other != this && (other.type == 15 || other.type == 1
                                    || other.type == 3 || other.type == 7 || other.type == 8 || other.type == 13
                                    || other.type == 12 || other.type == 4 || other.type == 14 || other.type == 10
                                    || other.type == 9)) {
                                setState(9, 0);
                                break;
                            }
                        }
                        return;
                    }
                    if (board.randomInt(10) >= 0) {
                        byte[] dirs = {0, 0, 0, 0};
                        directionsToward(dirs, lastX, lastY);
                        int d = 0;
                        while (true) {
                            if (d >= dirs.length) {
                                return;
                            }
                            short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                            Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                            if (other == null || other.state[7] < 0) {
                                break;
                            }
                            d++;
                        }
                        if (dirs[d] == 3) {
                            setState(9, 0);
                            return;
                        }
                        setState(dirs[d], 1);
                        return;
                    }
                    setState(1, 0);
                    return;
                }
                if (board.randomInt(10) >= 11) {
                    byte[] dirs = {0, 0, 0, 0};
                    directionsAway(dirs, lastX, lastY);
                    for (int d = 0; d < dirs.length; d++) {
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if ((other == null || other.state[7] < 0) && dirs[d] != 1) {
                            setState(dirs[d], 1);
                            return;
                        }
                    }
                    return;
                }
                setState(board.randomInt(4), 6);
                return;
            // Case 4 has the same tree without the chase branch. Behaviour 4 in update never
            // computes chasing either.
            case 4:
                if (phase > 0) {
                    phase--;
                } else if (toggle) {
                    phase = 1;
                    toggle = false;
                } else {
                    phase = 0;
                    toggle = true;
                }
                if (state[4] > 0) {
                    state[4]--;
                } else {
                    halted = false;
                }
                if (!halted) {
                    if (Math.abs(pos[0] - lastX) <= board.panWidth && Math.abs(pos[1] - lastY) <= board.panHeight) {
                        byte[] dirs = {0, 0, 0, 0};
                        directionsToward(dirs, targetX, targetY);
                        for (int d = 0; d < dirs.length; d++) {
                            short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                            Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                            if (other == null || other.state[7] < 0) {
                                if (board.randomInt(10) >= 0 && phase == 0) {
                                    if (engaged) {
                                        setState(dirs[d], 10);
                                    } else {
                                        setState(dirs[d], 1);
                                    }
                                } else {
                                    setState(state[9], 1);
                                }
                                break;
                            }
                            if (dirs[d] != 1 && other != this && (other.type == 15 || other.type == 1
                                    || other.type == 3 || other.type == 7 || other.type == 8 || other.type == 13
                                    || other.type == 12 || other.type == 4 || other.type == 14 || other.type == 10
                                    || other.type == 9)) {
                                setState(9, 0);
                                break;
                            }
                        }
                        return;
                    }
                    if (board.randomInt(10) >= 0) {
                        byte[] dirs = {0, 0, 0, 0};
                        directionsToward(dirs, lastX, lastY);
                        int d = 0;
                        while (true) {
                            if (d >= dirs.length) {
                                return;
                            }
                            short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                            Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                            if (other == null || other.state[7] < 0) {
                                break;
                            }
                            d++;
                        }
                        if (dirs[d] == 3) {
                            setState(9, 0);
                            return;
                        }
                        setState(dirs[d], 1);
                        return;
                    }
                    setState(1, 0);
                    return;
                }
                if (board.randomInt(10) >= 11) {
                    byte[] dirs = {0, 0, 0, 0};
                    directionsAway(dirs, lastX, lastY);
                    for (int d = 0; d < dirs.length; d++) {
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if ((other == null || other.state[7] < 0) && dirs[d] != 1) {
                            setState(dirs[d], 1);
                            return;
                        }
                    }
                    return;
                }
                setState(board.randomInt(4), 6);
                return;
            // Type 5, only while board.playing. When the random check passes, the unit walks along
            // its heading and counts state[11] down. On reaching exactly 0 it turns to the
            // previous direction with action 12 and reloads 4, so from 4 it walks four steps and
            // turns on the fourth. Once state[11] is negative, this walking branch does nothing.
            // When the random check fails, the unit idles.
            case 5:
                if (board.playing) {
                    if (board.randomInt(10) >= 5) {
                        if (state[11] >= 0) {
                            state[11]--;
                            setState(state[9], 1);
                            if (state[11] == 0) {
                                try {
                                    // turn to the previous direction
                                    switch (state[9]) {
                                        case 0:
                                            state[9] = 3;
                                            break;
                                        case 1:
                                            state[9] = 0;
                                            break;
                                        case 2:
                                            state[9] = 1;
                                            break;
                                        case 3:
                                            state[9] = 2;
                                            break;
                                        default:
                                            break;
                                    }
                                    setState(state[9], 12);
                                } catch (Exception e) {}
                                state[11] = 4;
                            }
                        }
                        return;
                    }
                    setState(state[9], 0);
                }
                break;
            // Type 7 cycle: state[4] starts at 9 in init and counts down with chasing false. At 0,
            // chasing becomes true for one step and state[4] reloads 9. So the unit walks toward
            // its target on nine steps and, when the random check passes, idles facing direction 1
            // on the tenth.
            case 7:
                if (phase > 0) {
                    phase--;
                } else if (toggle) {
                    phase = 1;
                    toggle = false;
                } else {
                    phase = 0;
                    toggle = true;
                }
                if (state[4] > 0) {
                    chasing = false;
                    state[4]--;
                } else {
                    chasing = true;
                    state[4] = 9;
                }
                if (!chasing) {
                    byte[] dirs = {0, 0, 0, 0};
                    directionsToward(dirs, targetX, targetY);
                    for (int d = 0; d < dirs.length; d++) {
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if (other == null || other.state[7] < 0) {
                            if (board.randomInt(10) >= 0 && phase == 0) {
                                setState(dirs[d], 1);
                            } else {
                                setState(state[9], 1);
                            }
                            break;
                        }
                        if (dirs[d] != 1 && other != this && (other.type == 15 || other.type == 1 || other.type == 3
                                || other.type == 7 || other.type == 8 || other.type == 13 || other.type == 12
                                || other.type == 4 || other.type == 14 || other.type == 10 || other.type == 9)) {
                            setState(9, 0);
                            break;
                        }
                    }
                    return;
                }
                if (board.randomInt(10) >= 0) {
                    setState(1, 0);
                }
                return;
            // Type 8's toggle branches are swapped. From init's phase 0 with toggle false, the
            // phase seen runs 1, 0, 0, 1, 0, 0. It also keeps to the route while engaged even when
            // far from the leader. When halted, it may step away in any free direction, including
            // 1, and otherwise idles.
            case 8:
                if (phase > 0) {
                    phase--;
                } else if (toggle) {
                    phase = 0;
                    toggle = false;
                } else {
                    phase = 1;
                    toggle = true;
                }
                if (state[4] > 0) {
                    state[4]--;
                } else {
                    halted = false;
                }
                if (!halted) {
                    if (Math.abs(pos[0] - lastX) <= board.panWidth && Math.abs(pos[1] - lastY) <= board.panHeight
                            || engaged) {
                        byte[] dirs = {0, 0, 0, 0};
                        directionsToward(dirs, targetX, targetY);
                        for (int d = 0; d < dirs.length; d++) {
                            short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                            Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                            if (other == null || other.state[7] < 0) {
                                if (board.randomInt(10) >= 0 && phase == 0) {
                                    if (engaged) {
                                        setState(dirs[d], 10);
                                    } else {
                                        setState(dirs[d], 1);
                                    }
                                } else {
                                    setState(state[9], 1);
                                }
                                break;
                            }
                            if (dirs[d] != 1 && other != this && (other.type == 15 || other.type == 1
                                    || other.type == 3 || other.type == 7 || other.type == 8 || other.type == 13
                                    || other.type == 12 || other.type == 4 || other.type == 14 || other.type == 10
                                    || other.type == 9)) {
                                setState(9, 0);
                                break;
                            }
                        }
                        return;
                    }
                    if (board.randomInt(10) >= 0) {
                        byte[] dirs = {0, 0, 0, 0};
                        directionsToward(dirs, lastX, lastY);
                        int d = 0;
                        while (true) {
                            if (d >= dirs.length) {
                                return;
                            }
                            short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                            Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                            if (other == null || other.state[7] < 0) {
                                break;
                            }
                            d++;
                        }
                        if (dirs[d] == 3) {
                            setState(9, 0);
                            return;
                        }
                        setState(dirs[d], 1);
                        return;
                    }
                    setState(1, 0);
                    return;
                }
                if (board.randomInt(10) >= 11) {
                    byte[] dirs = {0, 0, 0, 0};
                    directionsAway(dirs, lastX, lastY);
                    for (int d = 0; d < dirs.length; d++) {
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if (other == null || other.state[7] < 0) {
                            setState(dirs[d], 1);
                            return;
                        }
                    }
                    return;
                }
                setState(state[9], 0);
                return;
            // Type 9 uses case 7's ten-step cycle, but engaged takes priority. Once update latches
            // it, every step walks toward the target with action 10. Otherwise the unit moves on
            // the nine steps with chasing false and idles on the tenth.
            case 9:
                if (phase > 0) {
                    phase--;
                } else if (toggle) {
                    phase = 1;
                    toggle = false;
                } else {
                    phase = 0;
                    toggle = true;
                }
                if (state[4] > 0) {
                    chasing = false;
                    state[4]--;
                } else {
                    state[4] = 9;
                    chasing = true;
                }
                if (engaged) {
                    byte[] dirs = {0, 0, 0, 0};
                    directionsToward(dirs, targetX, targetY);
                    int d = 0;
                    while (true) {
                        if (d >= dirs.length) {
                            return;
                        }
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if (other == null || other.state[7] < 0) {
                            break;
                        }
                        d++;
                    }
                    if (engaged) {
                        setState(dirs[d], 10);
                        return;
                    }
                    setState(dirs[d], 1);
                    return;
                }
                if (!chasing) {
                    if (board.randomInt(10) >= 0) {
                        byte[] dirs = {0, 0, 0, 0};
                        directionsToward(dirs, targetX, targetY);
                        for (int d = 0; d < dirs.length; d++) {
                            short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                            Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                            if (other == null || other.state[7] < 0) {
                                if (board.randomInt(10) >= 0 && phase == 0) {
                                    setState(dirs[d], 1);
                                    return;
                                }
                                setState(state[9], 1);
                                return;
                            }
                            if (dirs[d] != 1 && other != this && (other.type == 15 || other.type == 1
                                    || other.type == 3 || other.type == 7 || other.type == 8 || other.type == 13
                                    || other.type == 12 || other.type == 4 || other.type == 14 || other.type == 10
                                    || other.type == 9)) {
                                setState(9, 0);
                                return;
                            }
                        }
                        return;
                    }
                    setState(state[9], 0);
                    return;
                }
                setState(state[9], 0);
                return;
            // Type 10: while chasing it walks toward the type 5 unit. Otherwise it walks toward
            // the target update set that tick (its paired type 9 unit or the goal), or reacts as
            // case 1 does when halted.
            case 10:
                if (phase > 0) {
                    phase--;
                } else if (toggle) {
                    phase = 1;
                    toggle = false;
                } else {
                    phase = 0;
                    toggle = true;
                }
                if (state[4] > 0) {
                    state[4]--;
                } else {
                    halted = false;
                }
                if (chasing) {
                    byte[] dirs = {0, 0, 0, 0};
                    directionsToward(dirs, targetX, targetY);
                    int d = 0;
                    while (true) {
                        if (d >= dirs.length) {
                            return;
                        }
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if (other == null || other.state[7] < 0) {
                            break;
                        }
                        d++;
                    }
                    if (engaged) {
                        setState(dirs[d], 10);
                        return;
                    }
                    setState(dirs[d], 1);
                    return;
                }
                // Here the blocking rule sits inside the search, so a moving unit in the way stops
                // the search before the later preferences are tried.
                if (!halted) {
                    byte[] dirs = {0, 0, 0, 0};
                    directionsToward(dirs, targetX, targetY);
                    int d = 0;
                    while (true) {
                        if (d >= dirs.length) {
                            return;
                        }
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if (other == null || other.state[7] < 0) {
                            break;
                        }
                        if (dirs[d] != 1 && other != this && (other.type == 15 || other.type == 1 || other.type == 3
                                || other.type == 7 || other.type == 8 || other.type == 13 || other.type == 12
                                || other.type == 4 || other.type == 14 || other.type == 10 || other.type == 9)) {
                            setState(9, 0);
                            return;
                        }
                        d++;
                    }
                    if (board.randomInt(10) >= 0 && phase == 0) {
                        if (engaged) {
                            setState(dirs[d], 10);
                        } else {
                            setState(dirs[d], 1);
                        }
                        return;
                    }
                    setState(state[9], 1);
                    return;
                }
                if (board.randomInt(10) >= 11) {
                    byte[] dirs = {0, 0, 0, 0};
                    directionsAway(dirs, lastX, lastY);
                    for (int d = 0; d < dirs.length; d++) {
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if ((other == null || other.state[7] < 0) && dirs[d] != 1) {
                            setState(dirs[d], 1);
                            return;
                        }
                    }
                    return;
                }
                setState(board.randomInt(4), 6);
                return;
            // Types 12 to 15 have no chase or halt branches, and every step heads for targetX,
            // targetY. Case 12 uses case 8's phase cycle, so from phase 0 the phase seen runs 1,
            // 0, 0.
            case 12:
                {
                    if (phase > 0) {
                        phase--;
                    } else if (toggle) {
                        phase = 0;
                        toggle = false;
                    } else {
                        phase = 1;
                        toggle = true;
                    }
                    byte[] dirs = {0, 0, 0, 0};
                    directionsToward(dirs, targetX, targetY);
                    int d = 0;
                    while (true) {
                        if (d >= dirs.length) {
                            return;
                        }
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if (other == null || other.state[7] < 0) {
                            break;
                        }
                        if (dirs[d] != 1 && other != this && (other.type == 15 || other.type == 1 || other.type == 3
                                || other.type == 7 || other.type == 8 || other.type == 13 || other.type == 12
                                || other.type == 4 || other.type == 14 || other.type == 10 || other.type == 9)) {
                            setState(9, 0);
                            return;
                        }
                        d++;
                    }
                    if (board.randomInt(10) >= 0 && phase == 0) {
                        setState(dirs[d], 1);
                        return;
                    }
                    setState(state[9], 1);
                    return;
                }
            case 13:
                {
                    // Both toggle branches set phase 1 here, so from phase 1 the phase seen
                    // alternates 0, 1, 0, 1 and a turn can happen every other step; cases 14 and
                    // 15 do the same.
                    if (phase > 0) {
                        phase--;
                    } else if (toggle) {
                        phase = 1;
                        toggle = false;
                    } else {
                        phase = 1;
                        toggle = true;
                    }
                    byte[] dirs = {0, 0, 0, 0};
                    directionsToward(dirs, targetX, targetY);
                    int d = 0;
                    while (true) {
                        if (d >= dirs.length) {
                            return;
                        }
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if (other == null || other.state[7] < 0) {
                            break;
                        }
                        if (dirs[d] != 1 && other != this && (other.type == 15 || other.type == 1 || other.type == 3
                                || other.type == 7 || other.type == 8 || other.type == 13 || other.type == 12
                                || other.type == 4 || other.type == 14 || other.type == 10 || other.type == 9)) {
                            setState(9, 0);
                            return;
                        }
                        d++;
                    }
                    if (board.randomInt(10) >= 0 && phase == 0) {
                        setState(dirs[d], 1);
                        return;
                    }
                    setState(state[9], 1);
                    return;
                }
            // Case 14 has no blocking rule: any blocked direction moves straight on to the next
            // preference.
            case 14:
                {
                    if (phase > 0) {
                        phase--;
                    } else if (toggle) {
                        phase = 1;
                        toggle = false;
                    } else {
                        phase = 1;
                        toggle = true;
                    }
                    byte[] dirs = {0, 0, 0, 0};
                    directionsToward(dirs, targetX, targetY);
                    int d = 0;
                    while (true) {
                        if (d >= dirs.length) {
                            return;
                        }
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if (other == null || other.state[7] < 0) {
                            break;
                        }
                        d++;
                    }
                    if (board.randomInt(10) >= 0 && phase == 0) {
                        setState(dirs[d], 1);
                        return;
                    }
                    setState(state[9], 1);
                    return;
                }
            case 15:
                {
                    if (phase > 0) {
                        phase--;
                    } else if (toggle) {
                        phase = 1;
                        toggle = false;
                    } else {
                        phase = 1;
                        toggle = true;
                    }
                    byte[] dirs = {0, 0, 0, 0};
                    directionsToward(dirs, targetX, targetY);
                    int d = 0;
                    while (true) {
                        if (d >= dirs.length) {
                            return;
                        }
                        short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
                        Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
                        if (other == null || other.state[7] < 0) {
                            break;
                        }
                        if (dirs[d] != 1 && other != this && (other.type == 15 || other.type == 1 || other.type == 3
                                || other.type == 7 || other.type == 8 || other.type == 13 || other.type == 12
                                || other.type == 4 || other.type == 14 || other.type == 10 || other.type == 9)) {
                            setState(9, 0);
                            return;
                        }
                        d++;
                    }
                    if (board.randomInt(10) >= 0 && phase == 0) {
                        setState(dirs[d], 1);
                        return;
                    }
                    setState(state[9], 1);
                    return;
                }
            // Types 2, 6 and 11 and any unlisted value make no step decision.
            default:
                break;
        }
    }

    /**
     * Plays the blast, removes this bomb and applies its pattern to every unit in board.objects.
     * Shapes are in cells around state[0], state[1]: kinds 0, 8 and 10 a plus of radius 1; 4 and 9
     * a 3x3 square; 5 a plus of radius 2; 6 a diamond of Manhattan radius 2; 7 a 5x5 square.
     * Soldier types just outside the blast get action 6: within 2 cells for most kinds, within 3
     * for kinds 6 and 7. Any other kind still removes the bomb and centres the view but hits
     * nothing. The cells drawn for type 2 in draw follow the same shapes, so change both together.
     */
    protected final void explode() {
        // Every listed kind plays sound 0. An unlisted kind makes no sound but still goes on to
        // remove the bomb.
        switch (kind) {
            case 0:
            case 4:
            case 8:
            case 9:
            case 10:
                board.playSound(0);
                break;
            case 5:
            case 6:
            case 7:
                board.playSound(0);
                break;
            default:
                break;
        }
        // setState(1, 5) removes the bomb and selects sequence 4, the sequence draw checks before
        // painting the blast cells. update case 5 hides the bomb once that animation wraps. Action
        // 5 also makes isDisabled true, so the loop below skips this bomb when it looks for bombs
        // to chain.
        setState(1, 5);
        centerOnSelf();
        switch (kind) {
            case 0:
            case 8:
            case 10:
                // The nested tests split targets into groups. Active types 1, 3, 4, 7, 9 and 10
                // are handled by the last branches. Active types 8, 12 and 13 are tested on their
                // cell and the cell to their left. Active types 14 and 15 are tested on their cell
                // and both row neighbours. Active types 5 and 2 are tested on their own cell.
                // Disabled units of any type fall through untouched.
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if (other.type != 1 && other.type != 7 && other.type != 9 && other.type != 3 && other.type != 10
                            && other.type != 4 || other.isDisabled(false)) {
                        if (other.type != 12 && other.type != 13 && other.type != 8 || other.isDisabled(false)) {
                            if (other.type != 14 && other.type != 15 || other.isDisabled(false)) {
                                // A type 5 unit inside the pattern is removed at once with action
                                // 5.
                                if (other.type == 5 && !other.isDisabled(false)) {
                                    if (other.state[0] == state[0] && Math.abs(other.state[1] - state[1]) <= 1
                                            || other.state[1] == state[1] && Math.abs(other.state[0] - state[0]) <= 1) {
                                        other.setState(1, 5);
                                    }
                                } else if (other.type == 2 && !other.isDisabled(false) && (other.state[0] == state[0]
                                        && Math.abs(other.state[1] - state[1]) <= 1
                                        || other.state[1] == state[1] && Math.abs(other.state[0] - state[0]) <= 1)) {
                                    // A reached bomb is armed rather than set off: action 13 with
                                    // a 15-tick fuse, which update case 13 counts down before
                                    // calling that bomb's explode, so chains go off one after
                                    // another.
                                    other.setState(0, 13);
                                    other.state[11] = 15;
                                }
                            } else if (other.state[0] == state[0] && Math.abs(other.state[1] - state[1]) <= 1
                                    || other.state[1] == state[1] && Math.abs(other.state[0] - state[0]) <= 1
                                    || other.state[0] - 1 == state[0] && Math.abs(other.state[1] - state[1]) <= 1
                                    || other.state[1] == state[1] && Math.abs(other.state[0] - 1 - state[0]) <= 1
                                    || other.state[0] + 1 == state[0] && Math.abs(other.state[1] - state[1]) <= 1
                                    || other.state[1] == state[1] && Math.abs(other.state[0] + 1 - state[0]) <= 1) {
                                // Damage is this bomb's hp, set per kind in init. A kind 0 bomb
                                // (hp 40) leaves a fresh type 14 unit (hp 160) at 120 and plays
                                // its action 16. At 0 or below the unit is removed with action 5.
                                other.hp -= hp;
                                if (other.hp <= 0) {
                                    other.setState(1, 5);
                                } else {
                                    other.setState(10, 16);
                                }
                            }
                        } else if (other.state[0] == state[0] && Math.abs(other.state[1] - state[1]) <= 1
                                || other.state[1] == state[1] && Math.abs(other.state[0] - state[0]) <= 1
                                || other.state[0] - 1 == state[0] && Math.abs(other.state[1] - state[1]) <= 1
                                || other.state[1] == state[1] && Math.abs(other.state[0] - 1 - state[0]) <= 1) {
                            // If the type 8 unit that dies holds kind 1, changeCenter hands the
                            // follow point to another soldier before it is removed.
                            other.hp -= hp;
                            if (other.hp <= 0) {
                                if (other.kind == 1 && other.type == 8) {
                                    other.changeCenter();
                                }
                                other.setState(1, 5);
                            } else {
                                other.setState(10, 16);
                            }
                        } else if (Math.abs(other.state[0] - state[0]) <= 2 && Math.abs(other.state[1] - state[1]) <= 2
                                && other.type == 8) {
                            // A type 8 unit within two cells on both axes but outside the pattern
                            // plays action 6. When that ends, update case 6 moves it to action 11,
                            // alerts the others through alertNearby and centres the view on it.
                            other.setState(9, 6);
                        }
                    } else if (other.state[0] == state[0] && Math.abs(other.state[1] - state[1]) <= 1
                            || other.state[1] == state[1] && Math.abs(other.state[0] - state[0]) <= 1) {
                        // Worked example: a kind 0 bomb has hp 40, so a type 1 soldier starting at
                        // 60 drops to 20 and plays action 16. A second such blast leaves -20,
                        // which removes it with action 5.
                        other.hp -= hp;
                        if (other.hp <= 0) {
                            if (other.kind == 1 && (other.type == 1 || other.type == 8 || other.type == 3
                                    || other.type == 4)) {
                                other.changeCenter();
                            }
                            if (other.type == 9) {
                                other.done = true;
                            }
                            // randomInt(2) picks removal direction 0 or 1, which setState maps to
                            // a sequence for the unit's type.
                            other.setState(board.randomInt(2), 5);
                        } else {
                            other.setState(10, 16);
                        }
                    } else if (Math.abs(other.state[0] - state[0]) <= 2 && Math.abs(other.state[1] - state[1]) <= 2
                            && (other.type == 1 || other.type == 4 || other.type == 10 || other.type == 3)) {
                        // The listed soldiers near the blast return to idle in update case 6 once
                        // their action 6 animation wraps.
                        other.setState(9, 6);
                    } else if (other.type == 9) {
                        // Every active type 9 unit the pattern does not reach is set walking
                        // again, wherever it stands on the board.
                        other.setState(1, 0);
                    }
                }
                return;
            // A square pattern tests both axis distances against 1, so the centre and all eight
            // neighbours count. Two-cell and three-cell units apply the same square from each of
            // their cells.
            case 4:
            case 9:
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if (other.type != 1 && other.type != 7 && other.type != 9 && other.type != 3 && other.type != 10
                            && other.type != 4 || other.isDisabled(false)) {
                        if (other.type != 12 && other.type != 13 && other.type != 8 || other.isDisabled(false)) {
                            if (other.type != 14 && other.type != 15 || other.isDisabled(false)) {
                                if (other.type == 5 && !other.isDisabled(false)) {
                                    if (Math.abs(other.state[1] - state[1]) <= 1
                                            && Math.abs(other.state[0] - state[0]) <= 1) {
                                        other.setState(1, 5);
                                    }
                                } else if (other.type == 2 && !other.isDisabled(false)
                                        && Math.abs(other.state[1] - state[1]) <= 1
                                        && Math.abs(other.state[0] - state[0]) <= 1) {
                                    other.setState(0, 13);
                                    other.state[11] = 15;
                                }
                            } else if (Math.abs(other.state[1] - state[1]) <= 1
                                    && Math.abs(other.state[0] - state[0]) <= 1
                                    || Math.abs(other.state[1] - state[1]) <= 1
                                    && Math.abs(other.state[0] - 1 - state[0]) <= 1
                                    || Math.abs(other.state[1] - state[1]) <= 1
                                    && Math.abs(other.state[0] + 1 - state[0]) <= 1) {
                                other.hp -= hp;
                                if (other.hp <= 0) {
                                    other.setState(1, 5);
                                } else {
                                    other.setState(10, 16);
                                }
                            }
                        } else if (Math.abs(other.state[1] - state[1]) <= 1 && Math.abs(other.state[0] - state[0]) <= 1
                                || Math.abs(other.state[1] - state[1]) <= 1
                                && Math.abs(other.state[0] - 1 - state[0]) <= 1) {
                            other.hp -= hp;
                            if (other.hp <= 0) {
                                if (other.kind == 1 && other.type == 8) {
                                    other.changeCenter();
                                }
                                other.setState(1, 5);
                            } else {
                                other.setState(10, 16);
                            }
                        } else if (Math.abs(other.state[0] - state[0]) <= 2 && Math.abs(other.state[1] - state[1]) <= 2
                                && other.type == 8) {
                            other.setState(9, 6);
                        }
                    } else if (Math.abs(other.state[1] - state[1]) <= 1 && Math.abs(other.state[0] - state[0]) <= 1) {
                        other.hp -= hp;
                        if (other.hp <= 0) {
                            if (other.kind == 1 && (other.type == 1 || other.type == 8 || other.type == 3
                                    || other.type == 4)) {
                                other.changeCenter();
                            }
                            if (other.type == 9) {
                                other.done = true;
                            }
                            other.setState(board.randomInt(2), 5);
                        } else {
                            other.setState(10, 16);
                        }
                    } else if (Math.abs(other.state[0] - state[0]) <= 2 && Math.abs(other.state[1] - state[1]) <= 2
                            && (other.type == 1 || other.type == 3 || other.type == 10 || other.type == 4)) {
                        other.setState(9, 6);
                    } else if (other.type == 9) {
                        other.setState(1, 0);
                    }
                }
                return;
            // Kind 5 uses the same row and column tests as kinds 0, 8 and 10 with the reach raised
            // to 2.
            case 5:
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if (other.type != 1 && other.type != 7 && other.type != 9 && other.type != 3 && other.type != 10
                            && other.type != 4 || other.isDisabled(false)) {
                        if (other.type != 12 && other.type != 13 && other.type != 8 || other.isDisabled(false)) {
                            if (other.type != 14 && other.type != 15 || other.isDisabled(false)) {
                                if (other.type == 5 && !other.isDisabled(false)) {
                                    if (other.state[0] == state[0] && Math.abs(other.state[1] - state[1]) <= 2
                                            || other.state[1] == state[1] && Math.abs(other.state[0] - state[0]) <= 2) {
                                        other.setState(1, 5);
                                    }
                                } else if (other.type == 2 && !other.isDisabled(false) && (other.state[0] == state[0]
                                        && Math.abs(other.state[1] - state[1]) <= 2
                                        || other.state[1] == state[1] && Math.abs(other.state[0] - state[0]) <= 2)) {
                                    other.setState(0, 13);
                                    other.state[11] = 15;
                                }
                            } else if (other.state[0] == state[0] && Math.abs(other.state[1] - state[1]) <= 2
                                    || other.state[1] == state[1] && Math.abs(other.state[0] - state[0]) <= 2
                                    || other.state[0] - 1 == state[0] && Math.abs(other.state[1] - state[1]) <= 2
                                    || other.state[1] == state[1] && Math.abs(other.state[0] - 1 - state[0]) <= 2
                                    || other.state[0] + 1 == state[0] && Math.abs(other.state[1] - state[1]) <= 2
                                    || other.state[1] == state[1] && Math.abs(other.state[0] + 1 - state[0]) <= 2) {
                                other.hp -= hp;
                                if (other.hp <= 0) {
                                    other.setState(1, 5);
                                } else {
                                    other.setState(10, 16);
                                }
                            }
                        } else if (other.state[0] == state[0] && Math.abs(other.state[1] - state[1]) <= 2
                                || other.state[1] == state[1] && Math.abs(other.state[0] - state[0]) <= 2
                                || other.state[0] - 1 == state[0] && Math.abs(other.state[1] - state[1]) <= 2
                                || other.state[1] == state[1] && Math.abs(other.state[0] - 1 - state[0]) <= 2) {
                            other.hp -= hp;
                            if (other.hp <= 0) {
                                if (other.kind == 1 && other.type == 8) {
                                    other.changeCenter();
                                }
                                other.setState(1, 5);
                            } else {
                                other.setState(10, 16);
                            }
                        } else if (Math.abs(other.state[0] - state[0]) <= 2 && Math.abs(other.state[1] - state[1]) <= 2
                                && other.type == 8) {
                            other.setState(9, 6);
                        }
                    } else if (other.state[0] == state[0] && Math.abs(other.state[1] - state[1]) <= 2
                            || other.state[1] == state[1] && Math.abs(other.state[0] - state[0]) <= 2) {
                        other.hp -= hp;
                        if (other.hp <= 0) {
                            if (other.kind == 1 && (other.type == 1 || other.type == 8 || other.type == 3
                                    || other.type == 4)) {
                                other.changeCenter();
                            }
                            if (other.type == 9) {
                                other.done = true;
                            }
                            other.setState(board.randomInt(2), 5);
                        } else {
                            other.setState(10, 16);
                        }
                    } else if (Math.abs(other.state[0] - state[0]) <= 2 && Math.abs(other.state[1] - state[1]) <= 2
                            && (other.type == 1 || other.type == 3 || other.type == 10 || other.type == 4)) {
                        other.setState(9, 6);
                    } else if (other.type == 9) {
                        other.setState(1, 0);
                    }
                }
                return;
            // Kind 6 tests Manhattan distance, |dx| + |dy| <= 2. A target two cells straight away
            // or one cell diagonally is hit; one at offset (2, 1) is not.
            case 6:
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if (other.type != 1 && other.type != 7 && other.type != 9 && other.type != 3 && other.type != 10
                            && other.type != 4 || other.isDisabled(false)) {
                        if (other.type != 12 && other.type != 13 && other.type != 8 || other.isDisabled(false)) {
                            if (other.type != 14 && other.type != 15 || other.isDisabled(false)) {
                                if (other.type == 5 && !other.isDisabled(false)) {
                                    if (Math.abs(other.state[1] - state[1]) + Math.abs(other.state[0] - state[0]) <= 2) {
                                        other.setState(1, 5);
                                    }
                                } else if (other.type == 2 && !other.isDisabled(false)
                                        && Math.abs(other.state[1] - state[1])
                                        + Math.abs(other.state[0] - state[0]) <= 2) {
                                    other.setState(0, 13);
                                    other.state[11] = 15;
                                }
                            } else if (Math.abs(other.state[1] - state[1]) + Math.abs(other.state[0] - state[0]) <= 2
                                    || Math.abs(other.state[1] - state[1])
                                    + Math.abs(other.state[0] - 1 - state[0]) <= 2
                                    || Math.abs(other.state[1] - state[1])
                                    + Math.abs(other.state[0] + 1 - state[0]) <= 2) {
                                other.hp -= hp;
                                if (other.hp <= 0) {
                                    other.setState(1, 5);
                                } else {
                                    other.setState(10, 16);
                                }
                            }
                        } else if (Math.abs(other.state[1] - state[1]) + Math.abs(other.state[0] - state[0]) > 2
                                && Math.abs(other.state[1] - state[1]) + Math.abs(other.state[0] - 1 - state[0]) > 2) {
                            // This is the miss case for types 8, 12 and 13: neither of the unit's
                            // two cells lies inside the diamond. Only type 8 then reacts, and only
                            // within three cells.
                            if (Math.abs(other.state[0] - state[0]) <= 3 && Math.abs(other.state[1] - state[1]) <= 3
                                    && other.type == 8) {
                                other.setState(9, 6);
                            }
                        } else {
                            other.hp -= hp;
                            if (other.hp <= 0) {
                                if (other.kind == 1 && other.type == 8) {
                                    other.changeCenter();
                                }
                                other.setState(1, 5);
                            } else {
                                other.setState(10, 16);
                            }
                        }
                    } else if (Math.abs(other.state[1] - state[1]) + Math.abs(other.state[0] - state[0]) <= 2) {
                        other.hp -= hp;
                        if (other.hp <= 0) {
                            if (other.kind == 1 && (other.type == 1 || other.type == 8 || other.type == 3
                                    || other.type == 4)) {
                                other.changeCenter();
                            }
                            if (other.type == 9) {
                                other.done = true;
                            }
                            other.setState(board.randomInt(2), 5);
                        } else {
                            other.setState(10, 16);
                        }
                    } else if (Math.abs(other.state[0] - state[0]) <= 3 && Math.abs(other.state[1] - state[1]) <= 3
                            && (other.type == 1 || other.type == 3 || other.type == 10 || other.type == 4)) {
                        other.setState(9, 6);
                    } else if (other.type == 9) {
                        other.setState(1, 0);
                    }
                }
                return;
            // Kind 7 is a 5 x 5 square: both axis distances at most 2.
            case 7:
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if (other.type != 1 && other.type != 7 && other.type != 9 && other.type != 3 && other.type != 10
                            && other.type != 4 || other.isDisabled(false)) {
                        if (other.type != 12 && other.type != 13 && other.type != 8 || other.isDisabled(false)) {
                            if (other.type != 14 && other.type != 15 || other.isDisabled(false)) {
                                if (other.type == 5 && !other.isDisabled(false)) {
                                    if (Math.abs(other.state[1] - state[1]) <= 2
                                            && Math.abs(other.state[0] - state[0]) <= 2) {
                                        other.setState(1, 5);
                                    }
                                } else if (other.type == 2 && !other.isDisabled(false)
                                        && Math.abs(other.state[1] - state[1]) <= 2
                                        && Math.abs(other.state[0] - state[0]) <= 2) {
                                    other.setState(0, 13);
                                    other.state[11] = 15;
                                }
                            } else if (Math.abs(other.state[1] - state[1]) <= 2
                                    && Math.abs(other.state[0] - state[0]) <= 2
                                    || Math.abs(other.state[1] - state[1]) <= 2
                                    && Math.abs(other.state[0] - 1 - state[0]) <= 2
                                    || Math.abs(other.state[1] - state[1]) <= 2
                                    && Math.abs(other.state[0] + 1 - state[0]) <= 2) {
                                other.hp -= hp;
                                if (other.hp <= 0) {
                                    other.setState(1, 5);
                                } else {
                                    other.setState(10, 16);
                                }
                            }
                        } else if (Math.abs(other.state[1] - state[1]) <= 2 && Math.abs(other.state[0] - state[0]) <= 2
                                || Math.abs(other.state[1] - state[1]) <= 2
                                && Math.abs(other.state[0] - 1 - state[0]) <= 2) {
                            other.hp -= hp;
                            if (other.hp <= 0) {
                                if (other.kind == 1 && other.type == 8) {
                                    other.changeCenter();
                                }
                                other.setState(1, 5);
                            } else {
                                other.setState(10, 16);
                            }
                        } else if (Math.abs(other.state[0] - state[0]) <= 3 && Math.abs(other.state[1] - state[1]) <= 3
                                && other.type == 8) {
                            other.setState(9, 6);
                        }
                    } else if (Math.abs(other.state[1] - state[1]) <= 2 && Math.abs(other.state[0] - state[0]) <= 2) {
                        other.hp -= hp;
                        if (other.hp <= 0) {
                            if (other.kind == 1 && (other.type == 1 || other.type == 8 || other.type == 3
                                    || other.type == 4)) {
                                other.changeCenter();
                            }
                            if (other.type == 9) {
                                other.done = true;
                            }
                            other.setState(board.randomInt(2), 5);
                        } else {
                            other.setState(10, 16);
                        }
                    } else if (Math.abs(other.state[0] - state[0]) <= 3 && Math.abs(other.state[1] - state[1]) <= 3
                            && (other.type == 1 || other.type == 3 || other.type == 10 || other.type == 4)) {
                        other.setState(9, 6);
                    } else if (other.type == 9) {
                        other.setState(1, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears only the sequence index. Afterwards draw and updateVisible skip the unit, isDisabled
     * reports true and other units' trial steps treat it as passable. Frames, hp and position are
     * kept, so a later setState shows it again.
     */
    void hide() {
        state[7] = -1;
    }

    // hook for subclasses, called every update of a type 0 unit
    void onUpdate(int param, boolean changed) {}

    /**
     * Paints the current frame, then the overlays for the unit's type: reveal shade, health bar,
     * blast cells, link and badge labels, fuse count and switch label. A hidden unit draws
     * nothing.
     */
    void draw(Graphics graphics, short[] clip) {
        if (state[7] < 0) {
            return;
        }
        // view[6] and view[7] shift board pixels to screen pixels. updateVisible uses the same
        // offset.
        int x = pos[0] + board.view[6];
        int y = pos[1] + board.view[7];
        // The shade is one 24 x 24 block of a single ARGB value, drawn by drawRGB with alpha
        // processing on. Types 2 and 11 get it starting at the sprite's y, type 5 centred on it,
        // type 6 one block above. Other types get none.
        if (revealed && (board.phase == 1 || board.cursor.mode == 15)) {
            int[] shade = new int[576];
            for (int k = 0; k < shade.length; k++) {
                shade[k] = 1727987712;
            }
            if (type != 2 && type != 11) {
                if (type == 5) {
                    graphics.drawRGB(shade, 0, 24, x - 12, y - 12, 24, 24, true);
                } else if (type == 6) {
                    graphics.drawRGB(shade, 0, 24, x - 12, y - 24, 24, 24, true);
                }
            } else {
                graphics.drawRGB(shade, 0, 24, x - 12, y, 24, 24, true);
            }
        }
        // Math.min keeps the frame index inside the current sequence's length.
        board.canvas.drawSpriteGroup(graphics, frames[state[7]], x, y, Math.min(state[6], frames[state[7]].length - 1),
                -1, clip);
        // Health bars draw only while settings[1] is set. Each max matches the starting hp from
        // init (60 for types 1, 7 and 10; 50 for 3; 180 for 15; and so on), so a fresh unit shows
        // a full bar. The lift raises the bar for taller sprites.
        if (board.canvas.settings[1]) {
            if (type != 1 && type != 10 || isDisabled(false)) {
                if (type == 3 && !isDisabled(false)) {
                    int barOffset = 0;
                    drawHealthBar(graphics, hp, 50, 5, x, y);
                } else if (type == 4 && !isDisabled(false)) {
                    int barOffset = 0;
                    drawHealthBar(graphics, hp, 40, 5, x, y);
                } else if (type == 7 && !isDisabled(false)) {
                    int barOffset = 0;
                    // Type 7 hides its bar while in action 7.
                    if (state[10] != 7) {
                        drawHealthBar(graphics, hp, 60, 5, x, y);
                    }
                } else if (type == 9 && !isDisabled(false)) {
                    int barOffset = 0;
                    drawHealthBar(graphics, hp, 40, 5, x, y);
                } else if (type == 12 && !isDisabled(false)) {
                    int barOffset = 0;
                    drawHealthBar(graphics, hp, 40, 15, x, y);
                } else if (type == 13 && !isDisabled(false)) {
                    int barOffset = 0;
                    drawHealthBar(graphics, hp, 120, 15, x, y);
                } else if (type == 14 && !isDisabled(false)) {
                    int barOffset = 0;
                    drawHealthBar(graphics, hp, 160, 25, x, y);
                } else if (type == 15 && !isDisabled(false)) {
                    int barOffset = 0;
                    drawHealthBar(graphics, hp, 180, 25, x, y);
                } else if (type == 8 && !isDisabled(false)) {
                    int barOffset = 0;
                    // Type 8 hides its bar in actions 11 and 18.
                    if (state[10] != 11 && state[10] != 18) {
                        drawHealthBar(graphics, hp, 80, 20, x, y);
                    }
                }
            } else {
                int barOffset = 0;
                drawHealthBar(graphics, hp, 60, 5, x, y);
            }
        }
        // Bombs draw their extra layers in this block and return before the switch label.
        if (type == 2) {
            // Once the blast sequence (index 4, chosen by explode's setState(1, 5)) reaches frame
            // 3, sequence 3 is drawn on every pattern cell in 24-pixel steps, three frames behind
            // the centre. At state[6] = 5 the cells show frame 2.
            if (state[7] == 4 && state[6] >= 3 && (kind == 0 || kind == 8 || kind == 10)) {
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x + 24, y, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x - 24, y, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x, y + 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x, y - 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
            } else if (state[7] == 4 && state[6] >= 3 && (kind == 4 || kind == 9)) {
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x + 24, y, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x - 24, y, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x, y + 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x, y - 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x - 24, y - 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x + 24, y - 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x - 24, y + 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x + 24, y + 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
            } else if (state[7] == 4 && state[6] >= 3 && kind == 5) {
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x + 24, y, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x - 24, y, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x, y + 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x, y - 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x, y - 48, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x, y + 48, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x - 48, y, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x + 48, y, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
            } else if (state[7] == 4 && state[6] >= 3 && kind == 6) {
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x + 24, y, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x - 24, y, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x, y + 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x, y - 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x, y - 48, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x, y + 48, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x - 48, y, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x + 48, y, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x - 24, y - 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x + 24, y - 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x - 24, y + 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], x + 24, y + 24, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
            } else if (state[7] == 4 && state[6] >= 3 && kind == 7) {
                // Kind 7 fills the 5 x 5 square with a loop: five x offsets by five y offsets from
                // -48 to +48.
                for (int bx = x - 48; bx <= x + 48; bx += 24) {
                    for (int by = y - 48; by <= y + 48; by += 24) {
                        board.canvas.drawSpriteGroup(graphics, frames[state[7] - 1], bx, by, Math.min(state[6] - 3, frames[state[7] - 1].length - 1), -1, clip);
                    }
                }
            }
            // A link number above 0 is shown in a 12 x 12 shaded box left of the sprite's x. The
            // box is skipped when it would reach the left or top edge, but the number is still
            // drawn. Anchor 20 is TOP | LEFT.
            if (count > 0 && !isDisabled(false)) {
                int[] shade = new int[144];
                for (int k = 0; k < shade.length; k++) {
                    shade[k] = 1711276032;
                }
                if (x - 10 > 0 && y > 0) {
                    graphics.drawRGB(shade, 0, 12, x - 10, y, 12, 12, true);
                }
                graphics.setColor(16777215);
                graphics.drawString(String.valueOf(count), x - 8, y, 20);
            }
            // Badges 1 to 4 print the labels 1, 3, 7 and 9. Any other non-zero badge prints 0.
            if (badge > 0 && !isDisabled(false)) {
                int[] shade = new int[144];
                for (int k = 0; k < shade.length; k++) {
                    shade[k] = 1728053247;
                }
                if (x > 0 && y > 0) {
                    graphics.drawRGB(shade, 0, 12, x, y, 12, 12, true);
                }
                graphics.setColor(0);
                String label = "0";
                switch (badge) {
                    case 1:
                        label = "1";
                        break;
                    case 2:
                        label = "3";
                        break;
                    case 3:
                        label = "7";
                        break;
                    case 4:
                        label = "9";
                        break;
                    default:
                        break;
                }
                graphics.drawString(label, x + 5, y, 20);
            }
            // A kind 8 bomb counting down in action 13 shows its fuse divided by 20: a fresh
            // 100-tick fuse shows 5, and 19 ticks or fewer show 0.
            if (type == 2 && kind == 8 && state[10] == 13 && !isDisabled(false)) {
                graphics.setColor(16777215);
                graphics.drawString(String.valueOf(state[11] / 20), x, y - 6, 20);
            }
            return;
        }
        // A switch prints its link number, the count that triggerSwitch matches against bombs.
        if (type == 11 && !isDisabled(false)) {
            int[] shade = new int[144];
            for (int k = 0; k < shade.length; k++) {
                shade[k] = 1711276032;
            }
            if (x > 0 && y > 0) {
                graphics.drawRGB(shade, 0, 12, x, y, 12, 12, true);
            }
            graphics.setColor(16777215);
            graphics.drawString(String.valueOf(count), x + 5, y, 20);
            return;
        }
    }

    /**
     * Draws four one-pixel rows upward, starting lift pixels above y - cellSize[1] / 2: 15 px
     * wide, with the outer rows inset by one. A fill then overwrites the left part with a length
     * that steps with value: up to max / 3, up to max / 2, up to max / 3 * 2, or full. With
     * integer division, max 50 gives cut points 16, 25 and 32, so hp 33 already shows full.
     */
    private void drawHealthBar(Graphics graphics, int value, int max, int lift, int x, int y) {
        graphics.setColor(0);
        graphics.fillRect(x - board.cellSize[0] / 2 + 6, y - board.cellSize[1] / 2 - lift, 13, 1);
        graphics.setColor(16777113);
        graphics.fillRect(x - board.cellSize[0] / 2 + 5, y - board.cellSize[1] / 2 - lift - 1, 15, 1);
        graphics.setColor(14999688);
        graphics.fillRect(x - board.cellSize[0] / 2 + 5, y - board.cellSize[1] / 2 - lift - 2, 15, 1);
        graphics.setColor(6316128);
        graphics.fillRect(x - board.cellSize[0] / 2 + 6, y - board.cellSize[1] / 2 - lift - 3, 13, 1);
        // hp of 0 or below still gets the shortest fill.
        if (value <= max / 3) {
            graphics.setColor(0);
            graphics.fillRect(x - board.cellSize[0] / 2 + 6, y - board.cellSize[1] / 2 - lift, 3, 1);
            graphics.setColor(13369395);
            graphics.fillRect(x - board.cellSize[0] / 2 + 5, y - board.cellSize[1] / 2 - lift - 1, 5, 1);
            graphics.setColor(16711782);
            graphics.fillRect(x - board.cellSize[0] / 2 + 5, y - board.cellSize[1] / 2 - lift - 2, 5, 1);
            graphics.setColor(6316128);
            graphics.fillRect(x - board.cellSize[0] / 2 + 6, y - board.cellSize[1] / 2 - lift - 3, 3, 1);
            return;
        }
        if (value <= max / 2) {
            graphics.setColor(0);
            graphics.fillRect(x - board.cellSize[0] / 2 + 6, y - board.cellSize[1] / 2 - lift, 6, 1);
            graphics.setColor(13369395);
            graphics.fillRect(x - board.cellSize[0] / 2 + 5, y - board.cellSize[1] / 2 - lift - 1, 8, 1);
            graphics.setColor(16711782);
            graphics.fillRect(x - board.cellSize[0] / 2 + 5, y - board.cellSize[1] / 2 - lift - 2, 8, 1);
            graphics.setColor(6316128);
            graphics.fillRect(x - board.cellSize[0] / 2 + 6, y - board.cellSize[1] / 2 - lift - 3, 6, 1);
            return;
        }
        if (value <= max / 3 * 2) {
            graphics.setColor(0);
            graphics.fillRect(x - board.cellSize[0] / 2 + 6, y - board.cellSize[1] / 2 - lift, 8, 1);
            graphics.setColor(13369395);
            graphics.fillRect(x - board.cellSize[0] / 2 + 5, y - board.cellSize[1] / 2 - lift - 1, 10, 1);
            graphics.setColor(16711782);
            graphics.fillRect(x - board.cellSize[0] / 2 + 5, y - board.cellSize[1] / 2 - lift - 2, 10, 1);
            graphics.setColor(6316128);
            graphics.fillRect(x - board.cellSize[0] / 2 + 6, y - board.cellSize[1] / 2 - lift - 3, 8, 1);
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(x - board.cellSize[0] / 2 + 6, y - board.cellSize[1] / 2 - lift, 13, 1);
        graphics.setColor(13369395);
        graphics.fillRect(x - board.cellSize[0] / 2 + 5, y - board.cellSize[1] / 2 - lift - 1, 15, 1);
        graphics.setColor(16711782);
        graphics.fillRect(x - board.cellSize[0] / 2 + 5, y - board.cellSize[1] / 2 - lift - 2, 15, 1);
        graphics.setColor(6316128);
        graphics.fillRect(x - board.cellSize[0] / 2 + 6, y - board.cellSize[1] / 2 - lift - 3, 13, 1);
    }

    // orders the four directions by preference for moving towards (x, y)
    final void directionsToward(byte[] dirs, int x, int y) {
        // Direction codes: positive dy gives 0, positive dx 1, negative dy 2, negative dx 3. The
        // larger axis fills slots 0 and 3 (toward, then away) and the other axis slots 1 and 2.
        // Equal sizes go to the x axis, and a zero offset counts as negative. From (0, 0) to (30,
        // 10) the order is 1, 0, 2, 3.
        int dx = x - pos[0];
        int dy = y - pos[1];
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0) {
                dirs[0] = 0;
                dirs[3] = 2;
            } else {
                dirs[0] = 2;
                dirs[3] = 0;
            }
            if (dx > 0) {
                dirs[1] = 1;
                dirs[2] = 3;
            } else {
                dirs[1] = 3;
                dirs[2] = 1;
            }
            return;
        }
        if (dx > 0) {
            dirs[0] = 1;
            dirs[3] = 3;
        } else {
            dirs[0] = 3;
            dirs[3] = 1;
        }
        if (dy > 0) {
            dirs[1] = 0;
            dirs[2] = 2;
            return;
        }
        dirs[1] = 2;
        dirs[2] = 0;
    }

    /**
     * Drawing order key. Layers below 2 use pixel y. Other layers use row * 100 + 100 - column, so
     * later rows sort higher and, within a row, lower columns sort higher: row 3 column 5 gives
     * 395, column 6 gives 394.
     */
    final int sortKey(int layer) {
        if (layer < 2) {
            return pos[1];
        }
        return state[1] * 100 + 100 - state[0];
    }

    // orders the four directions by preference for moving away from (x, y)
    final void directionsAway(byte[] dirs, int x, int y) {
        // Each slot holds the opposite code to directionsToward's for the same point, so the
        // direction straight away comes first. Moving away from (30, 10) seen from the origin
        // gives 3, 2, 0, 1.
        int dx = x - pos[0];
        int dy = y - pos[1];
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0) {
                dirs[0] = 2;
                dirs[3] = 0;
            } else {
                dirs[0] = 0;
                dirs[3] = 2;
            }
            if (dx > 0) {
                dirs[1] = 3;
                dirs[2] = 1;
            } else {
                dirs[1] = 1;
                dirs[2] = 3;
            }
            return;
        }
        if (dx > 0) {
            dirs[0] = 3;
            dirs[3] = 1;
        } else {
            dirs[0] = 1;
            dirs[3] = 3;
        }
        if (dy > 0) {
            dirs[1] = 2;
            dirs[2] = 0;
            return;
        }
        dirs[1] = 0;
        dirs[2] = 2;
    }

    /**
     * Tests whether rect intersects this unit's hit box. The box has half-size hitW x hitH around
     * the centre that pixelToCell gives for pos.
     */
    final boolean overlaps(short[] rect, int x, int y) {
        int halfW = this.hitW;
        int halfH = this.hitH;
        if (frames == null) {
            // Frameless units use half of mapInfo[10] and [11] plus 2. For a value of 24 that
            // is a half-size of 14. Framed units that are hidden or in action 5 never overlap.
            halfW = (board.mapInfo[10] >> 1) + 2;
            halfH = (board.mapInfo[11] >> 1) + 2;
        } else if (isDisabled(false)) {
            return false;
        }
        // The box goes to MineCanvas.intersects as left, top, right, bottom around the centre from
        // pixelToCell.
        short[] center = board.pixelToCell(pos[0], pos[1], null, false);
        return MineCanvas.intersects(rect, new short[]{(short) (center[0] - halfW), (short) (center[1] - halfH),
                (short) (center[0] + halfW), (short) (center[1] + halfH)});
    }

    /**
     * A unit counts as disabled while hidden (state[7] below 0) or in action 5. With strict set, a
     * behaviour value of 6 or more also counts, so a type 6 unit is disabled under strict but not
     * otherwise.
     */
    final boolean isDisabled(boolean strict) {
        if (this.state[7] < 0) {
            return true;
        }
        if (this.state[10] == 5) {
            return true;
        }
        if (strict && (flags >> 4 & 0x3f) >= 6) {
            return true;
        }
        return false;
    }

    /**
     * Takes the screen clip and returns whether the unit shows. On a change it records the result
     * in inView, marks board.dirty bit 4 and, for a sequence index above 0, runs script event 5 on
     * entering the view or 12 on leaving it.
     */
    final boolean updateVisible(short[] clip) {
        boolean visible;
        // A hidden framed unit is invisible without any bounds test. A frameless unit is judged by
        // its cell.
        if (visible = state[7] >= 0 || frames == null) {
            if (frames == null) {
                // A frameless unit is visible when its cell lies in the layout range widened by
                // one cell on every side. With view[2] = 3 and view[4] = 10 that is columns 2
                // through 10.
                visible = state[0] >= board.view[2] - 1 && state[0] < board.view[4] + 1
                        && state[1] >= board.view[3] - 1 && state[1] < board.view[5] + 1;
            } else {
                // bounds receives the screen rectangle of the frame draw would use, at the same
                // view offset.
                short[] bounds = {0, 0, 0, 0};
                int x = pos[0] + board.view[6];
                int y = pos[1] + board.view[7];
                int[] sequence = frames[state[7]];
                int frame = Math.min(state[6], sequence.length - 1);
                board.canvas.getSpriteBounds(x, y, sequence[frame], bounds, -1);
                visible = MineCanvas.intersects(clip, bounds);
            }
        }
        if (inView != visible) {
            if (state[7] > 0) {
                if (visible) {
                    update(5, 0);
                } else {
                    update(12, 0);
                }
            }
            board.dirty |= 4;
            inView = visible;
        }
        return visible;
    }

    /**
     * Runs for action 2 on each wrapped animation. It is the same search as updateAi cases 12, 13
     * and 15 without the phase update, so the unit turns only while phase is already 0.
     */
    private void wander() {
        byte[] dirs = {0, 0, 0, 0};
        directionsToward(dirs, targetX, targetY);
        int d = 0;
        while (true) {
            if (d >= dirs.length) {
                return;
            }
            short[] step = board.offsetPoint(pos[0], pos[1], facing, dirs[d]);
            Unit other = board.collide(step[0], step[1], hitW, hitH, this, true);
            if (other == null || other.state[7] < 0) {
                break;
            }
            if (dirs[d] != 1 && other != this && (other.type == 15 || other.type == 1 || other.type == 3
                    || other.type == 7 || other.type == 8 || other.type == 13 || other.type == 12 || other.type == 4
                    || other.type == 14 || other.type == 10 || other.type == 9)) {
                setState(9, 0);
                return;
            }
            d++;
        }
        if (board.randomInt(10) >= 0 && phase == 0) {
            setState(dirs[d], 1);
            return;
        }
        setState(state[9], 1);
    }

    /**
     * Does nothing unless settings[2] is set. Otherwise it scrolls the board to this unit's cell
     * and moves the cursor there, in both cell and screen coordinates.
     */
    final void centerOnSelf() {
        if (!board.canvas.settings[2]) {
            return;
        }
        board.centerView(state[0], state[1], true, true);
        board.cursor.state[0] = state[0];
        board.cursor.state[1] = state[1];
        short[] screen = {0, 0};
        board.cellToPixel(state[0], state[1], screen);
        board.cursor.pos[0] = screen[0];
        board.cursor.pos[1] = screen[1];
    }

    // picks the rearmost remaining soldier as the new leader
    private void changeCenter() {
        // Runs on the unit that is losing kind 1. Other active soldiers of types 1, 3, 4 and 8 on
        // an earlier waypoint than this one get advanceIfPast. The candidate with the smallest
        // pos[0] becomes kind 1; on ties the first in board.objects keeps it. With no candidate
        // nothing changes.
        Unit leader = null;
        short minX = 10000;
        for (int i = 0; i < board.objects.size(); i++) {
            Unit other = (Unit) board.objects.elementAt(i);
            if ((other.type == 1 || other.type == 8 || other.type == 3 || other.type == 4) && other != this
                    && !other.isDisabled(false)) {
                if (other.count < count) {
                    other.advanceIfPast();
                }
                if (other.pos[0] < minX) {
                    minX = other.pos[0];
                    leader = other;
                }
            }
        }
        if (leader != null) {
            System.out.println("changeCenter");
            System.out.println(leader.count);
            leader.kind = 1;
        }
    }

    /**
     * Has two jobs. A non-negative event runs this unit's script and returns its result. A
     * negative event runs one tick and returns true only when a behaviour 0 move is stopped, or
     * when the pos[2] countdown fires event 8 and that script returns true.
     */
    final boolean update(int event, int param) {
        // behaviour reads the same bits init copies into type, so for framed units the two agree.
        int behaviour = flags >> 4 & 0x3f;
        if (event >= 0) {
            // A framed unit with no behaviour ignores script events and returns false.
            if (behaviour <= 0 && frames != null) {
                return false;
            }
            // state[8] > 0 selects the unit's own script and text in board.events and
            // board.levelStrings. Otherwise the shared defaultEvents and text 0 are used.
            if (this.state[8] > 0) {
                return board.runEvents(board.events[this.state[8]], event, board.levelFlag(-1, this.state[8], 0, false),
                        board.levelFlag(-1, 0, 0, false), board.levelStrings[this.state[8]], this);
            }
            return board.runEvents(defaultEvents, event, 1, board.levelFlag(-1, 0, 0, false), board.levelStrings[0], this);
        }
        boolean changed = false;
        int wrapped = 0;
        // Tutorial levels 15 to 18: placing the named type and kind on the cell given in
        // tutorialSteps shows the next message and clears the next tutorialShown flag. That flag
        // drives the cursor restriction further down. Each message shows once per flag.
        if (board.level == 15) {
            if (!board.tutorialShown[1] && type == 2 && kind == 4 && this.state[0] == board.tutorialSteps[0]
                    && this.state[1] == board.tutorialSteps[1]) {
                board.canvas.returnState = 0;
                board.canvas.showMessage("\u5728\u7ea2\u8272\u5730\u56fe\u5757\u4e0a\u653e\u4e00\u4e2a\u94c1\u96f7", null);
                board.tutorialShown[1] = true;
                board.tutorialShown[2] = false;
            } else if (!board.tutorialShown[2] && type == 2 && kind == 5 && this.state[0] == board.tutorialSteps[2]
                    && this.state[1] == board.tutorialSteps[3]) {
                board.canvas.returnState = 0;
                board.canvas.showMessage("\u6210\u529f\u4e86\uff0c\u6309\u5de6\u952e\u5f00\u59cb\u6e38\u620f", null);
                board.tutorialShown[2] = true;
            }
        } else if (board.level == 16) {
            if (!board.tutorialShown[1] && type == 2 && kind == 0 && this.state[0] == board.tutorialSteps[0]
                    && this.state[1] == board.tutorialSteps[1]) {
                board.canvas.returnState = 0;
                board.canvas.showMessage("\u5728\u7ea2\u8272\u5730\u56fe\u5757\u4e0a\u653e\u4e00\u4e2a\u8be1\u96f7", null);
                board.tutorialShown[1] = true;
                board.tutorialShown[2] = false;
            } else if (!board.tutorialShown[2] && type == 2 && kind == 9 && this.state[0] == board.tutorialSteps[2]
                    && this.state[1] == board.tutorialSteps[3]) {
                board.canvas.returnState = 0;
                board.canvas.showMessage("\u5728\u5730\u56fe\u4e2d\u592e\u7eff\u6811\u4e0a\u7ea2\u8272\u5757\u4e0a\u653e\u4e00\u4e2a\u72d9\u51fb\u624b",
                        null);
                board.tutorialShown[2] = true;
                board.tutorialShown[3] = false;
            } else if (!board.tutorialShown[3] && type == 6 && this.state[0] == board.tutorialSteps[4]
                    && this.state[1] == board.tutorialSteps[5]) {
                board.canvas.returnState = 0;
                board.canvas.showMessage("\u6210\u529f\u4e86\uff0c\u6309\u5de6\u952e\u5f00\u59cb\u6e38\u620f", null);
                board.tutorialShown[3] = true;
            }
        } else if (board.level == 17) {
            if (!board.tutorialShown[1] && type == 2 && kind == 4 && this.state[0] == board.tutorialSteps[0]
                    && this.state[1] == board.tutorialSteps[1]) {
                board.canvas.returnState = 0;
                board.canvas.showMessage("\u5728\u7ea2\u8272\u5730\u56fe\u5757\u4e0a\u653e\u4e00\u4e2a\u673a\u5173\uff0c\u5e76\u6309\u63d0\u793a\u4e0e\u4e8b\u5148\u653e\u597d\u7684\u96f7\u5173\u8054",
                        null);
                board.tutorialShown[1] = true;
                board.tutorialShown[2] = false;
            } else if (!board.tutorialShown[2] && type == 11 && ammo == 2 && this.state[0] == board.tutorialSteps[2]
                    && this.state[1] == board.tutorialSteps[3]) {
                board.canvas.returnState = 0;
                board.canvas.showMessage("\u6210\u529f\u4e86\uff0c\u6309\u5de6\u952e\u5f00\u59cb\u6e38\u620f", null);
                board.tutorialShown[2] = true;
            }
        } else if (board.level == 18 && !board.tutorialShown[1] && type == 2 && kind == 10
                && this.state[0] == board.tutorialSteps[0] && this.state[1] == board.tutorialSteps[1]) {
            board.canvas.returnState = 0;
            board.canvas.showMessage("\u6210\u529f\u4e86\uff0c\u6309\u5de6\u952e\u5f00\u59cb\u6e38\u620f", null);
            board.tutorialShown[1] = true;
        }
        // The behaviour 0 unit runs this only while board.playing is off. With the menu closed, or
        // in cursor mode 15, it marks what it points at: type 2, 5 and 11 units on its cell and
        // type 6 units whose row is one greater. Other units of those types lose revealed, and
        // each change marks board.dirty bit 1.
        if (behaviour == 0 && !board.playing) {
            if (!board.menuOpen || board.cursor.mode == 15) {
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if (other.type != 2 && other.type != 5 && other.type != 11) {
                        if (other.type == 6) {
                            if (other.state[0] == this.state[0] && other.state[1] - 1 == this.state[1]
                                    && !other.isDisabled(false)) {
                                other.revealed = true;
                                board.dirty |= 1;
                            } else {
                                other.revealed = false;
                                board.dirty |= 1;
                            }
                        }
                    } else if (other.state[0] == this.state[0] && other.state[1] == this.state[1]
                            && !other.isDisabled(false)) {
                        other.revealed = true;
                        board.dirty |= 1;
                    } else {
                        other.revealed = false;
                        board.dirty |= 1;
                    }
                }
            } else {
                // With tips on, highlight marks whether the cursor cell accepts a placement. The
                // column must be after startX and no later than introLength. Tile field 0 must
                // be under 30 and field 1 must be 0, or in mode 2 field 1 must be 6.
                if (board.cursor.mode != 2) {
                    if (this.state[0] > board.startX && this.state[0] <= board.introLength
                            && board.getLayer(this.state[0], this.state[1], 0) < 30
                            && board.getLayer(this.state[0], this.state[1], 1) == 0) {
                        board.cursor.canPlace = true;
                    } else {
                        board.cursor.canPlace = false;
                    }
                } else if (board.cursor.mode == 2) {
                    if (this.state[0] > board.startX && this.state[0] <= board.introLength
                            && board.getLayer(this.state[0], this.state[1], 1) == 6) {
                        board.cursor.canPlace = true;
                    } else {
                        board.cursor.canPlace = false;
                    }
                }
                // Occupancy: outside mode 11, any active unit on the cell forbids placement. Mode
                // 11 instead requires an active bomb there.
                if (board.cursor.mode != 11) {
                    for (int i = 0; i < board.objects.size(); i++) {
                        Unit other = (Unit) board.objects.elementAt(i);
                        if (other.state[0] == this.state[0] && other.state[1] == this.state[1]
                                && !other.isDisabled(false)) {
                            board.cursor.canPlace = false;
                            break;
                        }
                    }
                } else if (board.cursor.mode == 11) {
                    board.cursor.canPlace = false;
                    for (int i = 0; i < board.objects.size(); i++) {
                        Unit other = (Unit) board.objects.elementAt(i);
                        if (other.type == 2 && other.state[0] == this.state[0] && other.state[1] == this.state[1]
                                && !other.isDisabled(false)) {
                            board.cursor.canPlace = true;
                            break;
                        }
                    }
                }
                // Tutorial levels 14 to 18 then allow placement only on the next step's cell and
                // cursor mode until that step's tutorialShown flag is set. Level 17's second step
                // restricts only mode 3.
                if (board.level == 14) {
                    if (!board.tutorialShown[1]) {
                        if (this.state[0] != board.tutorialSteps[0] || this.state[1] != board.tutorialSteps[1]
                                || board.cursor.mode != 0) {
                            board.cursor.canPlace = false;
                        }
                    } else if (!board.tutorialShown[6] && (this.state[0] != board.tutorialSteps[2]
                            || this.state[1] != board.tutorialSteps[3] || board.cursor.mode != 0)) {
                        board.cursor.canPlace = false;
                    }
                } else if (board.level == 15) {
                    if (!board.tutorialShown[1]) {
                        if (this.state[0] != board.tutorialSteps[0] || this.state[1] != board.tutorialSteps[1]
                                || board.cursor.mode != 4) {
                            board.cursor.canPlace = false;
                        }
                    } else if (!board.tutorialShown[2] && (this.state[0] != board.tutorialSteps[2]
                            || this.state[1] != board.tutorialSteps[3] || board.cursor.mode != 5)) {
                        board.cursor.canPlace = false;
                    }
                } else if (board.level == 16) {
                    if (!board.tutorialShown[1]) {
                        if (this.state[0] != board.tutorialSteps[0] || this.state[1] != board.tutorialSteps[1]
                                || board.cursor.mode != 0) {
                            board.cursor.canPlace = false;
                        }
                    } else if (!board.tutorialShown[2]) {
                        if (this.state[0] != board.tutorialSteps[2] || this.state[1] != board.tutorialSteps[3]
                                || board.cursor.mode != 9) {
                            board.cursor.canPlace = false;
                        }
                    } else if (!board.tutorialShown[3] && (this.state[0] != board.tutorialSteps[4]
                            || this.state[1] != board.tutorialSteps[5] || board.cursor.mode != 2)) {
                        board.cursor.canPlace = false;
                    }
                } else if (board.level == 17) {
                    if (!board.tutorialShown[1]) {
                        if (this.state[0] != board.tutorialSteps[0] || this.state[1] != board.tutorialSteps[1]
                                || board.cursor.mode != 4) {
                            board.cursor.canPlace = false;
                        }
                    } else if (!board.tutorialShown[2] && (this.state[0] != board.tutorialSteps[2]
                            || this.state[1] != board.tutorialSteps[3]) && board.cursor.mode == 3) {
                        board.cursor.canPlace = false;
                    }
                } else if (board.level == 18 && !board.tutorialShown[1] && (this.state[0] != board.tutorialSteps[0]
                        || this.state[1] != board.tutorialSteps[1] || board.cursor.mode != 10)) {
                    board.cursor.canPlace = false;
                }
            }
        } else if (behaviour == 1 && !isDisabled(false) && board.cleared) {
            // Behaviours 1, 3, 4 and 8 run only while board.cleared is set; the others below need
            // board.playing. Coming within 40 px on both axes of the centre of the last waypoints
            // pair removes the unit (direction 2, action 5) and centres the view on it.
            if (Math.abs(pos[0] - (board.cellSize[0] * board.waypoints[board.waypoints.length - 2] + board.cellSize[0] / 2)) <= 40
                    && Math.abs(pos[1] - (board.cellSize[1] * board.waypoints[board.waypoints.length - 1] + board.cellSize[1] / 2)) <= 40) {
                revealed = true;
                setState(2, 5);
                centerOnSelf();
            }
            // The kind 1 unit copies its position into lastX and lastY of every active, non-halted
            // soldier of types 1, 3, 4 and 8, itself included.
            if (kind == 1) {
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if ((other.type == 1 || other.type == 3 || other.type == 8 || other.type == 4)
                            && !other.isDisabled(false) && !other.halted) {
                        other.lastX = pos[0];
                        other.lastY = pos[1];
                    }
                }
            }
            // chasing still holds the previous tick's value here, because it is recomputed below.
            // After a chase the target keeps the type 5 unit's last position. Once the unit comes
            // within 40 px of that point, nextWaypoint restores the waypoint centre instead of
            // advancing.
            if (Math.abs(pos[0] - targetX) <= 40 && Math.abs(pos[1] - targetY) <= 40 && !chasing) {
                nextWaypoint();
            }
            // At most one walk-over trigger fires per tick: the first bomb or switch in
            // board.objects order that is within 5 px horizontally on the same row. A bomb of any
            // kind but 8 explodes at once. A kind 8 bomb starts a 100-tick fuse, and one already
            // counting is passed over so the scan goes on.
            for (int i = 0; i < board.objects.size(); i++) {
                Unit other = (Unit) board.objects.elementAt(i);
                if (other.type == 2 && !other.isDisabled(false) && other.count == 0 && other.badge == 0) {
                    if (Math.abs(pos[0] - other.pos[0]) <= 5 && this.state[1] == other.state[1]) {
                        if (other.kind != 8) {
                            other.explode();
                            break;
                        }
                        if (other.state[10] != 13) {
                            other.setState(0, 13);
                            other.state[11] = 100;
                            break;
                        }
                    }
                } else if (other.type == 11 && !other.isDisabled(false) && Math.abs(pos[0] - other.pos[0]) <= 5
                        && this.state[1] == other.state[1]) {
                    other.triggerSwitch();
                    break;
                }
            }
            chasing = false;
            // No new chase or capture starts in actions 6, 16, 9 or 8 or while halted. The scan
            // stops at the first active type 5 unit within 60 px on both axes. Inside 24 px that
            // unit is removed and this one plays action 8. Otherwise it becomes the chase target,
            // and a walking unit switches to action 9.
            if (this.state[10] != 6 && this.state[10] != 16 && this.state[10] != 9 && this.state[10] != 8 && !halted) {
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if (other.type == 5 && !other.isDisabled(false)) {
                        if (pos[0] >= other.pos[0] - 24 && pos[0] <= other.pos[0] + 24 && pos[1] >= other.pos[1] - 24
                                && pos[1] <= other.pos[1] + 24) {
                            chasing = false;
                            other.setState(12, 5);
                            setState(1, 8);
                            break;
                        }
                        if (pos[0] >= other.pos[0] - 60 && pos[0] <= other.pos[0] + 60 && pos[1] >= other.pos[1] - 60
                                && pos[1] <= other.pos[1] + 60) {
                            chasing = true;
                            targetX = other.pos[0];
                            targetY = other.pos[1];
                            if (this.state[10] == 1) {
                                setState(1, 9);
                            }
                            break;
                        }
                    }
                }
            }
            // engaged mirrors chasing, and facing, which is passed to offsetPoint, becomes 5
            // while chasing. On release types 1 and 3 go back to facing 2.
            if (chasing) {
                engaged = true;
                facing = 5;
            } else {
                engaged = false;
                if (type == 1) {
                    facing = 2;
                }
            }
        } else if (behaviour == 3 && !isDisabled(false) && board.cleared) {
            // Behaviour 3 repeats behaviour 1 step for step. After a chase, type 3 returns to
            // facing 2.
            if (Math.abs(pos[0] - (board.cellSize[0] * board.waypoints[board.waypoints.length - 2] + board.cellSize[0] / 2)) <= 40
                    && Math.abs(pos[1] - (board.cellSize[1] * board.waypoints[board.waypoints.length - 1] + board.cellSize[1] / 2)) <= 40) {
                revealed = true;
                setState(2, 5);
                centerOnSelf();
            }
            if (kind == 1) {
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if ((other.type == 1 || other.type == 3 || other.type == 8 || other.type == 4)
                            && !other.isDisabled(false) && !other.halted) {
                        other.lastX = pos[0];
                        other.lastY = pos[1];
                    }
                }
            }
            if (Math.abs(pos[0] - targetX) <= 40 && Math.abs(pos[1] - targetY) <= 40 && !chasing) {
                nextWaypoint();
            }
            for (int i = 0; i < board.objects.size(); i++) {
                Unit other = (Unit) board.objects.elementAt(i);
                if (other.type == 2 && !other.isDisabled(false) && other.count == 0 && other.badge == 0) {
                    if (Math.abs(pos[0] - other.pos[0]) <= 5 && this.state[1] == other.state[1]) {
                        if (other.kind != 8) {
                            other.explode();
                            break;
                        }
                        if (other.state[10] != 13) {
                            other.setState(0, 13);
                            other.state[11] = 100;
                            break;
                        }
                    }
                } else if (other.type == 11 && !other.isDisabled(false) && Math.abs(pos[0] - other.pos[0]) <= 5
                        && this.state[1] == other.state[1]) {
                    other.triggerSwitch();
                    break;
                }
            }
            chasing = false;
            if (this.state[10] != 6 && this.state[10] != 16 && this.state[10] != 9 && this.state[10] != 8 && !halted) {
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if (other.type == 5 && !other.isDisabled(false)) {
                        if (pos[0] >= other.pos[0] - 24 && pos[0] <= other.pos[0] + 24 && pos[1] >= other.pos[1] - 24
                                && pos[1] <= other.pos[1] + 24) {
                            chasing = false;
                            other.setState(12, 5);
                            setState(1, 8);
                            break;
                        }
                        if (pos[0] >= other.pos[0] - 60 && pos[0] <= other.pos[0] + 60 && pos[1] >= other.pos[1] - 60
                                && pos[1] <= other.pos[1] + 60) {
                            chasing = true;
                            targetX = other.pos[0];
                            targetY = other.pos[1];
                            if (this.state[10] == 1) {
                                setState(1, 9);
                            }
                            break;
                        }
                    }
                }
            }
            if (chasing) {
                engaged = true;
                facing = 5;
            } else {
                engaged = false;
                if (type == 3) {
                    facing = 2;
                }
            }
        } else if (behaviour == 4 && !isDisabled(false) && board.cleared) {
            // Behaviour 4 has behaviour 1's goal test, follow point, waypoint step and walk-over
            // triggers, but no type 5 scan, so chasing and engaged keep whatever values they
            // already hold.
            if (Math.abs(pos[0] - (board.cellSize[0] * board.waypoints[board.waypoints.length - 2] + board.cellSize[0] / 2)) <= 40
                    && Math.abs(pos[1] - (board.cellSize[1] * board.waypoints[board.waypoints.length - 1] + board.cellSize[1] / 2)) <= 40) {
                revealed = true;
                setState(2, 5);
                centerOnSelf();
            }
            if (kind == 1) {
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if ((other.type == 1 || other.type == 3 || other.type == 8 || other.type == 4)
                            && !other.isDisabled(false) && !other.halted) {
                        other.lastX = pos[0];
                        other.lastY = pos[1];
                    }
                }
            }
            if (Math.abs(pos[0] - targetX) <= 40 && Math.abs(pos[1] - targetY) <= 40 && !chasing) {
                nextWaypoint();
            }
            for (int i = 0; i < board.objects.size(); i++) {
                Unit other = (Unit) board.objects.elementAt(i);
                if (other.type == 2 && !other.isDisabled(false) && other.count == 0 && other.badge == 0) {
                    if (Math.abs(pos[0] - other.pos[0]) <= 5 && this.state[1] == other.state[1]) {
                        if (other.kind != 8) {
                            other.explode();
                            break;
                        }
                        if (other.state[10] != 13) {
                            other.setState(0, 13);
                            other.state[11] = 100;
                            break;
                        }
                    }
                } else if (other.type == 11 && !other.isDisabled(false) && Math.abs(pos[0] - other.pos[0]) <= 5
                        && this.state[1] == other.state[1]) {
                    other.triggerSwitch();
                    break;
                }
            }
        } else if (behaviour == 10 && !isDisabled(false) && board.playing) {
            // The first tick in column 15 or later latches started and, unless the unit is already
            // in action 15, plays it and centres the view on the unit.
            if (!started && this.state[0] >= 15) {
                started = true;
                if (this.state[10] != 15) {
                    setState(0, 15);
                    centerOnSelf();
                }
            }
            if (Math.abs(pos[0] - (board.cellSize[0] * board.waypoints[board.waypoints.length - 2] + board.cellSize[0] / 2)) <= 40
                    && Math.abs(pos[1] - (board.cellSize[1] * board.waypoints[board.waypoints.length - 1] + board.cellSize[1] / 2)) <= 40) {
                revealed = true;
                setState(2, 5);
                centerOnSelf();
            }
            // Each tick that the unit is not chasing re-aims it: 12 px left of the first active
            // type 9 unit whose kind is one less than this unit's, or, with none left, at the
            // centre of the last waypoints pair. Because the target is reset every tick, this
            // behaviour does not use nextWaypoint.
            int found = 0;
            if (!chasing) {
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if (other.type == 9 && !other.isDisabled(false) && other.kind == kind - 1) {
                        found = 1;
                        targetX = (short) (other.pos[0] - 12);
                        targetY = other.pos[1];
                        break;
                    }
                }
            }
            if (!chasing && found == 0) {
                targetX = (short) (board.cellSize[0] * board.waypoints[board.waypoints.length - 2] + board.cellSize[0] / 2);
                targetY = (short) (board.cellSize[1] * board.waypoints[board.waypoints.length - 1] + board.cellSize[1] / 2);
            }
            for (int i = 0; i < board.objects.size(); i++) {
                Unit other = (Unit) board.objects.elementAt(i);
                if (other.type == 2 && !other.isDisabled(false) && other.count == 0 && other.badge == 0) {
                    if (Math.abs(pos[0] - other.pos[0]) <= 5 && this.state[1] == other.state[1]) {
                        if (other.kind != 8) {
                            other.explode();
                            break;
                        }
                        if (other.state[10] != 13) {
                            other.setState(0, 13);
                            other.state[11] = 100;
                            break;
                        }
                    }
                } else if (other.type == 11 && !other.isDisabled(false) && Math.abs(pos[0] - other.pos[0]) <= 5
                        && this.state[1] == other.state[1]) {
                    other.triggerSwitch();
                    break;
                }
            }
            // An idle or walking unit 0 to 18 px left of its idle paired type 9 unit, on the same
            // row, plays action 14 on its heading. It also sets that unit to action 2, which
            // update then runs through wander on each wrapped animation.
            if (!chasing && (this.state[10] == 1 || this.state[10] == 0)) {
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if (other.type == 9 && !other.isDisabled(false) && other.state[10] == 0 && other.kind == kind - 1
                            && pos[0] <= other.pos[0] && pos[0] >= other.pos[0] - 18
                            && this.state[1] == other.state[1]) {
                        setState(this.state[9], 14);
                        other.setState(1, 2);
                        break;
                    }
                }
            }
            chasing = false;
            if (this.state[10] != 6 && this.state[10] != 16 && this.state[10] != 9 && this.state[10] != 8 && !halted) {
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if (other.type == 5 && !other.isDisabled(false)) {
                        if (pos[0] >= other.pos[0] - 24 && pos[0] <= other.pos[0] + 24 && pos[1] >= other.pos[1] - 24
                                && pos[1] <= other.pos[1] + 24) {
                            chasing = false;
                            other.setState(12, 5);
                            setState(1, 8);
                            break;
                        }
                        if (pos[0] >= other.pos[0] - 60 && pos[0] <= other.pos[0] + 60 && pos[1] >= other.pos[1] - 60
                                && pos[1] <= other.pos[1] + 60) {
                            chasing = true;
                            targetX = other.pos[0];
                            targetY = other.pos[1];
                            if (this.state[10] == 1) {
                                setState(1, 9);
                            }
                            break;
                        }
                    }
                }
            }
            if (chasing) {
                engaged = true;
                facing = 5;
            } else {
                engaged = false;
                if (type == 10) {
                    facing = 1;
                }
            }
        } else if (behaviour == 9 && !isDisabled(false) && board.playing) {
            if (!started && this.state[0] >= 15) {
                started = true;
            }
            if (Math.abs(pos[0] - (board.cellSize[0] * board.waypoints[board.waypoints.length - 2] + board.cellSize[0] / 2)) <= 40
                    && Math.abs(pos[1] - (board.cellSize[1] * board.waypoints[board.waypoints.length - 1] + board.cellSize[1] / 2)) <= 40) {
                revealed = true;
                setState(2, 5);
                centerOnSelf();
            }
            // hasFollower is 1 when an active type 10 unit with a kind one higher than this unit's
            // exists, the counterpart of behaviour 10's pairing.
            int hasFollower = 0;
            for (int i = 0; i < board.objects.size(); i++) {
                Unit other = (Unit) board.objects.elementAt(i);
                if (other.type == 10 && !other.isDisabled(false) && other.kind == kind + 1) {
                    hasFollower = 1;
                    break;
                }
            }
            // noneAhead drops to 0 when any active type 10 unit not in action 8 stands no more
            // than four columns left of this one, or anywhere to its right.
            int noneAhead = 1;
            for (int i = 0; i < board.objects.size(); i++) {
                Unit other = (Unit) board.objects.elementAt(i);
                if (other.type == 10 && !other.isDisabled(false) && other.state[10] != 8
                        && other.state[0] >= this.state[0] - 4) {
                    noneAhead = 0;
                    break;
                }
            }
            // With no follower, or with every type 10 unit more than four columns behind,
            // state[11] counts down once per tick. From init's 16 that takes 16 such ticks. Then
            // the unit centres the view, runs script event 13, latches engaged, takes facing 2 and
            // starts action 10.
            if ((hasFollower == 0 || noneAhead != 0) && !engaged && this.state[9] != 10) {
                this.state[11]--;
                if (this.state[11] == 0) {
                    centerOnSelf();
                    update(13, param);
                    engaged = true;
                    facing = 2;
                    setState(1, 10);
                }
            }
            if (Math.abs(pos[0] - targetX) <= 40 && Math.abs(pos[1] - targetY) <= 40) {
                nextWaypoint();
            }
            // Once engaged, the unit no longer sets off bombs or switches.
            if (!engaged) {
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if (other.type == 2 && !other.isDisabled(false) && other.count == 0 && other.badge == 0) {
                        if (Math.abs(pos[0] - other.pos[0]) <= 5 && this.state[1] == other.state[1]) {
                            if (other.kind != 8) {
                                other.explode();
                                break;
                            }
                            if (other.state[10] != 13) {
                                other.setState(0, 13);
                                other.state[11] = 100;
                                break;
                            }
                        }
                    } else if (other.type == 11 && !other.isDisabled(false) && Math.abs(pos[0] - other.pos[0]) <= 5
                            && this.state[1] == other.state[1]) {
                        other.triggerSwitch();
                        break;
                    }
                }
            }
        } else if (behaviour == 8 && !isDisabled(false) && board.cleared) {
            // Behaviour 8 has behaviour 1's goal test and follow point. Its waypoint step has no
            // chasing check.
            if (Math.abs(pos[0] - (board.cellSize[0] * board.waypoints[board.waypoints.length - 2] + board.cellSize[0] / 2)) <= 40
                    && Math.abs(pos[1] - (board.cellSize[1] * board.waypoints[board.waypoints.length - 1] + board.cellSize[1] / 2)) <= 40) {
                revealed = true;
                setState(2, 5);
                centerOnSelf();
            }
            if (kind == 1) {
                for (int i = 0; i < board.objects.size(); i++) {
                    Unit other = (Unit) board.objects.elementAt(i);
                    if ((other.type == 1 || other.type == 3 || other.type == 8 || other.type == 4)
                            && !other.isDisabled(false) && !other.halted) {
                        other.lastX = pos[0];
                        other.lastY = pos[1];
                    }
                }
            }
            if (Math.abs(pos[0] - targetX) <= 40 && Math.abs(pos[1] - targetY) <= 40) {
                nextWaypoint();
            }
            // The first matching object ends the scan. An idle type 6 unit with ammo within 72 px
            // on both axes plays action 3, centres the view and loses one shot. This unit first
            // passes on kind 1 if it holds it, then plays action 17, which hides it when the
            // animation wraps.
            for (int i = 0; i < board.objects.size(); i++) {
                Unit other = (Unit) board.objects.elementAt(i);
                if (other.type == 6 && !other.isDisabled(false) && other.state[10] == 0 && other.ammo >= 1) {
                    if (pos[0] >= other.pos[0] - 72 && pos[0] <= other.pos[0] + 72 && pos[1] >= other.pos[1] - 72
                            && pos[1] <= other.pos[1] + 72) {
                        if (kind == 1) {
                            changeCenter();
                        }
                        setState(0, 17);
                        other.setState(1, 3);
                        other.centerOnSelf();
                        other.ammo--;
                        break;
                    }
                } else if (other.type == 2 && !other.isDisabled(false) && other.count == 0 && other.badge == 0) {
                    // Bombs and switches are reached over a one-sided window on the same row: from
                    // 8 px before the object's x to 25 px past it.
                    if (pos[0] - other.pos[0] >= -8 && pos[0] - other.pos[0] <= 25 && this.state[1] == other.state[1]) {
                        if (other.kind != 8) {
                            other.explode();
                            break;
                        }
                        if (other.state[10] != 13) {
                            other.setState(0, 13);
                            other.state[11] = 100;
                            break;
                        }
                    }
                } else if (other.type == 11 && !other.isDisabled(false) && pos[0] - other.pos[0] >= -8
                        && pos[0] - other.pos[0] <= 25 && this.state[1] == other.state[1]) {
                    other.triggerSwitch();
                    break;
                }
            }
        } else if (behaviour == 7 && !isDisabled(false) && board.playing) {
            if (!started && this.state[0] >= 15) {
                started = true;
            }
            if (Math.abs(pos[0] - (board.cellSize[0] * board.waypoints[board.waypoints.length - 2] + board.cellSize[0] / 2)) <= 40
                    && Math.abs(pos[1] - (board.cellSize[1] * board.waypoints[board.waypoints.length - 1] + board.cellSize[1] / 2)) <= 40) {
                revealed = true;
                setState(2, 5);
                centerOnSelf();
            }
            if (Math.abs(pos[0] - targetX) <= 40 && Math.abs(pos[1] - targetY) <= 40) {
                nextWaypoint();
            }
            // Behaviour 7 near an idle type 6 unit with ammo is removed with action 5 in direction
            // 3, and the type 6 unit plays action 3 and loses one shot.
            for (int i = 0; i < board.objects.size(); i++) {
                Unit other = (Unit) board.objects.elementAt(i);
                if (other.type == 6 && !other.isDisabled(false) && other.state[10] == 0 && other.ammo >= 1) {
                    if (pos[0] >= other.pos[0] - 72 && pos[0] <= other.pos[0] + 72 && pos[1] >= other.pos[1] - 72
                            && pos[1] <= other.pos[1] + 72) {
                        setState(3, 5);
                        other.setState(1, 3);
                        other.centerOnSelf();
                        other.ammo--;
                        break;
                    }
                } else if (other.type == 2 && !other.isDisabled(false) && other.state[10] == 0) {
                    // Every idle active bomb within 24 px on both axes, with this unit's y taken
                    // 12 px lower, is handled whatever its count or badge. Bombs of other kinds
                    // than 9 are removed in direction 2, which selects sequence 2 instead of the
                    // blast sequence, so no blast is drawn and no damage is dealt. A kind 9 bomb
                    // gets a 50-tick fuse. Either way this unit plays action 7, and update case 7
                    // turns that back into walking.
                    if (pos[0] >= other.pos[0] - 24 && pos[0] <= other.pos[0] + 24 && pos[1] + 12 >= other.pos[1] - 24
                            && pos[1] + 12 <= other.pos[1] + 24) {
                        if (other.kind != 9) {
                            other.done = true;
                            other.setState(2, 5);
                            setState(1, 7);
                            break;
                        }
                        if (other.state[10] != 13) {
                            other.setState(0, 13);
                            other.state[11] = 50;
                        }
                        setState(1, 7);
                        break;
                    }
                } else if (other.type == 11 && !other.isDisabled(false) && this.state[0] == other.state[0]
                        && this.state[1] == other.state[1]) {
                    // A switch is set off only from the exact same cell.
                    other.triggerSwitch();
                    break;
                }
            }
        } else if (behaviour == 12 && !isDisabled(false) && board.playing) {
            if (!started && this.state[0] >= 15) {
                started = true;
            }
            if (Math.abs(pos[0] - (board.cellSize[0] * board.waypoints[board.waypoints.length - 2] + board.cellSize[0] / 2)) <= 40
                    && Math.abs(pos[1] - (board.cellSize[1] * board.waypoints[board.waypoints.length - 1] + board.cellSize[1] / 2)) <= 40) {
                revealed = true;
                setState(2, 5);
                centerOnSelf();
            }
            if (Math.abs(pos[0] - targetX) <= 40 && Math.abs(pos[1] - targetY) <= 40) {
                nextWaypoint();
            }
            // Behaviours 12 to 15 differ only in their walk-over window: 12 reaches from 8 px
            // before to 20 px past, 13 from 8 before to 25 past, 14 up to 36 px either side and 15
            // up to 32.
            for (int i = 0; i < board.objects.size(); i++) {
                Unit other = (Unit) board.objects.elementAt(i);
                if (other.type == 2 && !other.isDisabled(false) && other.count == 0 && other.badge == 0) {
                    if (pos[0] - other.pos[0] >= -8 && pos[0] - other.pos[0] <= 20 && this.state[1] == other.state[1]) {
                        if (other.kind != 8) {
                            other.explode();
                            break;
                        }
                        if (other.state[10] != 13) {
                            other.setState(0, 13);
                            other.state[11] = 100;
                            break;
                        }
                    }
                } else if (other.type == 11 && !other.isDisabled(false) && pos[0] - other.pos[0] >= -8
                        && pos[0] - other.pos[0] <= 20 && this.state[1] == other.state[1]) {
                    other.triggerSwitch();
                    break;
                }
            }
        } else if (behaviour == 13 && !isDisabled(false) && board.playing) {
            if (!started && this.state[0] >= 15) {
                started = true;
            }
            if (Math.abs(pos[0] - (board.cellSize[0] * board.waypoints[board.waypoints.length - 2] + board.cellSize[0] / 2)) <= 40
                    && Math.abs(pos[1] - (board.cellSize[1] * board.waypoints[board.waypoints.length - 1] + board.cellSize[1] / 2)) <= 40) {
                revealed = true;
                setState(2, 5);
                centerOnSelf();
            }
            if (Math.abs(pos[0] - targetX) <= 40 && Math.abs(pos[1] - targetY) <= 40) {
                nextWaypoint();
            }
            for (int i = 0; i < board.objects.size(); i++) {
                Unit other = (Unit) board.objects.elementAt(i);
                if (other.type == 2 && !other.isDisabled(false) && other.count == 0 && other.badge == 0) {
                    if (pos[0] - other.pos[0] >= -8 && pos[0] - other.pos[0] <= 25 && this.state[1] == other.state[1]) {
                        if (other.kind != 8) {
                            other.explode();
                            break;
                        }
                        if (other.state[10] != 13) {
                            other.setState(0, 13);
                            other.state[11] = 100;
                            break;
                        }
                    }
                } else if (other.type == 11 && !other.isDisabled(false) && pos[0] - other.pos[0] >= -8
                        && pos[0] - other.pos[0] <= 25 && this.state[1] == other.state[1]) {
                    other.triggerSwitch();
                    break;
                }
            }
        } else if (behaviour == 14 && !isDisabled(false) && board.playing) {
            if (Math.abs(pos[0] - (board.cellSize[0] * board.waypoints[board.waypoints.length - 2] + board.cellSize[0] / 2)) <= 40
                    && Math.abs(pos[1] - (board.cellSize[1] * board.waypoints[board.waypoints.length - 1] + board.cellSize[1] / 2)) <= 40) {
                revealed = true;
                setState(2, 5);
                centerOnSelf();
            }
            if (Math.abs(pos[0] - targetX) <= 40 && Math.abs(pos[1] - targetY) <= 40) {
                nextWaypoint();
            }
            for (int i = 0; i < board.objects.size(); i++) {
                Unit other = (Unit) board.objects.elementAt(i);
                if (other.type == 2 && !other.isDisabled(false) && other.count == 0 && other.badge == 0) {
                    if (Math.abs(pos[0] - other.pos[0]) <= 36 && this.state[1] == other.state[1]) {
                        if (other.kind != 8) {
                            other.explode();
                            break;
                        }
                        if (other.state[10] != 13) {
                            other.setState(0, 13);
                            other.state[11] = 100;
                            break;
                        }
                    }
                } else if (other.type == 11 && !other.isDisabled(false) && Math.abs(pos[0] - other.pos[0]) <= 36
                        && this.state[1] == other.state[1]) {
                    other.triggerSwitch();
                    break;
                }
            }
        } else if (behaviour == 15 && !isDisabled(false) && board.playing) {
            if (Math.abs(pos[0] - (board.cellSize[0] * board.waypoints[board.waypoints.length - 2] + board.cellSize[0] / 2)) <= 40
                    && Math.abs(pos[1] - (board.cellSize[1] * board.waypoints[board.waypoints.length - 1] + board.cellSize[1] / 2)) <= 40) {
                revealed = true;
                setState(2, 5);
                centerOnSelf();
            }
            if (Math.abs(pos[0] - targetX) <= 40 && Math.abs(pos[1] - targetY) <= 40) {
                nextWaypoint();
            }
            for (int i = 0; i < board.objects.size(); i++) {
                Unit other = (Unit) board.objects.elementAt(i);
                if (other.type == 2 && !other.isDisabled(false) && other.count == 0 && other.badge == 0) {
                    if (Math.abs(pos[0] - other.pos[0]) <= 32 && this.state[1] == other.state[1]) {
                        if (other.kind != 8) {
                            other.explode();
                            break;
                        }
                        if (other.state[10] != 13) {
                            other.setState(0, 13);
                            other.state[11] = 100;
                            break;
                        }
                    }
                } else if (other.type == 11 && !other.isDisabled(false) && Math.abs(pos[0] - other.pos[0]) <= 32
                        && this.state[1] == other.state[1]) {
                    other.triggerSwitch();
                    break;
                }
            }
        }
        int frameDelay;
        // advance the animation every frameDelay ticks
        if (this.state[7] >= 0 && frames != null
                && ((frameDelay = flags & 0xf) < 2 || board.counters[0] % frameDelay == 0)) {
            // Stepping past the last frame returns to frame 0 and sets wrapped, which most actions
            // below wait for. With frame delay 3, the frame advances when counters[0] is 0, 3, 6
            // and so on.
            int length = frames[this.state[7]].length;
            if (this.state[6] + 1 < length) {
                this.state[6]++;
            } else {
                this.state[6] = 0;
                wrapped = 1;
            }
            board.dirty |= 2;
            changed = true;
        }
        // The action in state[10] decides what follows on this tick.
        switch (this.state[10]) {
            case 0:
                // An idle unit only decides again when its animation wraps.
                if (wrapped == 0 || behaviour <= 0) {
                    break;
                }
                updateAi(behaviour);
                break;
            case 1:
            case 10:
                // Actions 1 and 10 move one step per tick along the heading. A blocker that is
                // neither this unit nor frameless stops the move. For behaviour 0, a frameless
                // blocker ends the tick with true, and a framed one receives script event 4, whose
                // true result also ends it. After a move, the cell registers are recomputed from
                // the pixel position.
                if (frames != null) {
                    short[] step = board.offsetPoint(pos[0], pos[1], facing, this.state[9]);
                    short nx = step[0];
                    short ny = step[1];
                    Unit other = board.collide(nx, ny, hitW, hitH, this, true);
                    if (other != null && other != this) {
                        if (behaviour == 0) {
                            if (other.frames == null) {
                                return true;
                            }
                            if (other.update(4, 0)) {
                                return true;
                            }
                        }
                        if (other.frames == null) {
                            other = null;
                        }
                    }
                    if (other == null) {
                        pos[0] = nx;
                        pos[1] = ny;
                        short[] cell = board.pixelToCell(pos[0], pos[1], null, true);
                        this.state[0] = (byte) cell[0];
                        this.state[1] = (byte) cell[1];
                        board.dirty |= 2;
                    }
                }
                if (wrapped != 0 && behaviour != 0) {
                    updateAi(behaviour);
                }
                break;
            case 2:
                if (wrapped != 0) {
                    wander();
                }
                break;
            case 3:
                // Ends a type 6 firing animation: back to idle while shots remain, otherwise
                // removed. From init's 3 shots, the third shot takes ammo to 0 and that animation
                // ends in action 5.
                if (behaviour == 6 && wrapped != 0) {
                    if (ammo >= 1) {
                        setState(0, 0);
                        break;
                    }
                    setState(0, 5);
                }
                break;
            case 5:
            case 17:
                // Actions 5 and 17 hide the unit once their animation has played through.
                if (wrapped != 0) {
                    hide();
                }
                break;
            case 6:
            case 16:
                // Actions 6 and 16 end on a wrapped animation for types 1, 3, 4, 7, 8, 10, 13, 14
                // and 15 only. Type 8 then plays action 11, alerts the others and centres the
                // view. The rest return to idle facing direction 1.
                if (type != 1 && type != 8 && type != 10 && type != 3 && type != 4 && type != 7 && type != 13
                        && type != 14 && type != 15 || wrapped == 0) {
                    break;
                }
                if (type == 8) {
                    setState(1, 11);
                    alertNearby();
                    centerOnSelf();
                    break;
                }
                setState(1, 0);
                break;
            case 7:
                if (behaviour == 7 && wrapped != 0) {
                    setState(1, 1);
                }
                break;
            // Actions 8, 9, 11, 14 and 15 return to idle facing direction 1 once their animation
            // wraps.
            case 8:
            case 9:
                if (wrapped == 0) {
                    break;
                }
                setState(1, 0);
                break;
            case 11:
                if (wrapped == 0) {
                    break;
                }
                setState(1, 0);
                break;
            case 12:
                // A type 5 unit walks on in its new heading once action 12 has played through.
                if (type == 5 && wrapped != 0) {
                    setState(this.state[9], 1);
                }
                break;
            case 13:
                // The fuse counts ticks, not animation loops. A fuse of 5 from triggerSwitch
                // explodes on the fifth tick, and explode's action 5 ends the count.
                if (type == 2) {
                    this.state[11]--;
                    if (this.state[11] <= 0) {
                        explode();
                    }
                }
                break;
            case 14:
                if (wrapped == 0) {
                    break;
                }
                setState(1, 0);
                break;
            case 15:
                if (wrapped == 0) {
                    break;
                }
                setState(1, 0);
                break;
            case 18:
                // Action 18 resumes walking instead of idling.
                if (wrapped == 0) {
                    break;
                }
                setState(1, 1);
                break;
            default:
                break;
        }
        // onUpdate runs on every tick for type 0 units, after the action step.
        if (type == 0) {
            onUpdate(param, changed);
        }
        // Set to 3, pos[2] fires script event 8 on the third tick from then, and that script's
        // result becomes this tick's result.
        if (pos[2] > 0) {
            pos[2]--;
            if (pos[2] <= 0) {
                return update(8, 0);
            }
        }
        return false;
    }

    // makes soldiers hold and face this unit's position
    private void alertNearby() {
        // Runs for a type 8 unit whose action 6 has ended. Active types 1, 3 and 4 take this
        // position as lastX, lastY and stay halted for 2 AI steps; active type 8 units, this one
        // included, for 4. Active type 9 units start walking facing direction 1. While halted,
        // updateAi sends soldiers away from this point or plays action 6.
        for (int i = 0; i < board.objects.size(); i++) {
            Unit other = (Unit) board.objects.elementAt(i);
            if (other.type != 1 && other.type != 3 && other.type != 4 || other.isDisabled(false)) {
                if (other.type == 8 && !other.isDisabled(false)) {
                    other.lastX = pos[0];
                    other.lastY = pos[1];
                    other.state[4] = 4;
                    other.halted = true;
                } else if (other.type == 9 && !other.isDisabled(false)) {
                    other.setState(1, 0);
                }
            } else {
                other.lastX = pos[0];
                other.lastY = pos[1];
                other.state[4] = 2;
                other.halted = true;
            }
        }
    }

    /**
     * Records heading and action, restarts the animation at frame 0 and picks the type's sequence
     * from dir and action. A dir above 3 is stored as heading 1 but still reaches the mapping, so
     * setState(9, 0) gives a type 1 unit sequence 18 with heading 1. A frameless unit gets -1 and
     * stays hidden. A pair with no mapping logs a line and keeps dir as the index.
     */
    final void setState(int dir, int action) {
        int heading = dir;
        if (dir > 3) {
            heading = 1;
        }
        state[9] = (byte) heading;
        state[10] = (byte) action;
        if (frames == null) {
            state[7] = -1;
            return;
        }
        state[6] = 0;
        state[7] = (byte) dir;
        switch (type) {
            case 1:
                // Type 1 removal depends on direction: 0 gives 4, 1 gives 11, 2 gives 6, and 3
                // keeps 3.
                if (action == 5) {
                    if (dir == 0) {
                        state[7] = 4;
                    } else if (dir == 1) {
                        state[7] = 11;
                    } else if (dir == 2) {
                        state[7] = 6;
                    }
                    return;
                }
                if (action == 4) {
                    state[7] = 0;
                    return;
                }
                if (action == 1) {
                    state[7] = 0;
                    return;
                }
                if (action == 0) {
                    if (dir == 9) {
                        state[7] = 18;
                    } else {
                        state[7] = 6;
                    }
                    return;
                }
                if (action == 14) {
                    state[7] = 17;
                    return;
                }
                if (action == 15) {
                    state[7] = 16;
                    return;
                }
                if (action == 16) {
                    state[7] = 10;
                    return;
                }
                if (action == 6) {
                    if (dir == 9) {
                        state[7] = 5;
                    } else if (dir == 0) {
                        state[7] = 13;
                    } else if (dir == 1) {
                        state[7] = 15;
                    } else if (dir == 2) {
                        state[7] = 12;
                    } else if (dir == 3) {
                        state[7] = 14;
                    }
                    return;
                }
                if (action == 8) {
                    state[7] = 7;
                    return;
                }
                if (action == 10) {
                    state[7] = 8;
                    return;
                }
                if (action == 9) {
                    state[7] = 9;
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+ENEMY").append(state[7]).toString());
                state[7] = (byte) dir;
                return;
            case 2:
                // A bomb's fuse uses sequence 2 for kind 9 and 0 for the rest. Action 5 picks the
                // blast sequence 4 in direction 1 and sequence 2 in direction 2. explode uses the
                // first and behaviour 7 the second.
                if (action == 13) {
                    if (kind == 9) {
                        state[7] = 2;
                    } else {
                        state[7] = 0;
                    }
                    return;
                }
                if (action == 4) {
                    state[7] = 3;
                    return;
                }
                if (action == 0) {
                    state[7] = 0;
                    return;
                }
                if (action == 5) {
                    if (dir == 1) {
                        state[7] = 4;
                    } else if (dir == 2) {
                        state[7] = 2;
                    }
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+BOMB").append(state[7]).toString());
                state[7] = (byte) dir;
                return;
            case 3:
                if (action == 5) {
                    if (dir == 0) {
                        state[7] = 4;
                    } else if (dir == 1) {
                        state[7] = 11;
                    } else if (dir == 2) {
                        state[7] = 6;
                    }
                    return;
                }
                if (action == 4) {
                    state[7] = 0;
                    return;
                }
                if (action == 1) {
                    state[7] = 0;
                    return;
                }
                if (action == 0) {
                    if (dir == 9) {
                        state[7] = 18;
                    } else {
                        state[7] = 6;
                    }
                    return;
                }
                if (action == 16) {
                    state[7] = 10;
                    return;
                }
                if (action == 6) {
                    if (dir == 9) {
                        state[7] = 5;
                    } else if (dir == 0) {
                        state[7] = 13;
                    } else if (dir == 1) {
                        state[7] = 15;
                    } else if (dir == 2) {
                        state[7] = 12;
                    } else if (dir == 3) {
                        state[7] = 14;
                    }
                    return;
                }
                if (action == 8) {
                    state[7] = 7;
                    return;
                }
                if (action == 10) {
                    state[7] = 8;
                    return;
                }
                if (action == 9) {
                    state[7] = 9;
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+FAKE").append(state[7]).toString());
                state[7] = (byte) dir;
                return;
            case 4:
                // Type 4 removal uses sequence 6 for direction 2 and 4 for every other direction.
                // Its action 6 shares sequence 9 for directions 0 and 1 and sequence 10 for 2 and
                // 3.
                if (action == 5) {
                    if (dir == 2) {
                        state[7] = 6;
                    } else {
                        state[7] = 4;
                    }
                    return;
                }
                if (action == 4) {
                    state[7] = 0;
                    return;
                }
                if (action == 1) {
                    state[7] = 0;
                    return;
                }
                if (action == 0) {
                    if (dir == 9) {
                        state[7] = 11;
                    } else {
                        state[7] = 6;
                    }
                    return;
                }
                if (action == 16) {
                    state[7] = 8;
                    return;
                }
                if (action == 6) {
                    if (dir == 9) {
                        state[7] = 5;
                    } else if (dir == 0) {
                        state[7] = 9;
                    } else if (dir == 1) {
                        state[7] = 9;
                    } else if (dir == 2) {
                        state[7] = 10;
                    } else if (dir == 3) {
                        state[7] = 10;
                    }
                    return;
                }
                if (action == 10) {
                    state[7] = 7;
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+TRANSLATOR").append(state[7]).toString());
                state[7] = (byte) dir;
                return;
            case 5:
                // Type 5 sequences are laid out by direction: dir for action 1, dir + 4 for action
                // 0, dir + 8 for action 12, and 12 for actions 4 and 5.
                if (action == 1) {
                    state[7] = (byte) dir;
                    return;
                }
                if (action == 4) {
                    state[7] = 12;
                    return;
                }
                if (action == 0) {
                    state[7] = (byte) (dir + 4);
                    return;
                }
                if (action == 12) {
                    state[7] = (byte) (dir + 8);
                    return;
                }
                if (action == 5) {
                    state[7] = 12;
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+CHICKEN").append(state[7]).toString());
                state[7] = (byte) dir;
                return;
            case 6:
                // Type 6 picks its sequence from the row, not the direction. Rows below 7 use 0,
                // or 1 with action 3. Rows 7 and above use 2, or 3 with action 3.
                if (action == 4) {
                    if (state[1] < 7) {
                        state[7] = 0;
                    } else {
                        state[7] = 2;
                    }
                    return;
                }
                if (action == 0) {
                    if (state[1] < 7) {
                        state[7] = 0;
                    } else {
                        state[7] = 2;
                    }
                    return;
                }
                if (action == 5) {
                    if (state[1] < 7) {
                        state[7] = 0;
                    } else {
                        state[7] = 2;
                    }
                    return;
                }
                if (action == 3) {
                    if (state[1] < 7) {
                        state[7] = 1;
                    } else {
                        state[7] = 3;
                    }
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+GUNMAN").append(state[7]).toString());
                state[7] = (byte) dir;
                break;
            case 7:
                if (action == 5) {
                    if (dir == 0) {
                        state[7] = 4;
                    } else if (dir == 1) {
                        state[7] = 4;
                    } else if (dir == 2) {
                        state[7] = 5;
                    } else if (dir == 3) {
                        state[7] = 7;
                    }
                    return;
                }
                if (action == 4) {
                    state[7] = 0;
                    return;
                }
                if (action == 1) {
                    state[7] = 0;
                    return;
                }
                if (action == 0) {
                    if (dir == 9) {
                        state[7] = 9;
                    } else {
                        state[7] = 5;
                    }
                    return;
                }
                if (action == 16) {
                    state[7] = 8;
                    return;
                }
                if (action == 7) {
                    state[7] = 6;
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+FINDER").append(state[7]).toString());
                state[7] = (byte) dir;
                return;
            case 8:
                if (action == 5) {
                    if (dir == 0) {
                        state[7] = 6;
                    } else if (dir == 1) {
                        state[7] = 5;
                    } else if (dir == 2) {
                        state[7] = 1;
                    }
                    return;
                }
                // Action 17, which behaviour 8 plays after setting off a type 6 unit, shares
                // sequence 6 with removal in direction 0.
                if (action == 17) {
                    state[7] = 6;
                    return;
                }
                if (action == 4) {
                    if (dir == 1) {
                        state[7] = 1;
                    } else if (dir == 0) {
                        state[7] = 2;
                    }
                    return;
                }
                if (action == 1) {
                    state[7] = 0;
                    return;
                }
                if (action == 11) {
                    state[7] = 3;
                    return;
                }
                if (action == 18) {
                    state[7] = 3;
                    return;
                }
                if (action == 0) {
                    if (dir == 9) {
                        state[7] = 8;
                    } else {
                        state[7] = 1;
                    }
                    return;
                }
                if (action == 16) {
                    state[7] = 4;
                    return;
                }
                if (action == 6) {
                    state[7] = 7;
                    return;
                }
                if (action == 10) {
                    state[7] = 0;
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+GENERAL").append(state[7]).toString());
                state[7] = (byte) dir;
                return;
            case 9:
                if (action == 5) {
                    if (dir == 2) {
                        state[7] = 5;
                    } else {
                        state[7] = 4;
                    }
                    return;
                }
                if (action == 4) {
                    state[7] = 0;
                    return;
                }
                if (action == 1) {
                    state[7] = 0;
                    return;
                }
                if (action == 0) {
                    if (dir == 9) {
                        state[7] = 0;
                    } else {
                        state[7] = 5;
                    }
                    return;
                }
                if (action == 2) {
                    state[7] = 7;
                    return;
                }
                if (action == 10) {
                    state[7] = 6;
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+VILLAGER").append(state[7]).toString());
                state[7] = (byte) dir;
                return;
            case 10:
                if (action == 5) {
                    if (dir == 0) {
                        state[7] = 4;
                    } else if (dir == 1) {
                        state[7] = 11;
                    } else if (dir == 2) {
                        state[7] = 6;
                    }
                    return;
                }
                if (action == 4) {
                    state[7] = 0;
                    return;
                }
                if (action == 1) {
                    state[7] = 0;
                    return;
                }
                if (action == 0) {
                    if (dir == 9) {
                        state[7] = 18;
                    } else {
                        state[7] = 6;
                    }
                    return;
                }
                if (action == 14) {
                    state[7] = 17;
                    return;
                }
                if (action == 15) {
                    state[7] = 16;
                    return;
                }
                if (action == 16) {
                    state[7] = 10;
                    return;
                }
                if (action == 6) {
                    if (dir == 9) {
                        state[7] = 5;
                    } else if (dir == 0) {
                        state[7] = 13;
                    } else if (dir == 1) {
                        state[7] = 15;
                    } else if (dir == 2) {
                        state[7] = 12;
                    } else if (dir == 3) {
                        state[7] = 14;
                    }
                    return;
                }
                if (action == 8) {
                    state[7] = 7;
                    return;
                }
                if (action == 10) {
                    state[7] = 8;
                    return;
                }
                if (action == 9) {
                    state[7] = 9;
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+WATCHER").append(state[7]).toString());
                state[7] = (byte) dir;
                return;
            case 11:
                if (action == 4) {
                    state[7] = 0;
                    return;
                }
                if (action == 5) {
                    state[7] = 0;
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+SWITCH").append(state[7]).toString());
                state[7] = (byte) dir;
                return;
            case 12:
                if (action == 5) {
                    if (dir == 2) {
                        state[7] = 0;
                    } else {
                        state[7] = 1;
                    }
                    return;
                }
                if (action == 4) {
                    state[7] = 0;
                    return;
                }
                if (action == 1) {
                    state[7] = 0;
                    return;
                }
                if (action == 0) {
                    if (dir == 9) {
                        state[7] = 2;
                    } else {
                        state[7] = 2;
                    }
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+TRAITOR").append(state[7]).toString());
                state[7] = (byte) dir;
                return;
            case 13:
                if (action == 5) {
                    if (dir == 2) {
                        state[7] = 4;
                    } else {
                        state[7] = 3;
                    }
                    return;
                }
                if (action == 4) {
                    state[7] = 0;
                    return;
                }
                if (action == 1) {
                    state[7] = 1;
                    return;
                }
                if (action == 0) {
                    if (dir == 9) {
                        state[7] = 1;
                    } else {
                        state[7] = 4;
                    }
                    return;
                }
                if (action == 16) {
                    state[7] = 2;
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+MOTORCYCLE").append(state[7]).toString());
                state[7] = (byte) dir;
                return;
            case 14:
                if (action == 5) {
                    if (dir == 2) {
                        state[7] = 4;
                    } else {
                        state[7] = 3;
                    }
                    return;
                }
                if (action == 4) {
                    state[7] = 0;
                    return;
                }
                if (action == 1) {
                    state[7] = 1;
                    return;
                }
                if (action == 0) {
                    if (dir == 9) {
                        state[7] = 1;
                    } else {
                        state[7] = 4;
                    }
                    return;
                }
                if (action == 16) {
                    state[7] = 2;
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+TRUCK").append(state[7]).toString());
                state[7] = (byte) dir;
                return;
            case 15:
                if (action == 5) {
                    if (dir == 2) {
                        state[7] = 4;
                    } else {
                        state[7] = 3;
                    }
                    return;
                }
                if (action == 4) {
                    state[7] = 0;
                    return;
                }
                if (action == 1) {
                    state[7] = 1;
                    return;
                }
                if (action == 0) {
                    if (dir == 9) {
                        state[7] = 1;
                    } else {
                        state[7] = 4;
                    }
                    return;
                }
                if (action == 16) {
                    state[7] = 2;
                    return;
                }
                System.out.println(new StringBuffer().append("ERORR+ARMOR").append(state[7]).toString());
                state[7] = (byte) dir;
                return;
            default:
                break;
        }
    }

    /**
     * Places the unit on cell (col, row) as both its current and its spawn cell, fills pos through
     * cellToPixel and stores the event script id. state[7] is set to -1, so the unit stays hidden
     * until setState. Flags, type, facing and hit size are read only when frameSet is given, so a
     * frameless unit keeps its previous type. Bomb hp depends on kind, so setKind must run before
     * init.
     */
    void init(int col, int row, int[][] frameSet, int packedFlags, int eventId, byte[] extra) {
        state[0] = state[2] = (byte) col;
        state[1] = state[3] = (byte) row;
        inView = false;
        board.cellToPixel(state[2], state[3], pos);
        state[8] = (byte) eventId;
        state[7] = -1;
        if (frameSet != null) {
            flags = packedFlags;
            frames = frameSet;
            type = (byte) (flags >> 4 & 0x3f);
            facing = (byte) (flags >> 10 & 0x3f);
            hitW = (byte) (flags >> 16 & 0xff);
            hitH = (byte) (flags >> 24 & 0xff);
        }
        // Walking types start at the first waypoint pair (count 0, badge 1), centred in its cell.
        // With cellSize 24 and waypoints[0] = 5, targetX is 5 * 24 + 12 = 132. The hp values here
        // are the bar maxima used by draw.
        switch (type) {
            case 1:
                state[4] = 0;
                count = 0;
                badge = 1;
                targetX = (short) (board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2);
                targetY = (short) (board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2);
                kind = 0;
                halted = false;
                chasing = false;
                hp = 60;
                engaged = false;
                revealed = false;
                phase = 1;
                break;
            case 2:
                // Kinds not listed leave hp unchanged.
                if (kind == 0) {
                    hp = 40;
                } else if (kind == 4) {
                    hp = 60;
                } else if (kind == 5) {
                    hp = 80;
                } else if (kind == 6) {
                    hp = 120;
                } else if (kind == 7) {
                    hp = 160;
                } else if (kind == 8) {
                    hp = 80;
                } else if (kind == 9) {
                    hp = 60;
                } else if (kind == 10) {
                    hp = 60;
                }
                revealed = false;
                count = 0;
                badge = 0;
                state[11] = 0;
                done = false;
                break;
            case 3:
                state[4] = 0;
                count = 0;
                badge = 1;
                targetX = (short) (board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2);
                targetY = (short) (board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2);
                kind = 0;
                halted = false;
                chasing = false;
                hp = 50;
                engaged = false;
                revealed = false;
                phase = 1;
                break;
            case 4:
                state[4] = 0;
                count = 0;
                badge = 1;
                targetX = (short) (board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2);
                targetY = (short) (board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2);
                kind = 0;
                halted = false;
                chasing = false;
                hp = 40;
                engaged = false;
                revealed = false;
                phase = 1;
                break;
            case 5:
                revealed = false;
                state[11] = 0;
                break;
            case 6:
                revealed = false;
                ammo = 3;
                break;
            case 7:
                state[4] = 9;
                count = 0;
                badge = 1;
                targetX = (short) (board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2);
                targetY = (short) (board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2);
                hp = 60;
                chasing = false;
                revealed = false;
                started = false;
                phase = 1;
                break;
            case 8:
                state[4] = 0;
                count = 0;
                badge = 1;
                targetX = (short) (board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2);
                targetY = (short) (board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2);
                kind = 0;
                halted = false;
                chasing = false;
                hp = 80;
                engaged = false;
                revealed = false;
                phase = 0;
                break;
            case 9:
                // state[11] = 16 is the countdown behaviour 9 spends before engaging. state[4] = 9
                // starts the ten-step cycle of updateAi case 9.
                state[11] = 16;
                state[4] = 9;
                count = 0;
                badge = 1;
                targetX = (short) (board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2);
                targetY = (short) (board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2);
                halted = false;
                chasing = false;
                hp = 40;
                engaged = false;
                revealed = false;
                started = false;
                done = false;
                phase = 1;
                break;
            case 10:
                state[4] = 0;
                count = 0;
                badge = 1;
                targetX = (short) (board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2);
                targetY = (short) (board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2);
                kind = 0;
                halted = false;
                chasing = false;
                hp = 60;
                engaged = false;
                revealed = false;
                started = false;
                phase = 1;
                break;
            case 11:
                revealed = false;
                ammo = 3;
                break;
            case 12:
                count = 0;
                badge = 1;
                targetX = (short) (board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2);
                targetY = (short) (board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2);
                hp = 40;
                revealed = false;
                started = false;
                phase = 0;
                break;
            case 13:
                count = 0;
                badge = 1;
                targetX = (short) (board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2);
                targetY = (short) (board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2);
                hp = 120;
                revealed = false;
                started = false;
                phase = 1;
                break;
            case 14:
                count = 0;
                badge = 1;
                targetX = (short) (board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2);
                targetY = (short) (board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2);
                hp = 160;
                revealed = false;
                phase = 1;
                break;
            case 15:
                count = 0;
                badge = 1;
                targetX = (short) (board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2);
                targetY = (short) (board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2);
                hp = 180;
                revealed = false;
                phase = 1;
                break;
            default:
                break;
        }
        // Clears the event 8 countdown, so a fresh unit starts with it off.
        pos[2] = 0;
    }

    /**
     * Changes kind only. hp and other derived values are not recomputed.
     */
    final void setKind(int newKind) {
        kind = (byte) newKind;
    }

    /**
     * Stores value in state[5]. A value that is 0 or negative after the byte cast falls back to
     * base. A non-zero jitter then adds randomInt(5) - 1, and a positive jitter is added as well,
     * so value 0, jitter 2, base 10 gives 11 + randomInt(5). The cast turns value 200 into -56,
     * which is replaced by base.
     */
    final void setTimer(int value, int jitter, int base) {
        state[5] = (byte) value;
        if (state[5] <= 0) {
            state[5] = (byte) base;
            if (jitter != 0) {
                state[5] += board.randomInt(5) - 1;
            }
            if (jitter < 1) {
                return;
            }
            state[5] += jitter;
        }
    }

    /**
     * If the target still equals the current waypoint's cell centre, moves on by one waypoints
     * pair, stopping at the last pair, which is also the goal cell tested in update. Example: with
     * 8 entries, badge goes 1, 3, 5, 7 and stays at 7.
     */
    private void nextWaypoint() {
        if (targetX == board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2
                && targetY == board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2) {
            if (badge + 2 < board.waypoints.length) {
                count += 2;
                badge += 2;
                targetX = (short) (board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2);
                targetY = (short) (board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2);
            }
            return;
        }
        // The target was moved elsewhere, as a chase does, so the current waypoint's centre is
        // restored instead of advancing.
        if (badge < board.waypoints.length) {
            targetX = (short) (board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2);
            targetY = (short) (board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2);
        }
    }

    /**
     * Moves on one waypoints pair once the unit's x has passed the current waypoint's centre and a
     * next pair exists, one pair per call. With cellSize 24 and waypoints[count] = 5 the centre is
     * 132, so x = 140 advances.
     */
    private void advanceIfPast() {
        if (pos[0] > board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2
                && badge + 2 < board.waypoints.length) {
            count += 2;
            badge += 2;
            targetX = (short) (board.cellSize[0] * board.waypoints[count] + board.cellSize[0] / 2);
            targetY = (short) (board.cellSize[1] * board.waypoints[badge] + board.cellSize[1] / 2);
        }
    }

    // fires every linked bomb with a staggered delay
    private void triggerSwitch() {
        // Linked bombs are the active type 2 units whose count equals this switch's count. The
        // switch first puts itself into action 5, so isDisabled is true for it and the walk-over
        // checks in update cannot fire it a second time. Fuses go out in board.objects order: the
        // first linked bomb gets 5 ticks, the next 10, then 15, so the bombs go off one after
        // another. state[11] is a byte, so from the 26th linked bomb on, linked * 5 passes 127 and
        // wraps negative. Case 13 of update reads that as an expired fuse on the next tick.
        setState(0, 5);
        centerOnSelf();
        int linked = 0;
        for (int i = 0; i < board.objects.size(); i++) {
            Unit other = (Unit) board.objects.elementAt(i);
            if (other.type == 2 && !other.isDisabled(false) && other.count == count) {
                linked++;
                other.setState(0, 13);
                other.state[11] = (byte) (linked * 5);
            }
        }
    }
}
