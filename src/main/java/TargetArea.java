public class TargetArea {
	int areaX, areaY, cols, rows;
	private GameScreen screen;

	public TargetArea(GameScreen screen) { // constructor
		this.screen = screen;

		// Area spans cols*206 = 1648 units across and rows*206 = 3708 down from areaX, areaY.
		cols = 8;
		rows = 18;

	}

	// checks whether the ball's position overlaps this area
	public boolean checkHit() {
		// check if ball's x-position is within area's x-range
		boolean withinAreaX = screen.getBallX() + 1236 > areaX
				&& screen.getBallX() < areaX + cols * 206;

		//check if ball's y-position is within area's y-range
		boolean withinAreaY = screen.getBallY() + 1236 > areaY + 1236
				&& screen.getBallY() <= areaY + rows * 206;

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
