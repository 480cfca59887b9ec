import javax.microedition.lcdui.Graphics;

/**
 * Something placed in the world. GameWorld keeps its entities sorted by row, tells each its slot
 * and updates and draws them in that order.
 */
public interface Entity
{
    boolean isMovable();
    
    int getX();
    
    int getY();
    
    int getFrameWidth();
    
    int getFrameHeight();
    
    int getTileRow();
    
    void setSlot(int slot);
    
    void update(int elapsed, int viewX, int viewY, int pointX, int pointY);
    
    void render(Graphics graphics, int viewX, int viewY, boolean b);
}
