/*
 * Holds the game's fixed display text as public static string arrays: help pages, names of items,
 * pilots, mechs and perks, pilot quotes, and mission objectives, bonuses, victory messages and
 * hints. Every array is filled during class initialization, with the static blocks running in
 * textual order. Nothing is computed afterward. Callers pick entries by index, so each string's
 * position, blank ones included, is what ties it to the rest of the program. The final modifier
 * fixes only the array references, and the elements themselves stay assignable.
 */
package data;

/**
 * Declared final with only static members, so it cannot be subclassed and is used only through its
 * static fields.
 */
public final class GameStrings {

	/**
	 * Seven pages, where \n breaks a line and \n\n leaves a blank line between paragraphs; the
	 * first page is joined from several literals into one constant string at compile time.
	 */
	public static final String[] helpTexts = {
			"Shoot and slash at enemies with powerful weaponry and manage your corp of mech-warriors strategically."
					+ "  You can move and attack only within the active sphere. \n\nA turn is said to be completed if all your warriors and all enemies have completed their activities."
					+ "  ",

			"To sober the pilots' lost memories, fight against their mech-warriors.\n\nIt will increase their affection and belief (represented by Hearts at Pilot's Details) towards you if you have satisfactory performance in battles.",

			"Action Points (AP) are crucial to performance (Move and Attack)  in battlefield. \n\nThe mech-warrior will be exhausted once AP are used up. AP will be resumed upon completion of a turn.",

			"Special Points (SP) will be accumulated upon completion of missions. \n\nWith SP, you may exchange for higher level of weaponry or train up your mech-warrior.",

			"4 / Left : Left\n6 / Right : Right\n2 / Up : Up\n8 / Down : Down\n5/ Fire: Select/ Confirm\n\nAt Parade: \n1/3 : Shift Options\n5: Buy/ Select\n0: Back",

			"At Battlefield: \n1/3: Shift to control another warrior\n5: Continue\n0: Cancel\n*: Show Map from Top View\n\nLeft Soft Key: Back to Title\nRight Soft Key: Paused",

			"AP: Action Points\nAcc: Accuracy\nAtk: Attack\nSP: Special Points\nSpd: Speed\nDis: Offensive Distance\nMOB: Mobility\nGrade: S, A, B, C, D" };

	/**
	 * Thirty slots with weapons first, then support items and commands; blank strings fill slots
	 * 15, 16, 19 and 22 so that later names keep their indices, putting "Repair unit" at 17.
	 */
	public static final String[] itemNames = { "Machine gun", "Shot gun",
			"Cannon", "Blade", "Bomb", "Spear", "Missile", "Bazooka",

			"Grenade", "Laser Blade", "Laser cannon", "Laser shot",
			"Mega bomb", "Gatling", "Ultra Smash", "", "",

			"Repair unit", "Refilling unit", "", "Booster", "Swift Bonus", "",
			"Bio Sensor", "Upgrade HP", "Upgrade Atk", "Upgrade Spd",

			"Defense", "Idle", "Combine Attack" };

	/**
	 * Index 0 is blank, so "Eugene" sits at index 1 and the list ends at index 15.
	 */
	public static final String[] pilotNames = { "", "Eugene", "Hilda", "Kyle",
			"Naomi", "Serena", "Teresa", "Regina", "Jessica", "Mech-Soldier",
			"Demon", "Devil", "Ogre", "Fiend", "Sin", "Dynamiter" };

	public static final String[] mechNames = { "Ranger", "V66-tank",
			"Paladin", "Assault", "Aero Mk.1", "Striker", "Aero Mk.2", "Storm",
			"Emperor", "Sniper" };

	/**
	 * Ten rows, each a one-element array, so row r's quote is read as pilotQuotes[r][0].
	 */
	public static final String[][] pilotQuotes = {
			{ "a\nn\na\nb\n" },
			{ "Thanks! Go ahead and save other warriors!" },
			{ "My Lieutenant! I will devote myself to the Corp!" },
			{ "Thanks! Go ahead and save other warriors!" },
			{ "Well! What's the next challenge?" },
			{ "I couldn't imagine how immoral I was. I will help you thereafter." },
			{ "Oh my god!\nI lost my mech-warrior! How can I save the world thereafter?" },
			{ "My Lieutenant... I can't serve The Alliance any more. Be careful!" },
			{ "This is my fatal wound. God bless you!" },
			{ "Ouch! The Ultimate Dynamiter is exploded! Everywhere is left in ashes!  Will Mech-warriors' luster be washed away?" }, };

