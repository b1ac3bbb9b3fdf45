/*
 * A zero-thickness layout guide that contributes one anchor to the constraint solver. Orientation
 * 1 makes it a vertical line with the left anchor, where position is an x value. Orientation 0
 * makes it a horizontal line with the top anchor, where position is a y value. In addToSolver it
 * is placed at a fixed offset from the parent's start edge (begin), at an offset from the end edge
 * (end), or by a percentage, checked in that order. If it is already resolved, it is pinned to
 * that value instead. updateFromSolver then reads back the position and stretches the guide across
 * the parent along the other axis.
 */
package app.core;

public final class Guideline extends FlexItem {

    /**
     * -1 means unset; percent is used only when begin and end are both -1.
     */
    public float percent = -1.0F;
    public int begin = -1;
    public int end = -1;
    /**
     * When set together with anchor.resolved, the next addToSolver pins the guide to the known
     * value, and that pass clears this flag again.
     */
    public boolean resolved;

    public int orientation = 0;
    private int lastOrientation = 0;
    /**
     * Starts as the inherited top anchor, which matches the default orientation 0.
     */
    public Anchor anchor = top;

    public Guideline() {
        // The guide exposes only one anchor, so the anchor list is reduced to it and every slot
        // points at it.
        anchors.clear();
        anchors.add(anchor);
        for (int i = 0, length = anchorSlots.length; i < length; i++) {
            anchorSlots[i] = anchor;
        }
    }

    public void setOrientation(int orientation) {
        // Returns early for an unchanged orientation so the anchor lists are not rebuilt
        // needlessly.
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;
        anchors.clear();
        if (this.orientation == 1) {
            anchor = left;
        } else {
            anchor = top;
        }
        anchors.add(anchor);
        for (int i = 0, length = anchorSlots.length; i < length; i++) {
            anchorSlots[i] = anchor;
        }
    }

    @Override
    public boolean allowedInBarrier() {
        return true;
    }

    /**
     * Only anchors on the guide's own axis are returned. For example, asking for TOP or BOTTOM
     * when orientation is 1 leaves the switch and throws AssertionError, as does LEFT or RIGHT
     * when orientation is 0.
     */
    @Override
    public Anchor getAnchor(Anchor.Type type) {
        switch (type) {
            case LEFT -> {
                if (orientation == 1) {
                    return anchor;
                }
            }
            case TOP -> {
                if (orientation == 0) {
                    return anchor;
                }
            }
            case RIGHT -> {
                if (orientation == 1) {
                    return anchor;
                }
            }
            case BOTTOM -> {
                if (orientation == 0) {
                    return anchor;
                }
            }
            case BASELINE -> {
                return null;
            }
            case CENTER -> {
                return null;
            }
            case CENTER_X -> {
                return null;
            }
            case CENTER_Y -> {
                return null;
            }
            case NONE -> {
                return null;
            }
            default -> {}
        }
        throw new AssertionError(type.name());
    }

    @Override
    public boolean isResolvedHorizontally() {
        return resolved;
    }

    @Override
    public boolean isResolvedVertically() {
        return resolved;
    }

    @Override
    public void addToSolver(final Solver solver, boolean east2West) {
        // Without a parent there is nothing to measure against, so no constraints are added.
        FlexLayout layout = (FlexLayout) parent;
        if (layout == null) {
            return;
        }
        // Defaults to the parent's horizontal edges for a vertical guide; for orientation 0 they
        // are swapped for top and bottom.
        Anchor left = layout.getAnchor(Anchor.Type.LEFT);
        Anchor right = layout.getAnchor(Anchor.Type.RIGHT);
        boolean horizontal = false;
        if (parent != null) {
            // Index 0 of dimensionBehaviors is the horizontal axis and index 1 the vertical one.
            // "horizontal" really records whether the parent wraps content along the guide's own
            // axis.
            horizontal = parent.dimensionBehaviors[0] == ItemSize.WRAP_CONTENT;
        }
        if (orientation == 0) {
            left = layout.getAnchor(Anchor.Type.TOP);
            right = layout.getAnchor(Anchor.Type.BOTTOM);
            horizontal = false;
            if (parent != null) {
                horizontal = parent.dimensionBehaviors[1] == ItemSize.WRAP_CONTENT;
            }
        }

        // Position already known: pin the guide to it
        if (resolved && anchor.resolved) {
            Variable guide = solver.createVariable(anchor);
            Anchor guideAnchor = anchor;
            // The guide is fixed to the resolved value. When the parent wraps content, strength-5
            // inequalities keep the parent's edges from collapsing past the guide.
            solver.fixValue(guide, !guideAnchor.resolved ? 0 : guideAnchor.resolvedValue);
            if (begin != -1) {
                if (horizontal) {
                    solver.addGreaterThan(solver.createVariable(right), guide, 0, 5);
                }
            }  else if (end != -1) {
                if (horizontal) {
                    Variable parentRight = solver.createVariable(right);
                    Variable parentLeft = solver.createVariable(left);
                    solver.addGreaterThan(guide, parentLeft, 0, 5);
                    solver.addGreaterThan(parentRight, guide, 0, 5);
                }
            }
            // Clearing the flag means the next pass builds constraints from begin, end or percent
            // again.
            resolved = false;
            return;
        }
        if (begin != -1) {
            Variable guide = solver.createVariable(anchor);
            Variable parentLeft = solver.createVariable(left);
            // Strength-8 equality guide = start + begin; for example, begin 16 places the guide 16
            // units after the left or top edge.
            solver.addEquality(guide, parentLeft, begin, 8);
            if (horizontal) {
                solver.addGreaterThan(solver.createVariable(right), guide, 0, 5);
            }
        } else if (end != -1) {
            Variable guide = solver.createVariable(anchor);
            Variable parentRight = solver.createVariable(right);
            // The offset is negated so it counts back from the end edge; for example, end 24 gives
            // guide = right − 24.
            solver.addEquality(guide, parentRight, -end, 8);
            if (horizontal) {
                Variable parentLeft = solver.createVariable(left);
                solver.addGreaterThan(guide, parentLeft, 0, 5);
                solver.addGreaterThan(parentRight, guide, 0, 5);
            }
        } else if (percent != -1f) {
            solver.addConstraint(Solver.createPercentRow(solver, solver.createVariable(anchor), solver.createVariable(right), percent));
        }

    }

    @Override
    public void updateFromSolver(boolean east2West) {
        if (parent == null) {
            return;
        }
        // The solved anchor value becomes the x or the y of the guide, depending on orientation.
        int position = Solver.resolvedValueOf(anchor);
        if (orientation == 1) {
            setX(position);
            setY(0);
            // A vertical guide spans the parent's full height, or gets zero height when the
            // parent's visibility is 8.
            setHeight(parent.visibility == 8 ? 0 : parent.height);
            setWidth(0);
        } else {
            setX(0);
            setY(position);
            setWidth(parent.visibility == 8 ? 0 : parent.width);
            setHeight(0);
        }
    }

}
