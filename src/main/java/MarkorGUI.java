import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

//======================================================================
public class MarkorGUI {

    private Markor mMarkor = null;
    private double mScale = 1.0;
    /**
     * This is computed once when the class loads and is shared by all markers.
     */
    public static final int mSelSize = MyFont.getScaledSize(10);

        // Private members
    private int mX = 0, mY = 0, mW = 0, mH = 0;
    private Color mColor = Color.orange;

    // Public get methods for members
    public Markor getMarkor() { return mMarkor; }
    public double getScale()  { return mScale; }
    public int getSelSize()   { return mSelSize; }
    private volatile boolean isPainted = false;

    //------------------------------------------------------------------
    public MarkorGUI(Markor markor, int x, int y, int w, int h) {
        setMarkor(markor);

         // Inset one pixel from (x,y,w,h)
        mX = x + 1;
        mY = y + 1;
        mW = w - 1;
        mH = h - 1;
    }

    //------------------------------------------------------------------
    public void prepareWait() { isPainted = false; }
    /**
     * Call prepareWait first. This polls up to 50 times at 20 ms, so it gives up after about one
     * second even if paint never ran. An interrupt ends the wait and stays set for the caller.
     */
    public void waitUntilPainted() {
        int n = 0;
        while (!isPainted && (n != 50)) {
            try {Thread.sleep(20);} catch(InterruptedException e) {Thread.currentThread().interrupt(); return;}
            n += 1;
        }
    }

    //------------------------------------------------------------------
    public void paint(Graphics2D g) {
            // Draw the two triangles
        if (mMarkor == null)
            return;
        double x;
            // Draw first triangle
        int xPoints[], yPoints[];
        // The position is truncated to whole pixels. With mSelSize=10 and x=100, the triangle
        // spans 95..105 at y=1 and points down to y=10.
        x = ((int)(mMarkor.getFraVerdi() * mScale));
        xPoints = new int[]{(int)(x - mSelSize / 2), (int)(x + mSelSize / 2), (int)x};
        yPoints = new int[]{1, 1, mSelSize};
        g.setPaint(mColor);
        GeneralPath polygon = new GeneralPath (GeneralPath.WIND_EVEN_ODD, xPoints.length);
        polygon.moveTo(xPoints[0], yPoints[0]);
        for (int i = 1; i < xPoints.length; i++)
            polygon.lineTo(xPoints[i], yPoints[i]);
        polygon.closePath();
        g.fill(polygon);

            // Draw second triangle
        x = ((int)(mMarkor.getTilVerdi() * mScale));
        xPoints = new int[]{(int)(x - mSelSize / 2), (int)(x + mSelSize / 2), (int)x};
        yPoints = new int[]{1, 1, mSelSize};
        g.setPaint(mColor);
        polygon = new GeneralPath (GeneralPath.WIND_EVEN_ODD, xPoints.length);
        polygon.moveTo(xPoints[0], yPoints[0]);
        for (int i = 1; i < xPoints.length; i++)
            polygon.lineTo(xPoints[i], yPoints[i]);
        polygon.closePath();
        g.fill(polygon);

            // Draw lines for the two markers
        x = mMarkor.getFraVerdi() * mScale - mSelSize / 2;
        g.setPaint(mColor);
        g.draw(new Line2D.Double(x + mSelSize / 2, mSelSize - 1, x + mSelSize / 2, mH - 2));
        double x2 = mMarkor.getTilVerdi() * mScale - mSelSize / 2;
        g.draw(new Line2D.Double(x2 + mSelSize / 2, mSelSize - 1, x2 + mSelSize / 2, mH - 2));

            // Fill the area between the markers
        g.setColor(new Color (0.8f, 0.5f, 0.2f, 0.2f));
        // The tinted area runs from the start marker's line to the end marker's line.
        g.fillRect((int)(x + mSelSize / 2), mSelSize, (int)(x2 - x), mH - mSelSize - 2);

        // This is set last, so a waiter only resumes after everything is drawn. A null marker
        // returns early and never sets it.
        isPainted = true;
    } // paint



    //------------------------------------------------------------------
    // Public methods to get and set members
    //------------------------------------------------------------------
    public void setMarkor(Markor markor) { mMarkor = markor; }
    /**
     * A zero or negative scale falls back to 1.0.
     */
    public void setScale(double scale) { mScale = scale; if (mScale <= 0) mScale = 1.0; }
    public void setH(int h) { mH = h; }
    /**
     * Only the RGB value is kept, so the stored colour is always fully opaque.
     */
    public void setColor(Color color) { mColor = new Color (color.getRGB()); }





} // Class MarkorGUI
