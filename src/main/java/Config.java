import java.io.DataInputStream;
import java.util.Vector;

/**
 * The interpreter lives in static fields, so there is one per program. host must be set before any
 * instruction that calls it runs.
 */
public class Config {
    
    /**
     * Negative opcodes are control instructions: -1 branch, -2 call, -3 return, -4 end, -5 load
     * and -6 unload.
     */
    static final byte OP_M1 = -1;
    static final byte OP_M2 = -2;
    static final byte OP_M3 = -3;
    static final byte OP_M4 = -4;
    static final byte OP_M5 = -5;
    static final byte OP_M6 = -6;
    static final byte TYPE_SHORT_1 = 10;
    static final byte TYPE_SHORT_2 = 11;
    static final byte TYPE_SHORT_3 = 12;
    static final byte TYPE_STRING_1 = 13;
    static final byte TYPE_STRING_2 = 14;
    static final byte TYPE_BYTE_1 = 15;
    static final byte TYPE_BYTE_2 = 16;
    static final byte TYPE_SHORT_4 = 17;
    /**
     * The comparison codes reuse 10 to 15 from the type tags. Only their position within a
     * condition tells them apart.
     */
    static final byte CMP_EQ = 10;
    static final byte CMP_NE = 11;
    static final byte CMP_LT = 12;
    static final byte CMP_GT = 13;
    static final byte CMP_LE = 14;
    static final byte CMP_GE = 15;
    /**
     * Values stored here keep only their low eight bits, so 200 becomes -56.
     */
    public static byte[] variables;
    public static Vector strings = new Vector();
    public static short[][][] scripts;
    public static short[] operands;
    /**
     * Each frame holds a script index and the pc to resume at. open allocates eight frames.
     */
    public static short[][] callStack;
    public static byte stackDepth;

    public static short scriptIndex;

    public static short pc;
    public static boolean running;
    static String resourcePath;
    static GameCanvas host;
    static int lastOpcode = 0;
    
