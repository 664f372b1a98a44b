public class TargetArea {
	int areaX, areaY, cols, rows;
	private GameScreen screen;

	public TargetArea(GameScreen screen) { // constructor
		this.screen = screen;

		// Area spans cols*206 = 1648 units across and rows*206 = 3708 down from areaX, areaY.
		cols = 8;
		rows = 18;

	}

	// checks whether the player's position overlaps this area
	public boolean checkHit() {
		// check if player's x-position is within area's x-range
		boolean withinAreaX = screen.getPlayerX() + 1236 > areaX
				&& screen.getPlayerX() < areaX + cols * 206;

		//check if player's y-position is within area's y-range
		boolean withinAreaY = screen.getPlayerY() + 1236 > areaY + 1236
				&& screen.getPlayerY() <= areaY + rows * 206;

		// Side effect: every overlapping call plays the sound if sound is on and a player exists.
		if (withinAreaX == true && withinAreaY == true) {
			if (screen.soundOn == true && screen.soundPlayer != null)
				screen.soundPlayer.playHit();
			return true;
		} else
			return false;
	}

	public void setAreaX(int m) {
		areaX = m;
	}

	public void setAreaY(int n) {
		areaY = n;
	}
}
