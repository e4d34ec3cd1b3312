/*
 * Renders into an int pixel array of ARGB values, with rows width pixels apart, by writing
 * directly into the array. A current origin and clip rectangle are kept. Each primitive adds the
 * origin to its coordinates, clips against the clip rectangle shifted by the same origin, and
 * stores the current color. Images and animation frames are copied from ResourceManager.getInts
 * pixel data, skipping pixels whose alpha byte is zero. Clip and origin can be saved and restored
 * on fixed stacks. Two static helpers serve lcdui directly: one draws part of an int array through
 * Graphics.drawRGB, the other makes a platform request.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class SoftGraphics implements Surface
{
    /**
     * Buffer index of a pixel is x + y*width, where x and y already include the origin.
     */
    private int[] pixels;
    private int width;
	
	private int color;
	
	/**
	 * clipTop starts at 0 and pushClip pre-increments, so pushes fill slots 1 to 7; slot 0 is what
	 * clipRect reads before any push.
	 */
	private Rect[] clipStack;
	private int clipTop;
	
	/**
	 * Same slot layout as clipStack: pushes fill slots 1 to 7.
	 */
	private Point[] originStack;
	private int originTop;
	
	// scratch rects for blitting and filling
	private Rect workRect;
	private Rect tmpRect;
	
	// current clip, in translated coordinates
	private Rect clip;
	// bounds of the whole surface
	private Rect canvasRect;
	// holds the clipped line end points
	private Rect lineClip;
	
	
	// current translation
	private Point origin;
	
	
	// current font id
	private int font;
    
	public void bind( Graphics g ){
	}

	
	/**
	 * Takes an absolute origin and turns it into a relative translate, so the clip is shifted
	 * along with it.
	 */
	public void setOrigin( final int x,final int y ){
		translate( x-origin.x, y-origin.y );
	}
	
	/**
	 * The clip moves opposite to the origin, so it stays on the same buffer pixels. Example:
	 * origin (0,0), clip.left 0; translate(10,5) gives origin (10,5) and clip.left -10, and -10+10
	 * still maps to buffer column 0.
	 */
	public void translate( final int dx,final int dy ){
		origin.add( dx,dy );
		clip.move( -dx,-dy );
	}
	
	/**
	 * Returns the live Point; changing it directly does not shift the clip the way translate does.
	 */
	public Point getOrigin(){
		return origin;
	}
	
	public final void pushOrigin() {
		final Point p = originStack[++originTop];
		p.setFrom( origin );
	}
	
	/**
	 * Restores through setOrigin rather than copying the point, so the clip is shifted back
	 * consistently.
	 */
	public final void popOrigin() {
		// restore saved origin
		final Point p = originStack[originTop--];
		setOrigin( p.x, p.y );
	}
	

	public SoftGraphics( final int width, final int height, final int[] pixels ) {
		this.width = width;
		clip = new Rect(); 
		canvasRect = new Rect();
		lineClip = new Rect();
		
		canvasRect.set( 0,0,width,height );
				
		// The clip starts as the whole surface.
		clip.assign( canvasRect );
		origin = new Point();
		this.color = 0xFFFFFFFF;
		clipStack = new Rect[8];
		
		for( int i = 0; i < 8; i++ )
			clipStack[i] = new Rect();
		
		originStack = new Point[8];
		for( int i = 0; i < 8; i++ )
			originStack[i] = new Point();
		
		// A passed array is drawn into directly; otherwise a new width*height buffer is allocated.
		if( pixels != null )
			this.pixels = pixels;
		else
    		this.pixels = new int[width*height];
		
		workRect = new Rect();
		tmpRect = new Rect();
	}
	
	public SoftGraphics() {
	}
	
	public final void warnScaled() {
		Log.log( "drawImageRegionScaled() is not supported (for now) by this graphics!", 1 );
	}
	
	
	//--------------
	// clip functions
	public final void setClip( final int x, final int y, final int w, final int h ) {
		clip.set( x,y,w,h );
	}
	
	public final void pushClip() {
		final Rect r = clipStack[++clipTop]; 
		r.assign( clip );
	}
	
	public final void popClip() {
		if( clipTop < 0 )
			Log.log( "popClip() without stored clip (needs pushClip() before)!", 0 );
		
		// restore saved clip
		clip.assign( clipStack[clipTop--] );
	}

	/**
	 * Each call starts again from the clip on top of the stack, so repeated calls do not narrow
	 * one another. Returns false when nothing of the rectangle stays visible.
	 */
	public final boolean clipRect( int x,int y,int w,int h )
	{
		if( clipTop < 0 )
			Log.log( "clipRect() without stored clip (needs pushClip() before)!", 0 );
		
		clip.assign( clipStack[clipTop] );
		// new clip is intersection of old clip & rect
		clip.clipTo( x,y,w,h );
		
		return !clip.isEmpty();
	}
	
	/**
	 * Returns the previous color so a caller can restore it.
	 */
	public final int setColor( final int col ) {
		final int old = this.color;
		this.color = col;
		return old;
	}
	
	public final int getColor() {
		return color;
	}
	
	public final void setFont( final int fontId ) {
		this.font = fontId;
	}
	
	public final int getFontId() {
		return font;
	}
	
	public final void warnAlpha() {
		Log.info( "Alpha setting for this graphics not supported!" );
	}

	@Override
	public Surface getLayer(int layerNumber) {
		return null;
	}
	
	/**
	 * Takes buffer coordinates and clips against the clip shifted into buffer space, with right
	 * and bottom exclusive. Example: buffer clip columns 0..100, x=-5, w=20 gives x=0, w=15.
	 */
	private void drawHLine( int x, int y, int w, int col )
	{
		// offset to Display coords
		final int originY = origin.y;
		final int top = clip.top + originY;
		final int bot = clip.bottom + originY;
	
		// on Y?
		if( y < top || y >= bot )
			return;
		
		final int originX = origin.x;
		final int left = clip.left + originX;
		if( x < left )
		{
			w += ( x - left );
			x = left;
		}

		final int right = clip.right + originX;
		if( x+w > right )
		{
			w = ( right - x );
		}
		
		if( w <= 0 ) return;

		int ew = w;
		int ey = y;
		int ex = x;

		int index = ( ex+( ey*width ));
		final int[] pix = pixels;
		
		while( --ew >= 0 )
		{
			pix[index++] = col;
		}
	}
	
	/**
	 * Vertical counterpart of drawHLine; it steps the index by width per pixel.
	 */
	private void drawVLine( int x, int y, int h, int col )
	{
		// offset to Display coords
		final int originX = origin.x;
		final int left = clip.left + originX;
		final int right = clip.right + originX;
	
		// on X?
		if( x < left || x >= right )
			return;
		
		final int originY = origin.y;
		final int top = clip.top + originY;
		final int bot = clip.bottom + originY;

		if( y < top )
		{
			h += ( y - top );
			y = top;
		}

		if( y+h > bot )
		{
			h = ( bot - y );
		}
		
		if( h <= 0 ) return;
		
		int eh = h;
		int ey = y;
		int ex = x;

		final int w = width;
		int index = ( ex+( ey*w ));
		final int[] pix = pixels;
		
		while( --eh >= 0 )
		{
			pix[index] = col;
			index += w;
		}
	}
	
	/**
	 * The right edge gets h+1 pixels so that it covers the corner (x+w, y+h), which the bottom
	 * line stops short of; the outline spans w+1 by h+1 pixels.
	 */
	public final void drawRect( int x, int y, int w, int h ) {
		
		int ox = origin.x;
		int oy = origin.y;
		x += (ox);
		y += (oy);
		
		
		drawHLine( x, y, w, color );
		drawHLine( x, y+h, w, color );

		drawVLine( x, y, h, color );
		drawVLine( x+w, y, h+1, color );
	}
	
	public final void drawLine( int x1, int y1, int x2, int y2 )
	{
		final int col = color;
		// offset so we can clip with the Display rect
		int ox = origin.x;
		x1 += ox; x2 += ox;
		int oy = origin.y;
		y1 += oy; y2 += oy;
		
		// The axis-aligned fast paths draw from the smaller end for |delta| pixels, so the larger
		// end is left out and a zero-length line draws nothing.
		if( x1 == x2 )
		{
			if( y2 < y1 )
				drawVLine( x1, y2, y1-y2, col );
			else
				drawVLine( x1, y1, y2-y1, col );
			return;
		}
		
		if( y1 == y2 )
		{
			if( x2 < x1 )
				drawHLine( x2, y1, x1-x2, col );
			else
				drawHLine( x1, y1, x2-x1, col );
			return;
		}

		// Cohen-Sutherland clipping against the clip rectangle moved into buffer space; the pooled
		// Rect is released before any drawing.
		Rect r = Rect.obtain();
		
		r.assign( clip );
		r.moveBy( origin );
		
		int xmin = r.left;
		int ymin = r.top;
		// Edges are exclusive, so the last drawable column and row are one less.
		int xmax = r.right-1;
		int ymax = r.bottom-1;
		
	    int outcode1 = computeOutcode( r,x1,y1 );
	    int outcode2 = computeOutcode( r,x2,y2 );

	    boolean accept = false;
    	int outcodeOut;
    	int x = x1;
    	int y = y1;
    	
	    while( true ) {
	      if( ( outcode1 | outcode2 ) == 0 ) {
	    	  // both ends inside
	    	  lineClip.left = x1; lineClip.top = y1;
	    	  lineClip.right = x2; lineClip.bottom = y2;
	    	  accept = true;
	    	  break;
	      } else if( ( outcode1 & outcode2 ) != 0 ) {
	    	  // both ends outside on the same side
	    	  break;
	      } else {
	    	  //failed both tests, so calculate the line segment to clip
	    	  // from an outside point to an intersection with clip edge
	    	  // At least one endpoint is outside the clip rectangle; pick it.
	    	  outcodeOut = outcode1 != 0 ? outcode1 : outcode2;
	    	  // Now find the intersection point;
	    	  // use formulas y = y1 + slope * (x - x1), x = x1 + (1/slope) * (y - y1)
	    	  if( ( outcodeOut & 1 ) != 0 ) { // point is to the left of the clip rectangle
	    		  x = xmin;
	    		  // Integer intersection; e.g. (-10,0) to (10,20) with xmin 0 gives y = 0 +
	    		  // 20*10/20 = 10.
	    		  y = y1 + ( y2 - y1 ) * ( x - x1 ) / ( x2 - x1 );
	    	  } else if( ( outcodeOut & 2 ) != 0 ) { // point is to the right of the clip rectangle
	    		  x = xmax;
	    		  y = y1 + ( y2 - y1 ) * ( x - x1 ) / ( x2 - x1 );
	    	  } else if( ( outcodeOut & 4 ) != 0 ) {  // point is above the clip rectangle
	    		  y = ymin;
	    		  x = x1 + ( x2 - x1 ) * ( y - y1 ) / ( y2 - y1 );
	    	  } else if( ( outcodeOut & 8 ) != 0 ) { // point is below the clip rectangle
	    		  y = ymax;
	    		  x = x1 + ( x2 - x1 ) * ( y - y1 ) / ( y2 - y1 );
	    	  }

	    	  // Now we move outside point to intersection point to clip
	    	  // and get ready for next pass.
	    	  if( outcodeOut == outcode1 ) {
	    		  x1 = x;
	    		  y1 = y;
	    		  outcode1 = computeOutcode( r,x1,y1 );
	    	  } else {
	    		  x2 = x;
	    		  y2 = y;
	    		  outcode2 = computeOutcode( r,x2,y2 );
	    	  }
	      }
	    }
	    
	    Rect.release();
	    
	    if( !accept ) return;

	    x1 = lineClip.left;
	    y1 = lineClip.top;
	    x2 = lineClip.right;
	    y2 = lineClip.bottom;
	    
		// Bresenham, drawn from both ends towards the middle
		int ax = x2-x1;
		int ay = y2-y1;
		int i = (( ax<0 ) ? -1 : 1 ) ; // step x
		int j = (( ay<0 ) ? -width : width ); // step y
		int k = i+j; // step xy
		if( ax < 0 ) ax = -ax; // abs dx
		if( ay < 0 ) ay = -ay; // abs dy

		// y and x are reused as buffer indices of the start and end points, which walk toward each
		// other.
		y = x1+( y1*width );
		x = x2+( y2*width );

		int[] pix = pixels;
		// Steep case: c = ay/2 steps plot two pixels each, then the meeting point and, for odd ay,
		// one more. Example: ay=5 gives 4+2 = 6 pixels, ay=4 gives 4+1 = 5, so both endpoints are
		// drawn.
		if( ax < ay ) {
			      // init error
			int er = -ay;
			int fx = ax<<1; // dx*2
			int fy = ay*-2; // dy*-2
			final int c = ay>>1; // dy/2

			int s;
		    for( s = 0; s < c; s++ ) {
		    	pix[y] = col;
		    	pix[x] = col;
		    	er += fx; // err = err+2dx
		    	if( er > 0 ) {
		    		er+=fy; // err = err -2dy
		    		x-=k;
		    		y+=k;
		    	} else {
		    		x-=j;
		    		y+=j;
		    	}
		    }

		    pix[y] = col;
		    if( ( ay&1 ) != 0 )
		   	  pix[x] = col;

		} else {
			// init error
			int er = -ax;
			int fx = ay<<1; // dy*2
			int fy = ax*-2; // dx*-2
			final int c = ax>>1; // dx/2

			int s;
		    for( s = 0; s < c; s++ ) {
		    	pix[y] = col;
		    	pix[x] = col;
		    	er += fx; // err = err+2dy
		    	if( er > 0 ) {
		    		er+=fy; // err = err -2dx
		    		x-=k;
		    		y+=k;
		    	} else {
		    		x-=i;
		    		y+=i;
		    	}
		    }

		    pix[y] = col;
		    if( ( ax&1 ) != 0 )
		   	  pix[x] = col;

		}

	}
	
	/**
	 * Bits: 1 left, 2 right, 4 above, 8 below; right and bottom count as outside at the edge
	 * itself.
	 */
	private static int computeOutcode( final Rect r, final int x, final int y )
	{
		int code = 0;
		if( x < r.left ) code = 1;
		else if( x >= r.right ) code |= 2;
		
		if( y < r.top ) code |= 4;
		else if( y >= r.bottom ) code |= 8;
		
		return code;
	}
	
	/**
	 * Clips in translated coordinates first, then moves into buffer space, because clip is kept
	 * relative to the origin.
	 */
	public final void fillRect(int x, int y, int w, int h) {
		Rect r = tmpRect;
		r.set( x,y,w,h );
		
		// clip the drawn area
		r.intersect( clip );
		// make screen coordinates
		r.move( origin.x,origin.y );

		if( r.isEmpty() )
			return;
	        
	    // draw
        int left = r.left;
        int top = r.top;
        int right = r.right;
        int bottom = r.bottom;
        
        int value = color;
        int[] buf = pixels;
        
        int rows = top;
        int cols;
        int rowIndex = left+( top*width );
        
        for( ; rows < bottom; rows++ )
        {
            cols = left;
            int rowi = rowIndex;
            
            for( ; cols < right; cols++ )
            	buf[rowi++] = value;

            rowIndex += width;
        }
	}
	
	public final void drawString( int stringResource, int x, int y, int alignment )
	{    
		BitmapFont.drawText( this,font,stringResource,x,y,alignment );
	}
	
    /**
     * Each frame takes 7 shorts in the glyph table: [0] image id, [2],[3] anchor offset subtracted
     * from x,y, [4],[5] cell size, [6] cells per sheet row; [1] is not read here.
     */
    public final void drawFrame( int frame, int x, int y, int anim )
	{
    	short[] seq = ResourceManager.getGlyphTable();
    	
    	int p = ( frame * 7 );

		int img = seq[p+0];
		int xp = seq[p+2];
		int yp = seq[p+3];
		
		int w = seq[p+4];
		int h = seq[p+5];
		int seqIndex = seq[p+6];
		int frameCol,frameRow;
		// Example: 4 cells per row, anim 6, w 16, h 8 gives column 32, row 8. The value-1 branch
		// gives the same result as the general formula; a value of 0 would throw
		// ArithmeticException.
		frameCol = ( seqIndex == 1 ? 0 : ( anim % seqIndex )*w );
		frameRow = ( seqIndex == 1 ? ( anim*h ) : ( anim / seqIndex )*h );
		    
		x -= xp;
        y -= yp;
        
        // The full sheet size is passed so source rows are stepped by the sheet width.
        copyPixels( img,x,y,w,h,frameCol,frameRow,ResourceManager.getWidth( img ),ResourceManager.getHeight( img ) );
	}
    
    public final void drawFrameAligned( int frame, int x, int y, int anim,int alignment )
	{
    	short[] seq = ResourceManager.getGlyphTable();
    	
    	int p = ( frame * 7 );
		
		int w = seq[p+4];
		int h = seq[p+5];
    	
		// LEFT and TOP need no shift; HCENTER wins over RIGHT and VCENTER over BOTTOM.
		if( ( alignment & Graphics.HCENTER ) != 0 )
			x -= ( w>>1 );
		else if( (alignment & Graphics.RIGHT ) != 0 )
			x -= w;
		
		if( (alignment & Graphics.VCENTER) != 0 )
			y -= ( h>>1 );
		else if( (alignment & Graphics.BOTTOM) != 0)
			y -= h;
    	
    	drawFrame( frame,x,y,anim );
	}
    
    public final void drawImage( int idx, final int dx,final int dy ) {
        int w = ResourceManager.getWidth( idx );
        int h = ResourceManager.getHeight( idx );
        
        copyPixels( idx,dx,dy,w,h,0,0,w,h );
	}
    
    public final void drawLines( int stringId, short[] lineInfo, int xstart,int ystart,int alignment )
	{
    	if( lineInfo == null ) 
    	{
    		// no breaking info, draw the string in one piece!
    		BitmapFont.drawText( this, font, stringId, xstart,ystart, alignment );
    		return;
    	}
    	
    	if( lineInfo[1] != font )
        	Log.info( "String is not drawn with the same font as was used for line breaking!" );
    	
    	// lineInfo holds [0] line count, [1] font id used for breaking, then (offset, length)
    	// pairs from index 2.
    	final int lines = lineInfo[0];
    	
    	int y = ystart;
        // BOTTOM moves the first line up so the last sits at ystart; VCENTER moves half as far.
        // Example: 3 lines of height 10 with VCENTER start at ystart-10.
        int lineHeight = FontSupport.getFontHeight( font );

        // move the first line up for bottom or centered alignment
        if( ( alignment & Graphics.BOTTOM ) != 0 ) 
        	y -= ( lineHeight * ( lines - 1 ));
        else if( ( alignment & Graphics.VCENTER ) != 0 )
        	y -= ( lines - 1 )* lineHeight / 2;
        else {
        	// draw first line at ystart
        }
        
        int ri = 2;
        for( int i = 0; i < lines; i++ )
        {   
        	// don't draw empty lines!
        	final int offset = lineInfo[ri+0];
        	final int length = lineInfo[ri+1];
        	
        	if( length > 0 )
        	  BitmapFont.drawTextRange( this, font, stringId, offset, length, xstart, y, alignment );

        	// Lines of zero length are skipped but still take up a line of height.
        	y += lineHeight;
        	ri += 2;
        }
	}
	

	@Override
	public void onReset() {
	}

	/**
	 * Aligns by the image's own size, with the same precedence as drawFrameAligned, then copies
	 * the whole image.
	 */
	public void drawBitmap(int idx, int x, int y, int alignment) {
		
		int w = ResourceManager.getWidth( idx );
		int h = ResourceManager.getHeight( idx );

		// align the image
		if( (alignment & Graphics.HCENTER) != 0 )
			x -= ( w >> 1 );
		else if( (alignment & Graphics.RIGHT) != 0 )
			x -= w;
		
		if( (alignment & Graphics.VCENTER) != 0 )
			y -= ( h >> 1 );
		else if( (alignment & Graphics.BOTTOM) != 0 )
			y -= h;

		
		copyPixels( idx, x,y,w,h,0,0,w,h );
	}
	
	/**
	 * Copies the w by h area that starts at (xAdd, yAdd) in the image to (x, y).
	 */
	public void drawImageRegion(int idx, int x, int y, int xAdd, int yAdd, int w, int h) {
	    
	    // image width
		int imgw = ResourceManager.getWidth( idx );
		int imgh = ResourceManager.getHeight( idx );
	    
	    
		copyPixels( idx, x,y,w,h,xAdd,yAdd,imgw,imgh );
		
	}
	
	/**
	 * Makes destination and source rectangles the same size. The destination is clipped, the
	 * source window is cut to the image, and both are moved into one space and intersected so that
	 * cut columns match. Example: drawX 10, areaX 32, w 16, clip.left 15 gives destination 15..26
	 * and source 37..48.
	 */
	private void copyPixels( final int imgIdx, final int drawX,final int drawY,final int drawW,final int drawH,final int areaX,final int areaY,final int imgW,final int imgH ) {
		
		Rect drawRect = this.tmpRect;
		Rect area = this.workRect;
		
		drawRect.set( drawX,drawY,drawW,drawH );
		// clip the rect
		drawRect.intersect( clip );
	
		area.set( 0,0,imgW,imgH );
		
		// clip to selected area (from which we copy pixels)
		final int w = drawW;
		final int h = drawH;
		area.clipTo( areaX,areaY,w,h );
		
		// intersect source area and destination in destination space
		final int dx = drawX-areaX;
		final int dy = drawY-areaY;
		area.move( dx,dy );
		
		drawRect.intersect( area );
		
		area.intersect( drawRect );
		
		area.move( -dx,-dy );
				
		if( drawRect.isEmpty() || area.isEmpty() )
			{
			return;
			}
		

		// Only now is the origin added, because clip and area are both relative to it.
		drawRect.move( origin.x,origin.y );
		
		final int drawLeft = drawRect.left;
		final int drawTop = drawRect.top;
		final int _drawWidth = drawRect.getWidth();
		final int _drawHeight = drawRect.getHeight();
	
		final int areaLeft = area.left;
		final int areaTop = area.top;
		
		final int[] dst = this.pixels;
		final int[] src = ResourceManager.getInts( imgIdx );
		final int dstStartIndex = ( drawLeft+( drawTop*width ));
		final int srcStartIndex = ( areaLeft+( areaTop*imgW ));
		
		int rows = 0;
		int rowDst = dstStartIndex;
		int rowSrc = srcStartIndex;
		
		while( rows < _drawHeight )
		{
			int colDst = rowDst;
			int colSrc = rowSrc;
			int cols = 0;
			
			while( cols < _drawWidth )
			{
				// skip fully transparent pixels
				int pix;
				// Pixels with any nonzero alpha are copied as they are, without blending.
				if((( pix = src[colSrc] ) & 0xff000000 ) != 0 ) 
					dst[colDst] = pix;
			
				colDst++;
				colSrc++;
				cols++;
			}
			
			rowDst += width;
			rowSrc += imgW;
			rows++;
		}
	}
	
	/**
	 * Creating image resources is not supported here; -1 is always returned.
	 */
	public int createImageResource( int id, int type, int w, int h )
    {
        return -1;
    }
    
    
    /**
     * Returns MIDlet.platformRequest's result, which is true when the MIDlet must exit before the
     * request is served; any Throwable is logged and false is returned.
     */
    public static boolean requestPlatform( final MIDlet m, final String url )
    {
        boolean bad = false;
        try
        {
            bad = m.platformRequest( url );
        }
        catch( final Throwable e )
        {
            Log.logException( e );
        }
        
        return bad;
    }
    
    /**
     * Translation is removed so clip and target are compared in absolute coordinates, then put
     * back at the end. Only the visible part of the w by h area is drawn.
     */
    public static void drawPixels( final Graphics g, final int[] pixels,
            final int x, final int y, final int aX, final int aY,
            final int w, final int h, final int scan, final boolean transparent )
    {   
        // remove translation, as it messes up our clip
        final int originX = g.getTranslateX();
        final int originY = g.getTranslateY();
        g.translate( -originX,-originY );
    
        final int rx = ( x+originX );
        final int ry = ( y+originY );
        
        final Rect rc = Rect.obtain();
    
        rc.set( g.getClipX(),g.getClipY(),g.getClipWidth(),g.getClipHeight() );
        rc.clipTo( rx,ry,w,h );
        
        if( !rc.isEmpty() )
        {
            final int clipX = rc.left;
            final int clipY = rc.top;
            final int clipW = ( rc.right - clipX );
            final int clipH = ( rc.bottom - clipY );
            
            // The start index skips whatever clipping cut from the left and top. Example: rx 10,
            // clip left 14 gives aX+4 on row aY+(rc.top-ry).
            final int startIdx = ( ( aX+( rc.left - rx))+( ( aY+(  rc.top - ry )) * scan ) );
          
            try
            {
                // Any exception from drawRGB is swallowed, so that part is simply not drawn.
                g.drawRGB( pixels,startIdx,scan,clipX,clipY,clipW,clipH,transparent );
            }
            catch( Exception e )
            {
            }
        }
        
        Rect.release();
        // restore the translation
        g.translate( originX,originY );
    }
}
