package hk.ralteto.schoolinkdev.ui;

import android.content.Context;
import android.view.View;

import com.github.mikephil.charting.data.PieData;

/**
 * One cell of a chart grid: it holds its chart data and builds its own view.
 */
public abstract class ChartItem {

    /**
     * Adapter view types must run from 0 to getViewTypeCount() minus 1, so a new type would be 1.
     */
    public static final int TYPE_PIECHART = 0;

    public final PieData chartData;

    public ChartItem(PieData chartData) {
        this.chartData = chartData;
    }

    /**
     * The adapter view type of this cell.
     */
    public abstract int getItemType();

    public abstract View getView(int position, View convertView, Context context);
}
