/*
 * Stand-in for com.valbeza.ui.GridBagControl (outside code, not served): lays out components
 * on a container with a GridBagLayout, row by row. Each add goes into the next cell of the
 * current row; endRow ends the row (its component takes the rest of the row, gridwidth
 * REMAINDER); addCentered puts a component centered on a row of its own. The static methods
 * hand out fresh constraints for the usual kinds of components.
 */
package com.valbeza.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;

public class GridBagControl {
    private static final int Gap = 2;
    private static final int BlankCellWidth = 10;
    private static final int VerticalSpace = 10;

    private final Container container;
    private int row = 0;
    private int column = 0;

    public GridBagControl(Container container) {
        this.container = container;
        container.setLayout(new GridBagLayout());
    }

    /** Constraints for a cell that keeps its preferred size, at the left of the cell. */
    public static GridBagConstraints getDefaultConstraints() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(Gap, Gap, Gap, Gap);
        return constraints;
    }

    /** Constraints for text fields and text blocks: they take the spare width. */
    public static GridBagConstraints getTextConstraints() {
        GridBagConstraints constraints = getDefaultConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        return constraints;
    }

    /** Text constraints over the given number of grid columns. */
    public static GridBagConstraints getTextConstraints(int columns) {
        GridBagConstraints constraints = getTextConstraints();
        constraints.gridwidth = Math.max(1, columns);
        return constraints;
    }

    public static GridBagConstraints getCheckBoxConstraints() {
        return getDefaultConstraints();
    }

    /** Constraints for lists and other big components: they take the spare width and height. */
    public static GridBagConstraints getListConstraints() {
        GridBagConstraints constraints = getDefaultConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        return constraints;
    }

    public static GridBagConstraints getButtonConstraints() {
        GridBagConstraints constraints = getDefaultConstraints();
        constraints.anchor = GridBagConstraints.CENTER;
        return constraints;
    }

    /** Constraints for a label beside a tall component: at the top left of its cell. */
    public static GridBagConstraints getLabelConstraints() {
        GridBagConstraints constraints = getDefaultConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        return constraints;
    }

    /** Constraints for a label beside a text field: at the right of its cell, next to the field. */
    public static GridBagConstraints getLabelForTextConstraints() {
        GridBagConstraints constraints = getDefaultConstraints();
        constraints.anchor = GridBagConstraints.EAST;
        return constraints;
    }

    /** A copy of the constraints that fills and takes the spare width. */
    public static GridBagConstraints fillHorizontalConstraints(GridBagConstraints constraints) {
        GridBagConstraints fill = (GridBagConstraints) constraints.clone();
        fill.fill = GridBagConstraints.HORIZONTAL;
        fill.weightx = 1.0;
        return fill;
    }

    /** The constraints add(Component) uses, as a copy the caller may change. */
    public GridBagConstraints getConstraints() {
        return getDefaultConstraints();
    }

    public void add(Component component) {
        add(getConstraints(), component);
    }

    /** Adds the component in the next cell of the current row. */
    public void add(GridBagConstraints constraints, Component component) {
        GridBagConstraints place = (GridBagConstraints) constraints.clone();
        place.gridx = column;
        place.gridy = row;
        container.add(component, place);
        if (place.gridwidth == GridBagConstraints.REMAINDER) {
            nextRow();
        } else {
            column += Math.max(1, place.gridwidth);
        }
    }

    /** Puts the component centered on a row of its own. */
    public void addCentered(Component component) {
        addCentered(getConstraints(), component);
    }

    public void addCentered(GridBagConstraints constraints, Component component) {
        endRow();
        GridBagConstraints place = (GridBagConstraints) constraints.clone();
        place.anchor = GridBagConstraints.CENTER;
        endRow(place, component);
    }

    /** Ends the current row, if anything is in it. */
    public void endRow() {
        if (column > 0) {
            nextRow();
        }
    }

    public void endRow(Component component) {
        endRow(getConstraints(), component);
    }

    /** Adds the component as the last cell of the current row, over the rest of the row. */
    public void endRow(GridBagConstraints constraints, Component component) {
        GridBagConstraints place = (GridBagConstraints) constraints.clone();
        place.gridwidth = GridBagConstraints.REMAINDER;
        add(place, component);
    }

    /** Leaves a narrow empty cell in the current row. */
    public void addBlankCell() {
        add(Box.createHorizontalStrut(BlankCellWidth));
    }

    /** Adds an empty row as high as a line of label text. */
    public void addBlankRow() {
        endRow();
        endRow(new JLabel(" "));
    }

    /** Adds a row of a little fixed vertical space. */
    public void addVerticalSpace() {
        endRow();
        endRow(Box.createVerticalStrut(VerticalSpace));
    }

    private void nextRow() {
        row++;
        column = 0;
    }
}
