/*
 * Drives the menu screen's animation from a 50 ms timer. After about 1.5 s of splash it switches
 * to the menu and adds the menu commands. In transition mode it shrinks the menu view until the
 * inset reaches half the screen, then stops its timer and starts the game.
 */
package unnamed;

import java.util.TimerTask;

public class AnimationTask extends TimerTask {
	public MainCanvas canvas;
	public int elapsed;

	public AnimationTask(MainCanvas canvas) {
		this.canvas = canvas;
		elapsed=0;
	}
	public void run() {
		elapsed+=50;
		switch(canvas.mode) {
			case MainCanvas.SPLASH_MODE:
				if(elapsed>=1500) {
		            canvas.mode = MainCanvas.MENU_MODE;
		        	canvas.addCommand(canvas.startCommand);
					canvas.addCommand(canvas.highScoresCommand);
					canvas.addCommand(canvas.recordDemoCommand);
					canvas.addCommand(canvas.demoPlaybackCommand);
					canvas.addCommand(canvas.helpCommand);
					canvas.addCommand(canvas.aboutCommand);
					canvas.addCommand(canvas.quitCommand);
			        canvas.drawFrame();
				}
				break;
			case MainCanvas.TRANSITION_MODE:
				if(canvas.transitionX>=canvas.screenWidth/2) {
					canvas.timer.cancel();
					canvas.midlet.startGame();
				} else {
					// For example, a 120 px wide screen advances 8 px per tick, so X passes 60
					// after eight ticks and the game starts on the ninth.
					canvas.transitionX+=canvas.screenWidth/15;
					canvas.transitionY+=canvas.screenHeight/15;
					canvas.drawFrame();
				}
				break;
		}
	}
}
