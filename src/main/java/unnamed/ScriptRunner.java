/*
 * Interprets event scripts in which each instruction is a string: the first char is the opcode,
 * and the rest are arguments, many used as raw char numbers. loadScript fills script and resets pc
 * and halted, and each step call runs at most one instruction. Opcodes that hand control to the UI
 * or to movement set halted, which makes step a no-op until halted is cleared. evaluate reads
 * prefixed operands, and store writes them, against script vars, registers and game state.
 * Arithmetic writes fixed registers, and compare writes flag, which the conditional jumps test.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.io.ConnectionNotFoundException;

public final class ScriptRunner
{

	/**
	 * Index of the next instruction in script.
	 */
	private int pc = 0; // program counter
	private int jumpTarget;

	private String[] script = null;

	public boolean halted;

	/**
	 * Slots 0 to 3 take the sum, difference, product and quotient, and slot 4 takes the random
	 * value. Scripts can read and write any slot through the 'R' prefix.
	 */
	public int[] regs = new int[20];
	public int[] vars = new int[10];

	/**
	 * Difference a - b from compare opcode 8, tested by jump opcodes 2 to 7.
	 */
	private int flag;
	public GameCanvas game;

	public ScriptRunner(GameCanvas g) {
		game = g;
	}
	
	/**
	 * Appends ".scr" when missing. The resource is a short count followed by that many UTF-16
	 * strings. If a read fails after the count, script has null entries and pc and halted keep
	 * their old values.
	 */
	public final synchronized void loadScript(String name) {
		if ( name.indexOf(".scr") == -1 ) {
			name += ".scr";
		}
		DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(name));
		try {
			int size = dis.readShort();
			script = new String[size];
			for ( int i = 0; i < size; i++ ) {
				script[i] = GameUtils.readUtf16String(dis);				
			}
			pc = 0;
			halted = false;
			dis.close();
		} catch ( Exception e ) {
			e.printStackTrace();
			try { dis.close(); } catch ( Exception closing ) { }
		}
	}

	/**
	 * The prefix char picks the source. L is a literal, V and R index vars and regs, and G, N, F,
	 * B and H look a name up in kill counts, NPC states, skill levels, item counts and hero stats.
	 * M is the map id. An unknown prefix, an index past the upper bound, or a name that is not
	 * found yields 0.
	 */
	private int evaluate(String expr) {
		int first = expr.charAt(0);
		int result = 0;
		String arg = expr.substring(1);
		int argIndex = 0;		
		switch(first) {
		case 'L':
			result = Integer.parseInt(arg);
			// Truncates to 16 bits: "L70000" gives 4464.
			result = (short)result;
			break;
		case 'V':
			if ( (argIndex = Integer.parseInt(arg)) < 10 ) {
				result = vars[argIndex];
			}
			break;
		case 'R':
			if ( (argIndex = Integer.parseInt(arg)) < regs.length ) {
				result = regs[argIndex];
			}			
			break;
		case 'G':
			if ( (argIndex = Monster.indexOfName(arg)) != -1 ) {
				result = Monster.killCounts[argIndex];				
			}
			break;
		case 'N':
			if ( (argIndex = Npc.find(arg)) != -1 ) {
				result = Npc.states[argIndex];
			}
			break;
		case 'F':
			if ( (argIndex = MagicData.indexOf(arg)) != -1 ) {
				result = GameCanvas.player.skillLevels[argIndex];
			}			
			break;
		case 'B':
			if ( (argIndex = Item.indexOf(arg)) != -1 ) {
				result = GameCanvas.player.itemCounts[argIndex];
			}
			break;
		case 'H':
			if ( (argIndex = Hero.indexOfStatName(arg)) != -1 ) {
				result = GameCanvas.player.stats[argIndex];
			}
			break;
		case 'M':
			result = GameCanvas.map.mapId;
			break;
		}
		return result;
	}
	
	/**
	 * Applies an operation to a script variable: 9 assigns, 12 increments, 13 decrements.
	 */
	private void store(String var, char op, int val) {
		// 'D' assigns val whatever op is, so an increment or decrement sets the direction to 0.
		int dst = var.charAt(0);		
		int varIndex = 0;
		var = var.substring(1);
		int index = -1;
		switch ( dst ) {
		case 'D':
			GameCanvas.player.direction = val;
			break;
		case 'V':
			// An index of 10 or more is ignored without error.
			if ( (index = Integer.parseInt(var)) >= 10 ) {
				return;
			}
			switch ( op ) {
			case 12:
				vars[index]++;
				break;
			case 13:
				vars[index]--;
				break;
			case 9:
				vars[index] = val;
				break;
			}
			break;
		case 'R':
			if ( (varIndex = Integer.parseInt(var)) >= regs.length ) {
				return;
			}
			switch ( op ) {
			case 12:
				regs[varIndex]++;
				break;
			case 13:
				regs[varIndex]--;
				break;
			case 9:
				regs[varIndex] = val;
				break;
			}
			break;
		case 'H':
			if ( (index = Hero.indexOfStatName(var)) != -1 ) {
				switch ( op ) {
				case 12:
					GameCanvas.player.stats[index]++;
					break;
				case 13:
					GameCanvas.player.stats[index]--;
					break;
				case 9:
					GameCanvas.player.stats[index] = val;
					break;
				}				
			}
			break;
		case 'F':
			if ( (index = MagicData.indexOf(var)) != -1 ) {
				switch ( op ) {
				case 12:
					GameCanvas.player.skillLevels[index]++;
					break;
				case 13:
					GameCanvas.player.skillLevels[index]--;
					break;
				case 9:
					// Assignments to F, B, G and N targets cast val to byte, so 300 becomes 44.
					GameCanvas.player.skillLevels[index] = (byte)val;
					break;
				}				
			}
			break;
		case 'B':
			if ( (index = Item.indexOf(var)) != -1 ) {
				switch ( op ) {
				case 12:
					GameCanvas.player.itemCounts[index]++;
					break;
				case 13:
					GameCanvas.player.itemCounts[index]--;
					break;
				case 9:
					GameCanvas.player.itemCounts[index] = (byte)val;
					break;
				}				
			}
			break;
		case 'G':
			if ( (index = Monster.indexOfName(var)) != -1 ) {
				switch ( op ) {
				case 12:
					Monster.killCounts[index]++;
					break;
				case 13:
					Monster.killCounts[index]--;
					break;
				case 9:
					Monster.killCounts[index] = (byte)val;
					break;
				}				
			}
			break;
		case 'N':
			if ( (index = Npc.find(var)) != -1 ) {
				switch ( op ) {
				case 12:
					Npc.states[index]++;
					break;
				case 13:
					Npc.states[index]--;
					break;
				case 9:
					Npc.states[index] = (byte)val;
					break;
				}				
			}
			break;
		}
	}

	private void calculate(String expr, char op) {
		int a, b;
		// 44 is ','. The expression still starts with the opcode char, so the first operand begins
		// at index 1.
		int comma = expr.indexOf(44);
		String arg1 = expr.substring(1, comma);
		String arg2 = expr.substring(comma + 1);
		a = evaluate(arg1);
		b = evaluate(arg2);
		switch ( op ) {
		case 14:
			regs[2] = a * b;
			break;
		case 10:
			regs[0] = a + b;
			break;
		case 11:
			regs[1] = a - b;
			break;
		case 15:
			// A zero divisor throws ArithmeticException, which propagates out of step.
			regs[3] = a / b;
			break;
		case 8: // compare
			flag = a - b;
			break;
		}
	}

	/**
	 * Execute the current instruction.
	 */
	public final synchronized  void step() {
		// Does nothing while halted, with no script loaded, or once pc has run past the last
		// instruction.
		if ( (!halted) && script != null ) {
			if ( pc >= script.length ) {
				return;
			}
			String instruction = script[pc];
			char operator = instruction.charAt(0);
			switch ( operator ) {
			case 0 :
				pc++;
				break;
			case 1 : // jump 
				char jumpPos = instruction.charAt(1);
				pc = jumpPos;
				break;
			case 2: // jump if flag == 0
				jumpTarget = instruction.charAt(1);
				// Conditional jumps test flag from the last compare and otherwise move to the next
				// instruction.
				if ( flag == 0 ) {
					pc = jumpTarget;
				} else {
					pc++;					
				}
				break;
			case 3: // jump if flag != 0
				jumpTarget = instruction.charAt(1);
				if ( flag != 0 ) {
					pc = jumpTarget;
				} else {
					pc++;					
				}				
				break;
			case 4: // jump if flag > 0
				jumpTarget = instruction.charAt(1);
				if ( flag > 0 ) {
					pc = jumpTarget;
				} else {
					pc++;
				}
				break;
			case 5: // jump if flag < 0
				jumpTarget = instruction.charAt(1);
				if ( flag < 0 ) {
					pc = jumpTarget;
				} else {
					pc++;
				}
				break;
			case 6: // jump if flag <= 0
				jumpTarget = instruction.charAt(1);
				if ( flag <= 0 ) {
					pc = jumpTarget;
				} else {
					pc++;					
				}
				break;
			case 7: // jump if flag >= 0
				jumpTarget = instruction.charAt(1);
				if ( flag >= 0 ) {
					pc = jumpTarget;
				} else {
					pc++;					
				}				
				break;
			case 8: // flag = a - b
			case 10: // regs[0] = a + b
			case 11: // regs[1] = a - b
			case 14: // regs[2] = a * b
			case 15: // regs[3] = a / b
				calculate(instruction, operator);
				pc++;
				break;
			case 9: // assignment
				String operand1;
				String dst;
				// The form is destination, comma, source: "V3,L10" evaluates L10 and stores 10
				// into vars[3].
				int comma = instruction.indexOf(44);
				dst = instruction.substring(1, comma);
				operand1 = instruction.substring(comma + 1);
				int value = evaluate(operand1);
				store(dst, operator, value);
				pc++;
				break;
			case 12: // increment
			case 13: // decrement
				// The value 0 passed here is ignored by every target except 'D'.
				store(instruction.substring(1), operator, 0);
				pc++;
				break;
			case 16: // rand
				char arg1 = instruction.charAt(1);
				char arg2 = instruction.charAt(2);
				// Both bounds are raw char values, and the result goes to regs[4].
				regs[4] = GameUtils.randomInt(arg1, arg2);
				pc++;
				break;
			case 17: // show text or banner
				String text;
				// Text starting with 'M' but not "MM" goes to the banner without the 'M'. Anything
				// else, including "MM" text, goes to showText unchanged.
				if ( (text = instruction.substring(1)).charAt(0) == 'M' && text.charAt(1) != 'M' ) {
					game.showBanner(text.substring(1), 1);
				} else {
					game.showText(text, false);
				}
				pc++;
				halted = true;
				break;
			case 18: // teleportNpc
				char nameLength = instruction.charAt(1);
				// The name is length-prefixed by the char at index 1, and the x and y chars follow
				// it.
				String name = instruction.substring(2, 2 + nameLength);
				char x = instruction.charAt(2 + nameLength);
				char y = instruction.charAt(3 + nameLength);
				GameCanvas.teleportNpc(name, x, y);
				pc++;
				break;
			case 19:
				GameCanvas.setPlayerPos( 
						instruction.charAt(1),
						instruction.charAt(2),
						instruction.charAt(3) );
				pc++;
				break;
			case 20: // showPages
				game.showPages(instruction.substring(1), game.state, "");
				halted = true;
				pc++;
				break;
			case 21: // scrolling image or centered text
				if ( instruction.charAt(1) == 'M' ) {
					game.backState = game.state;
					game.scrollImage = GameUtils.loadImage("/cl.png");
					game.setState(18);
					// Starts the scroll one line height above the bottom of the screen.
					game.scrollY = GameCanvas.instance.screenHeight - GameCanvas.lineHeight;
				} else {
					game.showCenteredText(instruction.substring(1), game.state, true);					
				}
				halted = true;
				pc++;
				break;
			case 22: // showTimedText
				game.showTimedText(instruction.substring(1), game.state);
				halted = true;
				pc++;
				break;
			case 23: // changeMap
				game.changeMap(
						instruction.charAt(1),
						instruction.charAt(2),
						instruction.charAt(3),
						instruction.charAt(4),
						instruction.charAt(5),
						instruction.charAt(6));
				halted = true;
				pc++;
				break;
			case 24: // addItem
				String itemName;
				itemName = instruction.substring(1);
				// A 'B' prefix adds the named item and re-sorts slots. Any other text is treated
				// as a task name.
				if ( itemName.charAt(0) == 'B' ) {
					GameCanvas.player.addItem(Item.indexOf(itemName.substring(1)));
					GameCanvas.player.sortSlots();
				} else {
					TaskList.enableTask(instruction.substring(1));
				}
				pc++;
				break;
			case 25:
				TaskList.disableTask(instruction.substring(1));
				pc++;
				break;
			case 26:
				GameCanvas.resetMonster(instruction.substring(1));
				pc++;
				break;
			case 27:
				// The state char comes before the name.
				GameCanvas.setNpcState(instruction.substring(2), instruction.charAt(1));
				pc++;
				break;
			case 28: // spawnMonster
				game.spawnMonster(instruction.substring(3), 
						(short)instruction.charAt(1), 
						(short)instruction.charAt(2));
				pc++;
				break;
			case 29: // remove the monsters or an NPC
				// "ALL" removes every monster. Any other text is an NPC name.
				if ( instruction.substring(1).equals("ALL") ) {
					GameCanvas.removeMonsters();
				} else {
					GameCanvas.removeNpc(instruction.substring(1));
				}				
				pc++;
				break;
			case 30: // move 
				GameCanvas.player.setDestination(instruction.charAt(1), 
						instruction.charAt(2));
				halted = true;
				pc += 1;
				break;
			case 31:
				game.showDialogLines(instruction.substring(1));
				halted = true;
				pc++;
				break;
			case 32:
				game.setState(instruction.charAt(1));
				pc++;
				break;
			case 33:
				game.pendingTransition = true;
				pc++;
				break;
			case 34: // spawnNpc
				GameCanvas.spawnNpc(
						instruction.substring(4),
						instruction.charAt(1),
						instruction.charAt(2),
						instruction.charAt(3));
				pc++;
				break;
			case 35:
				short itemType = (short)instruction.charAt(1);
				short slot = (short)instruction.charAt(2);
				game.openBuyMenu(
						itemType, slot); 
				pc++;
				halted = true;
				break;
			case 36:
				game.openSellMenu();
				pc++;
				halted = true;
				break;
			// pc is not advanced, so every later step re-runs this instruction until another
			// script is loaded.
			case 37: // stays on this instruction
				break;
			case 38: // animate
				String arguments = instruction.substring(1);
				short animState = (short)arguments.charAt(0);
				short animParam = (short)arguments.charAt(1);
				short animId = (short)arguments.charAt(2);
				String path = arguments.substring(3);
				game.playAnimation(animState, animParam, animId, path);
				pc++;
				halted = true;
				break;
			case 39:
				game.enterMenu(false);
				pc++;
				break;
			case 40: // set NPC image
				int lastComma = instruction.lastIndexOf(',');
				String npcName = instruction.substring(1, lastComma);
				String imageName = instruction.substring(lastComma + 1);
				int npcIndex;
				
				if ( (npcIndex = Npc.find(npcName)) != -1 ) {
					Npc.images[npcIndex] = imageName;
				}
				pc++;
				break;
			case 41:
				// Argument 6 runs the start-event check, and any other value clears the text
				// state.
				if ( instruction.charAt(1) == 6 ) {
					game.checkStartEvent();
				} else {
					game.clearTextState();
				}
				pc++;
				break;			
			case 42:
				game.showBanner(instruction.substring(1), 1);
				pc++;
				break;
			case 43: // open link
				try {
					GameCanvas.midlet.platformRequest(
							"http://" +
							instruction.substring(1));
				} catch ( ConnectionNotFoundException e ) {
					e.printStackTrace();
				}
				pc++;
				break;
			}
		}
	}
}
