/**
 * Tests whether the ball, read from the game screen, lies inside a box set by an origin and floor
 * height from outside; box sizes are cell counts times 231.
 */
public class HitZone {
	int originX, originY;
	int fallHeight;
	int padding;
	int widthCells,heightCells;
	private GameScreen game;
	
	public HitZone(GameScreen gs) {
		game = gs;
		widthCells = 21;
		heightCells = 18;
		padding = 10;
	}
	
	public boolean overlapsBall() {
		boolean xCheck = (game.getBallX() + 1386 > originX) 
				&& (game.getBallX() < originX + (widthCells * 231));
		// With padding 10 and 18 cells, the y range runs from originY+2310 to originY+6468, and
		// the height must exceed fallHeight+2310.
		boolean yCheck = (game.getBallY() + 1386 > originY + (padding * 231))
			&& (game.getBallY() < originY + ((heightCells + padding) * 231));
		boolean zCheck = game.getBallHeight() > fallHeight + (padding * 231);
		
		if( xCheck && yCheck && zCheck) {
			return true;
		}
		return false;
	}

	public void setOriginX(int ox) {
		originX = ox;
	}

	public void setOriginY(int oy) {
		originY = oy;
	}

	public void setFallHeight(int lx) {
		fallHeight = lx;
	}
	
	public int getFallHeight() {
		return fallHeight;
	}
}
