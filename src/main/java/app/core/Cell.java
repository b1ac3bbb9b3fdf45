/*
 * Models cells that carry a start row and column, a group, a value and an index, where an index of
 * -1 means none is assigned. CellTable keeps one slot per position in its layout's index range and
 * can find the nearest filled slot to a requested row. CellGrid holds size + 2 such tables, taking
 * its size from a CellGraph. Its static assignCellIndex gives a cell a candidate index only when
 * the group fits that index, and returns a running miss count. Both toString methods print
 * index|value pairs in fixed-width columns for inspection.
 */
package app.core;

import java.util.Formatter;

public final class Cell {
    public int group;
    public int startCol;
    public int startRow;
    public int value;
    public int index;

    public Cell() {
    }

    public Cell(int startRow, int startCol, int group, int value) {
        // -1 is the unassigned marker that assignCellIndex tests for; the no-argument constructor
        // leaves index at 0 instead.
        this.index = -1;
        this.startRow = startRow;
        this.startCol = startCol;
        this.group = group;
        this.value = value;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Produces "index|value", for example index 4 and value 9 give "4|9".
        stringBuilder.append(this.index);
        stringBuilder.append("|");
        stringBuilder.append(this.value);
        return stringBuilder.toString();
    }

    public static final class CellGrid {
        public static final int common_full_open_on_phone = 2131230966;
        public static final int common_google_signin_btn_icon_dark = 2131230967;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230968;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230969;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230970;
        public static final int common_google_signin_btn_icon_disabled = 2131230971;
        public static final int common_google_signin_btn_icon_light = 2131230972;
        public static final int common_google_signin_btn_icon_light_focused = 2131230973;
        public static final int common_google_signin_btn_icon_light_normal = 2131230974;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230975;
        public static final int common_google_signin_btn_text_dark = 2131230976;
        public static final int common_google_signin_btn_text_dark_focused = 2131230977;
        public static final int common_google_signin_btn_text_dark_normal = 2131230978;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230979;
        public static final int common_google_signin_btn_text_disabled = 2131230980;
        public static final int common_google_signin_btn_text_light = 2131230981;
        public static final int common_google_signin_btn_text_light_focused = 2131230982;
        public static final int common_google_signin_btn_text_light_normal = 2131230983;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230984;
        public static final int googleg_disabled_color_18 = 2131230995;
        public static final int googleg_standard_color_18 = 2131230996;
        /**
         * Has size + 2 slots; toString reads slot 0, or slot size + 1 when slot 0 is null, to
         * learn how many rows to print.
         */
        public CellTable[] columns;
        public CellGraph graph;
        public CellGraph.CellGraphLayout layout;
        public int size;

        public CellGrid() {
        }

        public CellGrid(CellGraph graph, CellGraph.CellGraphLayout layout) {
            this.graph = graph;
            this.size = graph.size;
            this.layout = layout;
            // Every slot starts null, and toString prints a null slot as a blank column.
            this.columns = new CellTable[size + 2];
        }

        /**
         * Returns the updated miss count: unchanged for a null cell or a cell whose index already
         * fits its group, 0 after a successful assignment, and count + 1 when the candidate does
         * not fit.
         */
        public static int assignCellIndex(int candidateIndex, int count, Cell cell) {
            int matches = 1;
            if (cell == null) {
                return count;
            }
            // The operators group left to right as (index % 3) * 3, so a non-negative index maps
            // to group 0, 3 or 6; for example, index 5 gives 2 * 3 = 6.
            boolean indexMatchesGroup = cell.index != -1 && cell.group == cell.index % 3 * 3;
            if (!indexMatchesGroup) {
                // A candidate of -1, or one whose (candidate % 3) * 3 differs from the cell's
                // group, leaves matches at 0; for example, candidate 7 gives 3 and fits only group
                // 3.
                if (candidateIndex == -1 || cell.group != candidateIndex % 3 * 3) {
                    matches = 0;
                }
                if (matches != 0) {
                    // Overwrites any earlier index that did not fit, and resets the miss count to
                    // 0.
                    cell.index = candidateIndex;
                    count = 0;
                    return count;
                }
                // The cell keeps its old index here, and the caller sees one more miss.
                count++;
            }
            return count;
        }

