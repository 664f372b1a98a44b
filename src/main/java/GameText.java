/**
 * Holds the game's fixed user-facing text as public static string arrays, grouped by screen or
 * feature. Callers pick an entry by its array index, so the order of entries within each array
 * carries meaning.
 */
public class GameText {
	// game texts
	public final static String[] settingsItems =
			new String[]{"Settings", "Sound", "Vibration"};

	/**
	 * Index 0 is "On" and index 1 is "Off".
	 */
	public final static String[] onOffItems =
			new String[]{"On", "Off"};

	public final static String[] playerNames =
			new String[]{"KADY", "JOY", "COCO", "SAN", "IVOR", "DAY"};

	/**
	 * The twelve entries form six consecutive pairs, such as "Lightning" and "Fire". The
	 * instruction text names each magic by one of these pairs.
	 */
	public final static String[] magicNames =
			new String[]{"Lightning", "Fire", "Freezer", "Knock",
							"Mighty", "Mirage", "Rocky", "Shake",
							"Thunder", "Attack", "Stormy", "Soar"};

	/**
	 * Holds thirty entries, read by position. Inserting or removing one shifts the index of every
	 * entry after it. Java ignores the trailing comma, so it adds no element.
	 */
	public final static String[] messages =
			new String[]{"1p", "com", "VS", "Player", "Press 5 for tournament",
							"Serves", "loses", "Opponent", "Yes", "No",
							"uses super attack!", "Result", "Score", "Time",
							"Training", "You should,", "End of Training",
							"Press 0 to hit the ball", "* to hit the ball to left",
							"# to hit the ball to right", "Your score",
                            "Next Training", "balls", "Select", "Back", "start", "help",
                            "confirm", "winner", "Press Back to return",
							};
	public final static String[] faultNames =
			new String[]{"Foul","Fail","Bad Service","Passing Over",
							"Miss","Obstruction"};

	/**
	 * The prompt is split over two entries, one per display line. The trailing comma adds no third
	 * element.
	 */
	public final static String[] superAttackPrompt =
			new String[]{"Do you want  to", "use super attack?",};

    public final static String[] roundNames =
            new String[]{"First round","Next round","Final round!"};

    public final static String[] bottleTaskText =
            new String[]{"Hit all bottles", "within time limit."};

	/**
	 * Entry 0 is the heading "About", and the remaining six are body lines.
	 */
	public final static String[] aboutText =
			new String[]{"About", "bytewave", "Ping Pong Xtreme",
							"v.1.0.2", "Program by bytewave"
							, "(c) bytewave 2004."
							, "All rights reserved."};

	/**
	 * Entry 0 is the heading. After it, key labels alternate with their descriptions, and each
	 * empty string gives a blank line before a new section.
	 */
	public final static String[] instructionText =
			new String[]{"Instruction", "KEY CONTROL:", "*:",
							"Hit the ball to the left", "0:",
							"Hit the ball straight on", "#:",
							"Hit the ball to the right", "2/up:",
							"Racket moves up", "8/down:", "Racket moves down",
							"4/left:", "Racket moves left",
							"6/right:", "Racket moves right",
							"Left soft key:", "Main menu",
							"Right soft key:", "Pause",
							"", "MAGIC USE:", "Make sure your super ",
							"attack level (shown at", "the bottom) is full ",
							"before you use super", "attack. The power  ",
							"level will increase as ",
							"you successfully hit ",
							"the ball appropriately.",
							"", "MAGIC DETAILS:",
							"Lightning Fire-", "The speed of the ball",
							"will increase fiercely.", "Freezer Knock-",
							"The racket of", "opponent will be", "frozen.",
							"Mighty Mirage-", "A number of shadows",
							"will be diverged", "from the ball.",
							"Rocky Shake-", "Rocks will fall onto",
							"the table and affect", "the direction of the",
							"ball.", "Thunder Attack-",
							"The speed of the ball", "from the opponent",
							"will be slowed down.", "Stormy Soar-",
							"The table will be", "quaked so that the",
							"direction of the ball", "will be changed.",
							};
	public final static String[] menuItems = new String[]
			{"continue", "Training", "Tournament", "settings", "Instruction",
				"about", "exit game", "exit"};

	/**
	 * Entries 0 and 1 are empty, so "resume game" is at index 2 and "mode" at index 10.
	 */
	public final static String[] optionLabels = new String[]
			{"", "", "resume game", "back to title",
				"choose player", "power", "speed", "dead shot",
				"super attack", "select", "mode"};
}
