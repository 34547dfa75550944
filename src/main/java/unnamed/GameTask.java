/*
 * Drives the game's state machine from a timer: each run checks the controller's gameState,
 * advancing play one tick while running and otherwise waiting until enough time has passed since
 * lastTickTime before moving on. The delays are measured from controller.lastTickTime, which this
 * task resets when play starts and on each dying frame.
 */
package unnamed;

import java.util.TimerTask;

public class GameTask extends TimerTask {
  
  public MinerCanvas controller;
  
  public GameTask(MinerCanvas controller) {
    this.controller = controller;
    // Starting the clock here measures the first delay in PLAYER_DIED, READY, PLAYER_DYING and
    // SHOW_HIGH_SCORES from construction.
    this.controller.lastTickTime = System.currentTimeMillis();
  }
  
  public void run() {
    switch(controller.gameState) {
      case MinerCanvas.GAME_RUNNING:
        // timerSnapshot grows by a fixed 50 per run, whatever time has actually passed.
        controller.timerSnapshot += 50;
        controller.tick();
        return;
      
      case MinerCanvas.PLAYER_DIED:
        if(System.currentTimeMillis() - controller.lastTickTime >= 1000L) {
          // lastTickTime is not reset here, so afterDeath runs again on every later run unless it
          // changes gameState.
          controller.afterDeath();
        }
        break;
      
      case MinerCanvas.READY:
        if(System.currentTimeMillis() - controller.lastTickTime >= 1000L) {
          controller.gameState = MinerCanvas.GAME_RUNNING;
          // Restarting the clock here lets later delays count from the start of play.
          controller.lastTickTime = System.currentTimeMillis();
        }
        break;
      
      case MinerCanvas.PLAYER_DYING:
        if(System.currentTimeMillis() - controller.lastTickTime >= 250L) {
          controller.lastTickTime = System.currentTimeMillis();
          controller.playerFrame++;
          // alternate every sprite between animation frames 4 and 5
          for(byte i=0;i<controller.spriteCount;i++) {
            // Frame 4 gives 5 % 2 + 4 = 5, and 5 gives 6 % 2 + 4 = 4; any other frame lands on 4
            // or 5.
            controller.sprites[i].frameNo = (byte) ((controller.sprites[i].frameNo + 1) % 2 + 4);
          }
          // Each step takes one 250 ms wait, so the animation ends when playerFrame reaches 9.
          if(controller.playerFrame < 9) {
            controller.redraw();
          } else {
            controller.loseLife();
          }
        }
        break;
      
      case MinerCanvas.SHOW_HIGH_SCORES:
        if(System.currentTimeMillis() - controller.lastTickTime >= 2500L) {
          // As with afterDeath, nextLevel runs again on every later run unless it changes
          // gameState.
          controller.nextLevel();
        }
        break;
      
      case MinerCanvas.LEVEL_COMPLETE:
      case MinerCanvas.GAME_COMPLETE:
        // These states have no delay; each run hands off to updateIdle.
        controller.updateIdle();
        break;
      
    }
  }
}
