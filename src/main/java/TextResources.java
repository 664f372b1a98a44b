/**
 * Holds the game's fixed English text as public static string arrays for menus, player and magic
 * names, messages, faults, rounds, the about screen, instructions and training hints. Callers pick
 * entries by array index, so inserting, removing or reordering an entry changes which text every
 * screen shows.
 */
public class TextResources {
	/**
	 * The first entry reads as a heading above the two option rows.
	 */
	public static final String[] optionMenu = { "Settings", "Sound", "Vibration" };

	/**
	 * Index 0 is On and index 1 is Off.
	 */
	public static final String[] onOffLabels = { "On", "Off" };

	public static final String[] playerNames = { "KADY", "JOY", "COCO", "SAN", "IVOR", "DAY" };

	/**
	 * Consecutive pairs form the six magic names described in instructionLines, such as Lightning
	 * plus Fire giving Lightning Fire.
	 */
	public static final String[] magicNames = { "Lightning", "Fire", "Freezer", "Knock", "Mighty", "Mirage", "Rocky", "Shake",
			"Thunder", "Attack", "Stormy", "Soar" };

	/**
	 * Some entries, such as the key hints, repeat text that trainingHints splits over shorter
	 * lines.
	 */
	public static final String[] messages = { "1p", "com", "VS", "Player", "Press 5 for tournament", "Serves", "loses",
			"Opponent", "Yes", "No", "uses super attack!", "Result", "Score", "Time", "Training", "You should,",
			"End of Training", "Press 0 to hit the ball", "* to hit the ball to left", "# to hit the ball to right",
			"Your score", "Next Training", "balls", "Select", "Back", "start", "help", "confirm", "winner",
			"Press Back to return" };

	public static final String[] faultNames = { "Foul", "Fail", "Bad Service", "Passing Over", "Miss", "Obstruction" };

	/**
	 * One question split over two display lines.
	 */
	public static final String[] promptLines = { "Do you want  to", "use super attack?" };

	/**
	 * Three round labels, the last one for the final.
	 */
	public static final String[] roundNames = { "First round", "Next round", "Final round!" };

	public static final String[] goalLines = { "Hit all bottles", "within time limit." };

	/**
	 * The first entry is the screen title and the rest are shown as separate lines.
	 */
	public static final String[] aboutLines = { "About", "PaddleWorks", "Ping Pong Xtreme", "v.1.0.0", "Program by", "PaddleWorks",
			"(c) PaddleWorks", "2004. All", "rights reserved." };

	/**
	 * Text is broken into short fragments so each fits one line of a narrow screen, and empty
	 * strings act as blank spacer lines between sections.
	 */
	public static final String[] instructionLines = { "Instruction", "KEY CONTROL:", "*:", "Hit the ball", "to the left",
			"0:", "Hit the ball", "straight on", "#:", "Hit the ball", "to the right", "2/up:", "Racket moves", "up",
			"8/down:", "Racket moves", "down", "4/left:", "Racket moves", "left", "6/right:", "Racket moves", "right",
			"Left soft key:", "Main menu", "Right soft key:", "Pause", "", "MAGIC USE:", "Make sure", "your super ",
			"attack level", "(shown at", "the bottom)", "is full ", "before you", "use super", "attack. The", "power level",
			"will increase as", "you successfully", "hit the ball", "appropriately.", "", "MAGIC DETAILS:", "Lightning Fire-",
			"The speed of", "the ball will", "increase fiercely.", "Freezer Knock-", "The racket of", "opponent will be",
			"frozen.", "Mighty Mirage-", "A number of", "shadows will be", "diverged from", "the ball.", "Rocky Shake-",
			"Rocks will fall", "onto the table", "and affect the", "direction of the", "ball.", "Thunder Attack-", "The speed of",
			"the ball from", "the opponent will", "be slowed down.", "Stormy Soar-", "The table will", "be quaked so ",
			"that the direction", "of the ball will", "be changed." };

	public static final String[] mainMenuItems = { "continue", "Training", "Tournament", "settings", "Instruction", "about",
			"exit game", "exit" };

	public static final String[] commandLabels = { "", "", "resume game", "back to title", "choose player", "pow", "speed",
			"hit", "super attack", "select", "mode" };

	/**
	 * The same key hints as in messages, split so each part fits one line.
	 */
	public static final String[] trainingHints = {"0 to hit the ball", "* to hit the", "ball to left", 
			"# to hit the", "ball to right", "Your score"};
}
