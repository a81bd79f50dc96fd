import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Arrays;

/**
 * GridLayout whose columns take set fractions of the width that the gaps leave, instead of equal
 * shares; each row keeps an equal height.
 */
public class VariableGridLayout extends GridLayout {
    private final double[] colFractions;

    public VariableGridLayout(int rows, int cols, int hgap, int vgap) {
        super(rows, cols, hgap, vgap);
        colFractions = new double[cols];
        Arrays.fill(colFractions, 1.0 / cols);
    }

    public void setColFraction(int col, double fraction) {
        colFractions[col] = fraction;
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int rows = getRows();
            int cols = getColumns();
            int width = parent.getWidth() - insets.left - insets.right - (cols - 1) * getHgap();
            int height = (parent.getHeight() - insets.top - insets.bottom - (rows - 1) * getVgap()) / rows;
            // Components fill the cells row by row, from the top left.
            int x = insets.left;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                int col = i % cols;
                if (col == 0) {
                    x = insets.left;
                }
                int colWidth = (int)(colFractions[col] * width);
                int y = insets.top + i / cols * (height + getVgap());
                parent.getComponent(i).setBounds(x, y, colWidth, height);
                x += colWidth + getHgap();
            }
        }
    }
}
