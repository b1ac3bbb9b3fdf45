/*
 * Measures a layout's children through a caller-supplied listener and writes the results back onto
 * each item. collectFillItems gathers the children that fill in either direction and marks the
 * layout graph dirty. measureChild loads one item's size modes and sizes into a single shared
 * MeasureState, lets the listener fill in the measured values, then copies them onto the item.
 * Because that state object is reused, calls must not overlap, and measured values from a previous
 * item stay unless the listener overwrites them. setDimensions applies a known size to a layout
 * and then relayouts the layout held by this measurer.
 */
package app.core;

import java.util.ArrayList;

/**
 * 测量布局子项的辅助类
 * Measures the children of a layout, reusing a single MeasureState for every call
 */
public final class FlexMeasurer {

    /**
     * Callback that does the real measuring: measure reads the modes and sizes from the state and
     * is expected to write measuredWidth, measuredHeight, baseline and resolved.
     */
    public interface MeasureListener{
        public void measure(FlexItem item,MeasureState state);
        public void onMeasureDone();
    }

    /**
     * Scratch values passed between measureChild and the listener; the mode constants are plain
     * static ints, not final, so they are not compile-time constants.
     */
    public static final class MeasureState{
        public static int MODE_UNSPECIFIED=0;
        public static int MODE_AT_MOST=2;
        public static int MODE_EXACTLY=1;
        public int widthMode;
        public int heightMode;
        public int width;
        public int height;
        public int measureMode;
        public int measuredWidth;
        public int measuredHeight;
        public boolean resolved;
        public int baseline;
        public boolean wrapped;

    }

    public final ArrayList<FlexItem> items=new ArrayList<FlexItem>();
    public FlexLayout layout;
    /**
     * One instance serves every measureChild call, so the measurer is not reentrant.
     */
    private MeasureState state =new MeasureState();

    public FlexMeasurer(FlexLayout layout){
        this.layout=layout;
    }

    /**
     * Rebuilds items from scratch on each call, keeping a child when either its width or its
     * height size is FILL.
     */
    public void collectFillItems(FlexLayout layout){
        items.clear();
        FlexItem item;
        final ArrayList<FlexItem> flexItems=layout.children;
        int i=0;
        for(int size=flexItems.size();i<size;i++){
            item=flexItems.get(i);
            if(item.itemSizes[0]== FlexItem.ItemSize.FILL|| item.itemSizes[1]== FlexItem.ItemSize.FILL){

                items.add(item);
            }
        }
        // The graph is marked dirty even when no fill item was found.
        layout.graph.dirty=true;
    }

    /**
     * Left and right padding are saved, zeroed while the size is set, then put back; top and
     * bottom padding are not touched.
     */
    public void setDimensions(FlexLayout layout,int knownWidth,int knownHeight){
        int paddingLeft,paddingRight;
        paddingLeft=layout.getPaddingLeft();
        paddingRight = layout.getPaddingRight();

        // clear the padding while the size is applied, then restore it
        layout.setPaddingLeft(0);
        layout.setPaddingRight(0);

        layout.setWidth(knownWidth);
        layout.setHeight(knownHeight);
        layout.setPaddingLeft(paddingLeft);
        layout.setPaddingRight(paddingRight);


        // Relayouts the layout given to the constructor, which need not be the one passed in as a
        // parameter.
        this.layout.relayout();
    }

    public boolean measureChild(MeasureListener listener,FlexItem item,int mode){
        state.widthMode=item.itemSizes[0];
        state.heightMode=item.itemSizes[1];
        // A visibility of 8 is treated as taking no space, so the listener sees zero sizes for
        // such items.
        state.width=item.visibility==8?0:item.width;
        state.height=item.visibility==8?0:item.height;
        state.resolved=false;
        state.measureMode=mode;
        boolean isWidthFill=state.widthMode== FlexItem.ItemSize.FILL;
        final boolean isHeightFill=state.heightMode== FlexItem.ItemSize.FILL;
        // Flex applies only to a FILL dimension with positive weight; for example FILL width,
        // weight 2 and flexModes[0] of 4 hands the listener a FIXED width mode instead.
        final boolean isWidthFlex=isWidthFill&&item.flexWeight>0;
        final boolean isHeightFlex=isHeightFill&&item.flexWeight>0;
        if(isWidthFlex&&item.flexModes[0]== 4){
            state.widthMode= FlexItem.ItemSize.FIXED;
        }
        if(isHeightFlex&&item.flexModes[1]== 4){
            state.heightMode= FlexItem.ItemSize.FIXED;
        }
        listener.measure(item,state);
        item.setWidth(state.measuredWidth);
        item.setHeight(state.measuredHeight);
        // hasBaseline is overwritten two lines below, so it ends up true only when the listener
        // reports a baseline greater than zero.
        item.hasBaseline=state.wrapped;
        item.baselineDistance=state.baseline;
        item.hasBaseline=item.baselineDistance>0;
        // Resetting the mode leaves the shared state neutral for the next call; resolved is
        // returned as the listener left it, false if it was not set.
        state.measureMode=MeasureState.MODE_UNSPECIFIED;
        return state.resolved;
    }
}
