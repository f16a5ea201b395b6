public final class BattleScreen implements Font {

	public static final byte[][] BIT_TABLE;
	public static final int[] gridTable;

	private int pendingAction = 0;
	private int[][] moveGrid = new int[8][8];
	
	public static boolean debugMode;
	public static boolean musicOn;

	public int frame;
	public int animStep;
	public int subStep;
	
	private static final int PHASE_PLAYER = 0;
    private static byte phase2;

    public int loadProgress;

	/* ---- font ---- */
	public static final TextWrapper smallFont;

	private void drawLoading(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 128, 128);
		
		// Scales loadProgress from 0..79 to 0..100, so at 79 the fill is 100 px wide and fits
		// inside the 103 px outline, starting at x 14.
		int progress = loadProgress * 100 / 79;
		g.reset();
		g.setColor(0xFFFFFF);
		g.drawRect(12, 68, 103, 9);
	   
	    int x = 14;
	    int y = 70;
	    int w = progress;
	    int h = 6;

	    g.fillRect(x, y, w, h);

		String loadingText = "Now Loading ";
		for (int i = 0; i < frame; i++) loadingText += ".";
		// Centres on the width without the dots so the text stays put as dots are added each
		// frame.
		smallFont.drawString(g, 64 - smallFont.stringWidth("Now Loading".toCharArray()) / 2, 64 - smallFont.getHeight(), loadingText);
	}
	
	private void drawRange(Graphics g) {
	    g.reset();
	    g.setColor(0, 0, 0); 
	    if (animStep <= 18) {
	        int unit = animStep;
	        g.setColor(0x000000);
	        for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) {
					// Diagonal wave distance: x=2, y=5 gives 3+5=8, ranging from 0 to 14 on the
					// 8x8 grid.
					int s = Math.abs(x - y) + Math.max(x, y);
					// Only cells within 3 of the wave front are written, with values 3..0; other
					// cells keep their earlier value between frames.
					if (s >= unit - 3 && s <= unit) moveGrid[x][y] = (byte) (unit - s);
					if (moveGrid[x][y] > 0) {
						// A value of 3 gives a 17 px square, centred in its 16 px cell.
						int z = 128*moveGrid[x][y]/3/8+1;
						g.fillRect(128*x/8+8-z/2, 128*y/8+8-z/2, z, z);
					}
				}
			}
		} else {
			// Second half of the transition, mirrored from the far corner, then the phase banner
			pendingAction = (18 - (animStep - 18 - 10));
			g.setColor(0x000000);
			for (int x = 0; x < 8; x++) {
				for (int y = 0; y < 8; y++) {
					int s = Math.abs(x - y) + Math.max(x, y);
					if (s >= pendingAction - 3 && s <= pendingAction) moveGrid[8-x-1][8-y-1] = (byte) (pendingAction - s);
					if (moveGrid[x][y] > 0) {
						int w2 = 128 * moveGrid[x][y]/3/8;
						g.fillRect(128*x/8+8-w2/2, 128*y/8+8-w2/2, w2, w2);
					}
				}
			}
			if (phase2 == PHASE_PLAYER) {
				g.setColor(0x00c6ff);
				g.fillRect(0, 50, 128, 28);
				smallFont.drawString(g, 64, 64-smallFont.getHeight()/2, "PLAYER PHASE", (byte)1);
			} else {
				g.setColor(0xcf70a2);
				g.fillRect(0, 50, 128, 28);
				smallFont.drawString(g, 64, 64-smallFont.getHeight()/2, "ENEMY PHASE", (byte)1);
			}
		}
	}

	public static void drawBanner(Graphics g, String msg, String msg2) {
		byte barHeight = MapData.frameExtras[16];
		TextWrapper f = new TextWrapper((short)24, GameCanvas.menuBytes, (byte) 8, GameCanvas.menuChars);
		MapData.drawFrame(g, 4, 0, 128-barHeight);
		f.drawString(g, 5, 128-f.getHeight(), msg);
		f.drawString(g, 123, 128-f.getHeight(), msg2, (byte)2);
	}

}
