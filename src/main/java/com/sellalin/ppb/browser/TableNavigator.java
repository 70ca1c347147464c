package com.sellalin.ppb.browser;

import java.util.Vector;

/**
 * Navigator for a table. Rows fill left to right up to numberOfColumns cells; the cursor moves by
 * row and wraps across columns.
 */
public final class TableNavigator extends NullNavigator
{
	static final int MODE_PLAIN = 0;	
    static final int MODE_ROW = 3;

    int totalSize = 0;

    private int defaultFill = 0;

    int selectedFill = 0;

	private int cursorColumnIndex;

	private int numberOfColumns = 0;

    // A table is a vector of rows.
	Vector rows = null;

    private int[] columnWidths = null;

    public int rowIndex;

    public int mode;

    TableNavigator(int type, Object data, int align, int totalSize, int defaultFill, int selectedFill,
            int numColsParam, int mode) {

        // The type is always 11, and countItems uses 11 to recognise nested tables. The type and
        // data arguments are ignored.
        super(11, null, align);
		// Initialize member variables.
		this.totalSize = totalSize;
		this.defaultFill = defaultFill;
		this.selectedFill = selectedFill;
		numberOfColumns = numColsParam;
        this.mode = mode;

        // Create the table as a vector of rows.
        rows = new Vector();

        // Create and initialize the column widths.
        columnWidths = new int[numColsParam];
        for (int i = 0; i < numColsParam; i++)
            columnWidths[i] = 0;

        cursorColumnIndex = -1;
        rowIndex = -1;
	}
	
	/**
	 * Counts items, recursing into nested tables. layoutColumns discards the result.
	 */
	private int countItems() {
		int count = 0;
        for (int i = 0; i < rows.size(); i++) {
            Row row = (Row)rows.elementAt(i);
			for (int j = 0; j < row.cellCount; j++) {
				Cell cell = row.cells[j];
				for (int k = 0; k < cell.elements.size(); k++) {
				    Element item = cell.elementAt(k);
				    if (item.type == 11) {
						count += ((TableNavigator) item).countItems();
					}
					count += 1;
				}
			}
		}
		return count;
	}

    // Add a cell to the current row, starting a new row when the last
    // one is full.
    final Cell addCell(int cellWidth, int cellHeight, int valign, int fill) {

        // Find the current row.
        Row row = rows.isEmpty() ? null : ((Row)rows.lastElement());

        // Create a new table row if needed.
        if (row == null || row.cellCount == numberOfColumns) {
            row = new Row(totalSize, numberOfColumns);
            rows.addElement(row);
        }

        // Create the table cell using the data.
        Cell cell = new Cell();
        int col = row.cellCount;
        if (mode != MODE_PLAIN)
            cell.owner = this;
        cell.width = cellWidth;
        cell.height = cellHeight;
        cell.layoutHeight = cellHeight;
        cell.valign = valign;
        // The first cell in a column with a positive width fixes that column's width.
        if (cellWidth > 0 && columnWidths[col] == 0)
            columnWidths[col] = cellWidth;
        // Fill order is: the explicit value, then the table default, then -1.
        if (fill >= 0)
            cell.fill = fill;
        else if (defaultFill >= 0)
            cell.fill = defaultFill;
        else
            cell.fill = -1;

        row.cells[row.cellCount] = cell;
        row.cellCount++;

        return cell;
    }

    // Computes the column widths and cell positions.
    final void layoutColumns() {
    	countItems();
	    int totalWidth = 0;
	    int totalColumns = 0;

        for (int column = 0; column < numberOfColumns; column++) 
        {
			totalWidth += columnWidths[column];
			if (columnWidths[column] == 0) 
			{
				totalColumns++;
			}
		}

		// Share the remaining space among the columns without a width.
        int remainingWidth = totalSize - totalWidth;
		if (remainingWidth > 0 && totalColumns > 0) {
			totalWidth = 0;
			// Unspecified columns share the leftover width, and the last one takes the remainder.
			// For example, 100 across 3 columns gives 33, 33, 34.
			int unspecifiedColumnWidth = remainingWidth / totalColumns;

            for (int column = 0; column < numberOfColumns; column++) {
				if (columnWidths[column] == 0) {
					if (totalColumns > 1) {
						columnWidths[column] = unspecifiedColumnWidth;
	                } else {
						columnWidths[column] = remainingWidth;
	                }
					totalColumns--;
					remainingWidth -= unspecifiedColumnWidth;
				}
				totalWidth += columnWidths[column];
            }
        }
        // Shrink the table to the total column width.
        if (totalWidth < totalSize) {
        	totalSize = totalWidth;
        }

        // Create the cell boundaries.
        int cell_x = 0;
        for (int column = 0; column < numberOfColumns; column++) 
        {
            if (column > 0) 
            {
				cell_x += columnWidths[column - 1];
            }

            for (int row = 0; row < rows.size(); row++) 
            {
                Row rowData = (Row)rows.elementAt(row);
            	if (rowData.cells[column] != null) {
	                rowData.cells[column].width = columnWidths[column];
					// Cell x values are absolute, starting from this element's x.
					rowData.cells[column].x = x + cell_x;
                }
            }
        }
    }

