/*
 * Moves one enemy over the tile grid held by the shared MinerCanvas: it chases the player, picks
 * up and drops gold, and gets stuck in holes until a WaitState lets it climb out. update runs a
 * small state machine. In NORMAL and ON_ROPE it either continues the current step with tryMove or,
 * on a tile boundary, calls tryDirection in a priority order built from the player's offset and a
 * random coin. Both movers step drawPos by xspeed and, on reaching a boundary, read grid to switch
 * between walking, rope and falling, writing gold pickups back into grid and mapGraphics.
 * collidesWithHero and draw only read the position, and initialize must run before any instance is
 * updated or drawn.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Directions are the Canvas game actions UP, LEFT, RIGHT and DOWN.
 * Grid tiles: below 3 solid, 3 ladder, 4 rope, 5 gold, 8 dug hole, 9 cleared.
 */
public class BadGuy {

    // Indices into badGuyFrames
    public static final byte STAND_LEFT1 = 0;
    /**
     * Each pose except falling owns a pair of frames: left 0-1, right 2-3, climbing and rope 4-5.
     * Steps animate with (frameNo + 1) % 2 + base, which picks the pair member by the parity of
     * the old frame. With base 4, 4 becomes 5, 5 becomes 4, and the falling frame 6 becomes 5.
     */
    public static final byte STAND_RIGHT1 = 2;
    public static final byte STAND_ROPE1 = 4;
    public static final byte STAND_FALLING = 6;

    /**
     * state picks the branch of update. NORMAL and ON_ROPE both take the chasing path through
     * tryDirection and tryMove. FALLING, APPEARING and DISAPPEARING run fixed motion and ignore
     * the player.
     */
    public static final byte NORMAL = 0;
    public static final byte ON_ROPE = 1;
    public static final byte FALLING = 2;
    public static final byte APPEARING = 3;
    public static final byte DISAPPEARING = 4;

    /**
     * Map pixel coordinates of the guy's tile-sized cell, x then y. Tile indices are drawPos[0] /
     * tileWidth and drawPos[1] / tileHeight, and a coordinate sits on a tile boundary when its
     * remainder is 0, which is where every decision and grid check happens.
     */
    public short[] drawPos = new short[2];
    /**
     * Set from the constructor argument and by moves. A value other than the four game actions
     * makes the chasing path in update do nothing.
     */
    public int heading;
    public byte state = NORMAL;
    /**
     * Pixels per step for walking, climbing and rope moves. Falling ignores it and uses fixed 2
     * and 4 pixel steps.
     */
    public byte xspeed = 1;
    /**
     * draw indexes badGuyFrames with this directly, so it has to stay within 0..6.
     */
    public byte frameNo = STAND_LEFT1;
    public long stunnedAt = 0L;

    /**
     * At most one gold is carried: every pickup tests !carrying, so with gold already in hand
     * another gold tile is passed over and left in grid.
     */
    public boolean carrying = false;
    /**
     * Set when the guy is trapped; while APPEARING, update polls its state to decide when to climb
     * out.
     */
    public WaitState target = null;

    /**
     * These three statics are shared by every instance and set only by initialize. game supplies
     * grid, tile sizes, map size, both Graphics targets, tileImages and the random source.
     */
    public static Image[] badGuyFrames;
    public static int gameSpeed;
    public static MinerCanvas game;

    /**
     * Must run before any instance is updated or drawn. Image.createImage throws an IOException
     * for a missing resource; it propagates through the throws clause and leaves badGuyFrames
     * partly filled.
     */
    public static void initialize(MinerCanvas gameCanvas, int gameSpeed) throws Exception {
        game = gameCanvas;
        BadGuy.gameSpeed = gameSpeed;
        badGuyFrames = new Image[7];
        badGuyFrames[0] = Image.createImage("/images/bad_l1.png");
        badGuyFrames[1] = Image.createImage("/images/bad_l2.png");
        badGuyFrames[2] = Image.createImage("/images/bad_r1.png");
        badGuyFrames[3] = Image.createImage("/images/bad_r2.png");
        badGuyFrames[4] = Image.createImage("/images/bad_rp1.png");
        badGuyFrames[5] = Image.createImage("/images/bad_rp2.png");
        badGuyFrames[6] = Image.createImage("/images/bad_fall.png");
    }

    /**
     * frameNo starts at STAND_LEFT1 whatever direction is passed, and state starts at NORMAL,
     * until the first move or fall picks a frame.
     */
    public BadGuy(short x, short y, int direction) {
        drawPos[0] = x;
        drawPos[1] = y;
        heading = direction;
    }

