package unnamed;

public final class FixedMath {
    
	private static short[] sinTable;
	private static short[] tanTable;
	
	/** Counts the set bits. */
	public static final int popCount( final int the_int )
	{
	    int i = the_int;
	    // Each 3-bit group becomes the count of its own set bits; the next line adds neighbouring
	    // groups into 6-bit fields.
	    i = i - ((i >>> 1) & 0xdb6db6db) - ((i >>> 2) & 0x49249249);
	    // sum the bit counts of the 3-bit groups
	    return  (int) (((i + (i >>> 3)) & 0xc71c71c7L) % 63);
	}
	
	/** Index of the highest set bit. */
	public static  final int highestBit( final int the_int )
	{
	    int i = the_int;
	    // Copies the top set bit into every lower bit, so popCount gives its index plus one. For
	    // example, 0x28 becomes 0x3F, giving 5. Zero gives -1.
	    i |=  i>>>1;
	    i |=  i>>>2;
	    i |=  i>>>4;
	    i |=  i>>>8;
	    i |=  i>>>16;
	    return popCount( i ) -1;
	}
	
	/* bit-by-bit integer square root, result shifted left by 5 */
	public static final int sqrt( final int x ) {
		// Inputs from 0x3e1 to 0x420 return 32 (1<<10 after the shift) without running the loop.
		if( x >= 0x3e1 && x < 0x421 ) return 1<<10;
		int r=0;
		int t;
		int shift=30;
		// Starts at the highest power of four that fits in an int.
		int th=1<<shift;
		int rem = x;
		do {  
			t=r + th;
			r>>=1; // r=r/2
			if( t <= rem ) { 
				rem -=t;
				r +=  th;
			}
			th>>=2; //  th= th/4
		}  
		while( th != 0 );    
		// Rounds to the nearest root. The result is in Q5, so sqrt(100) returns 320.
		if( r < rem ) r++; 
		return r<<5;
	}
	
	public static final long sqrtLong( final long x ) {
		// same as above, but for larger values
		if( x < 0x7fffffff ) return sqrt( (int)x ); // simple case
		long r=0;
		long t;
		// Highest power of four that fits in a long.
		long th=0x4000000000000000L;//1<<62;
		long rem = x;
		do {  
			t=r+ th;
			r>>=1;
			if( t <= rem ) { 
				rem-=t;
				r+= th; 
			}
			th>>=2; 
		}  
		while( th != 0 );    
		if( r < rem ) r++; 
		return r<<5;
	}
	
    // sin(i) : i from 0~1024 represents 0~2PI
    public static final int sin( final int angle ) {
        
    	// The mask wraps any angle into 0..1023, so -1 becomes 1023. The table holds one quarter
    	// wave (indices 0..256); the other quadrants mirror or negate it. For example, 600 reads
    	// -array[88].
    	final int a = ( angle & 1023 );
    	
    	
    	if( sinTable == null )
    		sinTable = ResourceManager.getShorts( 31 );
    	
    	final short[] array = sinTable;
    	
    	return ( a <= 256 ? array[a] : ( a <= 512 ? array[512 - a] : ( a <= 768 ? -array[a-512] : -array[1024-a] )));
    }
    
    public static final int cos( final int angle ) {
    	// A quarter turn ahead of sin.
    	return sin( angle + 256 );
    }
	
    private static long seed = 6077;
    
    // Park-Miller generator, result in [min,max)
	public static final int randomRange(final int min, int max)
	{
    	// An empty or reversed range always returns min, and delta is never zero.
    	if( max <= min ) max = min+1;
    	
		final int delta = max - min;
		
		final long mod = 2147483647L;
		
		final long lo = 16807 * ( seed & 0xFFFF );
		final long hi = 16807 * ( seed >> 16 );
		
		// Splits 16807*seed so the bits from 2^31 up fold back by addition, since 2^31 is 1 modulo
		// 2^31-1.
		final long a = ( lo + (( hi & 0x7FFF) << 16 ) );
		
		seed = a + ( hi >> 15 );
		if( seed > mod )
			seed -= mod;
		
		return min + ( (int)seed % delta );
	}
	
	// angle of (dx,dy), 1024 = full circle
	public static final int arctanRatio(int dx,final int dy)
	{
		// Vertical vectors divide by 1 instead of 0.
		if( dx == 0 ) dx = 1;
		// Absolute slope in Q10: 1024 means 45 degrees.
		final int d = Math.abs((dy<<10) /dx);

		if( tanTable == null )
			tanTable = ResourceManager.getShorts( 26 );
		
    	final short[] array = tanTable;
    	
		int a;
    	if( d < 16384 ) {
    		// interpolate between table entries
			final int dd2 = ( d & 63 );
			// The table steps every 64 slope units; the low 6 bits interpolate to the next entry,
			// which may be entry 256.
			final int array2 = ( d >> 6 );
			final int v1=array[array2];
			a=( v1+( ( ( array[( array2+1 )]-v1 )*dd2 ) >> 6 ) );
    	} else {
    		// steep slope: approach a quarter turn
    		final int array2 = array[256];
			// For slopes beyond the table, the value moves from array[256] toward 256 and holds at
			// 256 once v2 reaches 1024.
			final int v2= ( d/( 1<<6 ));
			a=( v2<1024 ? array2+(( (256-array2)*v2 ) >> 10 ) : 256 );
    	}
		// Mirrors the angle into the left half, then negates it below the x axis. The result lies
		// in -512..512.
		if(dx<0) a = ( 512-a );
		if(dy<0) a = -a;
    	return a;
	}
    
	// interpolates between two angles along the shorter way
	public static final int lerpAngle( int a0, int a1, final int t ) {
        int v;
    	// A gap of more than half a turn shifts one end by 1024, so the path takes the short way
    	// round. The result may fall outside 0..1023.
    	if( ( v = ( a1-a0 )) > 512 ) 
    		a0 += 1024;
        else if( v < -512 )
            a1 += 1024;
        
        // t is Q10: 0 gives a0 and 1024 gives a1.
        return ( a0+( ( ( a1-a0 )*t ) >> 10 )); // Q10
    }
	
	public static final int clamp( final int value, final int min, final int max ) {
		return value < min ? min : ( value > max ? max : value );
	}
    
    // millis to minutes
    
    public static final int toMinutes( final int millis ) {
    	return ( millis / 60000 ); // min*60*1000=msec
    }
    // millis to seconds
    
    public static final int toSeconds( final int millis ) {
    	// For example, 125430 ms gives 2 minutes, 5 seconds and 43 hundredths.
    	return ( ( millis % 60000 ) / 1000 ); // (msec%min)/1000msec=sec
    }
    
    // millis to hundredths
    
    public static final int toHundredths( final int millis ) {
    	return ( ( millis % 1000 ) / 10 ); // (msec%1000msec)/10msec=hundred 
    }
    
    public static final void setSeed( final long seed2 ) {
    	// A zero seed would stay zero forever, so 1 is used instead.
    	seed = ( seed2 == 0 ? 1 : seed2 ); 
    }
}
