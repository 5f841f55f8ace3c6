/*
 * Converts point sizes to pixel font sizes using a shared static scale factor and the screen
 * resolution, and draws a string aligned inside a rectangle. The drawing method measures the
 * text's pixel bounds and, if an enabled width or height check fails, retries recursively with a
 * font one point smaller from getSmallerFont. The shorter overloads take the font and render
 * context from the Graphics2D.
 */
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

public class MyFont extends Font {

    MyFont(String name, int style, int size) {
        // The size goes through getScaledSize, so the stored font size is in pixels, not the given
        // points.
        super(name, style, getScaledSize(size));
    }

    public enum HorizontalJustify {
        LEFT, CENTER, RIGHT
    }

    public enum VerticalJustify {
        TOP, CENTER, BOTTOM
    }

    static double mScaleFactor = 1.5;

    static void setSize(int value) {
        // Only fonts built after this call use the new factor.
        mScaleFactor = Utils.scale(value, 0.0, 2.0, 1.0, 2.0);
    }

    static int getScaledSize(int size) {
        int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
        // Points are 1/72 inch, so size 10 at 96 dpi with factor 1.5 gives round(1.5*10*96/72) =
        // 20.
        return (int) Math.round((mScaleFactor * size * screenResolution) / 72.0);
    }

    static Font getSmallerFont(Font font) {
        int size = font.getSize();
        Font smallerFont = font;
        // Stops at size 5; for a font of size 5 or less the loop never runs and the same object is
        // returned, which drawTextInBox checks by identity to end its recursion.
        for (int i=size-1; i>4; i--) {
            smallerFont = new Font(font.getName(), font.getStyle(), i);
            if (smallerFont.getSize() < size)
                break;
        }
        return smallerFont;
    }

    static void drawTextInBox(Graphics2D g, Font font, FontRenderContext context,
                                 String text, Rectangle2D r,
                                 boolean checkWidth, boolean checkHeight,
                                 HorizontalJustify justify, VerticalJustify vJustify) {
        TextLayout textLayout = new TextLayout(text, font, context);
        // Bounds are measured from a baseline at the origin, so getY is the offset of the top of
        // the drawn text.
        Rectangle2D textBounds = textLayout.getPixelBounds(context, 0f, 0f);
        if (checkHeight && textBounds.getHeight() > r.getHeight() ||
            checkWidth && textBounds.getWidth() > r.getWidth()) {
            Font smallerFont = getSmallerFont(font);
            // If the font cannot be made any smaller, draw it at the current size
            if (smallerFont != font) {
                drawTextInBox(g, smallerFont, context, text, r, checkWidth, checkHeight, justify, vJustify);
                return;
            }
        }
        float x = 0f, y = 0f;
        if (justify == HorizontalJustify.LEFT)
            x = (float) (r.getX());
        else if (justify == HorizontalJustify.CENTER)
            x = (float) (r.getX() + (r.getWidth() - textBounds.getWidth())/2 - r.getWidth()/15);
        else if (justify == HorizontalJustify.RIGHT)
            x = (float) (r.getX() + r.getWidth() - textBounds.getWidth());

        if (vJustify == VerticalJustify.TOP)
            y = (float) (r.getY());
        else if (vJustify == VerticalJustify.CENTER)
            y = (float) (r.getY() + (r.getHeight() - textBounds.getHeight())/2);
        else if (vJustify == VerticalJustify.BOTTOM)
            y = (float) (r.getY() + r.getHeight() - textBounds.getHeight());
        // Subtracting the bounds' Y turns the chosen top edge into a baseline position.
        textLayout.draw(g, x, y - (float) textBounds.getY());
    }

    static void drawTextInBox(Graphics2D g,
                                     String text, Rectangle2D bounds,
                                     boolean checkWidth, boolean checkHeight,
                                     HorizontalJustify justify, VerticalJustify vJustify) {
        drawTextInBox(g, g.getFont(), g.getFontRenderContext(), text, bounds, checkWidth, checkHeight, justify, vJustify);
    }

    static void drawTextInBox(Graphics2D g,
                              String text, Rectangle2D r) {
        drawTextInBox(g, g.getFont(), g.getFontRenderContext(),
                text, r,
                true, true,
                HorizontalJustify.CENTER, VerticalJustify.CENTER);
    }
}
