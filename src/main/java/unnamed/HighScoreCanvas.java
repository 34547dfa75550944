/*
 * Keeps the five best scores and their player names in descending order, persisted in a record
 * store, and shows them on a bordered list screen. The constructor loads the table, or seeds it
 * with five entries named NEW with score 0. insertScore slots a new score in and shows a form for
 * the name. The form's OK command saves all entries and shows the table, whose back command
 * returns to the screen recorded by insertScore or showFrom.
 */
package unnamed;

import com.lanlenia.games.goldminer.full.GoldminerMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreCanvas extends Canvas implements CommandListener {
	public final String recordStoreName = "Goldminer HighScore";
	public final int maxEntries = 5;
	public String[] names;
	public int[] scores;
	private Command backCommand = new Command("back", Command.SCREEN, 1);
	private Command okCommand = new Command("OK", Command.SCREEN, 1);
	public GoldminerMidlet midlet;
	public Displayable returnScreen = null;
	public int insertIndex;
	public TextField nameField;
	
	public HighScoreCanvas(GoldminerMidlet m) {
		midlet = m;
		names = new String[maxEntries];
		scores = new int[maxEntries];
		RecordStore rs = null;

		try {
			// Records alternate per entry: record 2i+1 holds the name bytes and record 2i+2 the
			// 4-byte score, so entry 0 uses records 1 and 2 and entry 4 uses records 9 and 10.
			// This relies on a new store numbering its records from 1.
			rs = RecordStore.openRecordStore(recordStoreName, true );
			if(rs.getNumRecords()==0) {
				// The single encoded zero is written once and reused as the score record of every
				// seeded entry.
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				DataOutputStream os = new DataOutputStream(bs);
				os.writeInt(0);
				for(int i = 0; i < maxEntries; i++) {
					scores[i] = 0;
					names[i]  = "NEW";
					rs.addRecord(names[i].getBytes(),0,names[i].getBytes().length);
					rs.addRecord(bs.toByteArray(),0,4);
				}
				rs.closeRecordStore();
			} else {
				for(int i = 0; i < maxEntries; i++) {
					ByteArrayInputStream bs = new ByteArrayInputStream(rs.getRecord(i*2+2));
					DataInputStream is = new DataInputStream(bs);
					scores[i] = is.readInt();
					names[i] = new String(rs.getRecord(i*2+1));
				}
				rs.closeRecordStore();
			}
			
			
			this.addCommand(backCommand);
			this.setCommandListener(this);
        
			
			this.repaint();
		
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}
	}
	public void commandAction(Command c,Displayable s) {
		if (c == backCommand) {
			Display.getDisplay(midlet).setCurrent(returnScreen);
			
		} else if (c == okCommand) {
			try {
				if (nameField.getString().length()> 0) {
					names[insertIndex] = nameField.getString();
				} else {
					names[insertIndex] = " ";
				}
				RecordStore rs;
				rs = RecordStore.openRecordStore(recordStoreName, true );


				
				// Rewrites every entry, not just the new one, because insertScore shifted all the
				// entries below it down one place in memory.
				for(byte i = 0; i < maxEntries; i++) {
					ByteArrayOutputStream bs = new ByteArrayOutputStream();
					DataOutputStream os = new DataOutputStream(bs);
					os.writeInt(scores[i]);
					rs.setRecord(i*2+2,bs.toByteArray(),0,4);
					rs.setRecord(i*2+1,names[i].getBytes(),0,names[i].getBytes().length);
				}
				rs.closeRecordStore();
				this.repaint();
			} catch (Exception e) {
				System.out.println(e.toString());
				e.printStackTrace();
			}
			// After saving, the table itself is shown; its back command then leads to the screen
			// that was given to insertScore.
			Display.getDisplay(midlet).setCurrent(this);
					
		}
	}  
	public void paint(Graphics g) {
		final int thickness = 2;
		final int vertMargin = 3;
		g.setColor(255,255,255);
		g.fillRect(0,0,this.getWidth(),this.getHeight());
		g.setColor(0,0,0);
		
		g.fillRect(0,0,this.getWidth(),thickness);
		g.fillRect(0,thickness,thickness,this.getHeight());
		g.fillRect(this.getWidth()-thickness,0,thickness,this.getHeight());
		g.fillRect(0,this.getHeight()-thickness,this.getWidth(),thickness);

		Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
		g.setFont(font);
		g.drawString("--High Scores--",this.getWidth()/2, vertMargin , Graphics.TOP|Graphics.HCENTER);
		int yOffset = vertMargin+font.getHeight();
		g.fillRect(thickness,yOffset,this.getWidth(),thickness);
		yOffset+=thickness+1;
		font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		g.setFont(font);
		for(byte i=0;i<maxEntries;i++) {
			g.drawString((i+1)+"."+names[i],thickness+1,yOffset,Graphics.TOP|Graphics.LEFT);
			g.drawString(""+scores[i],this.getWidth()-thickness-1,yOffset,Graphics.TOP|Graphics.RIGHT);
			// Rows advance a fixed 12 pixels rather than the font height.
			yOffset+=12;
		}
		
	}

	/**
	 * Returns true if the score is strictly above any entry. Since the table is descending, this
	 * amounts to beating the last entry, and a tie with it does not qualify.
	 */
	public boolean qualifiesForHighScore(int score) {
		for(byte i = 0;i < maxEntries;i++) {
			if (score > scores[i]) {
				return true;
			}
		}
		return false;
	}
	public void insertScore(int score, Displayable returnScreen) {
		this.returnScreen = returnScreen;
		for(byte i = 0;i < maxEntries;i++) {
			if (score > scores[i]) {
				// Shifts the entries from i down by one and drops the last. For example, scores
				// 50,40,30,20,10 with a new 35 stop at i=2 and become 50,40,35,30,20; a score
				// equal to an existing one goes below it.
				for(byte j = maxEntries-1;j > i;j--) {
					scores[j] = scores[j-1];
					names[j] = names[j-1];
				}
				// The name is written into this slot only when the form's OK command runs; until
				// then the slot keeps the name of the entry that was shifted down.
				insertIndex = i;
				scores[i] = score;
				// prompt for name
				
				Form f = new Form("New High Score!");
				nameField = new TextField("No."+(i+1) + " Score " + score,"",10,TextField.ANY);
				f.append(nameField);
				f.addCommand(okCommand);
				f.setCommandListener(this);
				Display.getDisplay(midlet).setCurrent(f);
				return;
			}
		}
	}
	public void showFrom(Displayable returnScreen) {
		this.returnScreen = returnScreen;
		Display.getDisplay(midlet).setCurrent(this);
	}
	/**
	 * Index 0 is the highest score because insertScore keeps the table descending.
	 */
	public int getTopScore() {
		return scores[0];
	}
}
