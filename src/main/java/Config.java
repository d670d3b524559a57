/*
 * Interprets compact bytecode scripts read from a classpath resource and hands most instructions
 * to a GameCanvas host. open records the resource path, reads the header into the shared variable
 * bytes and an empty scripts table, and decodes script 0. loadScript turns each instruction into a
 * short array and interns string operands into the shared strings table. run calls step
 * repeatedly; step fetches the instruction at scriptIndex and pc, handles control flow with an
 * eight-frame call stack, evaluates branches, and dispatches the rest to host. All state is
 * static, so open must come first, and host must be assigned before start, run or reset.
 */
import java.io.DataInputStream;
import java.util.Vector;

public class Config {
    
    /**
     * The interpreter handles negative opcodes itself; step sends non-negative opcodes to host
     * methods or to writes into variables.
     */
    static final byte OP_BRANCH = -1;
    static final byte OP_CALL = -2;
    static final byte OP_RETURN = -3;
    static final byte OP_END = -4;
    static final byte OP_LOAD = -5;
    static final byte OP_UNLOAD = -6;
    /**
     * Operand type tags: 10, 11, 12 and 17 carry a two-byte value, 13 and 14 a string table index,
     * and 15 and 16 a signed byte; only 10 is read as a variable index when comparing.
     */
    static final byte TYPE_VARIABLE = 10;
    static final byte TYPE_SHORT_2 = 11;
    static final byte TYPE_SHORT_3 = 12;
    static final byte TYPE_STRING_1 = 13;
    static final byte TYPE_STRING_2 = 14;
    static final byte TYPE_BYTE_1 = 15;
    static final byte TYPE_BYTE_2 = 16;
    static final byte TYPE_SHORT_4 = 17;
    /**
     * These comparison codes sit in the middle slot of each branch condition; they reuse the
     * values of the type tags but never share a slot with them.
     */
    static final byte CMP_EQ = 10;
    static final byte CMP_NE = 11;
    static final byte CMP_LT = 12;
    static final byte CMP_GT = 13;
    static final byte CMP_LE = 14;
    static final byte CMP_GE = 15;
    /**
     * One signed byte per script variable, sized by the resource header; it is replaced whenever
     * the header is read without skipping.
     */
    public static byte[] variables;
    /**
     * Instructions store indices into this table, and null entries are free slots that readOperand
     * fills first.
     */
    public static Vector strings = new Vector();
    /**
     * Indexed by script number, then by instruction; an entry stays null until loadScript decodes
     * it, and unloadScript sets it back to null.
     */
    public static short[][][] scripts;
    /**
     * Holds the argument values of the instruction being executed, ten slots at most.
     */
    public static short[] operands;
    /**
     * Return frames stored as {scriptIndex, pc}, eight frames in all; stackDepth counts the frames
     * in use.
     */
    public static short[][] callStack;
    public static byte stackDepth;

    public static short scriptIndex;

    public static short pc;
    public static boolean running;
    static String resourcePath;
    static GameCanvas host;
    /**
     * Opcode of the instruction step fetched most recently.
     */
    static int lastOpcode = 0;
    
