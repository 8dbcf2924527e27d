/*
 * Holds an RGBA pixel grid in a heap ByteBuffer, 4 bytes per pixel, row by row, like ImageData,
 * but rows are not flipped and pixels are written with toIntBits. Negative sizes become 0, and the
 * first successful setPixel sets filled.
 */
package org.dornenor.simphy.gfx;

import java.nio.ByteBuffer;

public class ImageData2 {
	
	private final int width;
	private final int height;
	
	private final ByteBuffer buffer;
	private boolean filled=false;
	
	public ImageData2(ImageData2 cpy) {
		this(cpy.width,cpy.height);
	}
	
	public ImageData2(int width,int height){
		this.width= Math.max(0, width);
		this.height= Math.max(0, height);
		int size= (this.width)*(this.height);
		buffer = ByteBuffer.allocate(size*4);
		for(int i=0;i<size;i++){
			buffer.putInt(0x0);
		}
		buffer.rewind();
	}
	
	
	public ByteBuffer getbufferData () {
		return buffer;
	}
	
	public Color getPixel(int u,int v){
		if(u >= height|| v>=width)
			return null;
		// With width 10, u 2 and v 3 give byte index 2*40 + 3*4 = 92.
		int i= (u)*(width*4)+v*4;
		return Color.fromRgba8888(buffer.getInt(i));		
	}
	public void setPixel (int u,int v ,Color color){	
		// A null colour, or a u or v at or past the grid's size, is ignored and filled stays as it
		// was.
		if(color==null || u >= height|| v>=width)
			return;
		int i= (u)*(width*4)+v*4;
		buffer.putInt(i, color.toIntBits());
		filled=true;
	}
	
	public int getHeight () {
		return height;
	}

	public int getWidth () {
		return width;
	}
	
	public boolean isFilled () {
		return filled;
	}

	public void setFilled (boolean isFilled) {
		this.filled = isFilled;
	}
}
