/*
 * Forwards image, region, line and rectangle drawing to the inherited g. Before drawing, it
 * reports image ids that are not image resources (type 1) and anchors that lack a horizontal or
 * vertical edge or that include BASELINE. It can also create or replace blank image resources, and
 * builds layers as new instances bound to an image's own Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LcduiGraphics extends PaintContext {		
		
	
	public void drawBitmap(final int imageId, final int x,final int y,final int alignment) {
		
		checkImageSource( imageId );
    	checkAlignment( alignment );

    	g.drawImage( ResourceManager.getImage( imageId ), x,y, alignment );
	}
	

	/**
	 * The three checks only log through Log.info; the anchor is still passed to drawImage
	 * unchanged.
	 */
	public static void checkAlignment( final int alignment )
	{
		if( ( alignment & ( Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER )) == 0 )
			Log.info( "Illegal alignment for image drawing (horizontal alignment missing)!" );
		if( ( alignment & ( Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER )) == 0 )
			Log.info( "Illegal alignment for image drawing (vertical alignment missing)!" );
		if(( alignment & Graphics.BASELINE ) != 0 )
			Log.info( "Illegal alignment for image drawing (baseline not allowed)!" );
	}
	
	/**
	 * Example: x=10, vx=32, w=16 draws the image at x=-22, so image columns 32 to 47 land in the
	 * clip that starts at 10. The clip is put back from the clip field rather than saved first, so
	 * that field must describe g's clip for the restore to be right.
	 */
	public void drawImageRegion( final int imageId, final int x,final int y,final int vx,final int vy,final int w,final int h) {
        
		checkImageSource( imageId );
		
		// set the clip first
		g.clipRect( x,y,w,h );
		
		// draw the image shifted by (vx,vy) so the clipped area shows the wanted region
		g.drawImage( ResourceManager.getImage( imageId ), x-vx,y-vy,Graphics.LEFT | Graphics.TOP );
		
		// restore the clip to the original
		g.setClip( clip.left,clip.top,clip.getWidth(),clip.getHeight() );
	}
	
    public final void drawLine( final int x0,final int y0,final int x1,final int y1) {
        g.drawLine( x0,y0,x1,y1 );
    }
    
    public final void drawRect( final int x,final int y,final int w,final int h) {
        g.drawRect( x,y,w,h );
    }
    
    public void fillRect( final int x,final int y,final int w,final int h) {
        g.fillRect( x,y,w,h );
    }
    
    private static void checkImageSource( final int imageId ) {
    	
    	// resource type 1 is an image
    	if( ResourceManager.getType( imageId ) != 1 )
    		Log.log( "Only images are supported by this graphics!", 0 );
	
    }
	
	public int createImageResource( int imageId, int mode, int w, int h) {
		
		// lcdui can create images
		if( mode != 1 ) 
		{
			Log.log( "LcduiGraphics can only create lcdui images!", 0 );
		}
		
		Image img = ResourceManager.createImage( w, h );
		
		// -1 asks for a new resource id; any other id is overwritten in place, and its cache slot
		// in layers (index imageId - 124) is cleared.
		if( imageId == -1 )
		{
			// new Image
			imageId = ResourceManager.addResource( img, mode, w, h );
		}
		else
		{
			// replace the existing resource and drop its cached layer
			ResourceManager.setResource( img, imageId, mode, w, h );
			layers[imageId-124] = null;
		}
		
		return imageId;
	}
	
    protected Surface createLayer( int imageId )
    {
    	LcduiGraphics lGfx = new LcduiGraphics();
    	Image img = ResourceManager.getImage( imageId );
    	
    	
    	// Drawing on the returned instance changes the pixels of the image resource imageId.
    	lGfx.bind( img.getGraphics () );
    	
    	return lGfx;
    }

	public void warnScaled() {

		Log.log( "drawImageRegionScaled() is not supported by this graphics!", 1 );
	}


}