    static void open(String path) {
        try {
		resourcePath = path;
		// The call stack and the operands buffer are created here, so step cannot run before open;
		// loading with skipIfLoaded false reads the full header.
		callStack = new short[8][2];
		stackDepth = 0;
		scriptIndex = 0;
		pc = 0;
		loadScript(scriptIndex, false);
		operands = new short[10];
	} catch(Exception ex) {
		ex.printStackTrace();
	}
    }
    /**
     * With skip set, it passes over the variable bytes and the two-byte script count so the stream
     * reaches the offset table; otherwise it allocates variables and a new scripts array, which
     * discards every decoded script.
     */
    private static void readHeader(DataInputStream dataInputStream, boolean skip) {
        try {
		short count = dataInputStream.readShort();
		if(skip) {
			dataInputStream.skip(count + 2);
		} else {
			variables = new byte[count];
			for(int i = 0; i < count; i++)
				variables[i] = dataInputStream.readByte();

			scripts = new short[dataInputStream.readShort()][][];
		}
	} catch(Exception ex) {
		ex.printStackTrace();
	}
    }
    static void loadScript(int scriptNo, boolean skipIfLoaded) {
        try {
		// Returns early only when skipping was asked for and the script is already decoded; with
		// skipIfLoaded false the header is read again, which resets variables and empties scripts.
		if(skipIfLoaded && scripts[scriptNo] != null)
			return;
		DataInputStream dataInputStream = new DataInputStream("a".getClass().getResourceAsStream(resourcePath));
		readHeader(dataInputStream, skipIfLoaded);
		// For script 3 this skips 6 bytes and reads the fourth table entry, then skips that many
		// bytes, counted from just after the entry, to reach the script body.
		dataInputStream.skip(scriptNo * 2);
		dataInputStream.skip(dataInputStream.readShort());
		short instructionCount = dataInputStream.readShort();
		scripts[scriptNo] = new short[instructionCount][];
		for(int j = 0; j < instructionCount; j++) {
			int slot = 0;
			short opcode = dataInputStream.readShort();
			short argCount = dataInputStream.readByte();
			// branch instructions hold five values per condition plus the jump length
			if(opcode == OP_BRANCH)
				scripts[scriptNo][j] = new short[2 + 5 * argCount + 1];
			else
				scripts[scriptNo][j] = new short[2 + 2 * argCount];
			// Slot 0 holds the opcode and slot 1 the count, followed by type/value pairs; a branch
			// instead has five slots per condition plus a final jump, so a two-condition branch is
			// 13 shorts with the jump at index 12.
			scripts[scriptNo][j][slot++] = opcode;
			scripts[scriptNo][j][slot++] = argCount;
			for(int l = 0; l < argCount; l++)
				if(opcode == OP_BRANCH) {
					readOperand(dataInputStream, scripts[scriptNo][j], slot);
					slot += 2;
					// The comparison code is a single byte placed between the two operand pairs.
					scripts[scriptNo][j][slot++] = dataInputStream.readByte();
					readOperand(dataInputStream, scripts[scriptNo][j], slot);
					slot += 2;
				} else {
					readOperand(dataInputStream, scripts[scriptNo][j], slot);
					slot += 2;
				}

			if(opcode == OP_BRANCH)
				scripts[scriptNo][j][slot++] = dataInputStream.readShort();
		}

		dataInputStream.close();
	} catch(Exception ex) {
		ex.printStackTrace();
	}
	
    }

    /**
     * Instructions with negative opcodes are skipped, because they do not use the
     * two-slots-per-argument layout. Freed string slots become null and readOperand reuses them.
     */
    private static void unloadScript(int scriptNo) {
        try {
		if(scripts[scriptNo] == null)
			return;
		for(int i = 0; i < scripts[scriptNo].length; i++) {
			if(scripts[scriptNo][i][0] < 0)
				continue;
			// Argument j keeps its type at 2 + 2j and its value, here a string table index, at 3 +
			// 2j.
			short argCount = scripts[scriptNo][i][1];
			for(int j = 0; j < argCount; j++) {
				short type = scripts[scriptNo][i][2 + j * 2];
				// free the string table slots used by this script
				if(type == TYPE_STRING_1 || type == TYPE_STRING_2) {
					short stringIndex = scripts[scriptNo][i][3 + j * 2];
					strings.setElementAt(null, stringIndex);
				}
			}

		}

		// Once the entry is null, step, LOAD or CALL decodes the script again from the resource.
		scripts[scriptNo] = null;
	} catch(Exception ex) {
		ex.printStackTrace();
	}
    }

    private static void readOperand(DataInputStream dataInputStream, short array[], int i) {
        try {
		// A tag the switch does not list reads no further bytes and stores value 0.
		byte type = dataInputStream.readByte();
		short value = 0;
		switch(type) {
		case TYPE_VARIABLE:
		case TYPE_SHORT_2:
		case TYPE_SHORT_3:
		case TYPE_SHORT_4:
			value = dataInputStream.readShort();
			break;

		case TYPE_STRING_1:
		case TYPE_STRING_2:
			StringBuffer stringBuffer = new StringBuffer();
			short length = dataInputStream.readShort();
			for(int j = 0; j < length; j++)
				stringBuffer.append(dataInputStream.readChar());

			// reuse a freed slot in the string table if there is one
			boolean reused = false;
			// The first free slot wins: with entries a, null, b the new string takes index 1.
			for(int k = 0; k < strings.size(); k++)
				if(strings.elementAt(k) == null) {
					strings.setElementAt(stringBuffer.toString(), k);
					value = (short)k;
					reused = true;
					break;
				}

			if(!reused) {
				strings.addElement(stringBuffer.toString());
				value = (short)(strings.size() - 1);
			}
			break;

		case TYPE_BYTE_1:
		case TYPE_BYTE_2:
			value = dataInputStream.readByte();
			break;
		}
		// The tag goes to array[i] and the value to array[i+1], which is why callers advance their
		// slot by two.
		array[i++] = type;
		array[i++] = value;
	} catch(Exception ex) {
		ex.printStackTrace();
	}
	
    }

