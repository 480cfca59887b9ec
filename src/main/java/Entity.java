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
    
    void setGroup(int groupIndex);
    
    void update(int n, int offsetX, int offsetY, int n2, int n3);
    
    void render(Graphics graphics, int n, int n2, boolean b);
}