    static void open(String str) {
        try {
		resourcePath = str;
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
     * The header is a short count, that many variable bytes, then a short script count. Skipping
     * passes count + 2 bytes, so the existing variables and scripts are kept.
     */
    private static void readHeader(DataInputStream dataInputStream, boolean z) {
        try {
		short s = dataInputStream.readShort();
		if(z) {
			dataInputStream.skip(s + 2);
		} else {
			variables = new byte[s];
			for(int i = 0; i < s; i++)
				variables[i] = dataInputStream.readByte();

			scripts = new short[dataInputStream.readShort()][][];
		}
	} catch(Exception ex) {
		ex.printStackTrace();
	}
    }
    /**
     * With skipIfLoaded false, the header read replaces variables and scripts, which discards
     * every loaded script.
     */
    static void loadScript(int scriptNo, boolean skipIfLoaded) {
        try {
		if(skipIfLoaded && scripts[scriptNo] != null)
			return;
		DataInputStream dataInputStream = new DataInputStream("a".getClass().getResourceAsStream(resourcePath));
		readHeader(dataInputStream, skipIfLoaded);
		// Entry n of the offset table sits at n * 2. Its value is the distance from the end of
		// that entry to the script body.
		dataInputStream.skip(scriptNo * 2);
		dataInputStream.skip(dataInputStream.readShort());
		short s = dataInputStream.readShort();
		scripts[scriptNo] = new short[s][];
		for(int j = 0; j < s; j++) {
			int k = 0;
			// Each instruction is stored as [opcode, count, type, value, ...].
			short s1 = dataInputStream.readShort();
			short s2 = (short)dataInputStream.readByte();
			// branch instructions hold five values per condition plus the jump length
			if(s1 == -1)
				scripts[scriptNo][j] = new short[2 + 5 * s2 + 1];
			else
				scripts[scriptNo][j] = new short[2 + 2 * s2];
			scripts[scriptNo][j][k++] = s1;
			scripts[scriptNo][j][k++] = s2;
			for(int l = 0; l < s2; l++)
				if(s1 == -1) {
					readOperand(dataInputStream, scripts[scriptNo][j], k);
					k += 2;
					// The comparison code sits between the two operands: type, value, cmp, type,
					// value.
					scripts[scriptNo][j][k++] = (short)dataInputStream.readByte();
					readOperand(dataInputStream, scripts[scriptNo][j], k);
					k += 2;
				} else {
					readOperand(dataInputStream, scripts[scriptNo][j], k);
					k += 2;
				}

			if(s1 == -1)
				scripts[scriptNo][j][k++] = dataInputStream.readShort();
		}

		dataInputStream.close();
		dataInputStream = null;
	} catch(Exception ex) {
		ex.printStackTrace();
	}
	
    }

    /**
     * Instructions with negative opcodes are skipped, because they do not use the
     * two-slots-per-argument layout. Freed string slots become "" and readOperand reuses them.
     */
    private static void unloadScript(int scriptNo) {
        try {
		if(scripts[scriptNo] == null)
			return;
		for(int i = 0; i < scripts[scriptNo].length; i++) {
			if(scripts[scriptNo][i][0] < 0)
				continue;
			short s = scripts[scriptNo][i][1];
			for(int j = 0; j < s; j++) {
				short s1 = scripts[scriptNo][i][2 + j * 2];
				// free the string table slots used by this script
				if(s1 == 13 || s1 == 14) {
					short s2 = scripts[scriptNo][i][3 + j * 2];
					strings.setElementAt(null, s2);
				}
			}

		}

		scripts[scriptNo] = null;
	} catch(Exception ex) {
		ex.printStackTrace();
	}
    }

    /**
     * Writes the tag and then its value into two consecutive slots starting at i. An unknown tag
     * stores 0 and reads nothing further.
     */
    private static void readOperand(DataInputStream dataInputStream, short array[], int i) {
        try {
		byte byte0 = dataInputStream.readByte();
		short s = 0;
		switch(byte0) {
		case 10:
		case 11:
		case 12:
		case 17:
			s = dataInputStream.readShort();
			break;

		case 13:
		case 14:
			StringBuffer stringBuffer = new StringBuffer();
			// A string is a short length followed by that many two-byte chars. The value stored
			// for it is its index in strings.
			short s1 = dataInputStream.readShort();
			for(int j = 0; j < s1; j++)
				stringBuffer.append(dataInputStream.readChar());

			// reuse a freed slot in the string table if there is one
			boolean flag = false;
			for(int k = 0; k < strings.size(); k++)
				if(strings.elementAt(k) == null) {
					strings.setElementAt(stringBuffer.toString(), k);
					s = (short)k;
					stringBuffer = null;
					flag = true;
					break;
				}

			if(!flag) {
				strings.addElement(stringBuffer.toString());
				s = (short)(strings.size() - 1);
				stringBuffer = null;
			}
			break;

		case 15:
		case 16:
			s = (short)dataInputStream.readByte();
			break;
		}
		array[i++] = byte0;
		array[i++] = s;
	} catch(Exception ex) {
		ex.printStackTrace();
	}
	
    }

    /**
     * Every condition must hold. With the branch at pc 10 and a jump length of 3, a failure sets
     * pc to 14. With zero conditions the branch always falls through.
     */
    private static void evaluateBranch() {
        short s = scripts[scriptIndex][pc][1];
	for(int i = 0; i < s; i++)
		if(!compareOperands(scripts[scriptIndex][pc][2 + i * 5], scripts[scriptIndex][pc][2 + i * 5 + 1], scripts[scriptIndex][pc][2 + i * 5 + 2], scripts[scriptIndex][pc][2 + i * 5 + 3], scripts[scriptIndex][pc][2 + i * 5 + 4])) {
			// a failed condition skips the guarded block
			int j = scripts[scriptIndex][pc].length - 1;
			short s1 = scripts[scriptIndex][pc][j];
			pc += s1 + 1;
			return;
		}

	pc++;
    }

    /**
     * Operands of any type other than 10 are literals. An unknown comparison code gives false,
     * which skips the block.
     */
    private static boolean compareOperands(int i, int j, int k, int l, int i1) {
        // operands of type 10 refer to script variables
        if(i == 10)
		j = variables[j];
	if(l == 10)
		i1 = variables[i1];
	switch(k) {
	case 10:
		return j == i1;

	case 11:
		return j != i1;

	case 12:
		return j < i1;

	case 13:
		return j > i1;

	case 14:
		return j <= i1;

	case 15:
		return j >= i1;
	}
	return false;
    }

    /**
     * Running off the end of a script only exits this loop; the return to the caller happens at
     * the start of the next step. An instruction that throws is printed, and execution continues
     * after it.
     */
    static void run() {
        if(!running)
		return;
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
	int i = scripts.length;
	for(int j = 0; j < i; j++)
		unloadScript(j);
    }

    /**
     * Only an active runState is changed, so a reset state of 0 stays 0.
     */
    static void pause() {
        if(host.runState != 0)
		host.runState = 2;
	running = false;
    }

    static void stop() {
        if(host.runState != 0)
		host.runState = 3;
	running = false;
    }

    static void start() {
        host.runState = 1;
	running = true;
    }

    static void startScript(int i, boolean flag) {
        host.runState = 1;
	running = true;
	scriptIndex = (short)i;
	pc = 0;
	loadScript(i, flag);
    }

    static void step() throws Exception {
        // past the end of a script: return to the caller, or reset when none is left
        for(; pc < 0 || pc >= scripts[scriptIndex].length; loadScript(scriptIndex, true)) {
		if(stackDepth <= 0) {
			reset();
			return;
		}
		// After a pop, the loop update reloads the caller if it was unloaded in the meantime.
		stackDepth--;
		scriptIndex = callStack[stackDepth][0];
		pc = callStack[stackDepth][1];
	}

	// Only the values from index 3 onward are copied; the type tags are dropped. pc advances
	// before dispatch, so a call saves the address after itself. Branches move pc themselves.
	lastOpcode = scripts[scriptIndex][pc][0];
	if(lastOpcode != -1) {
		short s = scripts[scriptIndex][pc][1];
		int i = 3;
		for(int i1 = 0; i1 < s; i1++) {
			operands[i1] = scripts[scriptIndex][pc][i];
			i += 2;
		}

		pc++;
	}
	switch(lastOpcode) {
	case -6:
		unloadScript(operands[0]);
		break;

	case -5:
		loadScript(operands[0], true);
		break;

	case -4:
		// Clearing stackDepth discards any pending returns.
		stackDepth = 0;
		pc = 0;
		reset();
		break;

	case -3:
		if(stackDepth > 0) {
			stackDepth--;
			scriptIndex = callStack[stackDepth][0];
			pc = callStack[stackDepth][1];
			break;
		}
		reset();
		return;

	case -2:
		callStack[stackDepth][0] = scriptIndex;
		callStack[stackDepth][1] = pc;
		stackDepth++;
		scriptIndex = operands[0];
		pc = 0;
		loadScript(scriptIndex, true);
		break;

	case -1:
		evaluateBranch();
		break;

	case 2:
		pause();
		break;

	case 3:
		reset();
		break;

	case 4:
		host.setMode(operands[0]);
		host.changeState(6);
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
		variables[operands[1]] = (byte)(host.hasFlag(operands[0]) ? 1 : 0);
		break;

	case 11:
		host.tickTurn();
		break;

	case 12:
		variables[operands[1]] = (byte)host.pickMove(operands[0]);
		break;

	case 13:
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
		host.setFlagObjects(operands[0]);
		break;

	case 24:
		host.player.placeAt(operands[0], operands[1]);
		break;

	case 25:
		host.player.setFacing(operands[0]);
		break;

	case 26:
		host.setObjectField(operands[0], operands[1]);
		break;

	case 27:
		host.player.flashAt(operands[0]);
		break;

	case 28:
		host.tweakValue(operands[0], operands[1], operands[2]);
		break;

	case 29:
		host.adjustValue(operands[0], operands[1], operands[2]);
		break;

	case 30:
		variables[operands[0]] = (byte)GameCanvas.stateA;
		variables[operands[1]] = (byte)GameCanvas.stateB;
		break;

	case 31:
		host.player.addItemCount(operands[0], operands[1]);
		break;

	case 32:
		// Cases 32, 34, 37, 39 and 41 take their arguments from variables rather than as literals.
		host.player.addItemCount(variables[operands[0]], variables[operands[1]]);
		break;

	case 33:
		host.player.removeItem(operands[0], operands[1]);
		break;

	case 34:
		host.player.removeItem(variables[operands[0]], variables[operands[1]]);
		break;

	case 35:
		variables[operands[0]] = (byte)GameCanvas.stateC;
		variables[operands[1]] = (byte)GameCanvas.stateD;
		variables[operands[2]] = (byte)GameCanvas.stateE;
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
		variables[operands[0]] = (byte)GameCanvas.stateF;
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
		// Only the value 1 sets paused; any other value clears it.
		host.paused = operands[0] == 1;
		break;

	case 47:
		host.clearQueue();
		break;

	case 48:
		variables[operands[0]] = (byte)host.stateG;
		break;
	}
    }
}
