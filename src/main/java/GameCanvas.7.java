import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    private static byte gameState = 0;
    private static int tick = 0;
    private static boolean paused = false;
    private static Image bufferImage;
    private static Sprite player;
    private static Sprite[] actors;
    // Index of the actor that caught the player; negative while nobody has.
    private static int attackerIndex;
    private static boolean alerted = false;
    private static boolean[] keyStates = new boolean[9];
    private static int level;
    private static byte[][] map;
    private static byte[][][] levelData;

    // state[4]: 0 patrol, 2 chase, 3 return home, 5 shooting.
    void updateShooter(Sprite actor, int index) {
        // Animation 18 is the stunned pose set below. It lasts 30 ticks, then the previous
        // animation is restored and the actor heads home.
        if (actor.anim == 18) {
            actor.effect.animate(1, true);
            actor.state[10] = 0;
            actor.timer--;
            if (actor.timer <= 0) {
                actor.setAnimation(4, actor.nextAnim);
                actor.effect = null;
                actor.state[4] = 3;
            }
            return;
        }
        // Bobbing height cycles 3, 4, 5 and changes every second tick (ticks 0-1 give 3, 2-3 give
        // 4, 4-5 give 5). The stun test below aims at this raised point.
        actor.state[10] = (byte) (3 + tick / 2 % 3);
        if (player.effect != null && player.effect.anim == 0
                && pointInBox(actor.x, actor.y - actor.state[10] - 24, player.effect.x, player.effect.y, player.effect.getHitBox())) {
            actor.nextAnim = actor.anim;
            actor.setAnimation(4, 18);
            actor.timer = 30;
            actor.effect = new Sprite(1);
            actor.effect.setAnimation(4, 1);
            actor.effect.setPosition(actor.x, actor.y - 20);
            return;
        }
        // The alert marker (group 4, animation 14) lives for effect.timer ticks, 5 when it is
        // created.
        if (actor.effect != null && actor.effect.kind == 1 && actor.effect.animGroup == 4 && actor.effect.anim == 14) {
            if (actor.effect.timer <= 0) {
                actor.effect = null;
            } else {
                actor.effect.timer--;
            }
        }
        // Shooting: state[5] counts the travel steps left for the shot. That is 6 steps of 5 px,
        // so 30 px at most. After a hit or at full range it shows animation 23 for 2 ticks, then
        // 24 for 2 ticks, and then the actor goes back to chasing.
        if (actor.state[4] == 5) {
            if (actor.state[5] > 0) {
                // Move the shot along the firing direction.
                if (actor.anim == 14) {
                    actor.effect.y -= 5;
                } else if (actor.anim == 15) {
                    actor.effect.x -= 5;
                } else if (actor.anim == 16) {
                    actor.effect.x += 5;
                } else if (actor.anim == 17) {
                    actor.effect.y += 5;
                }
                actor.state[5]--;
                // The attackerIndex < 0 test lets only the first actor to hit the player record
                // itself as the attacker.
                if (attackerIndex < 0 && boxesOverlap(actor.effect.x, actor.effect.y, actor.effect.getHitBox(), player.x, player.y, player.getBodyBox())) {
                    actor.effect.setAnimation(2, 23);
                    actor.effect.timer = 2;
                    actor.effect.setPosition(player.x, player.y - 27);
                    actor.state[5] = 0;
                    attackerIndex = index;
                } else if (actor.state[5] <= 0) {
                    actor.effect.setAnimation(2, 23);
                    actor.effect.timer = 2;
                }
            } else {
                actor.effect.timer--;
                if (actor.effect.timer <= 0) {
                    if (actor.effect.anim == 23) {
                        actor.effect.timer = 2;
                        actor.effect.setAnimation(2, 24);
                    } else {
                        actor.effect = null;
                        // Firing animations are dir + 14, so this turns back to dir + 10.
                        actor.nextAnim = actor.anim - 4;
                        actor.state[4] = 2;
                        // Cooldown of 8 ticks before the next shot may start.
                        actor.state[5] = 8;
                    }
                }
            }
            return;
        }
        if (actor.timer > 0) {
            actor.timer--;
        }
        byte dir = getDirection(actor.kind, actor.anim);
        int row = actor.y / 16;
        int col = actor.x / 16;
        int playerRow = player.y / 16;
        int playerCol = player.x / 16;
        // Outside the shooting state, state[5] is the cooldown until the next shot.
        if (actor.state[5] > 0) {
            actor.state[5]--;
        }
        if (dir != -1 && canSeePlayer(actor.x, actor.y, (int) dir, levelData[level][index][0])) {
            // Seeing the player refreshes a 30-tick memory. While it lasts the actor keeps chasing
            // after losing sight, and when it runs out the actor returns home.
            actor.timer = 30;
            if (actor.state[4] != 2 && actor.state[4] != 5) {
                alerted = true;
                if (actor.effect == null) {
                    actor.effect = new Sprite(1);
                    actor.effect.setAnimation(4, 14);
                    actor.effect.setPosition(actor.x, actor.y - actor.state[10]);
                    actor.effect.timer = 5;
                }
            }
            if (actor.state[5] <= 0) {
                actor.state[4] = 5;
                actor.state[5] = 6;
                actor.nextAnim = actor.anim;
                actor.setAnimation(4, dir + 14);
                actor.effect = new Sprite(9);
                actor.effect.setAnimation(2, 22);
                actor.effect.setPosition(actor.x, actor.y - 25);
                if (dir == 0) {
                    // When the actor faces up (dir 0), the shot is drawn one layer below it so
                    // that it appears behind.
                    actor.effect.layer = (byte) (actor.layer - 1);
                }
                return;
            }
            actor.state[4] = 2;
            findPath(index, playerRow, playerCol);
        } else {
            // state[2] and state[3] hold the home row and column. Reaching that tile resumes
            // patrol.
            if (actor.state[4] == 3) {
                if (row == actor.state[2] && col == actor.state[3]) {
                    actor.state[4] = 0;
                } else {
                    findPath(index, actor.state[2], actor.state[3]);
                }
            }
            if (actor.state[4] == 2) {
                if (actor.timer > 0) {
                    if (actor.state[5] <= 0) {
                        actor.state[4] = 5;
                        actor.state[5] = 6;
                        actor.nextAnim = actor.anim;
                        actor.setAnimation(4, dir + 14);
                        actor.effect = new Sprite(9);
                        actor.effect.setAnimation(2, 22);
                        actor.effect.setPosition(actor.x, actor.y - 25);
                        if (dir == 0) {
                            actor.effect.layer = (byte) (actor.layer - 1);
                        }
                        return;
                    }
                    findPath(index, playerRow, playerCol);
                } else {
                    actor.state[4] = 3;
                }
            }
        }
        followPath(index, false);
        if (actor.nextAnim != actor.anim) {
            byte newDir = getDirection(actor.kind, actor.nextAnim);
            actor.setAnimation(4, actor.nextAnim);
            if (newDir != dir) {
                // Snap to the tile centre when turning.
                int tileRow = actor.y / 16;
                // Centres the actor on its tile before turning, e.g. x 37 becomes 40.
                actor.setPosition(actor.x / 16 * 16 + 8, tileRow * 16 + 8);
            }
        } else {
            actor.animate(1, true);
        }
        byte newDir = getDirection(actor.kind, actor.anim);
        if (actor.state[4] == 0) {
            // Maps direction 0..3 to 2, 4, 6, 8 for moveActor. The actor only walks on its own
            // while patrolling.
            moveActor(actor, (newDir + 1) * 2, 4, levelData[level][index][0]);
        }
    }

    // Hovers at height state[10] and swoops down on the player.
    void updateFlyer(Sprite actor, int index) {
        if (actor.timer > 0) {
            actor.timer--;
        }
        // While cruising (state below 4) the height is reset to 120 and the stun check in the
        // else-if is never reached, so the player can only stun a flyer once it has started its
        // swoop.
        if (actor.state[4] < 4) {
            actor.state[10] = 120;
        } else if (player.effect != null && player.effect.anim == 0
                && pointInBox(actor.x, actor.y - actor.state[10] - 8, player.effect.x, player.effect.y, player.effect.getHitBox())) {
            // Stunned: height drops to 0 for 30 ticks, then the flyer rises again over 4 steps.
            actor.state[4] = 7;
            actor.state[10] = 0;
            actor.timer = 30;
            actor.effect = new Sprite(9);
            actor.effect.setAnimation(4, 20);
            actor.effect.setPosition(actor.x, actor.y - 25);
            return;
        }
        if (actor.state[4] == 7) {
            actor.effect.animate(1, true);
            if (actor.timer <= 0) {
                actor.effect = null;
                actor.state[4] = 6;
                actor.state[5] = 4;
            }
            return;
        }
        if (actor.state[4] == 4) {
            if (actor.state[5] != 0 && actor.state[10] > 50) {
                if (actor.state[5] > 0) {
                    // Spreads the remaining descent evenly over the steps left. From height 120
                    // with 5 steps it drops 14 each tick: 106, 92, 78, 64, 50.
                    actor.state[10] -= (actor.state[10] - 50) / actor.state[5];
                    actor.state[5]--;
                }
            } else {
                actor.state[10] = 50;
                actor.state[4] = 5;
                actor.effect = new Sprite(9);
                actor.effect.setAnimation(2, 22);
                actor.effect.setPosition(actor.x, actor.y - actor.state[10]);
                actor.state[5] = 6;
            }
            return;
        }
        if (actor.state[4] == 5) {
            actor.animate(1, true);
            // The height sinks 5 px a tick while the shot moves down 5 px, so the two fall
            // together.
            actor.state[10] -= 5;
            if (actor.state[5] > 0) {
                actor.effect.y += 5;
                actor.state[5]--;
                if (attackerIndex < 0 && boxesOverlap(actor.effect.x, actor.effect.y, actor.effect.getHitBox(), player.x, player.y, player.getBodyBox())) {
                    actor.effect.setAnimation(2, 23);
                    actor.effect.timer = 2;
                    actor.effect.setPosition(player.x, player.y - 27);
                    actor.state[5] = 0;
                    attackerIndex = index;
                    // A flyer with index -1 is not in actors, so actors.length is recorded
                    // instead; this keeps attackerIndex non-negative, which is what marks the
                    // player as caught.
                    if (index == -1) {
                        attackerIndex = actors.length;
                    }
                } else if (actor.state[5] <= 0) {
                    actor.effect.setAnimation(2, 23);
                    actor.effect.timer = 2;
                }
            } else {
                actor.effect.timer--;
                if (actor.effect.timer <= 0) {
                    if (actor.effect.anim == 23) {
                        actor.effect.timer = 2;
                        actor.effect.setAnimation(2, 24);
                    } else {
                        actor.effect = null;
                        actor.state[4] = 6;
                        actor.state[5] = 6;
                    }
                }
            }
            return;
        }
        if (actor.state[4] == 6) {
            actor.animate(1, true);
            if (actor.state[5] > 0 && actor.state[10] < 120) {
                if (actor.state[5] > 0) {
                    // Climbs back toward 120 in even steps; afterwards it chases if the sighting
                    // timer is still running, otherwise it goes home.
                    actor.state[10] += (120 - actor.state[10]) / actor.state[5];
                    actor.state[5]--;
                }
            } else if (actor.timer > 0) {
                actor.state[4] = 2;
            } else {
                actor.state[4] = 3;
            }
            return;
        }
        int row = actor.y / 16;
        int col = actor.x / 16;
        int playerRow = player.y / 16;
        int playerCol = player.x / 16;
        // An unindexed flyer homes straight in on the player at 2 px per axis without pathfinding,
        // and it swoops once within 16 px and its timer is out.
        if (index == -1) {
            if (actor.timer <= 0 && Math.abs(player.x - actor.x) < 16 && Math.abs(player.y - actor.y) < 16) {
                actor.state[4] = 4;
                actor.state[5] = 5;
            } else {
                int speed = 2;
                if (row < playerRow) {
                    actor.y += speed;
                } else if (row > playerRow) {
                    actor.y -= speed;
                }
                if (col < playerCol) {
                    actor.x += speed;
                } else if (col > playerCol) {
                    actor.x -= speed;
                }
            }
            return;
        }
        // Detection is a 24 px box around the player. Inside 16 px the flyer swoops at once.
        if (Math.abs(player.x - actor.x) <= 24 && Math.abs(player.y - actor.y) <= 24) {
            if (actor.state[4] != 2 && actor.state[4] != 4) {
                alerted = true;
            }
            actor.timer = 40;
            if (Math.abs(player.x - actor.x) < 16 && Math.abs(player.y - actor.y) < 16) {
                actor.state[4] = 4;
                actor.state[5] = 5;
                return;
            }
            actor.state[4] = 2;
            findPath(index, playerRow, playerCol);
        } else {
            if (actor.state[4] == 3) {
                if (row == actor.state[2] && col == actor.state[3]) {
                    actor.state[4] = 0;
                } else {
                    findPath(index, actor.state[2], actor.state[3]);
                }
            }
            if (actor.state[4] == 2) {
                if (actor.timer > 0) {
                    findPath(index, playerRow, playerCol);
                } else {
                    actor.state[4] = 3;
                }
            }
        }
        followPath(index, false);
        // state[11] keeps the last path direction; a change snaps the flyer to its tile centre.
        if (actor.nextAnim != actor.state[11]) {
            int tileRow = actor.y / 16;
            actor.setPosition(actor.x / 16 * 16 + 8, tileRow * 16 + 8);
            actor.state[11] = (byte) actor.nextAnim;
        }
        if (actor.state[4] == 0) {
            int speed = 3;
            // Drift in the last direction, clamped to the map.
            switch (actor.state[11]) {
                case 0:
                    actor.y -= speed;
                    if (actor.y < 0) {
                        actor.y = 0;
                    }
                    break;
                case 1:
                    actor.x -= speed;
                    if (actor.x < 0) {
                        actor.x = 0;
                    }
                    break;
                case 2:
                    actor.x += speed;
                    // The clamp allows x up to exactly 16 * columns, the right edge of the map.
                    if (actor.x > 16 * map[0].length) {
                        actor.x = 16 * map[0].length;
                    }
                    break;
                case 3:
                    actor.y += speed;
                    if (actor.y > 16 * map.length) {
                        actor.y = 16 * map.length;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Moves straight in its direction and catches the player on contact.
    void updateRunner(Sprite actor, int index) {
        if (actor.timer > 0) {
            actor.timer--;
            // When the timer expires in state 1, the runner jumps back to the centre of its start
            // tile (row state[0], column state[1]).
            if (actor.timer <= 0 && actor.state[4] == 1) {
                actor.setPosition(actor.state[1] * 16 + 8, actor.state[0] * 16 + 8);
            }
        }
        byte type = (byte) actor.anim;
        if (boxesOverlap(player.x, player.y, player.getHitBox(), actor.x, actor.y, actor.getHitBox())) {
            player.effect = new Sprite(1);
            player.effect.setAnimation(4, 6 + type);
            player.effect.timer = 6;
            player.effect.setPosition(player.x, player.y - 10);
            attackerIndex = index;
            // State 22 follows a catch, with attackerIndex naming the catcher.
            gameState = 22;
            return;
        }
        followPath(index, false);
        if (actor.state[4] == 0 && actor.nextAnim != actor.anim) {
            actor.setAnimation(4, actor.nextAnim);
        } else {
            actor.animate(1, true);
        }
        // The runner keeps moving only while within 50 px outside the map; beyond that it stays
        // put.
        if (actor.x > -50 && actor.x < 16 * map[0].length + 50 && actor.y > -50 && actor.y < 16 * map.length + 50) {
            int speed = 2;
            int newX = actor.x;
            int newY = actor.y;
            // Directions here are 0 up, 1 left, 2 right, 3 down.
            switch (actor.anim) {
                case 0:
                    newY -= speed;
                    break;
                case 1:
                    newX -= speed;
                    break;
                case 2:
                    newX += speed;
                    break;
                case 3:
                    newY += speed;
                    break;
                default:
                    break;
            }
            actor.setPosition(newX, newY);
        }
    }

    // Waits for the player to step into its area, then strikes.
    void updateAmbusher(Sprite actor, int index) {
        byte dir = getDirection(actor.kind, actor.anim);
        // A strike effect is created with timer 1, so the next call always catches the player.
        // Once the strike animation ends, capture can no longer be avoided.
        if (actor.effect != null) {
            actor.effect.timer--;
            if (actor.effect.timer <= 0) {
                player.effect = new Sprite(1);
                player.effect.setAnimation(4, 6 + dir);
                player.effect.timer = 6;
                player.effect.setPosition(player.x, player.y - 10);
                attackerIndex = index;
                gameState = 22;
                return;
            }
        }
        if (actor.effect == null && pointInBox(player.x, player.y, actor.x, actor.y, actor.getBodyBox())) {
            actor.state[4] = 5;
            // Strike animations are 4 + dir.
            actor.nextAnim = 4 + dir;
        }
        if (actor.nextAnim != actor.anim) {
            actor.setAnimation(4, actor.nextAnim);
        } else if (actor.anim >= 4 && actor.anim <= 7) {
            if (actor.animFinished) {
                actor.nextAnim = dir;
                actor.effect = new Sprite(15);
                actor.effect.setAnimation(2, 30 + dir);
                actor.effect.setPosition(player.x, player.y - 15);
                actor.effect.timer = 1;
            }
            // Played without looping so that animFinished becomes true; the strike then fires and
            // the actor falls back to its idle animation dir.
            actor.animate(1, false);
        }
    }

    // Patrols and fires shots (animations 30..33) at the player.
    void updateGunner(Sprite actor, int index) {
        if (actor.timer > 0) {
            actor.timer--;
        }
        if (actor.effect != null && actor.effect.animGroup == 2 && actor.effect.anim >= 30 && actor.effect.anim <= 33) {
            int stopped = 0;
            if (boxesOverlap(player.x, player.y, player.getBodyBox(), actor.effect.x, actor.effect.y, actor.effect.getHitBox())) {
                player.effect = new Sprite(1);
                player.effect.setAnimation(4, 6 + actor.effect.anim - 30);
                player.effect.timer = 6;
                player.effect.setPosition(player.x, player.y - 10);
                attackerIndex = index;
                gameState = 22;
                actor.effect = null;
                return;
            }
            // Shots stop on the body box of any kind-12 actor.
            for (int i = 0; i < actors.length; i++) {
                if (actors[i].kind == 12 && boxesOverlap(actors[i].x, actors[i].y, actors[i].getBodyBox(), actor.effect.x, actor.effect.y, actor.effect.getHitBox())) {
                    actor.effect = null;
                    stopped = 1;
                    break;
                }
            }
            // This test must stay after the two earlier checks, because either of them may already
            // have set actor.effect to null; the stopped flag keeps the null effect from being
            // read.
            if (stopped == 0 && !isPassable(actor.effect.y / 16, actor.effect.x / 16)) {
                actor.effect = null;
                stopped = 1;
            }
            if (stopped == 0) {
                switch (actor.effect.anim) {
                    case 30:
                        actor.effect.y -= 8;
                        break;
                    case 31:
                        actor.effect.x -= 8;
                        break;
                    case 32:
                        actor.effect.x += 8;
                        break;
                    case 33:
                        actor.effect.y += 8;
                        break;
                    default:
                        break;
                }
            }
        }
        // Animations 8..11 are the short stun of 5 ticks set below. After it comes animation 20
        // for 35 ticks, and then the animation saved in nextAnim is restored.
        if (actor.anim >= 8 && actor.anim <= 11) {
            if (actor.timer <= 0) {
                actor.setAnimation(4, 20);
                actor.timer = 35;
                actor.effect = new Sprite(1);
                actor.effect.setAnimation(4, 1);
                actor.effect.setPosition(actor.x, actor.y - 20);
            }
            return;
        }
        if (actor.anim == 20) {
            actor.effect.animate(1, true);
            if (actor.timer <= 0) {
                actor.setAnimation(4, actor.nextAnim);
                actor.effect = null;
            }
            return;
        }
        // Animations 12..15 are aiming and do not loop. When the aim ends, a shot (30 + dir) is
        // fired and the gunner switches to 16 + dir.
        if (actor.anim >= 12 && actor.anim <= 15) {
            byte dir = getDirection(actor.kind, actor.anim);
            if (!actor.animFinished) {
                actor.animate(1, false);
                return;
            }
            actor.effect = new Sprite(15);
            actor.effect.setAnimation(2, 30 + dir);
            actor.effect.setPosition(actor.x, actor.y - 16);
            actor.nextAnim = 16 + dir;
            if (dir == 0) {
                actor.effect.layer = (byte) (actor.layer - 1);
            }
        }
        // Animations 4 through 8 are excluded from being stunned again.
        if (player.effect != null && player.effect.anim == 0 && (actor.anim < 4 || actor.anim > 8)
                && pointInBox(actor.x, actor.y - 16, player.effect.x, player.effect.y, player.effect.getHitBox())) {
            actor.nextAnim = actor.anim;
            actor.setAnimation(4, 8 + getDirection(actor.kind, actor.anim));
            actor.timer = 5;
            return;
        }
        byte dir = getDirection(actor.kind, actor.anim);
        // In state 4 the gunner charges at 16 px a tick with its effect attached. The charge ends
        // when the timer runs out or moveActor refuses the step.
        if (actor.state[4] == 4) {
            actor.effect.animate(1, true);
            actor.effect.setPosition(actor.x, actor.y);
            if (actor.timer <= 0) {
                actor.state[4] = 3;
                actor.effect = null;
            }
        } else {
            int row = actor.y / 16;
            int col = actor.x / 16;
            int playerRow = player.y / 16;
            int playerCol = player.x / 16;
            if (dir != -1 && canSeePlayer(actor.x, actor.y, (int) dir, levelData[level][index][0])) {
                // The gunner aims only when no shot is in flight; otherwise it keeps chasing.
                if (actor.effect == null) {
                    actor.nextAnim = 12 + dir;
                } else {
                    actor.nextAnim = 16 + dir;
                    findPath(index, playerRow, playerCol);
                }
                if (actor.state[4] != 2) {
                    alerted = true;
                    if (actor.effect == null) {
                        actor.effect = new Sprite(1);
                        actor.effect.setAnimation(4, 14);
                        actor.effect.setPosition(actor.x, actor.y);
                    }
                }
                actor.timer = 30;
                actor.state[4] = 2;
            } else {
                if (actor.state[4] == 3) {
                    if (row == actor.state[2] && col == actor.state[3]) {
                        actor.state[4] = 0;
                    } else {
                        findPath(index, actor.state[2], actor.state[3]);
                    }
                }
                if (actor.state[4] == 2) {
                    if (actor.timer > 0) {
                        findPath(index, playerRow, playerCol);
                    } else {
                        actor.state[4] = 3;
                    }
                }
            }
            followPath(index, false);
        }
        if (actor.nextAnim != actor.anim) {
            byte newDir = getDirection(actor.kind, actor.nextAnim);
            actor.setAnimation(4, actor.nextAnim);
            if (newDir != dir) {
                int tileRow = actor.y / 16;
                actor.setPosition(actor.x / 16 * 16 + 8, tileRow * 16 + 8);
                dir = newDir;
            }
        } else if (actor.state[4] != 1 && actor.state[4] != 4) {
            if (actor.state[4] == 0) {
                // While patrolling, the animation advances only on odd ticks.
                actor.animate(tick % 2, true);
            } else {
                actor.animate(1, true);
            }
        } else {
            // In states 1 and 4, with no animation change, the actor is held on frame 0.
            actor.frame = 0;
            actor.currentFrame = actor.animTable.getFrame(actor.anim, actor.frame);
        }
        if (actor.state[4] == 0 || actor.state[4] == 4) {
            int speed = 3;
            if (actor.state[4] == 4) {
                speed = 16;
            }
            if (!moveActor(actor, (dir + 1) * 2, speed, (byte) 3) && actor.state[4] == 4) {
                actor.state[4] = 3;
                actor.effect = null;
                actor.timer = 0;
            }
        }
    }

    // Whether the player is within reach of this kind, along the axis of the given direction.
    boolean playerInRange(int x, int y, byte kind, byte dir) {
        int playerX = player.x;
        int playerY = player.y;
        int range = 0;
        switch (kind) {
            case 0:
            case 1:
                range = 32;
                break;
            case 3:
                range = 48;
                break;
            case 4:
                range = 48;
                break;
            case 5:
                range = 36;
                break;
            default:
                break;
        }
        // Only the distance along the facing axis is compared; the other axis is not limited. A
        // kind not listed has range 0, so it needs exact alignment. For example, kind 3 facing up
        // (dir 0) with the player 40 px above gives true whatever the horizontal distance.
        if (dir != 0 && dir != 3 || Math.abs(y - playerY) > range) {
            if (dir != 1 && dir != 2 || Math.abs(x - playerX) > range) {
                return false;
            }
            return true;
        }
        return true;
    }
}
