/*
 * A positioned instance that draws one AnimationData entry from GameCanvas.sprites. setIndex picks
 * the data, and setFrame picks a rectangle, composed frame or timed animation according to kind.
 * advance steps an animation's time and refreshes currentFrame. paint draws the sprite relative to
 * a camera offset, together with any chain of linked sprites ordered by layer.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite 
{
    int x;
    int y;
    
    int partIndex; //current idx
    AnimationData data;
    
    byte kind;
    int frameIndex;
    int elapsed;
    int currentFrame;
    byte subFrame;
    byte frameCount;
    byte frameTime;
    boolean finished;
    
    Sprite next;
    byte flags;
    byte layer = 5;
    byte[] extra;
    
    Sprite()
    {
        
    }
    
    public Sprite(int partIndex)
    {
        setIndex(partIndex);
    }
    
    void setIndex(int partIndex)
    {
        this.partIndex = partIndex;
        data = GameCanvas.sprites[this.partIndex];
    }
    
    void setFrame(int kind, int frameIndex)
    {
        this.kind = (byte)kind;
        this.frameIndex = frameIndex;
        
        // Animated kinds restart at time 0 and cache the total duration. An animation with at most
        // one entry is marked finished at once.
        if((kind & 0x4) != 0)
        {
            finished = false;
            subFrame = 0;
            frameTime = 0;
            currentFrame = data.getFrameValue(this.frameIndex, subFrame);
            frameCount = data.totalDuration(this.frameIndex);
            
            if(data.timings != null && data.timings[this.frameIndex].length <= 1)
                finished = true;
        }
        else if((kind & 0x2) != 0)
            currentFrame = this.frameIndex;
        else if((kind & 0x1) != 0)
            currentFrame = this.frameIndex;
    }
    
    int advance(int steps, boolean repeat)
    {
        // Kinds without the animated bit (values below 4) and sprites with no valid frame return
        // -1 and leave time unchanged.
        if(kind < 0x4 || currentFrame < 0)
            return -1;
        
        frameTime += steps;
        
        // Past the end, a repeating sprite wraps and a one-shot sprite clamps to the last tick.
        // For example, with a total of 9, time 7 plus 4 steps gives 2 when repeating, or 8 and
        // finished otherwise.
        if(frameTime >= frameCount) 
        {
            if(repeat)
                frameTime %= frameCount;
            else
            {
                finished = true;
                frameTime = (byte)(frameCount - 1);
            }
        }
        
        subFrame = data.findFrameIndex(frameIndex, frameTime);
        currentFrame = data.getFrameValue(frameIndex, subFrame);
        
        return currentFrame;
    }
    
    byte[] getRangeLow()
    {
        byte[] range = new byte[4];
        // Region kinds report only the rectangle's size, in bytes 2 and 3. Kinds of 2 or more copy
        // the first four point bytes of the current frame. Anything else, or a frame without
        // points, yields four zeros.
        if(kind == Constants.SPRITE_REGION)
            range = data.getSize(frameIndex);
        else if(kind >= Constants.SPRITE_FRAME 
                && data.points != null
                && currentFrame != -1
                && data.points[currentFrame] != null)
        {
            for(int i = 0; i < 4; i++)
                range[i] = data.points[currentFrame][i];
        }
        return range;
    }
    
    byte[] getRangeHigh()
    {
        byte[] range = new byte[4];
        if(kind == Constants.SPRITE_REGION)
            range = data.getSize(frameIndex);
        else if(kind >= Constants.SPRITE_FRAME
                && data.points != null
                && currentFrame != -1
                && data.points[currentFrame] != null)
        {
            for(int i = 0; i < 4; i++)
                range[i] = data.points[currentFrame][i + 4];
        }
        return range;
    }
    
    void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
    
    public void paint(Graphics g, int dx, int dy)
    {
        int x = this.x - dx;
        int y = this.y - dy;
        // extra[10], when present, lifts only this sprite; each linked sprite applies its own.
        if(this.extra != null && this.extra.length > 10)
            y -= this.extra[10];
        
        if(this.next != null && this.next.layer < this.layer)
            this.next.paint(g, dx, dy);

        if(this.kind == Constants.SPRITE_REGION) //draw a single source region
            data.drawRegion(g, x, y, this.frameIndex, (byte)0);
        else
            data.drawParts(g, x, y, this.currentFrame);

        if(this.next != null && this.next.layer >= this.layer)
            this.next.paint(g, dx, dy);
    }
    
    void allocateExtra(int size)
    {
        this.extra = new byte[size];
    }
}
