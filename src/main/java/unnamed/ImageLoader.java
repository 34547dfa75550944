/*
 * Loads every sprite once into three static arrays indexed by fixed position: seven tiles, nine
 * miner frames and two icons. System.gc is called before each group to free memory first. Any
 * failure is swallowed, so loading stops at the failing image, and the entries and arrays not yet
 * reached stay null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageLoader
{
	public static Image[] tiles;
	public static Image[] men;
	public static Image[] icons;

	public static void loadImages() {
		try{
			System.gc();
			tiles = new Image[7];
			tiles[0] = Image.createImage("/images/brick1.png");
			tiles[1] = Image.createImage("/images/brick1b.png");
			tiles[2] = Image.createImage("/images/brick2.png");
			tiles[3] = Image.createImage("/images/ladder.png");
			tiles[4] = Image.createImage("/images/rope.png");
			tiles[5] = Image.createImage("/images/gold.png");
			tiles[6] = Image.createImage("/images/exit.png");
			System.gc();
			men = new Image[9];
			men[0] = Image.createImage("/images/man_l1.png");
			men[1] = Image.createImage("/images/man_l2.png");
			men[2] = Image.createImage("/images/man_r1.png");
			men[3] = Image.createImage("/images/man_r2.png");
			men[4] = Image.createImage("/images/man_rp1.png");
			men[5] = Image.createImage("/images/man_rp2.png");
			men[6] = Image.createImage("/images/man_fall.png");
			men[7] = Image.createImage("/images/man_dying1.png");
			men[8] = Image.createImage("/images/man_dying2.png");
			System.gc();
			icons = new Image[2];
			icons[0] = Image.createImage("/images/icon_1.png");
			icons[1] = Image.createImage("/images/icon_2.png");

		}catch(Exception exc) {
		}
	}
}