    private static void evaluateBranch() {
        // All conditions must hold; step does not advance pc for a branch, so this method sets it.
        short conditions = scripts[scriptIndex][pc][1];
	for(int i = 0; i < conditions; i++)
		if(!compareOperands(scripts[scriptIndex][pc][2 + i * 5], scripts[scriptIndex][pc][2 + i * 5 + 1], scripts[scriptIndex][pc][2 + i * 5 + 2], scripts[scriptIndex][pc][2 + i * 5 + 3], scripts[scriptIndex][pc][2 + i * 5 + 4])) {
			// a failed condition skips the guarded block
			int last = scripts[scriptIndex][pc].length - 1;
			short jump = scripts[scriptIndex][pc][last];
			// With pc 4 and a jump of 3, execution resumes at 8, skipping the branch and the three
			// instructions after it; when every condition holds, pc moves to 5.
			pc += jump + 1;
			return;
		}

	pc++;
    }

    private static boolean compareOperands(int leftType, int left, int cmp, int rightType, int right) {
        // operands of type 10 refer to script variables
        if(leftType == TYPE_VARIABLE)
		left = variables[left];
	// Variable bytes are signed, so a variable compares as a value from -128 to 127.
	if(rightType == TYPE_VARIABLE)
		right = variables[right];
	switch(cmp) {
	case CMP_EQ:
		return left == right;

	case CMP_NE:
		return left != right;

	case CMP_LT:
		return left < right;

	case CMP_GT:
		return left > right;

	case CMP_LE:
		return left <= right;

	case CMP_GE:
		return left >= right;
	}
	// An unknown comparison code returns false, which makes the branch jump.
	return false;
    }