    /**
     * Advances this guy one tick. playerX and playerY are compared with drawPos only in the
     * chasing path; the scripted states below move by fixed steps wherever the player is.
     */
    public void update(short playerX, short playerY) {
        // Falls 2 px per tick. The tile checks run only with drawPos[1] on a boundary, which steps
        // of 2 from a boundary, or from the 4 px drop off a rope, reach exactly only when
        // tileHeight is even.
        if (state == FALLING) {
            // On a boundary, for example right after walking off a ledge, the tile directly below
            // decides. Anything above 3 lets the fall go on; a solid tile or ladder ends it in
            // NORMAL with heading unchanged.
            if (drawPos[1] % game.tileHeight == 0) {
                int x = drawPos[0] / game.tileWidth;
                int y = drawPos[1] / game.tileHeight + 1;
                if (game.grid[x][y] > 3) {
                    drawPos[1] += 2;
                } else {
                    state = NORMAL;
                }
            } else {
                // Between boundaries it steps first. If that step lands on a boundary, the tile
                // just entered is handled.
                drawPos[1] += 2;
                if (drawPos[1] % game.tileHeight == 0) {
                    int x = drawPos[0] / game.tileWidth;
                    int y = drawPos[1] / game.tileHeight;
                    // Gold is taken only when the hands are empty; otherwise the tile keeps its
                    // gold.
                    if (game.grid[x][y] == 5 && !carrying) {
                        game.grid[x][y] = 9;
                        // fillRect paints with whatever colour mapGraphics currently holds,
                        // blanking the gold in the cached map image, while the 9 in grid records
                        // that the gold is gone.
                        game.mapGraphics.fillRect(x * game.tileWidth, y * game.tileHeight, game.tileWidth, game.tileHeight);
                        carrying = true;
                    }
                    // A rope catches the guy mid-fall; from the next tick the chasing path runs
                    // with ON_ROPE.
                    if (game.grid[x][y] == 4) {
                        frameNo = STAND_ROPE1;
                        state = ON_ROPE;
                    } else if (y != (game.mapRows - 1) && game.grid[x][y] != 8) {
                        if (game.grid[x][y + 1] <= 3) {
                            // Heading DOWN with y on a boundary makes the next update's DOWN case
                            // choose a fresh direction at once.
                            heading = Canvas.DOWN;
                            state = NORMAL;
                        }
                    } else {
                        // Trapped in a hole: it becomes solid, and any carried gold is dropped above
                        target = game.findObjectAt(x, y);
                        // This branch also runs when the fall ends on the last map row, not only
                        // on a hole tile 8. target is the object findObjectAt returns for this
                        // cell, and the APPEARING branch reads its state on every tick.
                        game.grid[x][y] = 2;
                        // Gold goes to the tile above only when that tile isn't already gold. If
                        // it is, carrying stays true and the guy keeps his piece.
                        if (carrying && game.grid[x][y - 1] != 5) {
                            game.grid[x][y - 1] = 5;
                            // Anchored bottom-centre at y * tileHeight, which is the bottom edge
                            // of row y - 1, so the gold image fills the tile above the hole.
                            game.mapGraphics.drawImage(game.tileImages[5], x * game.tileWidth + game.halfTileWidth, y * game.tileHeight, Graphics.BOTTOM | Graphics.HCENTER);
                            carrying = false;
                        }
                        // From here update neither moves nor animates the guy until target reaches
                        // its appearing state.
                        state = APPEARING;
                    }
                }
            }
        } else if (state == APPEARING) {
            // Waits until the hole's WaitState reaches STATE_APPEARING. WaitState.update sets that
            // 200 and then 3000 units of game.timerSnapshot after the WaitState started; BadGuy
            // only reads target and never advances it.
            if (target.state == WaitState.STATE_APPEARING) {
                int x = target.tilePos[0];
                // The row above the hole, where gold was dropped on the way in.
                int y = target.tilePos[1] - 1;
                // Gold still lying there, such as the piece dropped on entry if nobody took it, is
                // picked up again on the way out.
                if (!carrying && game.grid[x][y] == 5) {
                    game.grid[x][y] = 9;
                    game.mapGraphics.fillRect(x * game.tileWidth, y * game.tileHeight, game.tileWidth, game.tileHeight);
                    carrying = true;
                }
                // The first one-pixel climb moves drawPos[1] off the boundary, so DISAPPEARING
                // keeps climbing instead of stopping at once.
                drawPos[1] -= xspeed;
                frameNo = (byte) ((frameNo + 1) % 2 + 4);
                state = DISAPPEARING;
            }
        } else if (state == DISAPPEARING) {
            // Climbs until the next boundary. Example with tileHeight 8 and a hole in row 5:
            // APPEARING moves y from 40 to 39, this branch steps 39 down to 32 over 7 ticks, and
            // the next tick sees 32 % 8 == 0, leaving the guy in row 4 above the hole.
            if (drawPos[1] % game.tileHeight == 0) {
                // Heading UP with y on a boundary makes the next tick's UP case pick a direction.
                heading = Canvas.UP;
                state = NORMAL;
            } else {
                drawPos[1] -= xspeed;
                frameNo = (byte) ((frameNo + 1) % 2 + 4);
            }
        } else {
            // At a tile boundary pick a new direction towards the player, otherwise keep moving
            switch (heading) {
                // Covers NORMAL and ON_ROPE alike. While heading UP, a new direction is chosen
                // only when y is on a tile boundary; between rows the step continues.
                case Canvas.UP: {
                    if (drawPos[1] % game.tileHeight == 0) {
                        int dx = playerX - drawPos[0];
                        int dy = playerY - drawPos[1];
                        // A coin flip that picks between two priority orders.
                        // Math.abs(Integer.MIN_VALUE) stays negative, but its remainder by 2 is
                        // still 0, so that value counts as even too.
                        boolean bias = (Math.abs(game.random.nextInt()) % 2 == 0);
                        // dy >= 0 means the player is level with or below this guy, since Canvas y
                        // grows downward. When dx is non-zero the horizontal move toward the
                        // player goes first and DOWN goes last. When dx is 0, DOWN goes first,
                        // followed by RIGHT, LEFT, UP on heads or UP, LEFT, RIGHT on tails.
                        if (dy >= 0) {
                            // Example: guy at (40,32), player at (64,48): dx 24, dy 16. Heads
                            // tries RIGHT, UP, LEFT, DOWN and tails tries RIGHT, LEFT, UP, DOWN.
                            // The first tryDirection returning true takes one step and ends the
                            // chain; if all four fail the guy stays put and decides again next
                            // tick.
                            if (dx > 0) {
                                if (bias) {
                                    if (!tryDirection(Canvas.RIGHT)) {
                                        if (!tryDirection(Canvas.UP)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.DOWN);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.RIGHT)) {
                                        if (!tryDirection(Canvas.LEFT)) {
                                            if (!tryDirection(Canvas.UP)) {
                                                tryDirection(Canvas.DOWN);
                                            }
                                        }
                                    }
                                }
                            } else if (dx < 0) {
                                if (bias) {
                                    if (!tryDirection(Canvas.LEFT)) {
                                        if (!tryDirection(Canvas.UP)) {
                                            if (!tryDirection(Canvas.RIGHT)) {
                                                tryDirection(Canvas.DOWN);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.LEFT)) {
                                        if (!tryDirection(Canvas.RIGHT)) {
                                            if (!tryDirection(Canvas.UP)) {
                                                tryDirection(Canvas.DOWN);
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (bias) {
                                    if (!tryDirection(Canvas.DOWN)) {
                                        if (!tryDirection(Canvas.RIGHT)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.UP);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.DOWN)) {
                                        if (!tryDirection(Canvas.UP)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Player above. Heads tries UP first, then the side toward the player
                            // (RIGHT when dx is 0), the other side, then DOWN. Tails tries the
                            // side toward the player first, then UP, the other side and DOWN; with
                            // dx 0 it tries UP, DOWN, LEFT, RIGHT.
                            if (bias) {
                                if (dx > 0) {
                                    if (!tryDirection(Canvas.UP)) {
                                        if (!tryDirection(Canvas.RIGHT)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.DOWN);
                                            }
                                        }
                                    }
                                } else if (dx < 0) {
                                    if (!tryDirection(Canvas.UP)) {
                                        if (!tryDirection(Canvas.LEFT)) {
                                            if (!tryDirection(Canvas.RIGHT)) {
                                                tryDirection(Canvas.DOWN);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.UP)) {
                                        if (!tryDirection(Canvas.RIGHT)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.DOWN);
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (dx > 0) {
                                    if (!tryDirection(Canvas.RIGHT)) {
                                        if (!tryDirection(Canvas.UP)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.DOWN);
                                            }
                                        }
                                    }
                                } else if (dx < 0) {
                                    if (!tryDirection(Canvas.LEFT)) {
                                        if (!tryDirection(Canvas.UP)) {
                                            if (!tryDirection(Canvas.RIGHT)) {
                                                tryDirection(Canvas.DOWN);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.UP)) {
                                        if (!tryDirection(Canvas.DOWN)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Keeps stepping between rows. The result of tryMove is ignored, so a
                        // refused step just leaves the guy in place this tick.
                        tryMove(Canvas.UP);
                    }
                    break;
                }
                // While heading LEFT, a new direction is chosen only when x is on a column
                // boundary. RIGHT, the reverse, comes last unless the player is level on that
                // side.
                case Canvas.LEFT: {
                    if (drawPos[0] % game.tileWidth == 0) {
                        int dx = playerX - drawPos[0];
                        int dy = playerY - drawPos[1];
                        boolean bias = (Math.abs(game.random.nextInt()) % 2 == 0);
                        // Player level with or to the right, i.e. behind. With dy non-zero the
                        // vertical move toward the player goes first, LEFT and the other vertical
                        // follow in an order set by the coin, and RIGHT is last. With dy 0, RIGHT
                        // goes first, then LEFT, UP, DOWN on heads or DOWN, UP, LEFT on tails.
                        if (dx >= 0) {
                            if (dy > 0) {
                                if (bias) {
                                    if (!tryDirection(Canvas.DOWN)) {
                                        if (!tryDirection(Canvas.LEFT)) {
                                            if (!tryDirection(Canvas.UP)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.DOWN)) {
                                        if (!tryDirection(Canvas.UP)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                }
                            } else if (dy < 0) {
                                if (bias) {
                                    if (!tryDirection(Canvas.UP)) {
                                        if (!tryDirection(Canvas.LEFT)) {
                                            if (!tryDirection(Canvas.DOWN)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.UP)) {
                                        if (!tryDirection(Canvas.DOWN)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (bias) {
                                    if (!tryDirection(Canvas.RIGHT)) {
                                        if (!tryDirection(Canvas.LEFT)) {
                                            if (!tryDirection(Canvas.UP)) {
                                                tryDirection(Canvas.DOWN);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.RIGHT)) {
                                        if (!tryDirection(Canvas.DOWN)) {
                                            if (!tryDirection(Canvas.UP)) {
                                                tryDirection(Canvas.LEFT);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Player ahead to the left. Heads keeps LEFT first, then the vertical
                            // toward the player (DOWN when dy is 0), the other vertical, then
                            // RIGHT. Tails puts the vertical toward the player before LEFT, except
                            // with dy 0 where it tries LEFT, UP, DOWN, RIGHT.
                            if (bias) {
                                if (dy > 0) {
                                    if (!tryDirection(Canvas.LEFT)) {
                                        if (!tryDirection(Canvas.DOWN)) {
                                            if (!tryDirection(Canvas.UP)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                } else if (dy < 0) {
                                    if (!tryDirection(Canvas.LEFT)) {
                                        if (!tryDirection(Canvas.UP)) {
                                            if (!tryDirection(Canvas.DOWN)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.LEFT)) {
                                        if (!tryDirection(Canvas.DOWN)) {
                                            if (!tryDirection(Canvas.UP)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (dy > 0) {
                                    if (!tryDirection(Canvas.DOWN)) {
                                        if (!tryDirection(Canvas.LEFT)) {
                                            if (!tryDirection(Canvas.UP)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                } else if (dy < 0) {
                                    if (!tryDirection(Canvas.UP)) {
                                        if (!tryDirection(Canvas.LEFT)) {
                                            if (!tryDirection(Canvas.DOWN)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.LEFT)) {
                                        if (!tryDirection(Canvas.UP)) {
                                            if (!tryDirection(Canvas.DOWN)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        tryMove(Canvas.LEFT);
                    }
                    break;
                }
                // Mirror of the LEFT case with LEFT and RIGHT swapped: dx <= 0 counts as behind,
                // and LEFT, the reverse, comes last unless the player is level behind.
                case Canvas.RIGHT: {
                    if (drawPos[0] % game.tileWidth == 0) {
                        int dx = playerX - drawPos[0];
                        int dy = playerY - drawPos[1];
                        boolean bias = (Math.abs(game.random.nextInt()) % 2 == 0);
                        if (dx <= 0) {
                            if (dy > 0) {
                                if (bias) {
                                    if (!tryDirection(Canvas.DOWN)) {
                                        if (!tryDirection(Canvas.RIGHT)) {
                                            if (!tryDirection(Canvas.UP)) {
                                                tryDirection(Canvas.LEFT);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.DOWN)) {
                                        if (!tryDirection(Canvas.UP)) {
                                            if (!tryDirection(Canvas.RIGHT)) {
                                                tryDirection(Canvas.LEFT);
                                            }
                                        }
                                    }
                                }
                            } else if (dy < 0) {
                                if (bias) {
                                    if (!tryDirection(Canvas.UP)) {
                                        if (!tryDirection(Canvas.RIGHT)) {
                                            if (!tryDirection(Canvas.DOWN)) {
                                                tryDirection(Canvas.LEFT);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.UP)) {
                                        if (!tryDirection(Canvas.DOWN)) {
                                            if (!tryDirection(Canvas.RIGHT)) {
                                                tryDirection(Canvas.LEFT);
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (bias) {
                                    if (!tryDirection(Canvas.LEFT)) {
                                        if (!tryDirection(Canvas.RIGHT)) {
                                            if (!tryDirection(Canvas.UP)) {
                                                tryDirection(Canvas.DOWN);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.LEFT)) {
                                        if (!tryDirection(Canvas.DOWN)) {
                                            if (!tryDirection(Canvas.UP)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (bias) {
                                if (dy > 0) {
                                    if (!tryDirection(Canvas.RIGHT)) {
                                        if (!tryDirection(Canvas.DOWN)) {
                                            if (!tryDirection(Canvas.UP)) {
                                                tryDirection(Canvas.LEFT);
                                            }
                                        }
                                    }
                                } else if (dy < 0) {
                                    if (!tryDirection(Canvas.RIGHT)) {
                                        if (!tryDirection(Canvas.UP)) {
                                            if (!tryDirection(Canvas.DOWN)) {
                                                tryDirection(Canvas.LEFT);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.RIGHT)) {
                                        if (!tryDirection(Canvas.DOWN)) {
                                            if (!tryDirection(Canvas.UP)) {
                                                tryDirection(Canvas.LEFT);
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (dy > 0) {
                                    if (!tryDirection(Canvas.DOWN)) {
                                        if (!tryDirection(Canvas.RIGHT)) {
                                            if (!tryDirection(Canvas.UP)) {
                                                tryDirection(Canvas.LEFT);
                                            }
                                        }
                                    }
                                } else if (dy < 0) {
                                    if (!tryDirection(Canvas.UP)) {
                                        if (!tryDirection(Canvas.RIGHT)) {
                                            if (!tryDirection(Canvas.DOWN)) {
                                                tryDirection(Canvas.LEFT);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.RIGHT)) {
                                        if (!tryDirection(Canvas.UP)) {
                                            if (!tryDirection(Canvas.DOWN)) {
                                                tryDirection(Canvas.LEFT);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        tryMove(Canvas.RIGHT);
                    }
                    break;
                }
                // Mirror of the UP case with UP and DOWN swapped: dy <= 0 counts as behind, and
                // with dx non-zero the horizontal move toward the player goes first.
                case Canvas.DOWN: {
                    if (drawPos[1] % game.tileHeight == 0) {
                        int dx = playerX - drawPos[0];
                        int dy = playerY - drawPos[1];
                        boolean bias = (Math.abs(game.random.nextInt()) % 2 == 0);
                        if (dy <= 0) {
                            if (dx > 0) {
                                if (bias) {
                                    if (!tryDirection(Canvas.RIGHT)) {
                                        if (!tryDirection(Canvas.DOWN)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.UP);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.RIGHT)) {
                                        if (!tryDirection(Canvas.LEFT)) {
                                            if (!tryDirection(Canvas.DOWN)) {
                                                tryDirection(Canvas.UP);
                                            }
                                        }
                                    }
                                }
                            } else if (dx < 0) {
                                if (bias) {
                                    if (!tryDirection(Canvas.LEFT)) {
                                        if (!tryDirection(Canvas.DOWN)) {
                                            if (!tryDirection(Canvas.RIGHT)) {
                                                tryDirection(Canvas.UP);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.LEFT)) {
                                        if (!tryDirection(Canvas.RIGHT)) {
                                            if (!tryDirection(Canvas.DOWN)) {
                                                tryDirection(Canvas.UP);
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (bias) {
                                    if (!tryDirection(Canvas.UP)) {
                                        if (!tryDirection(Canvas.RIGHT)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.DOWN);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.UP)) {
                                        if (!tryDirection(Canvas.DOWN)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (bias) {
                                if (dx > 0) {
                                    if (!tryDirection(Canvas.DOWN)) {
                                        if (!tryDirection(Canvas.RIGHT)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.UP);
                                            }
                                        }
                                    }
                                } else if (dx < 0) {
                                    if (!tryDirection(Canvas.DOWN)) {
                                        if (!tryDirection(Canvas.LEFT)) {
                                            if (!tryDirection(Canvas.RIGHT)) {
                                                tryDirection(Canvas.UP);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.DOWN)) {
                                        if (!tryDirection(Canvas.RIGHT)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.UP);
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (dx > 0) {
                                    if (!tryDirection(Canvas.RIGHT)) {
                                        if (!tryDirection(Canvas.DOWN)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.UP);
                                            }
                                        }
                                    }
                                } else if (dx < 0) {
                                    if (!tryDirection(Canvas.LEFT)) {
                                        if (!tryDirection(Canvas.DOWN)) {
                                            if (!tryDirection(Canvas.RIGHT)) {
                                                tryDirection(Canvas.UP);
                                            }
                                        }
                                    }
                                } else {
                                    if (!tryDirection(Canvas.DOWN)) {
                                        if (!tryDirection(Canvas.UP)) {
                                            if (!tryDirection(Canvas.LEFT)) {
                                                tryDirection(Canvas.RIGHT);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        tryMove(Canvas.DOWN);
                    }
                    break;
                }
                // Any other heading leaves the guy where he is.
                default:
                    break;
            }
        }
    }

    /**
     * Continues a step already under way and returns whether a step was taken. Tile checks run
     * only when the step lands on a boundary, and that is where state changes between NORMAL,
     * ON_ROPE and FALLING.
     */
    public boolean tryMove(int direction) {
        // On a rope only LEFT, RIGHT and DOWN have cases.
        if (state == ON_ROPE) {
            switch (direction) {
                case Canvas.LEFT: {
                    // On a rope the frame flips on every pixel, unlike walking, which flips once
                    // per tile.
                    frameNo = (byte) ((frameNo + 1) % 2 + 4);
                    drawPos[0] -= xspeed;
                    // Reaching a column boundary: pick up any gold, then decide whether the rope
                    // continues.
                    if (drawPos[0] % game.tileWidth == 0) {
                        int x = drawPos[0] / game.tileWidth;
                        int y = drawPos[1] / game.tileHeight;
                        if (game.grid[x][y] == 5 && !carrying) {
                            game.grid[x][y] = 9;
                            game.mapGraphics.fillRect(x * game.tileWidth, y * game.tileHeight, game.tileWidth, game.tileHeight);
                            carrying = true;
                        }
                        // The rope ends here. The tile below sets the outcome: a solid tile means
                        // standing, a ladder means climbing, and anything else means falling from
                        // this aligned row.
                        if (game.grid[x][y] != 4) {
                            byte tile = game.grid[x][y + 1];
                            // This switch has no default, so a heading other than LEFT or RIGHT
                            // keeps the current frame.
                            if (tile < 3) {
                                // A heading other than LEFT or RIGHT keeps the current frame.
                                switch (heading) {
                                    case Canvas.LEFT:
                                        frameNo = STAND_LEFT1;
                                        break;
                                    case Canvas.RIGHT:
                                        frameNo = STAND_RIGHT1;
                                        break;
                                }
                                state = NORMAL;
                            } else if (tile == 3) {
                                frameNo = STAND_ROPE1;
                                state = NORMAL;
                            } else {
                                // Open space, gold or a hole below starts a fall. Since y is
                                // already on a boundary, the FALLING branch checks the tile below
                                // on the next tick.
                                frameNo = STAND_FALLING;
                                state = FALLING;
                            }
                        }
                    }
                    return true;
                }
                case Canvas.RIGHT: {
                    frameNo = (byte) ((frameNo + 1) % 2 + 4);
                    drawPos[0] += xspeed;
                    if (drawPos[0] % game.tileWidth == 0) {
                        int x = drawPos[0] / game.tileWidth;
                        int y = drawPos[1] / game.tileHeight;
                        if (game.grid[x][y] == 5 && !carrying) {
                            game.grid[x][y] = 9;
                            game.mapGraphics.fillRect(x * game.tileWidth, y * game.tileHeight, game.tileWidth, game.tileHeight);
                            carrying = true;
                        }
                        if (game.grid[x][y] != 4) {
                            byte tile = game.grid[x][y + 1];
                            if (tile < 3) {
                                switch (heading) {
                                    case Canvas.LEFT:
                                        frameNo = STAND_LEFT1;
                                        break;
                                    case Canvas.RIGHT:
                                        frameNo = STAND_RIGHT1;
                                        break;
                                }
                                state = NORMAL;
                            } else if (tile == 3) {
                                frameNo = STAND_ROPE1;
                                state = NORMAL;
                            } else {
                                frameNo = STAND_FALLING;
                                state = FALLING;
                            }
                        }
                    }
                    return true;
                }
                // Dropping off a rope works like the rope case of tryDirection: an open tile below
                // starts a fall, otherwise the guy stands in NORMAL. It returns true even when
                // nothing moved.
                case Canvas.DOWN: {
                    int x = drawPos[0] / game.tileWidth;
                    int y = drawPos[1] / game.tileHeight + 1;
                    if (game.grid[x][y] > 3) {
                        // Starting 4 px below the boundary sends the next FALLING tick down its
                        // between-tiles path.
                        drawPos[1] += 4;
                        frameNo = STAND_FALLING;
                        state = FALLING;
                    } else {
                        switch (heading) {
                            case Canvas.LEFT:
                                frameNo = STAND_LEFT1;
                                break;
                            case Canvas.RIGHT:
                                frameNo = STAND_RIGHT1;
                                break;
                        }
                        state = NORMAL;
                    }
                    return true;
                }
                // UP has no rope case, so tryMove(UP) on a rope moves nothing and returns false.
                default:
                    return false;
            }
        }
        // Walking and climbing in NORMAL; each of the four directions steps and returns true.
        switch (direction) {
            case Canvas.UP: {
                drawPos[1] -= xspeed;
                if (drawPos[0] % game.tileWidth == 3) {
                    frameNo = (byte) ((frameNo + 1) % 2 + 4);
                }
                return true;
            }
            // Walking left: step, flip the walk frame once per tile, and run the tile checks on
            // arrival at a column boundary.
            case Canvas.LEFT: {
                drawPos[0] -= xspeed;
                int modulo = drawPos[0] % game.tileWidth;
                // The frame changes only at remainder 3, giving one frame change per tile crossed.
                if (modulo == 3) {
                    frameNo = (byte) ((frameNo + 1) % 2);
                }
                // On arrival: collect gold, grab a rope in this tile, or start a fall when the
                // tile below is neither solid nor ladder.
                if (modulo == 0) {
                    int x = drawPos[0] / game.tileWidth;
                    int y = drawPos[1] / game.tileHeight;
                    if (game.grid[x][y] == 5 && !carrying) {
                        game.grid[x][y] = 9;
                        game.mapGraphics.fillRect(x * game.tileWidth, y * game.tileHeight, game.tileWidth, game.tileHeight);
                        carrying = true;
                    }
                    if (game.grid[x][y] == 4) {
                        frameNo = STAND_ROPE1;
                        state = ON_ROPE;
                    } else if (game.grid[x][y + 1] > 3) {
                        frameNo = STAND_FALLING;
                        state = FALLING;
                    }
                }
                return true;
            }
            // Same as LEFT with the right-facing frames 2-3, flipped at remainder 5.
            case Canvas.RIGHT: {
                drawPos[0] += xspeed;
                int modulo = drawPos[0] % game.tileWidth;
                if (modulo == 5) {
                    frameNo = (byte) ((frameNo + 1) % 2 + 2);
                } else if (modulo == 0) {
                    int x = drawPos[0] / game.tileWidth;
                    int y = drawPos[1] / game.tileHeight;
                    if (game.grid[x][y] == 5 && !carrying) {
                        game.grid[x][y] = 9;
                        game.mapGraphics.fillRect(x * game.tileWidth, y * game.tileHeight, game.tileWidth, game.tileHeight);
                        carrying = true;
                    }
                    if (game.grid[x][y] == 4) {
                        frameNo = STAND_ROPE1;
                        state = ON_ROPE;
                    } else if (game.grid[x][y + 1] > 3) {
                        frameNo = STAND_FALLING;
                        state = FALLING;
                    }
                }
                return true;
            }
            // Climbing or stepping down one pixel per tick.
            case Canvas.DOWN: {
                drawPos[1] += xspeed;
                // modulo here is the horizontal offset drawPos[0] % tileWidth, not the vertical
                // one. Whenever x is on a column boundary, the tile test below runs on every
                // downward step.
                int modulo = drawPos[0] % game.tileWidth;
                if (modulo == 5) {
                    frameNo = (byte) ((frameNo + 1) % 2 + 4);
                }
                if (modulo == 0) {
                    int x = drawPos[0] / game.tileWidth;
                    int y = drawPos[1] / game.tileHeight;
                    // y rounds down, so this reads the tile holding the guy's top edge. A rope
                    // there is grabbed, and any other tile above 3 starts a fall; a ladder or
                    // solid tile lets the descent go on.
                    if (game.grid[x][y] == 4) {
                        frameNo = STAND_ROPE1;
                        state = ON_ROPE;
                    } else if (game.grid[x][y] > 3) {
                        frameNo = STAND_FALLING;
                        state = FALLING;
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Tries to start or continue one step in direction from a tile boundary and returns true when
     * it moved. It also updates heading, frame and sometimes state, so callers stop at the first
     * true. Rope, turning and continuing each use different rules.
     */
    public boolean tryDirection(int direction) {
        // On a rope. UP is allowed only into a ladder, sideways only into a non-solid tile, and
        // DOWN always answers true.
        if (state == ON_ROPE) {
            switch (direction) {
                case Canvas.UP: {
                    // Checking the pixel row one step up keeps row 0 from indexing row -1.
                    int top = drawPos[1] - xspeed;
                    if (top >= 0) {
                        int y = top / game.tileHeight;
                        int x = drawPos[0] / game.tileWidth;
                        // Leaving a rope upward needs a ladder above; the guy then climbs in
                        // NORMAL.
                        if (game.grid[x][y] == 3) {
                            heading = Canvas.UP;
                            state = NORMAL;
                            frameNo = (byte) ((frameNo + 1) % 2 + 4);
                            drawPos[1] -= xspeed;
                            return true;
                        }
                    }
                    break;
                }
                case Canvas.LEFT: {
                    // Sideways moves stay ON_ROPE; tryMove later decides at the next boundary
                    // whether the rope continues.
                    int x = drawPos[0] / game.tileWidth - 1;
                    if (x >= 0) {
                        int y = drawPos[1] / game.tileHeight;
                        if (game.grid[x][y] >= 3) {
                            frameNo = (byte) ((frameNo + 1) % 2 + 4);
                            drawPos[0] -= xspeed;
                            heading = Canvas.LEFT;
                            return true;
                        }
                    }
                    break;
                }
                case Canvas.RIGHT: {
                    int x = drawPos[0] / game.tileWidth + 1;
                    if (x < game.mapCols) {
                        int y = drawPos[1] / game.tileHeight;
                        // Moving right is also refused when the tile under the right neighbour is
                        // a hole, 8.
                        if (game.grid[x][y] >= 3 && game.grid[x][y + 1] != 8) {
                            frameNo = (byte) ((frameNo + 1) % 2 + 4);
                            drawPos[0] += xspeed;
                            heading = Canvas.RIGHT;
                            return true;
                        }
                    }
                    break;
                }
                // Same as tryMove's rope DOWN: fall if the tile below is above 3, otherwise stand.
                case Canvas.DOWN: {
                    int x = drawPos[0] / game.tileWidth;
                    int y = drawPos[1] / game.tileHeight + 1;
                    if (game.grid[x][y] > 3) {
                        drawPos[1] += 4;
                        frameNo = STAND_FALLING;
                        state = FALLING;
                    } else {
                        switch (heading) {
                            case Canvas.LEFT:
                                frameNo = STAND_LEFT1;
                                break;
                            case Canvas.RIGHT:
                                frameNo = STAND_RIGHT1;
                                break;
                        }
                        state = NORMAL;
                    }
                    // Returns true even when it only switched to NORMAL without moving, which ends
                    // the caller's priority chain.
                    return true;
                }
                default:
                    return false;
            }
        } else if (direction != heading) {
            // Turning onto a new axis or reversing. There is no default case, so other values fall
            // through to false.
            switch (direction) {
                case Canvas.UP: {
                    int top = drawPos[1] - xspeed;
                    if (top >= 0) {
                        int y = top / game.tileHeight;
                        int x = drawPos[0] / game.tileWidth;
                        // Both the tile above and the current tile must be ladders. Example with
                        // tileHeight 8 at y 16: top is 15, so rows 1 and 2 of this column are
                        // checked.
                        if (game.grid[x][y] == 3 && game.grid[x][y + 1] == 3) {
                            heading = Canvas.UP;
                            frameNo = (byte) ((frameNo + 1) % 2 + 4);
                            drawPos[1] -= xspeed;
                            return true;
                        }
                    }
                    break;
                }
                case Canvas.LEFT: {
                    int x = drawPos[0] / game.tileWidth;
                    if (x > 0) {
                        int y = drawPos[1] / game.tileHeight;
                        byte me = game.grid[x][y];
                        byte below = game.grid[x][y + 1];
                        x--;
                        byte next = game.grid[x][y];
                        byte nextBelow = game.grid[x][y + 1];
                        // Mid-ladder, with ladders here and below, the guy steps sideways only
                        // onto a ladder or rope, or onto a tile above 4 whose tile below is solid,
                        // 7 or 8.
                        if (me == 3 && below == 3) {
                            // Leaving a ladder sideways only onto a ladder, a rope, or where it would fall
                            if (next == 3 || next == 4 || (next > 4 && (nextBelow < 3 || nextBelow == 8 || nextBelow == 7))) {
                                heading = Canvas.LEFT;
                                frameNo = (byte) ((frameNo + 1) % 2);
                                drawPos[0] -= xspeed;
                                return true;
                            }
                        } else if (next >= 3) {
                            // Off a mid-ladder spot, any non-solid neighbour accepts the turn,
                            // even one over empty space; tryMove then starts the fall at the next
                            // boundary.
                            heading = Canvas.LEFT;
                            frameNo = (byte) ((frameNo + 1) % 2);
                            drawPos[0] -= xspeed;
                            return true;
                        }
                    }
                    break;
                }
                // Mirror of the LEFT turn, bounded by the last column and using the right-facing
                // frames.
                case Canvas.RIGHT: {
                    int x = drawPos[0] / game.tileWidth;
                    if (x < game.mapCols - 1) {
                        int y = drawPos[1] / game.tileHeight;
                        byte me = game.grid[x][y];
                        byte below = game.grid[x][y + 1];
                        x++;
                        byte next = game.grid[x][y];
                        byte nextBelow = game.grid[x][y + 1];
                        if (me == 3 && below == 3) {
                            if (next == 3 || next == 4 || (next > 4 && (nextBelow < 3 || nextBelow == 8 || nextBelow == 7))) {
                                heading = Canvas.RIGHT;
                                frameNo = (byte) ((frameNo + 1) % 2 + 2);
                                drawPos[0] += xspeed;
                                return true;
                            }
                        } else if (next >= 3) {
                            heading = Canvas.RIGHT;
                            frameNo = (byte) ((frameNo + 1) % 2 + 2);
                            drawPos[0] += xspeed;
                            return true;
                        }
                    }
                    break;
                }
                // Turning down is refused on the last row, so y + 1 stays inside the map.
                case Canvas.DOWN: {
                    int y = drawPos[1] / game.tileHeight;
                    if (y < game.mapRows - 1) {
                        int x = drawPos[0] / game.tileWidth;
                        // Allowed when the tile below is a ladder, or when the guy stands on a
                        // ladder whose tile below is above 3. State stays NORMAL and tryMove DOWN
                        // decides about ropes and falls.
                        if (game.grid[x][y + 1] == 3 || (game.grid[x][y] == 3 && game.grid[x][y + 1] > 3)) {
                            heading = Canvas.DOWN;
                            frameNo = (byte) ((frameNo + 1) % 2 + 4);
                            drawPos[1] += xspeed;
                            return true;
                        }
                    }
                    break;
                }
            }
        } else {
            // Continuing in the current heading: only the next tile in that direction is checked.
            switch (direction) {
                case Canvas.UP: {
                    // Climbing on needs a ladder in the row above; the current tile isn't checked,
                    // unlike when turning up.
                    int y = drawPos[1] / game.tileHeight - 1;
                    if (y >= 0) {
                        int x = drawPos[0] / game.tileWidth;
                        if (game.grid[x][y] == 3) {
                            frameNo = (byte) ((frameNo + 1) % 2 + 4);
                            drawPos[1] -= xspeed;
                            return true;
                        }
                    }
                    break;
                }
                // Walking on accepts any non-solid neighbour inside the map, including open space,
                // where tryMove starts a fall at the boundary.
                case Canvas.LEFT: {
                    int x = drawPos[0] / game.tileWidth - 1;
                    if (x >= 0) {
                        int y = drawPos[1] / game.tileHeight;
                        if (game.grid[x][y] >= 3) {
                            frameNo = (byte) ((frameNo + 1) % 2);
                            drawPos[0] -= xspeed;
                            return true;
                        }
                    }
                    break;
                }
                case Canvas.RIGHT: {
                    int x = drawPos[0] / game.tileWidth + 1;
                    if (x < game.mapCols) {
                        int y = drawPos[1] / game.tileHeight;
                        if (game.grid[x][y] >= 3) {
                            frameNo = (byte) ((frameNo + 1) % 2 + 2);
                            drawPos[0] += xspeed;
                            return true;
                        }
                    }
                    break;
                }
                // Going on down accepts any non-solid tile below, ladder or not.
                case Canvas.DOWN: {
                    int y = drawPos[1] / game.tileHeight + 1;
                    if (y < game.mapRows) {
                        int x = drawPos[0] / game.tileWidth;
                        if (game.grid[x][y] >= 3) {
                            frameNo = (byte) ((frameNo + 1) % 2 + 4);
                            drawPos[1] += xspeed;
                            return true;
                        }
                    }
                    break;
                }
            }
        }
        // Reached by every refused check and by any direction without a case.
        return false;
    }

    /**
     * Treats the guy and the player as tile-sized boxes at their map positions and reports whether
     * they overlap.
     */
    public boolean collidesWithHero() {
        // Overlap holds unless one box lies entirely past an edge of the other. Example with
        // tileWidth 8 on the same row: guy x 10 and player x 17 overlap by one pixel, giving true;
        // with player x 18, 10 + 8 <= 18 holds, so touching edges give false.
        if (!(drawPos[1] >= game.playerPos[1] + game.tileHeight ||
                drawPos[1] + game.tileHeight <= game.playerPos[1] ||
                drawPos[0] >= game.playerPos[0] + game.tileWidth ||
                drawPos[0] + game.tileWidth <= game.playerPos[0])) {
            return true;
        }
        return false;
    }

    /**
     * Draws onto game.screenGraphics, translating map pixels by the map offset.
     */
    public void draw() {
        // xx is the horizontal centre of the guy's cell and yy is its top edge on screen.
        int xx = drawPos[0] + game.mapOffsetX + game.halfTileWidth;
        int yy = drawPos[1] + game.mapOffsetY;

        // Anchoring the bottom centre at the cell's bottom edge lets frames of any height stand on
        // the tile floor.
        game.screenGraphics.drawImage(badGuyFrames[frameNo], xx, yy + game.tileHeight, Graphics.BOTTOM | Graphics.HCENTER);

        // Carried gold sits above the guy's head, its bottom on the top edge of his cell.
        if (carrying) {
            game.screenGraphics.drawImage(game.tileImages[5], xx, yy, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
