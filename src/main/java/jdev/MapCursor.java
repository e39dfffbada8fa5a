/*
 * Drives a grid cursor over the level. Each tick onUpdate reads one key and steps the cell kept in
 * state[0] (column) and state[1] (row). While board.playing is false, it also places, picks up,
 * describes or links units at that cell; during play, keys 1, 3, 7 and 9 call explode on the
 * type-2 unit with badge 1 to 4. Placing and picking up keep board.itemCounts in step with units
 * added to board.objects and board.drawList, and they move the setup flow through board.phase,
 * menuOpen and firstMenu, while mode picks what the select key does. draw paints the cursor icon,
 * a mode-dependent pattern of frames[13] tiles, tutorial markers and a hint panel from the same
 * fields. init must run before onUpdate or draw, because it creates the ammo-0 placeholder that
 * selected refers to and both methods read.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * The board, state, pos and frames fields and the setState, isDisabled and explode calls used here
 * come from Unit. state[0] and state[1] hold the cursor's column and row, and pos holds its pixel
 * position.
 */
public final class MapCursor
extends Unit {
    /**
     * Taken from the level's canvas in the constructor. Menus, messages, text wrapping, key resets
     * and the levelFlags and levelSprites tables are all reached through it, while sprite drawing
     * goes through board.canvas.
     */
    private MineCanvas ui;
    /**
     * 0 and 4 to 10 place that kind, 1 to 3 place the other types, 11 is neutral or linking, and
     * 15 is pickup. The mode also indexes itemCounts and the icon frames.
     */
    byte mode;
    /**
     * The unit whose ammo linkBomb spends. It is the ammo-0 placeholder when nothing is being
     * linked.
     */
    Unit selected;
    /**
     * Made fresh by each init call with ammo 0 and never added to objects here. Every cancel path
     * points selected back at it, which keeps the mode-11 select press away from linkBomb and
     * hides the mode-11 icon in draw.
     */
    Unit placeholder;
    /**
     * Whether the cursor cell takes a placement: init sets it, and Unit.update works it out each
     * tick outside play. Placement methods do nothing while it is false.
     */
    boolean canPlace;
    /**
     * Turned on by placeSwitch. It is cleared on cancel, when tips are toggled off, or when
     * linkBomb spends the last ammo.
     */
    boolean showHint;
    /**
     * Counts calls to draw that get past the state[7] check, and wraps from 1000 back to 0.
     * Tutorial markers are painted only when it is a multiple of 5, so they show on one frame in
     * five.
     */
    int frameCount;

    /**
     * The Unit constructor starts the cursor at cell 0,0. mode, selected, placeholder and canPlace
     * keep their Java defaults until init runs.
     */
    public MapCursor(BombLevel bombLevel) {
        super(bombLevel, 0, 0);
        this.ui = bombLevel.canvas;
    }

    /**
     * An empty override, so a call to hide has no effect on the cursor.
     */
    @Override
    final void hide() {
    }

    /**
     * Works in two passes on the same key. The first pass depends on whether the game is in setup
     * with the menu closed, in setup with the menu open, or in play. The second pass moves the
     * cursor for arrow keys and 2, 4, 6, 8 in all three cases. For example, key 54
     * (Canvas.KEY_NUM6) matches nothing in the first pass and then steps the column right by one.
     */
    @Override
    final void onUpdate(int key, boolean changed) {
        Unit unit;
        // A zero key means no input this tick. With changed set, a non-zero state[10] goes back to
        // sequence state[9].
        if (key == 0) {
            if (changed && this.state[10] != 0) {
                this.setState(this.state[9], 0);
            }
            return;
        }
        // While state[10] is 4, every key is ignored, movement included.
        if (this.state[10] == 4) {
            return;
        }
        if (!this.board.playing) {
            if (!this.board.menuOpen) {
                // With the menu closed, -6 starts play, -5 or 53 (Canvas.KEY_NUM5) opens the menu
                // for the unit under the cursor, and 42 (Canvas.KEY_STAR) opens the menu with
                // firstMenu set.
                switch (key) {
                    case -6: {
                        this.board.startPlay();
                        this.ui.resetKeys();
                        break;
                    }
                    case -5: 
                    case 53: {
                        this.openUnitMenu();
                        break;
                    }
                    case 42: {
                        this.board.firstMenu = true;
                        this.board.menuOpen = true;
                        break;
                    }
                }
            } else {
                switch (key) {
                    case -6: {
                        // In phase 1 the -6 key starts play exactly as it does with the menu
                        // closed; in any other phase it runs the same cancel steps as key 51.
                        if (this.board.phase == 1) {
                            this.board.startPlay();
                            this.ui.resetKeys();
                            break;
                        }
                        this.selected = this.placeholder;
                        if (!this.board.playing) {
                            if (this.mode != 11) {
                                this.mode = 11;
                            }
                            this.board.phase = 1;
                            this.board.firstMenu = true;
                        }
                        this.showHint = false;
                        break;
                    }
                    // Key 51 (Canvas.KEY_NUM3) cancels whatever is in progress: selected goes back
                    // to the placeholder, mode to 11, phase to 1, and the hint goes off. The menu
                    // stays open, unlike with key 42 below.
                    case 51: {
                        this.selected = this.placeholder;
                        if (!this.board.playing) {
                            if (this.mode != 11) {
                                this.mode = 11;
                            }
                            this.board.phase = 1;
                            this.board.firstMenu = true;
                        }
                        this.showHint = false;
                        break;
                    }
                    // Select acts on the current mode. Each placement method tests canPlace and,
                    // when it places, sets mode back to 11; pickUp instead switches mode to the
                    // slot of the item it took.
                    case -5: 
                    case 53: {
                        switch (this.mode) {
                            case 0: 
                            case 4: 
                            case 5: 
                            case 6: 
                            case 7: 
                            case 8: 
                            case 9: 
                            case 10: {
                                this.placeUnit(this.mode);
                                break;
                            }
                            case 1: {
                                this.placeDecoy();
                                break;
                            }
                            case 2: {
                                this.placeSniper();
                                break;
                            }
                            case 3: {
                                this.placeSwitch();
                                break;
                            }
                            case 15: {
                                this.pickUp();
                                break;
                            }
                            case 11: {
                                // The placeholder set in init has ammo 0, so linkBomb never runs
                                // until placeSwitch makes a newly placed unit the selected one.
                                if (this.selected.ammo < 1) break;
                                this.linkBomb();
                                break;
                            }
                        }
                        // Runs after every select press, whether or not anything was placed or
                        // taken.
                        this.ui.resetKeys();
                        break;
                    }
                    // Star closes the menu, returns to phase 1 and hides the hint, but leaves mode
                    // and selected as they are.
                    case 42: {
                        this.board.phase = 1;
                        this.showHint = false;
                        this.board.menuOpen = false;
                    }
                }
            }
        } else {
            // During play, keys 49, 51, 55 and 57 (Canvas.KEY_NUM1, 3, 7, 9) look for badge 1, 2,
            // 3 and 4. Each loop explodes only the first enabled type-2 unit with that badge in
            // objects order, and does nothing if no unit has it. placeUnit numbers kind-10 badges
            // from 1 upward, so these four keys reach the first four badges given.
            switch (key) {
                case 49: {
                    for (int i = 0; i < this.board.objects.size(); ++i) {
                        if ((unit = (Unit)this.board.objects.elementAt(i)).type != 2 || unit.isDisabled(false) || unit.badge != 1) continue;
                        unit.explode();
                        break;
                    }
                    break;
                }
                case 51: {
                    for (int i = 0; i < this.board.objects.size(); ++i) {
                        if ((unit = (Unit)this.board.objects.elementAt(i)).type != 2 || unit.isDisabled(false) || unit.badge != 2) continue;
                        unit.explode();
                        break;
                    }
                    break;
                }
                case 55: {
                    for (int i = 0; i < this.board.objects.size(); ++i) {
                        if ((unit = (Unit)this.board.objects.elementAt(i)).type != 2 || unit.isDisabled(false) || unit.badge != 3) continue;
                        unit.explode();
                        break;
                    }
                    break;
                }
                case 57: {
                    for (int i = 0; i < this.board.objects.size(); ++i) {
                        if ((unit = (Unit)this.board.objects.elementAt(i)).type != 2 || unit.isDisabled(false) || unit.badge != 4) continue;
                        unit.explode();
                        break;
                    }
                    break;
                }
            }
        }
        // This switch runs after every branch above, so cursor movement works during play as well.
        // Direction 0 is row plus one, 2 is row minus one, 1 is column plus one and 3 is column
        // minus one, as moveOneCell applies them. Outside play the keys are reset after each move;
        // during play they are not.
        int direction = -1;
        switch (key) {
            case -4: 
            case 54: {
                direction = 1;
                if (!this.board.playing) {
                    this.ui.resetKeys();
                }
                break;
            }
            case -3: 
            case 52: {
                direction = 3;
                if (!this.board.playing) {
                    this.ui.resetKeys();
                }
                break;
            }
            case -2: 
            case 56: {
                direction = 0;
                if (!this.board.playing) {
                    this.ui.resetKeys();
                }
                break;
            }
            case -1: 
            case 50: {
                direction = 2;
                if (!this.board.playing) {
                    this.ui.resetKeys();
                }
                break;
            }
        }
        // Even when moveOneCell hits an edge and moves nothing, state[6] is set to 1 and a redraw is
        // flagged.
        if (direction >= 0) {
            this.moveOneCell(direction);
            this.state[6] = 1;
            this.board.dirty |= 2;
        }
    }

    /**
     * Paints in a fixed order. Tutorial markers come first, outside play only. Then, only when
     * state[7] is not negative, the hint panel and, outside play, the cursor are drawn. All cursor
     * tiles sit on a 24-pixel grid around the cursor's screen position and share the same clamped
     * animation frame.
     */
    @Override
    final void draw(Graphics graphics, short[] sArray) {
        String[] stringArray;
        int n;
        // Markers depend only on level and tutorialShown, not on mode, phase or the cursor
        // position.
        if (!this.board.playing && this.frameCount % 5 == 0) {
            // The first unset tutorialShown entry picks which tutorial cell is marked. Level 14
            // checks entries 1 then 6, the same pair placeUnit sets when kind 0 lands on those cells.
            if (this.board.level == 14) {
                if (!this.board.tutorialShown[1]) {
                    this.paintAt(graphics, sArray, this.board.tutorialSteps[0], this.board.tutorialSteps[1]);
                } else if (!this.board.tutorialShown[6]) {
                    this.paintAt(graphics, sArray, this.board.tutorialSteps[2], this.board.tutorialSteps[3]);
                }
            } else if (this.board.level == 15) {
                if (!this.board.tutorialShown[1]) {
                    this.paintAt(graphics, sArray, this.board.tutorialSteps[0], this.board.tutorialSteps[1]);
                } else if (!this.board.tutorialShown[2]) {
                    this.paintAt(graphics, sArray, this.board.tutorialSteps[2], this.board.tutorialSteps[3]);
                }
            } else if (this.board.level == 16) {
                if (!this.board.tutorialShown[1]) {
                    this.paintAt(graphics, sArray, this.board.tutorialSteps[0], this.board.tutorialSteps[1]);
                } else if (!this.board.tutorialShown[2]) {
                    this.paintAt(graphics, sArray, this.board.tutorialSteps[2], this.board.tutorialSteps[3]);
                } else if (!this.board.tutorialShown[3]) {
                    this.paintAt(graphics, sArray, this.board.tutorialSteps[4], this.board.tutorialSteps[5]);
                }
            } else if (this.board.level == 17) {
                if (!this.board.tutorialShown[1]) {
                    this.paintAt(graphics, sArray, this.board.tutorialSteps[0], this.board.tutorialSteps[1]);
                } else if (!this.board.tutorialShown[2]) {
                    this.paintAt(graphics, sArray, this.board.tutorialSteps[2], this.board.tutorialSteps[3]);
                }
            } else if (this.board.level == 18 && !this.board.tutorialShown[1]) {
                this.paintAt(graphics, sArray, this.board.tutorialSteps[0], this.board.tutorialSteps[1]);
            }
        }
        // Besides skipping the cursor, this early return keeps frames[state[7]] below from being
        // indexed with a negative value.
        if (this.state[7] < 0) {
            return;
        }
        // Screen position is the cursor's pos plus the view[6] and view[7] offsets and 12
        // pixels down. paintAt uses the same formula, so the two must change together.
        int n2 = this.pos[0] + this.board.view[6];
        int n3 = this.pos[1] + this.board.view[7] + 12;
        // Drawn whenever showHint is set, even during play. The text wraps to ten pixels less than
        // the screen width and sits in a 40-pixel-high panel 42 pixels above the bottom edge.
        // returnState is set to 0 on every frame the panel is drawn.
        if (this.showHint) {
            stringArray = this.ui.wrapText("\u79fb\u5230\u5730\u96f7\u4e0a\u63095\u786e\u5b9a\u5173\u8054\uff0c\u63093\u8fd4\u56de\u9053\u5177\u9009\u62e9\u83dc\u5355", this.ui.screenWidth - 10);
            this.ui.returnState = 0;
            this.ui.drawScrollPanel(graphics, 3, this.ui.screenHeight - 42, this.ui.screenWidth - 3, 40, stringArray, 0, null);
        }
        // Icon choice outside play: phase 1 or mode 15 draws frames[11]. A cell that cannot take a
        // placement draws frames[12]. Otherwise a mode-dependent pattern of frames[13] tiles is
        // drawn, with the mode's own frame on top.
        if (!this.board.playing) {
            if (this.board.phase == 1) {
                // The frame index is state[6] clamped to the last frame of sequence state[7]. With
                // state[6] = 1 after a move and a one-frame sequence, Math.min(1, 0) gives frame
                // 0.
                this.board.canvas.drawSpriteGroup(graphics, this.frames[11], n2, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
            } else if (this.mode == 15) {
                this.board.canvas.drawSpriteGroup(graphics, this.frames[11], n2, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
            } else if (!this.canPlace) {
                // selected is null until init runs, so draw in mode 11 needs init first.
                if (this.mode != 11 || this.selected.ammo >= 1) {
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[12], n2, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                }
            } else {
                // Modes 0, 8 and 10 draw a plus shape of five tiles: the cursor cell and its four
                // neighbours 24 pixels away.
                if (this.mode == 0 || this.mode == 8 || this.mode == 10) {
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 - 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 + 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                } else if (this.mode == 4 || this.mode == 9) {
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 - 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 + 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3 - 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3 + 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3 - 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3 + 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                } else if (this.mode == 5) {
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 - 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 + 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 48, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 48, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 - 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 + 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                } else if (this.mode == 6) {
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 - 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 + 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3 - 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3 + 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3 - 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3 + 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 48, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 48, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 - 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 + 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                } else if (this.mode == 7) {
                    for (n = n2 - 48; n <= n2 + 48; n += 24) {
                        for (int i = n3 - 48; i <= n3 + 48; i += 24) {
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n, i, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        }
                    }
                } else if (this.mode == 1) {
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 - 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3 - 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                } else if (this.mode == 2) {
                    if (this.state[1] < 7) {
                        if (this.board.getLayer(this.state[0], this.state[1], 1) == 6) {
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3 + 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 + 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3 + 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 48, n3 + 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3 + 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 + 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3 + 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 48, n3 + 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        } else {
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 + 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3 + 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 + 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3 + 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 48, n3 + 72, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3 + 72, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 + 72, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3 + 72, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                            this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 48, n3 + 72, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        }
                    } else if (this.board.getLayer(this.state[0], this.state[1], 1) == 6) {
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 - 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3 - 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 - 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3 - 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 48, n3 - 72, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3 - 72, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 - 72, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3 - 72, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 48, n3 - 72, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    } else {
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3 - 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 - 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3 - 24, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 48, n3 - 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 - 24, n3 - 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3 - 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 24, n3 - 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                        this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2 + 48, n3 - 48, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                    }
                } else if (this.mode == 3) {
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[13], n2, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                }
                // The mode's own frame is drawn last, over the tiles. Mode 11 uses the same
                // frames[11] as the phase-1 icon and is left out while selected has no ammo.
                if (this.mode != 11 || this.selected.ammo >= 1) {
                    this.board.canvas.drawSpriteGroup(graphics, this.frames[this.mode], n2, n3, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
                }
            }
        }
        // Reached only when state[7] is not negative, so the counter, and with it the marker
        // timing, holds still while the early return above is taken.
        ++this.frameCount;
        if (this.frameCount >= 1000) {
            this.frameCount = 0;
        }
    }

    /**
     * Marks a grid cell other than the cursor's. cellToPixel fills coord with the cell's board
     * pixels; the same view[6], view[7] and 12-pixel offsets that draw uses turn them into screen
     * coordinates, and frames[14] is drawn there.
     */
    private void paintAt(Graphics graphics, short[] sArray, int col, int row) {
        short[] coord = new short[]{0, 0};
        this.board.cellToPixel(col, row, coord);
        int screenX = coord[0] + this.board.view[6];
        int screenY = coord[1] + this.board.view[7] + 12;
        this.board.canvas.drawSpriteGroup(graphics, this.frames[14], screenX, screenY, Math.min(this.state[6], this.frames[this.state[7]].length - 1), -1, sArray);
    }

    /**
     * Steps the cursor one cell, then recomputes pos from the new cell and asks the board to
     * centre the view on it. A step blocked at an edge returns before any of that, leaving pos and
     * the view as they were.
     */
    private void moveOneCell(int direction) {
        switch (direction) {
            case 0: {
                // The row stays within 0..view[11]-1 and the column within 0..view[10]-1. With
                // view[10] = 10, a right step at column 9 is ignored.
                if (this.state[1] >= this.board.view[11] - 1) {
                    return;
                }
                ++this.state[1];
                break;
            }
            case 2: {
                if (this.state[1] <= 0) {
                    return;
                }
                --this.state[1];
                break;
            }
            case 1: {
                if (this.state[0] >= this.board.view[10] - 1) {
                    return;
                }
                ++this.state[0];
                break;
            }
            case 3: {
                if (this.state[0] <= 0) {
                    return;
                }
                --this.state[0];
                break;
            }
        }
        // pos holds board pixels without the view offsets; draw and paintAt add view[6] and
        // view[7] when painting.
        short[] point = this.board.cellToPixel(this.state[0], this.state[1], null);
        this.pos[0] = point[0];
        this.pos[1] = point[1];
        this.board.centerView(this.state[0], this.state[1], true, true);
        this.board.dirty |= 2;
    }

    /**
     * Takes back the first unit under the cursor, using the same match rule as openUnitMenu. The
     * unit's item slot gains one and mode switches to that slot. The unit is hidden by setting its
     * state[7] to -1; it is not removed from objects or drawList. If no unit matches, the method
     * returns with nothing changed.
     */
    private void pickUp() {
        Unit unit;
        int i;
        // The loop has no exit test of its own: it returns when the list runs out and breaks on
        // the first match.
        for (i = 0; ; ++i) {
            if (i >= this.board.objects.size()) {
                return;
            }
            unit = (Unit)this.board.objects.elementAt(i);
            // Types 2, 5 and 11 match on the cursor cell itself, while type 6 matches when its row
            // is one below the cursor row. openUnitMenu uses the same rule, and the two must
            // stay in step. The first match in sprite order wins.
            if ((unit.type != 2 && unit.type != 5 && unit.type != 11 || unit.state[0] != this.state[0] || unit.state[1] != this.state[1] || unit.isDisabled(false)) && (unit.type != 6 || unit.state[0] != this.state[0] || unit.state[1] - 1 != this.state[1] || unit.isDisabled(false))) continue;
            break;
        }
        // Slots follow the mode numbering. A type-2 unit uses its kind, type 5 uses slot 1, type 6
        // slot 2 and type 11 slot 3. These are the same slots that placeDecoy, placeSniper and
        // placeSwitch spend.
        switch (unit.type) {
            case 2: {
                // A type-2 unit whose kind is not 0 or 4 to 10 adds to no slot and leaves mode
                // unchanged, but it is still hidden below.
                switch (unit.kind) {
                    case 0: {
                        // itemCounts holds bytes, so each sum is cast back to byte; a count past
                        // 127 wraps to -128.
                        this.board.itemCounts[0] = (byte)(this.board.itemCounts[0] + 1);
                        this.mode = 0;
                        break;
                    }
                    case 5: {
                        this.board.itemCounts[5] = (byte)(this.board.itemCounts[5] + 1);
                        this.mode = 5;
                        break;
                    }
                    case 4: {
                        this.board.itemCounts[4] = (byte)(this.board.itemCounts[4] + 1);
                        this.mode = 4;
                        break;
                    }
                    case 6: {
                        this.board.itemCounts[6] = (byte)(this.board.itemCounts[6] + 1);
                        this.mode = 6;
                        break;
                    }
                    case 7: {
                        this.board.itemCounts[7] = (byte)(this.board.itemCounts[7] + 1);
                        this.mode = 7;
                        break;
                    }
                    case 8: {
                        this.board.itemCounts[8] = (byte)(this.board.itemCounts[8] + 1);
                        this.mode = 8;
                        break;
                    }
                    case 9: {
                        this.board.itemCounts[9] = (byte)(this.board.itemCounts[9] + 1);
                        this.mode = 9;
                        break;
                    }
                    // Kind 10 carries a badge. Every enabled type-2 unit with a higher badge moves
                    // down one, so after badge 2 is taken from badges 1, 2 and 3, the unit that
                    // had 3 now has 2. The taken unit itself is skipped, since its badge is not
                    // higher than its own.
                    case 10: {
                        for (int i2 = 0; i2 < this.board.objects.size(); ++i2) {
                            Unit unit2 = (Unit)this.board.objects.elementAt(i2);
                            if (unit2.type != 2 || unit2.isDisabled(false) || unit2.badge <= unit.badge) continue;
                            unit2.badge = (byte)(unit2.badge - 1);
                        }
                        this.board.itemCounts[10] = (byte)(this.board.itemCounts[10] + 1);
                        this.mode = 10;
                    }
                }
                break;
            }
            case 5: {
                this.board.itemCounts[1] = (byte)(this.board.itemCounts[1] + 1);
                this.mode = 1;
                break;
            }
            case 6: {
                this.board.itemCounts[2] = (byte)(this.board.itemCounts[2] + 1);
                this.mode = 2;
                break;
            }
            // Taking a type-11 unit sets the count of every enabled type-2 unit that shares its
            // count to 0, and moves every higher count down one across both types. With type-11
            // counts 1, 2 and 3 and count 2 taken, type-2 units on 2 become 0, those on 3 become
            // 2, and the type-11 unit with 3 becomes 2.
            case 11: {
                for (int i3 = 0; i3 < this.board.objects.size(); ++i3) {
                    Unit unit3 = (Unit)this.board.objects.elementAt(i3);
                    if (unit3.type == 2 && !unit3.isDisabled(false)) {
                        if (unit3.count == unit.count) {
                            unit3.count = 0;
                            continue;
                        }
                        if (unit3.count <= unit.count) continue;
                        unit3.count = (byte)(unit3.count - 1);
                        continue;
                    }
                    if (unit3.type != 11 || unit3.isDisabled(false) || unit3.count <= unit.count) continue;
                    unit3.count = (byte)(unit3.count - 1);
                }
                this.board.itemCounts[3] = (byte)(this.board.itemCounts[3] + 1);
                this.mode = 3;
            }
        }
        // -1 in state[7] is the value for which draw in this class returns early.
        unit.state[7] = -1;
        this.board.dirty |= 2;
        // Ends with the menu open in phase 2, the same end state openUnitMenu reaches when it
        // takes a unit back.
        this.board.phase = 2;
        this.board.firstMenu = true;
        this.board.menuOpen = true;
    }

    /**
     * Only restarts timer 1 through setTimer(1, 0, 0); the cursor cell, mode and selection are
     * left as they are.
     */
    final void restart() {
        this.setTimer(1, 0, 0);
    }

    /**
     * Adds a bomb of kind bombKind at the cursor, spends one of that kind's count, and returns to
     * mode 11 and phase 1.
     */
    private void placeUnit(byte bombKind) {
        if (!this.canPlace) {
            return;
        }
        Unit unit = new Unit(this.board, 0, 0);
        // Every kind shares sprite slot spriteIndex[1][2], and only kind tells them apart. pickUp
        // and openUnitMenu read kind back to choose the slot to refund.
        int sprite = this.board.spriteIndex[1][2];
        int spriteFlags = this.ui.levelFlags[sprite];
        int[][] spriteFrames = this.ui.levelSprites[sprite];
        unit.kind = bombKind;
        unit.init(this.state[0], this.state[1], spriteFrames, spriteFlags, 0, null);
        // Starts in sequence 0, while placeDecoy and placeSwitch start their units with other
        // arguments.
        unit.setState(0, 0);
        // The unit goes into both objects and drawList. Removal elsewhere has to cover both
        // lists.
        this.board.objects.addElement(unit);
        this.board.drawList.addElement(unit);
        this.board.dirty |= 2;
        // Returns to mode 11 and phase 1 straight away, so each select press places at most one
        // unit.
        this.mode = 11;
        this.board.phase = 1;
        switch (bombKind) {
            case 0: {
                if (this.board.level == 14) {
                    // Level 14 tutorial: kind 0 on the first target sets tutorialShown[1] and clears
                    // tutorialShown[2]. On the second target it sets tutorialShown[6], which stops
                    // the markers that draw shows.
                    if (!this.board.tutorialShown[1]) {
                        if (this.state[0] == this.board.tutorialSteps[0] && this.state[1] == this.board.tutorialSteps[1]) {
                            this.ui.returnState = 0;
                            this.ui.showMessage("\u6210\u529f\u4e86\uff0c\u7ee7\u7eed", null);
                            this.board.tutorialShown[1] = true;
                            this.board.tutorialShown[2] = false;
                        }
                    } else if (!this.board.tutorialShown[6] && this.state[0] == this.board.tutorialSteps[2] && this.state[1] == this.board.tutorialSteps[3]) {
                        this.ui.returnState = 0;
                        this.ui.showMessage("\u6210\u529f\u4e86,\u6309\u5de6\u8f6f\u952e\u5f00\u59cb\u6e38\u620f", null);
                        this.board.tutorialShown[6] = true;
                    }
                }
                // The count is spent after the tutorial check, whether or not a tutorial target
                // was hit.
                this.board.itemCounts[0] = (byte)(this.board.itemCounts[0] - 1);
                break;
            }
            case 4: {
                this.board.itemCounts[4] = (byte)(this.board.itemCounts[4] - 1);
                break;
            }
            case 5: {
                this.board.itemCounts[5] = (byte)(this.board.itemCounts[5] - 1);
                break;
            }
            case 6: {
                this.board.itemCounts[6] = (byte)(this.board.itemCounts[6] - 1);
                break;
            }
            case 7: {
                this.board.itemCounts[7] = (byte)(this.board.itemCounts[7] - 1);
                break;
            }
            case 8: {
                this.board.itemCounts[8] = (byte)(this.board.itemCounts[8] - 1);
                break;
            }
            case 9: {
                this.board.itemCounts[9] = (byte)(this.board.itemCounts[9] - 1);
                break;
            }
            case 10: {
                this.board.itemCounts[10] = (byte)(this.board.itemCounts[10] - 1);
                // Badge numbering stays contiguous from 1. The new unit is already in objects, but
                // the badge <= 0 test leaves it out, so a badge given before this loop would count
                // it too. With badges 1 and 2 in play, the new unit gets 3.
                int n3 = 0;
                for (int i = 0; i < this.board.objects.size(); ++i) {
                    Unit unit2 = (Unit)this.board.objects.elementAt(i);
                    if (unit2.type != 2 || unit2.isDisabled(false) || unit2.badge <= 0) continue;
                    ++n3;
                }
                unit.badge = (byte)(n3 + 1);
            }
        }
        // firstMenu is set for every kind; menuOpen is left as it was.
        this.board.firstMenu = true;
    }

    /**
     * Places the type taken from spriteIndex[1][3] at the cursor, spending itemCounts[1].
     */
    private void placeDecoy() {
        if (!this.canPlace) {
            return;
        }
        // The count is spent before the unit is built; once canPlace has passed, nothing below
        // stops the placement.
        this.board.itemCounts[1] = (byte)(this.board.itemCounts[1] - 1);
        Unit unit = new Unit(this.board, 0, 0);
        int sprite = this.board.spriteIndex[1][3];
        int spriteFlags = this.ui.levelFlags[sprite];
        int[][] spriteFrames = this.ui.levelSprites[sprite];
        unit.init(this.state[0], this.state[1], spriteFrames, spriteFlags, 0, null);
        // Starts in sequence 3 with second argument 4, unlike the setState(0, 0) that placeUnit
        // and placeSniper use.
        unit.setState(3, 4);
        this.board.objects.addElement(unit);
        this.board.drawList.addElement(unit);
        this.board.dirty |= 2;
        this.mode = 11;
        this.board.phase = 1;
        this.board.firstMenu = true;
    }

    @Override
    final void init(int col, int row, int[][] frameSet, int packedFlags, int eventId, byte[] extra) {
        // The Unit part is set up first; the cursor then starts in mode 11 with placement allowed,
        // no hint and the frame counter at 0.
        super.init(col, row, frameSet, packedFlags, eventId, extra);
        this.mode = 11;
        this.canPlace = true;
        this.showHint = false;
        // Each call replaces the placeholder, so any unit that placeSwitch had made the selected
        // one is dropped as well.
        this.placeholder = new Unit(this.board, 0, 0);
        this.placeholder.ammo = 0;
        this.selected = this.placeholder;
        this.frameCount = 0;
    }

    /**
     * Places the spriteIndex[1][4] unit at the first cell with tile field 1 equal to 6, trying the
     * cursor cell before the one below it. This matches the type-6 rule in pickUp of one row
     * below. With neither, nothing is placed and no count is spent.
     */
    private void placeSniper() {
        if (!this.canPlace) {
            return;
        }
        // The unit is built before the cell test; when neither cell fits, it is discarded without
        // being added to any list.
        Unit unit = new Unit(this.board, 0, 0);
        int sprite = this.board.spriteIndex[1][4];
        int spriteFlags = this.ui.levelFlags[sprite];
        int[][] spriteFrames = this.ui.levelSprites[sprite];
        if (this.board.getLayer(this.state[0], this.state[1], 1) == 6) {
            unit.init(this.state[0], this.state[1], spriteFrames, spriteFlags, 0, null);
        } else if (this.board.getLayer(this.state[0], this.state[1] + 1, 1) == 6) {
            unit.init(this.state[0], this.state[1] + 1, spriteFrames, spriteFlags, 0, null);
        } else {
            return;
        }
        // The count is spent only after a cell with tile field 1 equal to 6 has been found.
        this.board.itemCounts[2] = (byte)(this.board.itemCounts[2] - 1);
        unit.setState(0, 0);
        this.board.objects.addElement(unit);
        this.board.drawList.addElement(unit);
        this.board.dirty |= 2;
        this.mode = 11;
        this.board.phase = 1;
        this.board.firstMenu = true;
    }

    /**
     * Opens the unit menu for the first unit under the cursor, using the match rule from
     * pickUp. The menu text is texts[10] below level 14 and texts[17] from level 14 on.
     */
    private void openUnitMenu() {
        // Only the first matching unit gets a menu, because every path out of the loop body either
        // returns or breaks.
        for (int i = 0; i < this.board.objects.size(); ++i) {
            Unit unit = (Unit)this.board.objects.elementAt(i);
            if ((unit.type != 2 && unit.type != 5 && unit.type != 11 || unit.state[0] != this.state[0] || unit.state[1] != this.state[1] || unit.isDisabled(false)) && (unit.type != 6 || unit.state[0] != this.state[0] || unit.state[1] - 1 != this.state[1] || unit.isDisabled(false))) continue;
            // result[0] is read after onMenuAction: 0 shows the unit's description, 1 takes the
            // unit back and 2 unlinks it. Values 1 and 2 act only below level 14, and any other
            // value ends the method with nothing done.
            short[] result = new short[1];
            this.ui.menuMode = 4;
            if (this.board.level < 14) {
                this.ui.onMenuAction(this.ui.runMenu(this.ui.splitLines(this.ui.texts[10]), 0, -1, -1, true), 4, result);
            } else {
                this.ui.onMenuAction(this.ui.runMenu(this.ui.splitLines(this.ui.texts[17]), 0, -1, -1, true), 4, result);
            }
            if (result[0] == 0) {
                String[] stringArray = this.ui.splitLines(this.ui.texts[9]);
                int n = 0;
                switch (unit.type) {
                    case 2: {
                        switch (unit.kind) {
                            case 0: {
                                n = 0;
                                break;
                            }
                            case 5: {
                                n = 5;
                                break;
                            }
                            case 4: {
                                n = 4;
                                break;
                            }
                            case 6: {
                                n = 6;
                                break;
                            }
                            case 7: {
                                n = 7;
                                break;
                            }
                            case 8: {
                                n = 8;
                                break;
                            }
                            case 9: {
                                n = 9;
                                break;
                            }
                            case 10: {
                                n = 10;
                            }
                        }
                        break;
                    }
                    case 5: {
                        n = 1;
                        break;
                    }
                    case 6: {
                        n = 2;
                        break;
                    }
                    case 11: {
                        n = 3;
                    }
                }
                // A leading L or R is stripped and sets returnState to 1 or 2; any other first
                // character leaves the line whole, with returnState 0. Each line needs at least
                // one character, since charAt(0) throws on an empty string.
                char c = stringArray[n].charAt(0);
                if (c == 'L') {
                    stringArray[n] = stringArray[n].substring(1);
                    this.ui.returnState = 1;
                    this.ui.showMessage(stringArray[n], null);
                } else if (c == 'R') {
                    stringArray[n] = stringArray[n].substring(1);
                    this.ui.returnState = 2;
                    this.ui.showMessage(stringArray[n], null);
                } else {
                    this.ui.returnState = 0;
                    this.ui.showMessage(stringArray[n], null);
                }
                return;
            }
            // Taking a unit back here repeats pickUp step for step, so a change to either copy has
            // to be made in the other as well.
            if (result[0] == 1 && this.board.level < 14) {
                switch (unit.type) {
                    case 2: {
                        switch (unit.kind) {
                            case 0: {
                                this.board.itemCounts[0] = (byte)(this.board.itemCounts[0] + 1);
                                this.mode = 0;
                                break;
                            }
                            case 5: {
                                this.board.itemCounts[5] = (byte)(this.board.itemCounts[5] + 1);
                                this.mode = 5;
                                break;
                            }
                            case 4: {
                                this.board.itemCounts[4] = (byte)(this.board.itemCounts[4] + 1);
                                this.mode = 4;
                                break;
                            }
                            case 6: {
                                this.board.itemCounts[6] = (byte)(this.board.itemCounts[6] + 1);
                                this.mode = 6;
                                break;
                            }
                            case 7: {
                                this.board.itemCounts[7] = (byte)(this.board.itemCounts[7] + 1);
                                this.mode = 7;
                                break;
                            }
                            case 8: {
                                this.board.itemCounts[8] = (byte)(this.board.itemCounts[8] + 1);
                                this.mode = 8;
                                break;
                            }
                            case 9: {
                                this.board.itemCounts[9] = (byte)(this.board.itemCounts[9] + 1);
                                this.mode = 9;
                                break;
                            }
                            case 10: {
                                for (int i2 = 0; i2 < this.board.objects.size(); ++i2) {
                                    Unit unit2 = (Unit)this.board.objects.elementAt(i2);
                                    if (unit2.type != 2 || unit2.isDisabled(false) || unit2.badge <= unit.badge) continue;
                                    unit2.badge = (byte)(unit2.badge - 1);
                                }
                                this.board.itemCounts[10] = (byte)(this.board.itemCounts[10] + 1);
                                this.mode = 10;
                            }
                        }
                        break;
                    }
                    case 5: {
                        this.board.itemCounts[1] = (byte)(this.board.itemCounts[1] + 1);
                        this.mode = 1;
                        break;
                    }
                    case 6: {
                        this.board.itemCounts[2] = (byte)(this.board.itemCounts[2] + 1);
                        this.mode = 2;
                        break;
                    }
                    case 11: {
                        for (int i3 = 0; i3 < this.board.objects.size(); ++i3) {
                            Unit unit3 = (Unit)this.board.objects.elementAt(i3);
                            if (unit3.type == 2 && !unit3.isDisabled(false)) {
                                if (unit3.count == unit.count) {
                                    unit3.count = 0;
                                    continue;
                                }
                                if (unit3.count <= unit.count) continue;
                                unit3.count = (byte)(unit3.count - 1);
                                continue;
                            }
                            if (unit3.type != 11 || unit3.isDisabled(false) || unit3.count <= unit.count) continue;
                            unit3.count = (byte)(unit3.count - 1);
                        }
                        this.board.itemCounts[3] = (byte)(this.board.itemCounts[3] + 1);
                        this.mode = 3;
                    }
                }
                unit.state[7] = -1;
                this.board.dirty |= 2;
                this.board.phase = 2;
                this.board.firstMenu = true;
                this.board.menuOpen = true;
                return;
            }
            // Unlinking below level 14: a type-2 unit simply has its count set to 0, and every
            // other count stays as it is.
            if (result[0] != 2 || this.board.level >= 14) break;
            if (unit.type == 2) {
                unit.count = 0;
                break;
            }
            if (unit.type != 11) break;
            // Unlinking a type-11 unit clears every type-2 unit carrying its count. Unlike
            // pickUp, the type-11 unit keeps its count, and no other count is renumbered.
            for (int i4 = 0; i4 < this.board.objects.size(); ++i4) {
                Unit unit4 = (Unit)this.board.objects.elementAt(i4);
                if (unit4.type != 2 || unit4.count != unit.count) continue;
                unit4.count = 0;
            }
            break;
        }
    }

    /**
     * Places a type-11 unit at the cursor, spending itemCounts[3], and starts linking with it.
     */
    private void placeSwitch() {
        if (!this.canPlace) {
            return;
        }
        // Spent before the unit is built, as in placeDecoy.
        this.board.itemCounts[3] = (byte)(this.board.itemCounts[3] - 1);
        Unit unit = new Unit(this.board, 0, 0);
        int sprite = this.board.spriteIndex[1][5];
        int spriteFlags = this.ui.levelFlags[sprite];
        int[][] spriteFrames = this.ui.levelSprites[sprite];
        unit.init(this.state[0], this.state[1], spriteFrames, spriteFlags, 0, null);
        // Starts in sequence 0 with second argument 4. ammo is not set here, so linkBomb spends
        // whatever ammo the new unit has after init and setState.
        unit.setState(0, 4);
        int n3 = 0;
        for (int i = 0; i < this.board.objects.size(); ++i) {
            Unit unit2 = (Unit)this.board.objects.elementAt(i);
            if (unit2.type != 11 || unit2.isDisabled(false)) continue;
            ++n3;
        }
        // Counts run 1..n over enabled type-11 units, and the new unit is not in objects yet. With
        // two existing type-11 units, the new one gets count 3. pickUp and openUnitMenu rely
        // on this sequence staying contiguous when they renumber.
        unit.count = (byte)(n3 + 1);
        this.board.objects.addElement(unit);
        this.board.drawList.addElement(unit);
        this.board.dirty |= 2;
        // The new unit becomes the selected one, so later presses in mode 11 reach linkBomb with
        // this unit's ammo. Phase is not reset here, unlike the other placement methods.
        this.selected = unit;
        this.mode = 11;
        // Turns on the hint panel that draw shows until a cancel or until linkBomb spends the last
        // ammo.
        this.showHint = true;
    }

    /**
     * Links one enabled type-2 unit on the cursor cell to the selected unit's count, spending one
     * ammo. It does nothing if the column is not past board.startX or tile field 1 is not 0.
     * Only the first matching unit in sprite order is linked per press.
     */
    private void linkBomb() {
        if (this.state[0] <= this.board.startX) {
            return;
        }
        if (this.board.getLayer(this.state[0], this.state[1], 1) != 0) {
            return;
        }
        for (int i = 0; i < this.board.objects.size(); ++i) {
            Unit unit = (Unit)this.board.objects.elementAt(i);
            // Units already on the selected count are skipped, so pressing again on a linked unit
            // spends no ammo and leaves the phase unchanged.
            if (unit.type != 2 || unit.state[0] != this.state[0] || unit.state[1] != this.state[1] || unit.isDisabled(false) || unit.count == this.selected.count) continue;
            unit.count = this.selected.count;
            unit.setState(1, 0);
            // With ammo 2, the first link leaves 1 and sets phase 2; the second link leaves 0,
            // turns the hint off and returns to phase 1.
            this.selected.ammo = (byte)(this.selected.ammo - 1);
            this.board.dirty |= 2;
            if (this.selected.ammo <= 0) {
                this.showHint = false;
                this.board.phase = 1;
                this.board.firstMenu = true;
                return;
            }
            // With ammo left, phase 2 keeps the cursor linking while mode stays 11, so the next
            // select press comes back here.
            this.board.phase = 2;
            break;
        }
    }
}