        @Override
        public final String toString() {
            // At least one of slots 0 and size + 1 must be non-null, or table.cells throws a
            // NullPointerException; every other non-null table needs at least that many cells.
            CellTable table = this.columns[0];
            if (table == null) {
                table = this.columns[this.size + 1];
            }
            try (Formatter formatter = new Formatter()) {
                for (int row = 0; row < table.cells.length; row++) {
                    formatter.format("CW %3d:", new Object[] { Integer.valueOf(row) });
                    for (int col = 0; col < size + 2; col++) {
                        if (columns[col] == null) {
                            formatter.format("    |   ", new Object[0]);
                        }
                        else {
                            Cell cell = columns[col].cells[row];
                            if (cell == null) {
                                formatter.format("    |   ", new Object[0]);
                            }
                            else {
                                // Each filled cell prints as two right-aligned 3-wide numbers, for
                                // example "   4|  9".
                                formatter.format(" %3d|%3d", new Object[] { Integer.valueOf(cell.index), Integer.valueOf(cell.value) });
                            }
                        }
                    }
                    formatter.format("%n", new Object[0]);
                }
                return formatter.toString();
            }
        }
    }

    public static class CellTable {
        public static final int common_google_play_services_enable_button = 2131689569;
        public static final int common_google_play_services_enable_text = 2131689570;
        public static final int common_google_play_services_enable_title = 2131689571;
        public static final int common_google_play_services_install_button = 2131689572;
        public static final int common_google_play_services_install_text = 2131689573;
        public static final int common_google_play_services_install_title = 2131689574;
        public static final int common_google_play_services_notification_channel_name = 2131689575;
        public static final int common_google_play_services_notification_ticker = 2131689576;
        public static final int common_google_play_services_unsupported_text = 2131689578;
        public static final int common_google_play_services_update_button = 2131689579;
        public static final int common_google_play_services_update_text = 2131689580;
        public static final int common_google_play_services_update_title = 2131689581;
        public static final int common_google_play_services_updating_text = 2131689582;
        public static final int common_google_play_services_wear_update_text = 2131689583;
        public static final int common_open_on_phone = 2131689584;
        public static final int common_signin_button_text = 2131689586;
        public static final int common_signin_button_text_long = 2131689587;
        public Cell[] cells;
        public CellGraph.CellGraphLayout layout;

        public CellTable() {
        }

        public CellTable(CellGraph.CellGraphLayout layout) {
            // Keeps a layout built from the given one, so the offset in getCell uses the
            // startIndex seen here.
            this.layout = new CellGraph.CellGraphLayout(layout);
            // One slot per index from startIndex to endIndex inclusive; for example, start 3 and
            // end 7 give 5 slots.
            this.cells = new Cell[layout.endIndex - layout.startIndex + 1];
        }

        public final Cell getCell(int row) {
            // The row must lie in startIndex..endIndex, or this first lookup throws
            // ArrayIndexOutOfBoundsException before the neighbour search begins.
            Cell cell = this.cells[row - this.layout.startIndex];
            if (cell != null) {
                return cell;
            }

            // Look at the nearest neighbours, up to four rows away in each direction
            int i = 1;
            // Checks the slot below, then the slot above, at distances 1 to 4. With startIndex 10
            // and row 12 the order is slots 1, 3, 0, 4, then only slots 5 and 6 are tried, because
            // the lower side has run below 0.
            for (i = 1; i < 5; i++) {
                int slot = row - this.layout.startIndex - i;
                // Only the lower side needs a >= 0 check, and only the upper side needs the length
                // check.
                if (slot >= 0) {
                    cell = this.cells[slot];
                    if (cell != null) {
                        return cell;
                    }
                }
                slot = row - this.layout.startIndex + i;
                if (slot < this.cells.length) {
                    cell = this.cells[slot];
                    if (cell != null) {
                        return cell;
                    }
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // The printed numbers are array positions counted from 0, so a slot's row is slot +
            // startIndex.
            int slot = 0;
            try (Formatter formatter = new Formatter()) {
                for (Cell cell : cells)
                    if (cell == null)
                        formatter.format("%3d:    |   %n", new Object[]{ Integer.valueOf(slot++) });
                    else
                        formatter.format("%3d: %3d|%3d%n", new Object[]{ Integer.valueOf(slot++), Integer.valueOf(cell.index), Integer.valueOf(cell.value) });
                return formatter.toString();
            }
        }
    }
}