	/**
	 * Blank final, so Java requires the static block below to assign it exactly once before class
	 * initialization completes.
	 */
	public static final String[] missionObjectives;

	static {
		// local table that is never read
		String[] ss = { "", "", "", "",

				"Come on! Braek into their base and strike a peace!",
				"The Commander of Earth Alliance is trapped! Go and rescue!",
				"We may clear the way by destroying the blockade first to defeat the evil.",
				"Destroy their vicious Ultimate Dynamiter. Be aware that destruction on some of the blockade will cause explosions!"

		};

		// Eight objectives; missionBonuses, victoryMessages and missionHints also hold eight
		// entries each.
		missionObjectives = new String[] {
				"Mission: Defeat the summit of Evil Nest or their army retreats.",
				"Mission: Save Teresa from Evil Nest and defeat the summit.",
				"Mission: Defeat the summit of Evil Nest or their army retreats.",
				"Mission: Defeat the summit of Evil Nest or their army retreats.",
				"Mission: Reach their base on the right.",
				"Mission: Endure till 12th turn or defeat all warriors of Evil Nest.",
				"Mission: Destroy the blockade and defeat the summit of Evil Nest.",
				"Mission: Defeat all summits and destroy Ultimate Dynamiter in 6 turns upon openings of gateways." };
	}

	public static final String[] missionBonuses;

	static {
		// Raw bonus lines, which the loop below turns into the public array by adding a prefix to
		// each.
		String[] ss = { "All enemies are defeated.",
				"Teresa is saved without any injury.",
				"Successfully saved Serena in 15 turns.", "destroy all blockades.",
				"All enemies are defeated in 16 turns.",
				"All enemies are defeated in 12 turns.",

				"Complete the stage without any injuries. ",
				"This is the final stage. Good luck!", };

		// Sizing from ss keeps both arrays the same length, so adding a line to ss needs no other
		// change.
		missionBonuses = new String[ss.length];
		for (int i = 0; i < missionBonuses.length; ++i) {
			// For example, ss[0] becomes "Bonus: All enemies are defeated.", and entry 6 keeps its
			// trailing space.
			missionBonuses[i] = "Bonus: " + ss[i];
		}
	}


	public static final String[] victoryMessages = {
			"Thanks! With you, my torture has become my delights!",
			"Congrats! I believe only you can bring Earth Alliance such a splendid merit!",
			"To celebrate our victory, let's drink out tonight!",
			"I'm greatly impressed! I hope my passion towards you is not emotional.",
			"Excellent! World peace will never be a pipe dream!",
			"This is my pleasure to be one of your fellows.",
			"I will never be timid if you fight with me.",
			"War still afflict mankind. Let's resolve it hand in hand!" };

	/**
	 * The last hint holds three paragraphs, joined from literals with \n\n between them.
	 */
	public static final String[] missionHints = {"To save Regina, defeat the summit of Evil Nest! Good luck!",
			"Get close to Teresa's mech-warrior and she will be sobered.",
			"Do not understate their strengths at the desert. Save Serena as soon as possible!",
			"The battle has been stale. Hurry up and save Jessica!",
			"Come on! It is time to break into their base. Be aware of their  auxiliary troops.",
			"How cunning they are! Eugene is trapped! Go and rescue her!",
			"We must clear the way by destroying the blockade first. Caution! There may be auxiliary troops hiding somewhere.",
			"Hope it's the last battle. The gateways will be opened if all summits are being defeated.\n\n"
				+"After unlocking all gateways, you will only have 6 turns' time to destroy the"
				+" Ultimate Dynamiter or it will explode!\n\n"
				+ "Be careful! Destructions on some of the blockade will cause explosions!"};

	/**
	 * Index 0 is blank, so perks run from index 1 ("Leadership") to index 8 ("Obtained SP + 50%").
	 */
	public static final String[] perkNames = {"","Leadership","Attack Sphere + 1","HP Recovery + 20%", "Dodge + 15%",
			"Counter - attack", "Smash Weapon Atk + 20%","Shooting Weapon Atk + 20%","Obtained SP + 50%" };
	
	
}
