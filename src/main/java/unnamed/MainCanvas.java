/*
 * Shows the splash screen, the main menu and the shrinking transition into the game, and handles
 * the menu commands. Each instance starts its own 50 ms AnimationTask timer, which changes the
 * mode and calls drawFrame. drawFrame renders the current mode into an off-screen image, and paint
 * copies that image to the screen. Splash and menu are drawn into backBuffer; the transition draws
 * a clipped copy of backBuffer, which still holds the menu picture, into transitionBuffer.
 */
package unnamed;

import com.lanlenia.games.goldminer.full.GoldminerMidlet;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements CommandListener
{
	public static final byte SPLASH_MODE = 0;
	public static final byte MENU_MODE = 1;
	public static final byte TRANSITION_MODE = 2;

	public byte mode;
	public Image studioLogo;
	public Image partnerLogo;
	public short screenHeight;
	public short screenWidth;
	public Command startCommand = new Command("Start Game",Command.SCREEN,1);
	public Command highScoresCommand = new Command("High Scores",Command.SCREEN,2);
	public Command recordDemoCommand = new Command("Record Demo",Command.SCREEN,3);
	public Command demoPlaybackCommand = new Command("Demo Playback",Command.SCREEN,4);
	public Command helpCommand = new Command("Help",Command.SCREEN,5);
	public Command aboutCommand = new Command("About",Command.SCREEN,6);
	public Command quitCommand = new Command("Quit",Command.STOP,9);
	
	/**
	 * Shared by the help, about and no-demo forms; commandAction answers it by showing this canvas
	 * again.
	 */
	private Command backCommand = new Command("Back",Command.BACK,1);
	public GoldminerMidlet midlet;
	public AnimationTask animationTask;
	public Timer timer;
	public Image splashImage;
	public Image backBuffer;
	public Graphics backGraphics;
	public Image transitionBuffer;
	public Graphics transitionGraphics;
	/**
	 * Inset of the visible menu area from each edge during the transition, advanced by
	 * AnimationTask on each tick.
	 */
	public short transitionX = 0;
	public short transitionY = 0;
	
    public MainCanvas(GoldminerMidlet midlet,byte mode) {
    	this.midlet = midlet;
    	this.mode = mode;
        // If any image fails to load, the rest of this setup, including the timer and the
        // commands, is skipped and the exception is only printed.
        try {
        	studioLogo = Image.createImage("/images/s_ms.png");
        	partnerLogo = Image.createImage("/images/jamba.png");
        	screenHeight = (short)this.getHeight();
        	screenWidth = (short)this.getWidth();
        	splashImage = Image.createImage("/images/splash.png");
        	// Both buffers match the screen size read just above, so they must be created after
        	// screenWidth and screenHeight are set.
        	backBuffer = Image.createImage(screenWidth,screenHeight);
        	backGraphics = backBuffer.getGraphics();
        	transitionBuffer = Image.createImage(screenWidth,screenHeight);
        	transitionGraphics = transitionBuffer.getGraphics();
        	
        	timer = new Timer();
        	animationTask = new AnimationTask(this);
        	// Starts ticking at once. Each MainCanvas keeps its own timer, which AnimationTask
        	// cancels before starting the game and the quit command cancels before exiting.
        	timer.schedule(animationTask, 50, 50);
        	
        	this.setCommandListener(this);
        	// In splash mode the commands are added by AnimationTask once the splash time has
        	// passed, so the menu cannot be used during the splash.
        	if(mode != SPLASH_MODE) {
	        	this.addCommand(startCommand);
	        	this.addCommand(highScoresCommand);
	        	this.addCommand(recordDemoCommand);
	        	this.addCommand(demoPlaybackCommand);
	        	this.addCommand(helpCommand);
	        	this.addCommand(aboutCommand);
	        	this.addCommand(quitCommand);
        	}
        	
        	drawFrame();
        }catch(Exception exc) {
        	exc.printStackTrace();
        }
    }
    public void commandAction(Command c, Displayable s)
    {
    	// Starting only sets the mode; the next AnimationTask ticks run the shrinking transition
    	// and then call startGame.
    	if (c == startCommand) {
    		mode = TRANSITION_MODE;
    		
    	} else if (c == quitCommand) {
    		// This canvas's animation timer is stopped first; GoldminerMidlet.quit then cancels
    		// the game timer and exits.
    		timer.cancel();
    		GoldminerMidlet.quit();
    		
    	} else if (c == recordDemoCommand) {
    		// Recording is armed before the transition so that the game starts with the recorder
    		// already in recording state.
    		midlet.demo.startRecording();
    		mode = TRANSITION_MODE;
		    
    	} else if (c == demoPlaybackCommand) {
    		// loadDemo returns false when no demo store exists or the store has no records; the
    		// game then does not start, and a message form is shown instead.
    		if(midlet.demo.loadDemo()) {
    			mode = TRANSITION_MODE;
    		}else {
    			Form f = new Form("");
				f.append("No demo recorded in the database.");
				f.addCommand(backCommand);
				f.setCommandListener(this);
				Display.getDisplay(midlet).setCurrent(f);
    		}
    		
    	} else if (c == highScoresCommand) {
			midlet.highScores.showFrom(this);
			
    	} else if (c == helpCommand) {
			Form helpForm = new Form("Help");
			helpForm.append("Help the gold miner collect all the gold while avoiding thieves. You can dig holes in most blocks to help you. Sometimes a thief can steal some of your gold and carry it around. Retreive it by trapping him in a hole. Once all the gold is collected, proceed to the exit to complete the level. Use the arrow keys to move the gold miner and the left function key to dig a hole.");

			helpForm.addCommand(backCommand);
			helpForm.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(helpForm);

    	} else if (c == aboutCommand)
		{
			Form about_form = new Form("About");
			about_form.append("Goldminer\n");
			about_form.append("1.01\n");

			about_form.append("ID: YOUR_APP_ID\n");

			about_form.append(
		    "Goldminer is a product of Examplesoft Co. For more information, questions or feedback please email support@examplesoft.example.\n"
		    + "Copyright Examplesoft Co 2002. All Rights Reserved.\n");
			about_form.append("Warning: This computer program is protected by copyright law and international treaties. Unauthorized reproduction or distribution of this program, or any portion of it, may result in severe civil and criminal penalties, and will be prosecuted to the maximum extent possible under the law. ");
			about_form.addCommand(backCommand);
			about_form.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(about_form);

    	} else if (c == backCommand) {
			Display.getDisplay(midlet).setCurrent(this);
    	}
    }
    public void drawFrame() {
        switch (mode) {
            case SPLASH_MODE:
            	Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
            	backGraphics.setFont(font);
            	int yOffset=0;
            	backGraphics.setColor(255,255,255);
            	backGraphics.fillRect(0,0,screenWidth,screenHeight);
            	backGraphics.setColor(0,0,0);
				backGraphics.drawImage(studioLogo,screenWidth/2,yOffset,Graphics.TOP|Graphics.HCENTER);
				yOffset+=studioLogo.getHeight();
				backGraphics.drawString("Examplesoft",screenWidth/2,yOffset,Graphics.TOP|Graphics.HCENTER);
				yOffset += font.getHeight()+2;
				font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
				backGraphics.setFont(font);
				backGraphics.drawString("and",screenWidth/2,yOffset,Graphics.TOP|Graphics.HCENTER);
				yOffset += font.getHeight()+2;
				backGraphics.drawImage(partnerLogo,screenWidth/2,yOffset,Graphics.TOP|Graphics.HCENTER);
				yOffset += partnerLogo.getHeight();

				break;
			case MENU_MODE:
				backGraphics.setColor(255,255,255);
	            backGraphics.fillRect(0,0,screenWidth,screenHeight);
	            backGraphics.drawImage(splashImage,screenWidth/2,screenHeight/2,Graphics.VCENTER|Graphics.HCENTER);
				break;
				
			case TRANSITION_MODE:
				transitionGraphics.setColor(255,255,255);
	            transitionGraphics.fillRect(0,0,screenWidth,screenHeight);
	            // shrink the visible part of the menu screen towards the centre
	            if(transitionX<screenWidth/2&&transitionY<screenHeight/2) {
		            transitionGraphics.setClip(transitionX,transitionY,screenWidth-transitionX*2,screenHeight-transitionY*2);
		        	transitionGraphics.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
		        }else {
			        transitionGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));

	            	// The clip is reset to the whole screen because the shrinking branch left it
	            	// narrowed on this Graphics.
	            	transitionGraphics.setClip(0,0,screenWidth,screenHeight);
	            	transitionGraphics.setColor(0,0,0);
	        		transitionGraphics.drawString("Loading",screenWidth/2,screenHeight/2,Graphics.BOTTOM|Graphics.HCENTER);
	        		transitionGraphics.drawString("Please Wait...",screenWidth/2,screenHeight/2,Graphics.TOP|Graphics.HCENTER);
		        }

				break;
        }
        // repaint only queues a paint; paint then copies whichever buffer matches the mode.
        this.repaint();
    }
    public void paint(Graphics graphics) {
    	// Splash and menu both show backBuffer; only the transition shows transitionBuffer.
    	switch(mode) {
    		case TRANSITION_MODE:
    			graphics.drawImage(transitionBuffer,0,0,Graphics.TOP|Graphics.LEFT);
    			break;
    		default:
    			graphics.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
    	}
    }
}