    static void run() {
        if(!running)
		return;
	// Each call runs at least one step, and exceptions are printed while the loop goes on;
	// reaching a script's end exits the loop, and the next call's step performs the return.
	do {
		try {
			step();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	} while(running && pc < scripts[scriptIndex].length);
    }

    static void reset() {
        // Unloading every script also frees its string slots, while variables keep their values.
        host.runState = 0;
	running = false;
	host.refreshState();
	for(int i = 0; i < scripts.length; i++)
		unloadScript(i);
    }

    static void pause() {
        // A runState of 0 is kept, so an interpreter that was reset stays reset.
        if(host.runState != 0)
		host.runState = 2;
	running = false;
    }

    static void stop() {
        // Differs from pause only in the state value it stores, 3 instead of 2.
        if(host.runState != 0)
		host.runState = 3;
	running = false;
    }

    static void start() {
        host.runState = 1;
	running = true;
    }

    static void startScript(int scriptNo, boolean skipIfLoaded) {
        host.runState = 1;
	running = true;
	// Jumps straight in without touching the call stack; with skipIfLoaded false the load reads
	// the header again and discards variables and all decoded scripts.
	scriptIndex = (short)scriptNo;
	pc = 0;
	loadScript(scriptNo, skipIfLoaded);
    }

    static void step() throws Exception {
        // past the end of a script: return to the caller, or reset when none is left
        for(; pc < 0 || pc >= scripts[scriptIndex].length; loadScript(scriptIndex, true)) {
		if(stackDepth <= 0) {
			reset();
			return;
		}
		stackDepth--;
		scriptIndex = callStack[stackDepth][0];
		pc = callStack[stackDepth][1];
	}

	lastOpcode = scripts[scriptIndex][pc][0];
	if(lastOpcode != OP_BRANCH) {
		short argCount = scripts[scriptIndex][pc][1];
		// Only values are copied, from slots 3, 5, 7 and on; type tags are dropped, so a variable
		// operand arrives as its index.
		int slot = 3;
		for(int i = 0; i < argCount; i++) {
			operands[i] = scripts[scriptIndex][pc][slot];
			slot += 2;
		}

		// pc advances before dispatch, so CALL saves the address of the following instruction.
		pc++;
	}
	switch(lastOpcode) {
	case OP_UNLOAD:
		unloadScript(operands[0]);
		break;

	case OP_LOAD:
		loadScript(operands[0], true);
		break;

	case OP_END:
		stackDepth = 0;
		pc = 0;
		reset();
		break;

	case OP_RETURN:
		if(stackDepth > 0) {
			stackDepth--;
			scriptIndex = callStack[stackDepth][0];
			pc = callStack[stackDepth][1];
			break;
		}
		reset();
		return;

	case OP_CALL:
		// Pushes the return address into the next free frame of the eight-frame callStack.
		callStack[stackDepth][0] = scriptIndex;
		callStack[stackDepth][1] = pc;
		stackDepth++;
		scriptIndex = operands[0];
		pc = 0;
		loadScript(scriptIndex, true);
		break;

	case OP_BRANCH:
		evaluateBranch();
		break;

	// From here on, operands are used either as constants or as indices into variables, depending
	// on the case.
	case 2:
		pause();
		break;

	case 3:
		reset();
		break;

	case 4:
		host.setStoryMode(operands[0]);
		host.changeState(Constants.STATE_STORY);
		break;

	case 5:
		host.selectStage(operands[0]);
		break;

	case 6:
		host.dirty = true;
		break;

	case 7:
		host.sortObjects();
		break;

	case 8:
		host.screenMode = operands[0];
		break;

	case 9:
		host.setFlag(operands[0], operands[1]);
		break;

	case 10:
		// Writes 1 or 0 into the variable whose index is the second operand.
		variables[operands[1]] = (byte)(host.hasFlag(operands[0]) ? 1 : 0);
		break;

	case 11:
		host.tickTurn();
		break;

	case 12:
		variables[operands[1]] = (byte)host.pickRandom(operands[0]);
		break;

	case 13:
		// The second operand is a string table index produced by readOperand.
		host.showMessageAt(operands[0], (String)strings.elementAt(operands[1]));
		break;

	case 14:
		host.showMessage((String)strings.elementAt(operands[0]));
		break;

	case 15:
		host.showHint(operands[0]);
		break;

	case 16:
		host.applyTile(operands[0], operands[1], operands[2], operands[3], operands[4], operands[5]);
		break;

	case 17:
		host.refreshState();
		break;

	case 18:
		host.moveObject(operands[0], operands[1]);
		break;

	case 19:
		host.spawnObject(operands[0], operands[1], operands[2]);
		break;

	case 20:
		host.setTimer(operands[0]);
		break;

	case 21:
		host.setCounter(operands[0], operands[1]);
		break;

	case 22:
		host.setRegion(operands[0], operands[1], operands[2]);
		break;

	case 23:
		host.setObjectsEnabled(operands[0]);
		break;

	case 24:
		host.player.placeAt(operands[0], operands[1]);
		break;

	case 25:
		host.player.setFacing(operands[0]);
		break;

	case 26:
		host.setObjectEnabled(operands[0], operands[1]);
		break;

	case 27:
		host.player.flashAt(operands[0]);
		break;

	case 28:
		host.scriptedBattle(operands[0], operands[1], operands[2]);
		break;

	case 29:
		host.adjustValue(operands[0], operands[1], operands[2]);
		break;

	case 30:
		// The GameCanvas values are narrowed to byte, which keeps only their low eight bits.
		variables[operands[0]] = (byte)GameCanvas.wonXp;
		variables[operands[1]] = (byte)GameCanvas.wonGold;
		break;

	case 31:
		host.player.addItemCount(operands[0], operands[1]);
		break;

	case 32:
		// Both arguments are read indirectly through variables, unlike case 31, which passes the
		// operands as they are.
		host.player.addItemCount(variables[operands[0]], variables[operands[1]]);
		break;

	case 33:
		host.player.removeItem(operands[0], operands[1]);
		break;

	case 34:
		host.player.removeItem(variables[operands[0]], variables[operands[1]]);
		break;

	case 35:
		variables[operands[0]] = (byte)GameCanvas.heroCol;
		variables[operands[1]] = (byte)GameCanvas.heroRow;
		variables[operands[2]] = (byte)GameCanvas.heroFacing;
		break;

	case 36:
		host.player.setSlot(operands[0], operands[1], operands[2]);
		break;

	case 37:
		host.player.setSlot(variables[operands[0]], variables[operands[1]], variables[operands[2]]);
		break;

	case 38:
		host.player.clearSlot(operands[0], operands[1], operands[2]);
		break;

	case 39:
		host.player.clearSlot(variables[operands[0]], variables[operands[1]], variables[operands[2]]);
		break;

	case 40:
		variables[operands[0]] = (byte)GameCanvas.wonCount;
		break;

	case 41:
		host.player.addXp(variables[operands[0]]);
		break;

	case 42:
		host.player.levelUp();
		break;

	case 43:
		host.updatePlayers();
		break;

	case 44:
		host.flushInput();
		break;

	case 45:
		host.stepFrame();
		break;

	case 46:
		host.paused = operands[0] == 1;
		break;

	case 47:
		host.clearQueue();
		break;

	case 48:
		variables[operands[0]] = (byte)host.lastScript;
		break;
	}
    }
}
