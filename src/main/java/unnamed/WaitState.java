/*
 * Times a three-phase countdown on game.timerSnapshot for one tile. It starts at construction,
 * moves on 200 units later, again 3000 units after that, and 200 more later rests in
 * STATE_APPEARED, where update does nothing. setGame must run before any constructor, which reads
 * the shared game.
 */
package unnamed;

public class WaitState {

    public static final byte STATE_FADING_OUT = 0;
    public static final byte STATE_FADED_OUT = 1;
    public static final byte STATE_APPEARING = 2;
    public static final byte STATE_APPEARED = 3;

    public byte state;
    public boolean visible = false;
    public int[] tilePos = new int[2];
    public long stateTime = 0L;

    public static MinerCanvas game;

    public static void setGame(MinerCanvas g) {
        game = g;
    }

    public WaitState(int x, int y) {
        tilePos[0] = x;
        tilePos[1] = y;
        stateTime = game.timerSnapshot;
        state = STATE_FADING_OUT;
    }

    public void update() {
        switch (state) {
            case STATE_FADING_OUT:
                if (game.timerSnapshot - stateTime >= 200L) {
                    state = STATE_FADED_OUT;
                    visible = false;
                    stateTime = game.timerSnapshot;
                }
                break;
            case STATE_FADED_OUT:
                if (game.timerSnapshot - stateTime >= 3000L) {
                    state = STATE_APPEARING;
                    visible = false;
                    stateTime = game.timerSnapshot;
                }
                break;
            case STATE_APPEARING:
                if (game.timerSnapshot - stateTime >= 200L) {
                    state = STATE_APPEARED;
                    // stateTime isn't reset here; no later state reads it.
                    visible = false;
                }
                break;
            default:
                break;
        }
    }
}