    // Get the table item at the specified column and row.
    private Element getItemAt(int column, int row) {

        // Make sure the indices are in range.
		if (column >= numberOfColumns || column < 0 ||
                row >= rows.size() || row < 0) {
            return null;    // Indices out of range,
        }
        
		// In MODE_ROW mode, lookups always start from column 0.
		if(this.mode == MODE_ROW)
			return findTypedItem(0, row);
		else
			return findTypedItem(column, row);
    }

    /**
     * Searches forward from the given cell, row by row, for the first item of type 4, 5 or 6. It
     * can return an item from a later row.
     */
    private Element findTypedItem(int column, int row) {
        Cell cell;
        for (; row < rows.size(); row++) {
            Row rowData = (Row)rows.elementAt(row);
            for (int col = column; col < rowData.cellCount; col++) {
                cell = rowData.cells[col];
                for (int i = 0; i < cell.elements.size(); i++) {
                    Element item = cell.elementAt(i);
                    if (item.type == 4
                            || item.type == 5
                            || item.type == 6) {
                      return item;
                    }
                }
            }
        }

        return null;
    }
    
    public final Element getCurrent() {
        return getItemAt(cursorColumnIndex, rowIndex);
    }

    public final Element getFirst() {
        return getItemAt(0, 0);
    }

    /**
     * Scans backwards from the last cell for the last item of type 4, 5 or 6, skipping empty
     * cells.
     */
    public final Element getLast() {
        int column = numberOfColumns - 1;
        for (int row = rows.size() - 1; row >= 0; row--) {
            Row rowData = (Row)rows.elementAt(row);
        	for (int rightColumn = column; rightColumn >= 0; rightColumn--) {
                Cell cell = rowData.cells[rightColumn];
                if (cell == null) {
                    continue;
                }
                for (int i = cell.elements.size()-1; i >= 0; i--) {
                    Element item = cell.elementAt(i);
                    if (item.type == 4
                            || item.type == 5
                            || item.type == 6) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public final Element getHead() {
        return getItemAt(0, 0);
    }

    public final Element getTail() {
	    return getItemAt(0, (rows.size() - 1));
    }
    
    public final Element getNext() {

        // Get the next table row.
        int row = rowIndex + 1;
        // If row exceeds the table size, return null to signal
        // and end of table.
        if (row > rows.size() - 1) {
            return null;
        }

        // Get the next item on the next row in the same column.
        return getItemAt(cursorColumnIndex, row);
    }

    public final Element getPrevious() {

        // Get the previous table row.
        int row = rowIndex - 1;

        // If row is before the first row, return null to signal
        // the beginning of the table.
        if (row < 0) {
            return null;
        }

        // Get the previous item on the previous row in the same column.
        return getItemAt(cursorColumnIndex, row);
    }

    public final void resetCursor() {
        cursorColumnIndex = 0;
        rowIndex = 0;
    }

    public final void setCursorToEnd() {

        cursorColumnIndex = 0;

        rowIndex = rows.size() - 1;
    }

    public final void select(Element focusElement) {
        for (int row = 0; row < rows.size(); row++) {
        	Row rowData = (Row)rows.elementAt(row);
            for (int column = 0; column < rowData.cellCount; column++) {
                Cell cell = rowData.cells[column];
                for (int i = 0; i < cell.elements.size(); i++) {
                    Element item = cell.elementAt(i);
                    if (item == focusElement) {
                        rowIndex = row;
                        cursorColumnIndex = column;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Clamped to the last row. An empty table leaves rowIndex at -1.
     */
    public final void selectNext() {
        rowIndex++;
        if (rowIndex > rows.size()-1)
        	rowIndex = rows.size() - 1;
    }

    public final void selectPrevious() {
        rowIndex--;
        if (rowIndex < 0)
        	rowIndex = 0;
    }

    /**
     * Action 2 moves left and action 3 moves right, both wrapping around the columns; they return 0.
     * Other actions return 1.
     */
    public final int handleKey(int action) {
        switch (action) {
            case 2:
            	cursorColumnIndex--;
                if (cursorColumnIndex < 0) {
                    cursorColumnIndex = numberOfColumns - 1;
                }
            	return 0;
            case 3:
            	cursorColumnIndex++;
                if (cursorColumnIndex > numberOfColumns - 1) {
                    cursorColumnIndex = 0;
                }
                return 0;
        }
        return 1;
    }
}
