package unnamed;

/**
 * Open-addressing table of int keys with linear probing. Key slots of Integer.MAX_VALUE - 1 or
 * more count as free, so such keys are not kept.
 */
public class IntHashTable
{
    public int[] keys;
    public Object[] values;
    
    public int size;
    
    public int capacity;
    
    private int threshold;
    
    
    public IntHashTable( final int capacity )
    {   
    	this.capacity = nextPrime( capacity );
        // Growth starts at capacity-10, so probing always reaches a free slot.
        threshold = this.capacity-10;
        
        keys = new int[this.capacity];
        values = new Object[this.capacity];
        
        ResourceManager.fillInts( keys, 0x7FFFFFFF );
    }
    
    /**
     * Leaves keys and values null, so put cannot be used on this instance.
     */
    public IntHashTable()
    {
    }
    
    /**
     * Smallest number not below the argument that has no divisor from 2 up, found by trial
     * division.
     */
    private int nextPrime( final int number )
    {
    	int prime = number;
    	
    	while( true )
    	{
    		// is prime
    		boolean good = true;
    		for( int j = 2; j < prime; j++ )
    		{
    			if( ( prime % j ) == 0 )
    			{
    				good = false;
    				break;
    			}
    		}
    		
    		if( good )
    			break;
    		
    		prime++;
    	}
    	
    	return prime;
    }
    
    
    public int hashIndex( int hc )
    {
        if( hc < 0 )
        	hc = -hc;
        
        return hc % capacity;
    }
 
    public final void put( int hash, Object value )
    {
        // 1. Convert the key into an array index using the hash function.
        int index = hashIndex( hash );
        
        int[] k = keys;
        
        // 2. Probe linearly until the same key or a free slot is found.
        while(( k[index] != hash ) && ( k[index] < Integer.MAX_VALUE - 1 ))
        {	
            index = ( index + 1 ) % capacity;
        }
        
        // Only new keys count; replacing a value keeps size.
        if( k[index] != hash )
            size++;
        
        // 3. Enter the value into the hash array at the index's position.
        k[index] = hash;
        values[index] = value;

        // 4. Enlarge the array if it is nearly full.
        if( size >= threshold ) 
        {
        	int oldCapacity = capacity;
        	
        	// Increase the array capacity.
        	// Find the next prime integer after twice the capacity.

        	capacity = nextPrime( capacity << 1 );
            
        	threshold = capacity-10;
            
            Log.info( "HashTableFast resizing: "+oldCapacity+" -> "+capacity );


            
            // Allocate the new key array.
            int[] oldKeys = keys;
            keys = new int[capacity];
            
            ResourceManager.fillInts( keys, 0x7FFFFFFF );
            
            
            Object[] oldValues = values;
            values = new Object[capacity];
            
            // Reset because put counts each key again during the rehash.
            size = 0;
            
            // Rehash every key in the old table.
            for( int i = 0; i < oldCapacity; i++ )
            {
                int key;
                if(( key = oldKeys[i] ) < Integer.MAX_VALUE - 1 )
                    put( key, oldValues[i] );
            }
        }
    }
    
	
	public static void logMoreGames( final String[] args )
	{
		Log.info( "Started more games..." );
		Log.info( "String params:" );
		
		// Expects at least six entries in args.
		for( int i= 0; i < 6; i++ )
			Log.info( "\t"+args[i] );
	}
}
