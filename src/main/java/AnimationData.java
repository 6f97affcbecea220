/*
 * Loads one set of animation tables from a binary stream and draws from them. read fills up to
 * three consecutive sections, depending on the leading type byte: source rectangles, composed
 * frames with optional points, and timed animations. The timing methods turn an animation index
 * and an elapsed time into a composed-frame index. drawParts draws that frame piece by piece
 * through drawRegion, which passes mappedType to GameCanvas.drawTransformed.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class AnimationData 
{
    byte mappedType = -1;
    byte actionType;
    short[][] sourceRects;
    byte[][][] parts;
    byte[][] points;
    byte[][][] timings;
    
    void read(DataInputStream dis) throws Exception
    {
        // A type of 0 or below leaves every table null. Above 0 reads rectangles, 2 or more adds
        // composed frames, and 4 or more adds timings, each section following the previous one in
        // the stream.
        actionType = dis.readByte();
		
	System.out.println("---actiontype : "+actionType);
		
        //read source rect.s
        if(actionType > 0)
        {
            int rects = dis.readUnsignedShort();
            this.sourceRects = new short[rects][4];
            for(int i = 0; i < rects; i++)
            {
				for(byte j = 0; j < 4; j++)
            		this.sourceRects[i][j] = dis.readShort();
            }
			
            if(actionType >= 2)
            {
            	//read composed frames
            	int composedFrames = dis.readUnsignedShort();
            	this.parts = new byte[composedFrames][][];
            	this.points = new byte[composedFrames][];
            	byte size = 0;
            	for(int i = 0; i < composedFrames; i++)
            	{
                    int parts = dis.readUnsignedByte();
                    this.parts[i] = new byte[parts][4];
		
                    // drawParts uses byte 0 as the sourceRects index, byte 1 as drawRegion's dir,
                    // and bytes 2 and 3 as signed offsets added to the draw point.
                    for(int j = 0; j < parts; j++)
                    {
                        //rect idx, spriteID, deltaX, deltaY
                        for(int k = 0; k < 4; k++)
                            this.parts[i][j][k] = dis.readByte();
                    }

                    size = dis.readByte();
		
                    // A size of 0 or below leaves points[i] null, 1 or 2 reads four bytes and
                    // leaves the last four zero, and 3 or more reads all eight.
                    if( size > 0)
                    {
                        this.points[i] = new byte[8];
                        for(int j = 0; j < 4; j++)
                            this.points[i][j] = dis.readByte();
			
                        if(size > 2)
                        {
                            for(int j = 0; j < 4; j++)
                                this.points[i][j + 4] = dis.readByte();
                        }
                    }
            	}
				
                if(actionType >= 4)
                {
                    int animations = dis.readUnsignedShort();
                    this.timings = new byte[animations][][];
                    for( int i = 0; i < animations; i++)
                    {
                	int entries = dis.readUnsignedByte();
                        this.timings[i] = new byte[entries][2];
                        for( int j = 0; j < entries; j++)
                        {
                            //frame value, duration
                            for( byte k = 0; k < 2; k++)
                                this.timings[i][j][k] = dis.readByte();
                        }
                    }
                }
            }
        }
    }
	
    void remapType()
    {
        // Maps each value from 0 to 15 to a fixed other value, e.g. 4 to 5, and leaves anything
        // else unchanged, including the initial -1. It is not idempotent: 0 becomes 8 and then 17.
        switch(this.mappedType)
        {
            case 0: 
                this.mappedType = 8;
            break;
			
            case 1: 
                this.mappedType = 9; 
            break;
			
            case 2: 
                this.mappedType = 12; 
            break;
			
            case 3: 
                this.mappedType = 13; 
            break;
			
            case 4: 
                this.mappedType = 5; 
            break;
			
            case 5: 
                this.mappedType = 14; 
            break;
			
            case 6: 
                this.mappedType = 10; 
            break;
			
            case 7: 
                this.mappedType = 16; 
            break;
			
            case 8: 
                this.mappedType = 17; 
            break;
			
            case 9: 
                this.mappedType = 18; 
            break;
			
            case 10: 
                this.mappedType = 19; 
            break;
			
            case 11: 
                this.mappedType = 21; 
            break;
			
            case 12: 
                this.mappedType = 22; 
            break;
			
            case 13: 
                this.mappedType = 23; 
            break;
			
            case 14: 
                this.mappedType = 24; 
            break;
			
            case 15: 
                this.mappedType = 25; 
            break;
			
            default: 
            break;
		}
	}
	
	
    byte totalDuration(int frame)
    {
        if(frame < 0 || this.timings == null || frame >= this.timings.length)
            return -1;
					
        // Sums the durations, so an empty animation gives 0. The byte cast wraps totals over 127,
        // e.g. 100 + 50 gives -106.
        int count = 0;
        for(int i = 0; i < timings[frame].length; i++)
            count += timings[frame][i][1];
					
        return (byte)count;
    }
	
    byte findFrameIndex(int idx, int time)
    {
        if(idx < 0 || this.timings == null || idx >= this.timings.length)
            return -1;
        
	int count = 0;
	// Returns the first entry whose running total of durations exceeds time. With durations 3, 2,
	// 4, times 0 to 2 give 0, 3 and 4 give 1, 5 to 8 give 2, and 9 or more give -1.
	for(byte i = 0; i < timings[idx].length; i++)
        {
            count += timings[idx][i][1];
            if(time < count)
                return i;
        }
        return -1;	
    }
	
    int getFrameValue(int idx, int subFrame)
    {
	if(idx < 0 || this.timings == null || idx >= this.timings.length)
            return -1;
		
        if(subFrame < 0 || subFrame >= this.timings[idx].length)
            return -1;
		
	return timings[idx][subFrame][0];
    }
	
    void drawRegion(Graphics g, int dx, int dy, int rectIndex, byte dir)
    {
	// Values 5 and 6 are swapped before drawing, and all others pass unchanged.
	if( dir == 5)
            dir = 6;
	else if( dir == 6)
            dir = 5;
		
	GameCanvas.drawTransformed(g, mappedType, dx, dy, sourceRects[rectIndex][0], 
                sourceRects[rectIndex][1], sourceRects[rectIndex][2], sourceRects[rectIndex][3], dir);
    }
	
    void drawParts(Graphics g, int dx, int dy, int frame)
    {
        for(int i = 0; i < this.parts[frame].length; i++)
        {
            drawRegion(g, dx + this.parts[frame][i][2], dy + this.parts[frame][i][3], this.parts[frame][i][0], this.parts[frame][i][1]);
        }
    }

	public byte[] getSize(int index) {
		// Only bytes 2 and 3 are set, each narrowed from the short, so 300 becomes 44. Bytes 0 and
		// 1 stay 0.
		byte[] size = new byte[4];
		size[2] = (byte)sourceRects[index][2];
		size[3] = (byte)sourceRects[index][3];
		return size;
	}
	
}
