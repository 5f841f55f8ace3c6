/*
 * Caches windowed sinc tables by width in a static list that only grows; getTable returns the
 * first cached table of that width or builds and stores a new one.
 */
import java.util.ArrayList;

class SincTableHolder
{
    static final int SRC_SINC_DENSITY = 1000;

    // SincTable objects are never destroyed.
    static class Table
    {
        float table[];
        int width;
    }

    static ArrayList<Table> tables = new ArrayList<Table>();

    // Builds a sinc table shaped by a raised-cosine window.
    private static float[] create_new_sinc_table(int width)
    {
        Table t = new Table();
        // With 1000 entries per zero crossing, width 2 gives points 2000 and len 2004; entry i
        // samples sin(x)/x at x = i·π/1000, scaled by a window that reaches 0 at i = points.
        int points = width * SRC_SINC_DENSITY;
        int len = points + 4;
        float theta = (float)Math.PI / SRC_SINC_DENSITY, deltaTheta = theta;
        float window = (float)(Math.PI / (float)points), deltaWindow = window;
        float table[] = new float[len];
        t.table = table; t.width = width;
        // sin(x)/x tends to 1 at x = 0, and setting it directly avoids dividing by zero.
        table[0] = 1.f;
        for (int i = 1; i < len; i++)
        {
            table[i] = (float)(Math.sin(theta) * (.5d + .5d * Math.cos(window)) / theta);
            theta += deltaTheta;
            window += deltaWindow;
        }
        tables.add(t);
        return t.table;
    }

    public static float[] getTable(int width)
    {
        for (int i = 0; i < tables.size(); i++)
            if (tables.get(i).width == width)
                return tables.get(i).table;
        return create_new_sinc_table(width);
    }

}
// END class SincTableHolder
