public class RacketArea {
	int areaX, areaY, limitY, size, cols, rows;
	private RacingCanvas screen;

	public RacketArea(RacingCanvas screen) { //constructor
		this.screen = screen;

		// Width is 21*206 = 4326 units; the vertical band starts size rows below areaY, from
		// areaY+2060 to areaY+5768.
		cols = 21;
		rows = 18;
		size = 10;

	}

	// checks whether the player is inside this area and past the limit
	public boolean isRacketHit() {
		// check whether players x-position is within the area's x range
		boolean withinAreaX = screen.getPlayerDrawX() + 1236 > areaX
				&& screen.getPlayerDrawX() < areaX + cols * 206;

		// check whether players y-position is within the area's y range
		boolean withinAreaY = screen.getPlayerDrawY() + 1236 > areaY
				+ size * 206 && screen.getPlayerDrawY() < areaY + (rows + size)
				* 206;

		// check whether the velocity has passed the limit
		boolean reachedLimitY = screen.getVelocity() > limitY + size * 206;

		// All three must hold; velocity must exceed limitY+2060, the same size offset used for the
		// band.
		if (withinAreaX == true && withinAreaY == true
				&& reachedLimitY == true) {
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

	public void setLimitY(int value) {
		limitY = value;
	}

	public int getLimitY() {
		return limitY;
	}
}
