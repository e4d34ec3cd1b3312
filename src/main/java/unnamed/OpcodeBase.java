/*
 * Encodes script commands as one int, with the opcode in the low 10 bits and a signed value above
 * them, and dispatches them as actions or conditions. pack builds a command, and the static
 * getters split it again.
 */
package unnamed;

public abstract class OpcodeBase extends GameApp {

	public static final int OPDATA_BITS = 10;

	public static final int OPMASK = ( 1 << OPDATA_BITS ) - 1;

	public static final int OPADVANCE = 1;

	public static final int OPTERMINATEX = 2;

	public static final int OPWAITWITHTIMER = 3;

	public static final int OPHALT = 0;

	public void handleAction( int command )
	{
		// OPHALT and OPTERMINATEX are accepted with no effect; any other opcode is only logged.
		switch ( command & OPMASK ) {
			case OPHALT:
				break;
			case OPTERMINATEX:
				break;
			default:
				Log.log( "Unknown action: " + command, 1 );
				break;
		}
	}

	public boolean evaluateCondition( int command )
	{
		boolean b;
		switch ( command & OPMASK ) {
			case OPADVANCE:
				b = false;
				break;
			case OPTERMINATEX:
				b = true;
				break;
			case OPWAITWITHTIMER:
				// The value bits above the opcode are passed to isTimerExpired.
				b = this.isTimerExpired( command >> OPDATA_BITS );
				break;
			default:
				Log.log( "Unknown condition: " + ( command & OPMASK ), 1 );
				b = false;
				break;
		}
		return b;
	}

	public static int pack( int op, int value )
	{
		// pack(3, 50) gives 3 | 51200 = 51203; an op above 1023 would spill into the value bits.
		return op | ( value << OPDATA_BITS );
	}

	public static int getOpcode( int command )
	{
		return command & OPMASK;
	}

	public static int getValue( int command )
	{
		// The arithmetic shift keeps the sign of a negative value.
		return command >> OPDATA_BITS;
	}

	public static int getLowField( int command )
	{
		// Splits the value into two 11-bit fields, command bits 10 to 20 here and 21 to 31 in
		// getHighField.
		return getValue( command ) & 0x7ff;
	}

	public static int getHighField( int command )
	{
		return ( getValue( command ) >> 11 ) & 0x7ff;
	}

}
